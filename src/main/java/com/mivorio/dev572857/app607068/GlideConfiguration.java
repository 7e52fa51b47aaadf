/*
 * Glide module that makes bitmaps decode as ARGB_8888 by default, preferring full colour with
 * alpha over smaller formats, and registers no extra components.
 */
package com.mivorio.dev572857.app607068;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder aBuilder) {
        aBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
