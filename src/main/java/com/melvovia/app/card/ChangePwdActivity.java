/*
 * Lets the logged-in user set a new password, and when DataManager.firstLogin is "2" lets them
 * leave the screen. On confirm it hides the keyboard and checks for a network. It then checks that
 * both fields are filled, that the new password passes checkPasswordFormat and that the two
 * entries match, stopping at the first failure with an alert. A background thread transforms the
 * new password with DataManager.rc4Key and sends it with the stored card id and old password. A
 * main-thread Handler then reports the result. One AlertDialog.Builder is reused for every
 * message, so settings made for one alert must be cleared before later ones.
 */
package com.melvovia.app.card;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melvovia.app.BaseActivity;
import com.melvovia.app.General;
import com.melvovia.app.Global;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.include.Utils;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.User;

public class ChangePwdActivity extends BaseActivity {
    private Tracker mTracker;

    // view
    private ImageButton btn_login;
    private EditText et_npassword;
    private EditText et_cpassword;
    private Button btn_confirm;
    private Button btn_cancel;
    private InputMethodManager imm;

    /**
     * Shown while the change request runs and dismissed by changePwdHandler, which depends on it
     * having been created before the thread starts.
     */
    private ProgressDialog pDialog = null;
    /**
     * Shared builder; each alert overwrites its message and positive button, but a title or
     * negative button stays set until cleared.
     */
    private AlertDialog.Builder alert;

