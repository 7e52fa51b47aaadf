/*
 * Passes stream metadata results for one item to the outer object. Successful info goes straight
 * to showTrackInfo. An error stores its HTML in lastBadHtml only for codes -3 and -1; any other
 * code is ignored.
 */
package com.mivorio.dev572857.app607068;

final class Audio143962_StreamInfoListener implements MetadataTask.Listener<ShoutcastInfo> {
    final Audio143962 outer;
    final AudioItem item;
    
    Audio143962_StreamInfoListener(final Audio143962 audio, final AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void onError(final String badHtml, final int n) {
        if (n == -3 || n == -1) {
            outer.lastBadHtml = badHtml;
        }
    }
    
    @Override
    public final void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(item, shoutcastInfo);
    }
}
