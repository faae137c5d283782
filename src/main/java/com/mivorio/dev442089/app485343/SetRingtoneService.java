/*
 * Handles one intent at a time on IntentService's worker thread: onHandleIntent reads the item,
 * folder and sound type from extras, copyTrack streams the bytes from openTrack into a public
 * file, and addToMediaStore registers it. Only a non-null MediaStore uri makes the file the system
 * default. Exactly one local broadcast follows each intent, whatever happened.
 */
package com.mivorio.dev442089.app485343;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. The track (an asset of the playlist's
 * folder, a file held by AudioCacheService or a remote file) is copied into the shared folder for
 * that kind of sound, added to MediaStore and made the default. The result is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev442089.app485343.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev442089.app485343.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * The broadcast intents carry no extras, so a receiver learns only success or failure.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.mivorio.dev442089.app485343.SetRingtoneService.ERROR";

	/** The cache index the screens select with AudioCacheService.setCurrentFile. */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		// Starts as ERROR, so any early exit, including a NullPointerException from a missing
		// item, is broadcast as failure.
		String action = BROADCAST_ERROR;
		try {
			File file = copyTrack(item, folder, getSoundDirectory(type));
			Uri uri = addToMediaStore(file, item.title, type);
			// A null uri from insert leaves the default untouched and ERROR stands.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// Outside the try, so it is sent on success and after every caught failure.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/**
	 * Any type other than notification or alarm, unknown values included, goes to the Ringtones
	 * directory.
	 */
	private static String getSoundDirectory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Copies the track into the public directory under the last segment of its url. A partly
	 * written file is deleted.
	 */
	private File copyTrack(AudioItem item, String folder, String directoryType) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		// Its result is ignored; if the directory can't be made, the FileOutputStream below throws
		// and the failure is broadcast as ERROR.
		directory.mkdirs();
		File file = new File(directory, Uri.parse(item.url).getLastPathSegment());

		// Opened before the output file, so a failure here leaves no file behind.
		InputStream in = openTrack(item, folder);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Only an IOException removes the partial copy before rethrowing; nothing half-written
			// reaches addToMediaStore.
			file.delete();
			throw e;
		} finally {
			// Runs after the output is closed, on success and failure.
			in.close();
		}
		return file;
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String path = item.url;
			// Both null and "" mean no folder.
			if (folder != null && folder.length() > 0) {
				// For example, folder "sounds" and url "tone_a.ogg" give the asset path
				// "sounds/tone_a.ogg".
				path = folder + "/" + path;
			}
			return getAssets().open(path);
		}
		// Non-asset items try the cache first, sparing a download of a track already stored; a
		// null cache falls through to the network.
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
		// As in the screens, a cached entry counts only while its file exists.
		if (cache != null && cache.isInCache(item.url) && new File(cache.getPath(item.url)).exists()) {
			return new FileInputStream(cache.getPath(item.url));
		}
		// Read straight from the network as copyTrack's loop consumes it.
		return new URL(item.url).openStream();
	}

	/**
	 * Adds the file to MediaStore, marked as the given kind of sound.
	 */
	private Uri addToMediaStore(File file, String title, int type) {
		String path = file.getAbsolutePath();
		// Everything after the last dot: ".../Ringtones/tone_a.ogg" gives "ogg"; a path without a
		// dot yields the whole path, for which MimeTypeMap finds no type and the MIME column is
		// put as null.
		String extension = path.substring(path.lastIndexOf('.') + 1);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		// For the three known types exactly one of these flags is true; any other type leaves all
		// three false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
}
