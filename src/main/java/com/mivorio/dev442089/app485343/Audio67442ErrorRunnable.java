package com.mivorio.dev442089.app485343;

import android.widget.Toast;

final class Audio67442$19
    implements Runnable
{

    Audio67442$19(Audio67442 audio)
    {
        outer = audio;
    }
    final Audio67442 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Closes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, com.mivorio.dev442089.app485343.R.string.unable_to_get_track_info, 1).show();
    }
}
