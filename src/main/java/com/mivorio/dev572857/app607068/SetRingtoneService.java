/*
 * Runs each intent on the IntentService worker thread, one at a time, so copies never overlap.
 * onHandleIntent checks the item, has copy write the file, then builds a MediaStore row for it and
 * makes that row's uri the default sound. Every outcome, success or failure, ends in exactly one
 * local broadcast.
 */
package com.mivorio.dev572857.app607068;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (extra RINGTONE_TYPE 1, 2 or
 * 4): copies it (an asset under AUDIO_FOLDER, or a remote file) into the public Ringtones,
 * Notifications or Alarms folder, registers the copy with MediaStore and sets it through
 * RingtoneManager. Answers RINGTONE_SET, or ERROR with extra ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        final AudioItem item = aIntent.getParcelableExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_ITEM");
        final String folder = aIntent.getStringExtra("com.mivorio.dev572857.app607068.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to RingtoneManager.TYPE_RINGTONE (1).
        final int type = aIntent.getIntExtra("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_SET");
        try {
            // Bad input is thrown as an IOException so it takes the same ERROR reply path as a
            // failed copy; nothing is written first.
            if (item == null || item.source.isLiveStream()) {
                throw new IOException(getString(R.string.error_invalid_parameters));
            }
            final File file = copy(item, folder, type);
            // The MIME type comes from the copied file's extension, e.g. "bell.mp3" gives
            // "audio/mpeg". An extension the map doesn't know gives null, and the next lines then
            // fall back to "audio/mpeg".
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Exactly one of these three flags is true for types 1, 2 and 4; any other type sets
            // none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A copy set before has a row of its own already; it is replaced.
            final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            final Uri uri = getContentResolver().insert(table, values);
            // A rejected insert becomes an IOException, so the default sound is left unchanged and
            // ERROR is sent.
            if (uri == null) {
                throw new IOException("MediaStore did not take " + file);
            }
            // A SecurityException from this settings write or from the MediaStore calls is caught
            // below together with IOException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The success reply carries the type so a receiver knows which default sound changed.
            reply.putExtra("com.mivorio.dev572857.app607068.SetRingtoneService.RINGTONE_TYPE", type);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // The success intent is replaced outright; ERROR_MESSAGE holds the exception's
            // message, which may be null.
            reply = new Intent("com.mivorio.dev572857.app607068.SetRingtoneService.ERROR");
            reply.putExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE", e.getMessage());
        }
        // The category is added to whichever reply was built, so both are sent the same way.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Copies the track into the public folder of the sound type, named after its last uri segment. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Type 2 goes to Notifications, 4 to Alarms, and anything else to Ringtones.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // If the folder can't be made, the FileOutputStream below throws and the job ends in
        // ERROR.
        dir.mkdirs();
        // Every character other than a letter, digit, underscore, dot or dash becomes "_", e.g.
        // "my song!.mp3" gives "my_song_.mp3". The same uri always maps to the same file, so
        // setting it again overwrites the earlier copy.
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment().replaceAll("[^\\w.-]", "_"));
        final InputStream in;
        // Remote items are downloaded. Assets are opened by their uri, prefixed with folder and
        // "/" when folder is non-empty, e.g. "Audio143959/playlist_0/chime.wav".
        if (item.isRemote()) {
            final URLConnection connection = new URL(item.uri).openConnection();
            // The 15 s limits make a stalled server fail this job rather than hold up the intents
            // queued behind it.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
        } else {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        // The nested finally blocks close both streams even when the copy fails; a partly written
        // file is left in place.
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