    /**
     * Written on the UI thread from the input, then overwritten on the worker thread with its
     * rc4Key result before being sent.
     */
    private String npassword;
    private String card_id;
    private String opassword;
    /**
     * Set by the worker thread and read by changePwdHandler after the message arrives. It is
     * forced to false when the request throws.
     */
    private boolean isChangePwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.changepwd_page);

        MelvoviaApplication application = (MelvoviaApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // view
        alert = new AlertDialog.Builder(this);
        alert.setIcon(android.R.drawable.ic_dialog_info);

        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new loginButtonListener());
        if (DataManager.checkLogin()) {
            btn_login.setImageResource(R.drawable.btn_logout_selector);
        } else {
            btn_login.setImageResource(R.drawable.btn_login_selector);
        }
        // The login button is set up but then hidden on this screen.
        btn_login.setVisibility(View.GONE);

        RelativeLayout bg = findViewById(R.id.page_layout);
        Drawable dr = new BitmapDrawable(getResources(), Utils.readBitMap(this, R.drawable.cpwd_bg));
        // setBackground only exists from Jelly Bean on, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            bg.setBackgroundDrawable(dr);
        } else {
            bg.setBackground(dr);
        }

        et_npassword = findViewById(R.id.et_npassword);
        et_cpassword = findViewById(R.id.et_cpassword);

        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new confirmButtonListener());
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new cancelButtonListener());
        btn_cancel.setVisibility(View.GONE);
        // The cancel button, like the back key in onBackPressed, is only offered when firstLogin
        // equals "2"; otherwise the user cannot leave without changing the password.
        String firstLogin = DataManager.firstLogin;
        if (firstLogin != null && firstLogin.equals("2")) btn_cancel.setVisibility(View.VISIBLE);

        // The keyboard starts hidden and the layout resizes when it opens, so the fields and
        // buttons stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName("Change Password");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        String firstLogin = DataManager.firstLogin;
        // For any other firstLogin value, including null, the back key is swallowed.
        if (firstLogin != null && firstLogin.equals("2")) super.onBackPressed();
    }

    private class loginButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (DataManager.checkLogin()) {
                General.openCardActivity(ChangePwdActivity.this);
            } else {
                General.openLoginActivity(ChangePwdActivity.this, "0");
            }
        }
    }

    /**
     * Handles a dialog choice where item 0 logs out, opens the main screen and closes this one;
     * other items only dismiss the dialog.
     */
    private class logoutAlertButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            switch (which) {
                case 0:
                    DataManager.logout(getBaseContext());
                    General.openMainActivity(ChangePwdActivity.this);
                    ChangePwdActivity.this.finish();
                    break;
            }
        }
    }

    private class cancelButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    private class confirmButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Both fields are cleared of the keyboard so the alerts and progress dialog are not
            // covered.
            imm.hideSoftInputFromWindow(et_npassword.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(et_cpassword.getWindowToken(), 0);

            if (DataManager.checkNetwork(ChangePwdActivity.this)) {
                npassword = et_npassword.getText().toString();
                String cpassword = et_cpassword.getText().toString();
                User user = DataManager.getUser();
                // The card id and the current password come from the stored user, not from user
                // input.
                card_id = user.card_id;
                opassword = user.password;

                // Checks run in order: new password present, format valid, confirmation present,
                // then the two entries equal. For example "abc" fails the format check before the
                // empty confirmation is noticed.
                if (npassword != null && !npassword.equals("")) {

                    if (!checkPasswordFormat(npassword)) {
                        alert.setMessage(getResources().getText(R.string.cpwd_npwd_invalid));
                        alert.setPositiveButton(getResources().getText(R.string.alert_ok), null);
                        alert.show();
                        return;
                    }

                    if (cpassword != null && !cpassword.equals("")) {
                        if (!npassword.equals(cpassword)) {
                            alert.setMessage(getResources().getText(R.string.cpwd_npwd_mismatch));
                            alert.setPositiveButton(getResources().getText(R.string.alert_ok), null);
                            alert.show();
                            return;
                        } else {
                            // The progress dialog is not cancelable, so the user must wait until
                            // the handler dismisses it.
                            pDialog = ProgressDialog.show(ChangePwdActivity.this, null, getResources()
                                    .getText(R.string.hud_loading), true, false);
                            Thread changePwd = new Thread() {

                                public void run() {
                                    try {
                                        npassword = DataManager.rc4Key(Global.KEY, npassword);
                                        isChangePwd = DataManager.changePwd(card_id, opassword, npassword);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        isChangePwd = false;
                                    } finally {
                                        // Posted from finally so the progress dialog is dismissed
                                        // and a result shown even when the request throws.
                                        changePwdHandler.sendEmptyMessage(0);
                                    }
                                }
                            };

                            changePwd.start();
                        }
                    } else {
                        alert.setMessage(getResources().getText(R.string.cpwd_cpwd_null));
                        alert.setPositiveButton(getResources().getText(R.string.alert_ok), null);
                        alert.show();
                        return;
                    }
                } else {
                    alert.setMessage(getResources().getText(R.string.cpwd_npwd_null));
                    alert.setPositiveButton(getResources().getText(R.string.alert_ok), null);
                    alert.show();
                    return;
                }
            } else {
                General.openNoNetworkActivity(ChangePwdActivity.this);
                return;
            }
        }
    }

    /**
     * Returns true only for at least 8 characters containing an uppercase letter, a lowercase
     * letter and an ASCII digit. For example, "Password1" passes, while "password1" fails because
     * lowercasing changes nothing, so no uppercase letter is found.
     */
    private boolean checkPasswordFormat(String pass) {
        boolean isOK = false;

        boolean hasLowercase = false;
        boolean hasUppercase = false;
        boolean hasNumeric = false;
        String sNumeric = "0123456789";

        // 至少包含8位
        if (pass.length() < 8)
            return false;

        // 必需包含大小寫
        if (!pass.equals(pass.toLowerCase())) {
            hasUppercase = true;
        }
        // A string with a character that changes under toUpperCase must hold a lowercase letter,
        // and the same test with toLowerCase detects an uppercase one. Both must be found.
        if (!pass.equals(pass.toUpperCase())) {
            hasLowercase = true;
        }
        if (!hasLowercase || !hasUppercase)
            return false;

        // 必需包含數字
        for (int num = 0; num < pass.length(); num++) {
            // Only the characters 0 to 9 count as digits; the loop keeps scanning after the first
            // match, which does not change the result.
            char a = pass.charAt(num);
            if (sNumeric.contains("" + a))
                hasNumeric = true;
        }
        if (hasNumeric)
            isOK = true;

        return isOK;
    }

    /**
     * Runs on the UI thread after the worker finishes and reads isChangePwd only then.
     */
    private Handler changePwdHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Assumes the progress dialog was shown before the worker started, which the confirm
            // listener guarantees.
            pDialog.dismiss();

            if (isChangePwd) {
                // On success the user may open the card screen with its profile, or close this
                // screen.
                alert.setTitle(getResources().getText(R.string.cpwd_profile_title));
                alert.setMessage(getResources().getText(R.string.cpwd_profile_alert));

                alert.setPositiveButton(getResources().getText(R.string.cpwd_profile_ok),
                        new DialogInterface.OnClickListener() {
                            // do something when the button is clicked
                            public void onClick(DialogInterface arg0, int arg1) {
                                General.openCardActivityWithProfile(ChangePwdActivity.this);
                            }
                        });

                alert.setNegativeButton(getResources().getText(R.string.cpwd_profile_cancel),
                        new DialogInterface.OnClickListener() {
                            // do something when the button is clicked
                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();
                            }
                        });

                alert.show();
                // The title and negative button are cleared after showing, so a later error alert
                // from the same builder does not carry them over.
                alert.setTitle(null);
                alert.setNegativeButton(null, null);

            } else {
                alert.setPositiveButton(getResources().getText(R.string.alert_ok), null);
                alert.setMessage(getResources().getText(R.string.cpwd_confirm_error));
                alert.show();
            }
        }
    };

}
