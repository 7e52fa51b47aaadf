/*
 * Relays a stream metadata lookup to its owner: a result goes to showTrackInfo with the item,
 * while an error keeps the returned HTML only for result codes -3 and -1 and drops all others.
 */
package com.mivorio.dev572857.app607068;

final class Audio143965_StreamInfoListener implements MetadataTask.Listener<ShoutcastInfo> {
    final Audio143965 owner;
    final AudioItem item;

    Audio143965_StreamInfoListener(Audio143965 audio143965, AudioItem audioItem) {
        this.owner = audio143965;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int result) {
        if (result == -3 || result == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
