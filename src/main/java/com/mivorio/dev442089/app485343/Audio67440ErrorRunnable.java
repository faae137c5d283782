/*
 * Runnable for an Audio67440 screen whose track-info lookup gave nothing. It holds only the owner
 * screen, which it closes the dialog on and shows the toast with.
 */
package com.mivorio.dev442089.app485343;

import android.widget.Toast;

final class Audio67440ErrorRunnable
    implements Runnable
{

    Audio67440ErrorRunnable(Audio67440 owner)
    {
        this.owner = owner;
    }
    final Audio67440 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(Audio67440.DIALOG_GET_TRACK_INFO);
        // Closes the progress dialog and shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
