/*
 * Measures an AspectRatioImageView holding a 200x100 bitmap under AT_MOST limits, and checks which
 * side the adjustFlags attribute makes it derive from the image's 2:1 ratio.
 */
package com.mivorio.dev442089.app485343;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds a new activity and view on each call, so every measurement starts with only the given
     * flags.
     */
    private AspectRatioImageView measure(String flags, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustFlags, flags).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // a 200x100 drawable
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // AT_MOST lets the view pick any size up to the limits, so the measured size shows the
        // view's own choice.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void sizesByWidthHeightOrBoth() {
        // Width held at 300, height derived: 300 / 2 = 150.
        AspectRatioImageView byWidth = measure("width", 300, 1000);
        assertEquals(150, byWidth.getMeasuredHeight());

        // Height held at 300, width derived: 300 × 2 = 600, within the 1000 limit.
        AspectRatioImageView byHeight = measure("height", 1000, 300);
        assertEquals(600, byHeight.getMeasuredWidth());

        // With both flags in a 300x300 box, 300x150 is the largest 2:1 size inside both limits.
        AspectRatioImageView byBoth = measure("width|height", 300, 300);
        assertEquals(300, byBoth.getMeasuredWidth());
        assertEquals(150, byBoth.getMeasuredHeight());
    }
}
