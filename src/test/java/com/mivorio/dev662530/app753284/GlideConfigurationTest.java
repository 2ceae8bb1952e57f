/*
 * Checks that Glide, once built for the application, has picked up the app's Glide module, read
 * through the decode format it ends up with.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{

	@Test
	public void glideAppliesTheManifestModule() throws Exception
	{
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDecodeFormat is not accessible from here, so it is read by reflection; if Glide
		// renames it, this throws NoSuchMethodException.
		Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		getDecodeFormat.setAccessible(true);
		// Glide's own default is PREFER_RGB_565; the module asks for ARGB_8888.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
	}

}
