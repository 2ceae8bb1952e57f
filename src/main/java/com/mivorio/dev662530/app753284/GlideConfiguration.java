package com.mivorio.dev662530.app753284;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{

	@Override
	public final void a( f_2 builder )
	{
		// Every other builder setting is left as it was.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}

}
