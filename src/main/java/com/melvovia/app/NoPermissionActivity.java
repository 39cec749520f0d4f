/*
 * Reuses the no-network layout and, on creation, opens a dialog showing the permission alert
 * message; the dialog has no title or buttons.
 */
package com.melvovia.app;

import android.app.AlertDialog;
import android.os.Bundle;

public class NoPermissionActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nonetwork_page);

        AlertDialog.Builder updateAlert = new AlertDialog.Builder(NoPermissionActivity.this);

        updateAlert.setMessage(getResources().getText(R.string.network_alert_message_p));

        updateAlert.show();
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
