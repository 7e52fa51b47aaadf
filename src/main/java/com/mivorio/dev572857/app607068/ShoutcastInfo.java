package com.mivorio.dev572857.app607068;

/** The server status of a live stream, from its SHOUTcast /7.html page. */
public class ShoutcastInfo {

    /**
     * Its fields are public and this instance is shared, so a write to it changes every empty()
     * result.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** STREAMSTATUS: 0 when the stream is offline. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /** The one shared "no stream info" instance; callers compare it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song, or "" when the server gave none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the text of a 7.html page, tags already removed:
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The title may hold commas, so the line is split into 7 fields at most.
     *
     * @return the info, or null when the text is not in that form
     */
    static ShoutcastInfo parse(String text) {
        // A limit of 7 keeps commas inside the title. Example: "3,1,10,100,2,128,Rock, Paper"
        // gives the title "Rock, Paper". Fewer than 7 fields returns null.
        final String[] fields = text.trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        final ShoutcastInfo info = new ShoutcastInfo();
        try {
            // The page's field order is not the field order of this class: status comes second.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // &amp; goes last so that "&amp;lt;" stays "&lt;".
        info.songTitle = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return info;
    }
}
