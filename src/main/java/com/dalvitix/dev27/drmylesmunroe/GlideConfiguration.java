package com.dalvitix.dev27.drmylesmunroe;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Makes image decoding prefer full 32-bit ARGB_8888 bitmaps.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
