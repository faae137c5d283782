package com.mivorio.dev442089.app485343;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen the way a launcher does, under Robolectric as the host:
 * mvn -B test -Dtest=StartScreen -Dscreen=Audio67440
 * It prints what the screen shows and writes a picture of its window to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio67440");
        // The screen binds AudioService and AudioCacheService; Robolectric then creates them for real.
        System.setProperty("robolectric.bindRealServices", "true");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        Intent intent = null;
        for (ResolveInfo entry : entries) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        if (intent == null) {
            throw new IllegalArgumentException("No launcher entry for " + screen);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        }

        System.out.println("Screen: " + screen + ", title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  row " + i + ": " + text(row, android.R.id.text1) + " | " + text(row, android.R.id.text2));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            ImageButton button = activity.findViewById(id);
            if (button != null) {
                System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
                        + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                        + (button.isEnabled() ? "" : ", disabled"));
            }
        }
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        if (seekBar != null) {
            System.out.println("  seekbar: " + seekBar.getProgress() + " of " + seekBar.getMax());
        }

        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String file = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }
}
