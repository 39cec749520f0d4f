/*
 * Robolectric tests of the barcode scanner screen as General.openBarcodeActivity starts it. A back
 * camera is registered with ShadowCamera, the surface-available callback is fired by hand, and one
 * synthetic NV21 preview frame with a Code 39 barcode drawn by ZXing is handed to the camera
 * callback. The tests check the result intent, cancel by the back button, and the camera
 * permission flow through the rationale dialog, a grant, and a denial that closes the screen.
 */
package com.melvovia.app.card;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeView;
import com.melvovia.app.AppRun;
import com.melvovia.app.General;
import com.melvovia.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

	/** The scanner as General.openBarcodeActivity opens it, on a device with a back camera. */
	static BarcodeActivity open(Application app) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Without camera info at index 0 there is no camera to open, so a back-facing camera is
		// registered first.
		ShadowCamera.addCameraInfo(0, info);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		General.openBarcodeActivity(caller);
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		// The scanner is started for a result with request code 0.
		assertEquals(0, started.requestCode);
		BarcodeActivity a = (BarcodeActivity) AppRun.start(started.intent);
		// The wait lets the scanner open its camera before the frame callback is used.
		AppRun.settle(300);
		return a;
	}

	/**
	 * The host's part: the preview's surface becomes available, then the shadow camera hands over
	 * one NV21 frame with the card's Code 39 barcode that ZXing drew in the middle.
	 */
	static void showCard(BarcodeActivity a, String card) throws Exception {
		BarcodeView view = a.findViewById(R.id.cameraPreview);
		TextureView texture = (TextureView) view.getChildAt(0);
		SurfaceTexture surface = new SurfaceTexture(0);
		texture.setSurfaceTexture(surface);
		// No real surface is created, so the listener is called directly with the view's size.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
		AppRun.settle(300);
		// The shadowed Camera is reached through two private fields, cameraManager and camera,
		// because the scanner's API does not expose it.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(view.getCameraInstance(), "cameraManager"), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix bars = new MultiFormatWriter().encode(card, BarcodeFormat.CODE_39, 280, 100);
		// An NV21 frame is a full-size luma plane followed by chroma at half size. For a 640x480
		// preview that is 307200 plus 153600, or 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// The luma plane is set to white, and chroma 0x80 means no colour, so the frame is a plain
		// white image.
		Arrays.fill(frame, 0, size.width * size.height, (byte) 0xFF);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
		// The 280 by 100 barcode is centred: at 640x480 it starts at column 180 and row 190.
		int left = (size.width - bars.getWidth()) / 2, top = (size.height - bars.getHeight()) / 2;
		for (int y = 0; y < bars.getHeight(); y++) {
			for (int x = 0; x < bars.getWidth(); x++) {
				// Only luma is written. A set module becomes black (0) at its offset within the
				// frame row.
				if (bars.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// The wait lets the decode finish and the activity return its result.
		AppRun.settle(500);
	}

	@Test
	public void scannedCardIsReturnedUnderBarcode() throws Exception {
		BarcodeActivity a = open(AppRun.host());
		showCard(a, "8800123456");
		assertTrue(a.isFinishing());
		// On a successful scan the activity sets RESULT_OK, puts the card number in the barcode
		// extra and finishes.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("8800123456", shadowOf(a).getResultIntent().getStringExtra("barcode"));
	}

	@Test
	public void backReturnsCanceled() {
		BarcodeActivity a = open(AppRun.host());
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void rationaleAsksAgainAndAGrantStartsDecoding() throws Exception {
		Application app = AppRun.host();
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		BarcodeActivity a = open(app);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.permission_camera), shadowOf(dialog).getMessage().toString());
		// When a rationale is needed, the dialog appears before any permission request is made.
		assertNull(shadowOf(a).getLastRequestedPermission());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper sends the request that the positive button queued.
		AppRun.settle(0);
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The grant is delivered by hand because Robolectric has no permission UI, and after it
		// the scanner can decode a frame.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		showCard(a, "8800765432");
		assertEquals("8800765432", shadowOf(a).getResultIntent().getStringExtra("barcode"));
	}

	@Test
	public void refusalWithNeverAskAgainCloses() {
		Application app = AppRun.host();
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		BarcodeActivity a = open(app);
		// Without a rationale the permission is requested straight away.
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
		assertFalse(a.isFinishing());
		// A denial at this point finishes the scanner.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(a.isFinishing());
	}
}
