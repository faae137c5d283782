/*
 * Gives every screen one onCreate order: the subclass's layout hook, then the optional toolbar as
 * action bar, then a post of onDelayedAdLoad to the main Handler so it runs after the current
 * creation pass. Up navigation comes from getParentClassNamesArray and isParentReachable, and
 * onOptionsItemSelected handles it by restarting the parent screen over the back stack. The other
 * abstract members are hooks that each screen answers.
 */
package com.mivorio.dev442089.app485343;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the layout through the screen's setContentView() hook
 * and, when isToolbarEnabled, makes the layout's R.id.toolbar the action bar, with Up when a parent
 * is named and reachable. After the screen's own onCreate, onToolbarSwatchReady gets the toolbar's
 * colours, and onDelayedAdLoad is posted once.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Says whether a parent screen can be reached by Up under a theme: true when the activity's
	 * theme (its own, else the application's) has a name containing the given word, such as
	 * "material".
	 */
	public static class NavigationHelper {
		public boolean isReachable(Activity activity, String theme) {
			try {
				// Reads the theme resource recorded for this component in the manifest.
				int themeRes = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0)
						.getThemeResource();
				// The theme's entry name is matched case-insensitively, so an entry named
				// AppThemeMaterial matches both "Material" and "material".
				return activity.getResources().getResourceEntryName(themeRes).toLowerCase(Locale.US)
						.contains(theme.toLowerCase(Locale.US));
			} catch (PackageManager.NameNotFoundException e) {
				// An activity the package manager can't find counts as not reachable.
				return false;
			}
		}
	}

	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			// Looked up after setContentView, because the id lives in the screen's layout; a
			// layout without it leaves toolbar null and the screen without an action bar.
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// Up shows only when a parent is named and reachable, which is the same test
				// onOptionsItemSelected acts on.
				getSupportActionBar().setDisplayHomeAsUpEnabled(getParentClassName() != null);
			}
		}
		// new Handler() binds to the calling thread's looper, which is the main one in onCreate,
		// so the ad load runs on a later pass of the main message queue.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Runs after the screen's onCreate, so the views the screen colours exist by now. The colour is
	 * the toolbar's background (-1 without a toolbar or a plain colour background); the highlight
	 * is always -1, so the screen derives it from the toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int color = -1;
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
			color = ((ColorDrawable) toolbar.getBackground()).getColor();
		}
		onToolbarSwatchReady(color, -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String parent = getParentClassName();
		// Up starts the parent by class name. FLAG_ACTIVITY_CLEAR_TOP reuses an instance already
		// in the task and closes the screens above it, and finish removes this one too.
		if (item.getItemId() == android.R.id.home && parent != null) {
			Intent intent = new Intent();
			intent.setClassName(this, parent);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		// Other items, and Up without a parent, go to the normal menu handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first class getParentClassNamesArray names, when isParentReachable; otherwise null.
	 */
	private String getParentClassName() {
		String[] parents = getParentClassNamesArray();
		// Only the first name counts; later entries in the array are ignored here.
		if (parents.length > 0 && isParentReachable()) {
			return parents[0];
		}
		return null;
	}

	/**
	 * Sets the title shown in the toolbar.
	 */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		if (toolbar != null) {
			toolbar.setTitle(resId);
		}
	}

	/**
	 * The base's part of the options menu, called at the end of the screen's onCreateOptionsMenu.
	 * It adds no items; the flag (the screens pass false) changes nothing here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called once, posted from onCreate, when the ad area may load.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Sets the screen's layout. Called by onCreate before the toolbar is looked up.
	 */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Receives the toolbar's colour and a highlight colour; -1 means no colour.
	 */
	protected abstract void onToolbarSwatchReady(int color, int highlightColor);
}
