package com.mivorio.dev442089.app485343;

import android.widget.Toast;

/** Dismisses the loading dialog and reports that the track info couldn't be fetched */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio67446 audio;
	
	TrackInfoErrorRunnable(Audio67446 audio) {
		this.audio = audio;
	}
	
	/**
	 * Only dismisses the loading dialog and shows a toast; no track info dialog is shown on this
	 * path.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();				
	}
	
}
