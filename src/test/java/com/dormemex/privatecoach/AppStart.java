/*
 * Looks up the launcher Intent through the package manager and builds that activity. It then walks
 * the window's view tree for texts and draws the decor view into a bitmap that it writes as PNG.
 * Native graphics mode is what gives the drawing real pixels. No mock server is started here.
 */
package com.dormemex.privatecoach;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the manifest's launcher activity, prints the texts on the
 * screen and saves its picture as target/screen.png. Not a test; run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher's class name is loaded by reflection; asSubclass fails at once if it is not
		// an Activity.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, resume and visible, so the views are laid out and sized before
		// anything is drawn.
		View screen = Robolectric.buildActivity(type, launch).setup().get().getWindow().getDecorView();
		System.out.println("Server: " + BEConstants.ADDRESS_HEADER + "\nScreen: " + type.getSimpleName());
		print(screen);
		// The bitmap matches the laid-out decor view; a width or height of 0 makes createBitmap
		// throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// A relative path, so the file lands under the working directory's target folder, which
		// must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}

	/**
	 * Depth-first: a shown TextView, buttons included, prints its text, and other ViewGroups are
	 * searched; a TextView under a hidden parent is left out because isShown checks every
	 * ancestor.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
