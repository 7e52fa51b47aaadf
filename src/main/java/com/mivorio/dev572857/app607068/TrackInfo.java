package com.mivorio.dev572857.app607068;

/** The tags of an asset or file. A field is null when there is no such tag. */
public class TrackInfo {
    /**
     * Fields are set directly, and the year stays text.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
