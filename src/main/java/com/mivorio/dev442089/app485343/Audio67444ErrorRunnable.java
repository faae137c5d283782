package com.mivorio.dev442089.app485343;

import android.widget.Toast;

/**
 * Removes the getting-track-info dialog and shows a long toast; no track info dialog follows.
 */
final class Audio67444ErrorRunnable implements Runnable {
	final Audio67444 owner;
	Audio67444ErrorRunnable(Audio67444 owner) 
	{
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio67444.DialogId.GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
