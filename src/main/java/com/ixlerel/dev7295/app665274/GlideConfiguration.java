package com.ixlerel.dev7295.app665274;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 uses four bytes per pixel of decoded image memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
