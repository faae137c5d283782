/*
 * Runnable for an Audio67442 screen whose track-info lookup gave nothing. It holds only the owner
 * screen, which it closes dialog 3 on and shows the toast with.
 */
package com.mivorio.dev442089.app485343;

import android.widget.Toast;

final class Audio67442ErrorRunnable
    implements Runnable
{

    Audio67442ErrorRunnable(Audio67442 owner)
    {
        this.owner = owner;
    }
    final Audio67442 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
