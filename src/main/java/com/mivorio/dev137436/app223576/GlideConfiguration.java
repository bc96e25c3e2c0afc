package com.mivorio.dev137436.app223576;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// ARGB_8888 keeps full colour and alpha at twice the memory of RGB_565.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
