/*
 * Besides printing, the method draws the decor view into an ARGB_8888 bitmap, which gives real
 * pixels only because the class runs in native graphics mode. It also prints a dialog's texts only
 * while that dialog is still showing.
 */
package com.melvovia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=Start): launches the app under Robolectric with the
 * backend stand-in, prints the screen in front and its texts, and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppRun.host();
		Activity activity = AppRun.launch();
		System.out.println("In front: " + activity.getClass().getName());
		for (String text : AppRun.texts(activity)) {
			System.out.println("  " + text);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that was shown and then dismissed is still returned as the latest dialog, so
		// the isShowing check is needed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog over it:");
			for (String text : AppRun.texts(dialog.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the size of the decor view that is already laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which is the project root under a Maven
		// run.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
