package com.velnovex.SmileJuiceWRLDSongsOffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Bitmaps are decoded preferring the full 32-bit ARGB_8888 format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
