package com.mivorio.dev572857.app607068;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 aBuilder) {
        // Bitmaps are decoded as ARGB_8888, trading memory for full colour and alpha.
        aBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
