/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras
 * and builds the media store values. From Android Q on, it registers the entry through register()
 * before writing the bytes through the returned uri. On older versions it writes the file first
 * and then registers it by its path. open() picks the source stream and copy() moves the bytes and
 * closes both streams. Any failure on the way replaces the success reply with an error reply.
 */
package com.zennerel.oreoandroid8.sounds;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a sound to the shared folder for its type (Ringtones, Notifications or Alarms), adds it
 * to the media store and makes it the device's default sound of that type. It replies with the
 * local broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.zennerel.oreoandroid8.sounds.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every extra is keyed by PREFIX; the ringtone type falls back to TYPE_RINGTONE when
        // absent.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm, including TYPE_ALL or an unknown value, goes
        // to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment of the source names the target and picks its MIME type, e.g. asset
        // "bells/ding.mp3" gives "ding.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // The MIME type comes from the name's extension and is null when the extension is missing
        // or unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // One of the three flags is true for ringtone, notification or alarm; an unknown type sets
        // none, though the file still goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The success reply is built first and replaced only if a step below throws.
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");
        try {
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store owns the file: it is named here and written through its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // Looking the entry up by name and folder means setting the same sound again
                // reuses and overwrites its entry instead of adding a second one.
                soundUri = register(MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                        + MediaStore.MediaColumns.RELATIVE_PATH + "=?", values, name, directory + "/");
                // Mode "wt" truncates, so a shorter new file leaves no tail of an earlier, longer
                // one.
                copy(open(item, folder), getContentResolver().openOutputStream(soundUri, "wt"));
            } else {
                // Before Q the bytes go straight into the public folder, and the file is
                // registered afterwards under its absolute path in DATA.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The folder is created when missing; the result is not checked, so a failure
                // shows up as the FileOutputStream's IOException.
                target.getParentFile().mkdirs();
                copy(open(item, folder), new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                soundUri = register(MediaStore.MediaColumns.DATA + "=?", values, target.getAbsolutePath());
            }
            // Reached only after the copy and registration succeeded; without permission to write
            // system settings this throws SecurityException, which is caught below as a
            // RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (IOException | RuntimeException e) {
            // The ERROR reply carries the exception's message, which may be null.
            reply = new Intent(PREFIX + "ERROR");
            reply.putExtra("com.zennerel.oreoandroid8.sounds.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Every category of an intent must be in a receiver's filter, so receivers of these
        // replies must list CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Adds the sound to the media store, or updates its entry from an earlier time.
     */
    private Uri register(String selection, ContentValues values, String... selectionArgs)
            throws IOException {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Only the _ID column is fetched; when several rows match, the first one is used.
        Cursor cursor = getContentResolver().query(table, new String[]{BaseColumns._ID},
                selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                Uri soundUri = ContentUris.withAppendedId(table, cursor.getLong(0));
                // The earlier entry takes the new values, e.g. a sound set as ringtone and later
                // as alarm keeps one row with IS_RINGTONE false and IS_ALARM true.
                getContentResolver().update(soundUri, values, null, null);
                return soundUri;
            }
        } finally {
            // The cursor is closed on every path, the early return included.
            if (cursor != null) {
                cursor.close();
            }
        }
        // insert returns null when the provider refuses the row; the first selection argument, the
        // name or the path, labels the error.
        Uri soundUri = getContentResolver().insert(table, values);
        if (soundUri == null) {
            throw new IOException(selectionArgs[0] + ": not added to the media store");
        }
        return soundUri;
    }

    /**
     * Opens an asset from its folder, a file from its path or a download from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are joined with the folder when one is given, e.g. folder "tones" and
            // uri "ding.mp3" open "tones/ding.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else if (URLUtil.isNetworkUrl(item.uri)) {
            // Only http and https urls are downloaded; any other uri is opened as a local file
            // path.
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of input; each chunk of up to 8192 bytes is written as
            // soon as it is read.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
