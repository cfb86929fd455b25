/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent maps the type
 * extra to a public folder, a label and a MediaStore flag column. It then copies the sound into
 * that folder, replaces its MediaStore row and sets the new content URI as the default of that
 * type. Each of the three failure checks ends in sendError and returns, and reaching the end sends
 * RINGTONE_SET carrying the type.
 */
package com.evretec.splashing.sounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a sound the default ringtone (type 1), notification sound (2) or alarm sound (4): copies
 * it (an asset under the playlist folder, or a file) into the shared folder of that type, records
 * the copy in the MediaStore as a sound of that type and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespaces every extra and action under this class, so these intent keys cannot clash with
     * another component's.
     */
    private static final String PREFIX = "com.evretec.splashing.sounds.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        // The name given to super names the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as 0, which matches no case and is reported as an invalid type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory;
        int typeNameId;
        String typeColumn;
        // Each case picks the public folder, the label used in the failure message and the flag
        // column, e.g. TYPE_NOTIFICATION copies into DIRECTORY_NOTIFICATIONS and sets
        // IS_NOTIFICATION.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeNameId = R.string.ringtone;
                typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeNameId = R.string.notification_sound;
                typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeNameId = R.string.alarm_sound;
                typeColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                sendError("Invalid type: " + type);
                return;
        }
        // Built once, so the copy failure and the insert failure both report the same text with
        // the type's label filled in.
        String message = getString(R.string.unable_to_set_sound, getString(typeNameId));

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Keeps only the last segment of item.uri: "sounds/bell.mp3" becomes bell.mp3 in the
        // chosen folder, and a later sound with the same file name replaces that file.
        File target = new File(dir, new File(item.uri).getName());
        // The folder must exist before FileOutputStream opens the target. The result is ignored
        // because mkdirs also returns false for a folder that is already there.
        dir.mkdirs();
        // An asset is looked up under the playlist folder when one is given: folder "a/b" with uri
        // "sounds/bell.mp3" opens asset "a/b/sounds/bell.mp3", otherwise the uri itself is the
        // asset name or, for a non-asset, a file path. Both streams close when the block ends.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(item.uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at end of stream, and only the n bytes actually read are
            // written from each 8 KB chunk.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Any failure to open the source or target, or to copy, ends the request here with the
            // type-specific message.
            sendError(message);
            return;
        }

        String path = target.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(target.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Falls back to the file name when the item has no title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : target.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The row is marked as not music and as a sound of the chosen type only.
        values.put(typeColumn, true);
        // Chooses the internal or external audio table according to where the path lies.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // A copy set earlier under the same path is replaced, not recorded twice.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = resolver.insert(contentUri, values);
        // A null URI means the provider did not add the row, and the default is then left as it
        // was.
        if (soundUri == null) {
            sendError(message);
            return;
        }
        // type is the same RingtoneManager constant switched on above, so it selects which of the
        // three defaults is replaced.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

        Intent done = new Intent(BROADCAST_RINGTONE_SET);
        // Every category on an intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT to match.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers in this app's process get the error.
     * The message is either the invalid-type text or the formatted failure string.
     */
    private void sendError(String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
