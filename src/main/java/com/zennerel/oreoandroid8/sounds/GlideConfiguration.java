package com.zennerel.oreoandroid8.sounds;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// PREFER_ARGB_8888 asks for 32-bit colour, costing more memory than 16-bit.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
