/*
 * Launches the home screen under Robolectric with native graphics and prints its title and the
 * entries HomeTest reads. When the png system property names a file, it renders the whole window
 * into that file. Native graphics mode lets the drawing produce real pixels.
 */
package com.mivorio.dev662530.app753284;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (not part of the test run; see README "Start"): launches the
 * home screen, prints its title and entries, and saves a PNG of it when -Dpng=FILE is given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		System.out.println(home.getTitle());
		for (String entry : HomeTest.entries(home))
		{
			System.out.println("  " + entry);
		}

		String png = System.getProperty("png");
		if (png != null)
		{
			// The decor view is the whole window, action bar included.
			View screen = home.getWindow().getDecorView();
			int width = home.getResources().getDisplayMetrics().widthPixels;
			int height = home.getResources().getDisplayMetrics().heightPixels;
			// Measured and laid out by hand at the display size, so the view has a size to draw
			// at.
			screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, width, height);
			// ARGB_8888 keeps full color and alpha for the PNG.
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// try-with-resources closes the file even if compress throws.
			try (OutputStream out = new FileOutputStream(png))
			{
				// PNG is lossless, so the quality of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved " + png);
		}
	}
}
