/*
 * Glide module whose option hook asks for ARGB_8888 decoding, keeping alpha at four bytes per
 * pixel; it registers no components.
 */
package com.mivorio.dev442089.app485343;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// Makes Glide decode images with 32 bit pixels.
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
