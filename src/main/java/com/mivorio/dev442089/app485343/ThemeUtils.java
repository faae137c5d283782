/*
 * Resolves theme attributes to resource ids or colour values, and derives a readable foreground
 * colour and a dimmed control colour from a theme's primary colour.
 */
package com.mivorio.dev442089.app485343;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme colour lookups for the toolbar and the music controls.
 */
public class ThemeUtils {

	/**
	 * The resource id the theme attribute points to, or 0 when it does not resolve.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so an attribute pointing to another attribute or resource is
		// followed to its final value.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The background colour (colorPrimary) of the theme themeRes laid over the context's theme.
	 */
	public static int getThemeColor(Context context, int themeRes) {
		return resolveColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
	}

	/**
	 * White or black, whichever stands out more against the theme colour.
	 */
	public static int getForegroundColor(int themeColor) {
		// Ties go to white. calculateContrast throws IllegalArgumentException when themeColor is
		// not fully opaque.
		if (ColorUtils.calculateContrast(Color.WHITE, themeColor) >= ColorUtils.calculateContrast(Color.BLACK, themeColor)) {
			return Color.WHITE;
		}
		return Color.BLACK;
	}

	/**
	 * The active colour dimmed halfway towards the theme colour.
	 */
	public static int getInactiveColor(int themeColor, int activeColor) {
		// Averages each channel: active 0xFFFFFFFF with theme 0xFF000000 gives 0xFF7F7F7F, since
		// 127.5 is truncated.
		return ColorUtils.blendARGB(activeColor, themeColor, 0.5f);
	}

	/**
	 * The colour value of the theme attribute.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// When the attribute does not resolve, data keeps its initial 0, which reads as
		// transparent black.
		return value.data;
	}
}
