package com.fenvenix.lbrfcse.app035;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide configuration: images are decoded preferring ARGB_8888.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Only field g of the builder passed in is changed.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
