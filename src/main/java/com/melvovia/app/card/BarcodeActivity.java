/*
 * Scans a barcode with the camera and returns its text to the caller as the "barcode" extra with
 * RESULT_OK. Each onResume logs a screen view and then asks BarcodeActivityPermissionsDispatcher
 * to check the camera permission. The dispatcher calls getPermission, which starts continuous
 * decoding, only once the permission is held; otherwise it shows the rationale or requests the
 * permission, and the answer comes back through onRequestPermissionsResult. The camera view is
 * resumed and paused with the activity, and leaving by back or after a permanent denial finishes
 * without a result, which the caller receives as RESULT_CANCELED.
 */
package com.melvovia.app.card;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.melvovia.app.BaseActivity;
import com.melvovia.app.General;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;

import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class BarcodeActivity extends BaseActivity {
    private AlertDialog.Builder alert;
    private final int RequestCameraPermissionID = 1001;
    private BarcodeView barcodeView;
    private boolean isViewOk = false;

    private Tracker mTracker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_page);

        MelvoviaApplication application = (MelvoviaApplication) getApplication();
        // This tracker reports the "Scan Card" screen view in onResume.
        mTracker = application.getDefaultTracker();

        alert = new AlertDialog.Builder(BarcodeActivity.this);
        alert.setIcon(android.R.drawable.ic_dialog_info);

        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new backButtonListener());

        barcodeView = findViewById(R.id.cameraPreview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("Scan Card");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Runs on every resume, so after a return from the background the decode callback is
        // registered again.
        BarcodeActivityPermissionsDispatcher.getPermissionWithCheck(this);

        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the answer to the dispatcher, which starts decoding on a grant or calls
        // showNeverAskForCamera when the system will no longer ask.
        BarcodeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    public void getPermission(){
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // The first decoded barcode ends the scan: its text is set as the result and the
                // activity closes.
                String barcodestr = result.getText();
                Intent intent = new Intent();
                intent.putExtra("barcode", barcodestr);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    public void showRationaleForCamera(final PermissionRequest request) {
        // The listener passed here calls request.proceed(), which makes the system permission
        // request.
        General.openAlert(this, getString(R.string.app_name), getString(R.string.permission_camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.proceed();
            }
        });
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void showNeverAskForCamera() {
        // Reached when the permission is denied and no rationale would be shown; the activity
        // closes with no result set.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finish();
        }else {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera preview while the activity is not in front; onResume resumes it.
        barcodeView.pause();
    }

    private class backButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }


}
