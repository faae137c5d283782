/*
 * Repeats a Runnable on the main looper: the constructor wraps it in a Runnable that runs it and
 * then re-posts itself, and start and stop add or remove that single post.
 */
package com.mivorio.dev442089.app485343;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(); the screens use it to
 * blink the current time while playback is paused.
 */
public class BlinkController {
	private static final long INTERVAL_MS = 500;

	/**
	 * Bound to the main looper, so the tick runs on the UI thread whichever thread calls start.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable repeater;

	public BlinkController(final Runnable tick) {
		repeater = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/**
	 * Runs the tick now and then every 500 ms. A second start restarts the one running chain.
	 */
	public void start() {
		handler.removeCallbacks(repeater);
		handler.post(repeater);
	}

	public void stop() {
		handler.removeCallbacks(repeater);
	}
}
