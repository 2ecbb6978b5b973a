package com.velvinix.mp3bad.newmusic;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a 
{
    /**
     * PREFER_ARGB_8888 favours image quality over memory, at four bytes per pixel.
     */
    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
