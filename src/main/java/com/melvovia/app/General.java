/*
 * Static helpers that build and fire the intents used to move between the app's screens, plus one
 * alert dialog builder. Each open method creates an explicit intent for one activity, adds the
 * extras that screen reads, sets the flags that shape the back stack, and starts it from the
 * caller. The updateLang methods start several screens in a row, so that after a language change
 * the stack is rebuilt in the order the user had it.
 */
package com.melvovia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melvovia.app.card.BarcodeActivity;
import com.melvovia.app.card.BonusPointActivity;
import com.melvovia.app.card.CardActivity;
import com.melvovia.app.card.ChangePwdActivity;
import com.melvovia.app.card.LoginActivity;
import com.melvovia.app.card.PointActivity;
import com.melvovia.app.card.SettingActivity;
import com.melvovia.app.card.SubclubActivity;
import com.melvovia.app.ecoupon.EcouponActivity;
import com.melvovia.app.redeem.OfferActivity;
import com.melvovia.app.redeem.RedeemActivity;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.Subclub;
import com.melvovia.app.session.User;
import com.melvovia.app.store.NearbyActivity;
import com.melvovia.app.store.StoreListActivity;
import com.melvovia.app.time.TimeActivity;
import com.melvovia.app.web.FullWebActivity;
import com.melvovia.app.web.PdfActivity;
import com.melvovia.app.web.WebActivity;

/**
 * All the openAlert overloads end in the seven-argument form. Forms without a negative listener
 * pass null, so their dialogs show only the positive button.
 */
public class General {

    public static void openAlert(Activity activity, String title, String msg) {
        openAlert(activity, title, msg, null);
    }

    public static void openAlert(final Activity activity, String title, String msg,
                                 DialogInterface.OnClickListener positiveButtonListener) {
        // Uses R.string.alert_ok and R.string.logout_cancel as the default button labels.
        openAlert(activity, title, msg, positiveButtonListener,
                R.string.alert_ok, R.string.logout_cancel);
    }

    public static void openAlert(final Activity activity, String title, String msg,
                                 DialogInterface.OnClickListener positiveButtonListener,
                                 DialogInterface.OnClickListener negativeButtonListener) {
        openAlert(activity, title, msg, positiveButtonListener, negativeButtonListener,
                R.string.alert_ok, R.string.logout_cancel);
    }

    /**
     * pos and nev are string resource IDs for the button labels, not raw text.
     */
    public static void openAlert(final Activity activity, String title, String msg,
                                 DialogInterface.OnClickListener positiveButtonListener, int pos, int nev) {
        openAlert(activity, title, msg, positiveButtonListener, null, pos, nev);
    }

    public static void openAlert(final Activity activity, String title, String msg,
                                 DialogInterface.OnClickListener positiveButtonListener,
                                 DialogInterface.OnClickListener negativeButtonListener, int pos, int nev) {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setIcon(R.drawable.ic_launcher);
        alert.setMessage(msg);
        alert.setTitle(title);
        // Not cancelable, so Back or an outside tap cannot close the dialog; the user has to press
        // a button.
        alert.setCancelable(false);
        // A null positive listener is allowed; pressing the button then just closes the dialog.
        alert.setPositiveButton(activity.getString(pos), positiveButtonListener);
        if (negativeButtonListener != null) {
            alert.setNegativeButton(activity.getString(nev), negativeButtonListener);
        }

        alert.show();
    }

    public static void openTel(final Activity activity, final String tel) {

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + tel));
        // The intent is only fired when some app can handle ACTION_DIAL. Otherwise the call does
        // nothing, for example on a device with no dialer.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW, usually the browser. AgreeActivity uses
     * it for every link other than its terms page.
     */
    public static void openWeb(Activity activity, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }

    public static void openWebActivity(Activity activity, String url, int type) {
        Intent it = new Intent(activity.getApplicationContext(), WebActivity.class);
        // With CLEAR_TOP, if a WebActivity is already in the task, every screen above it is
        // removed and that instance gets the new URL.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("url", url);
        it.putExtra("type", type);
        // An empty postBody tells WebActivity there is nothing to post, unlike
        // openWebActivityPost.
        it.putExtra("postBody", "");
        activity.startActivity(it);
    }

    /**
     * Same extras as openWebActivity but with no flags, so a new WebActivity is stacked on top of
     * the current screen.
     */
    public static void openWebActivityWithoutClear(Activity activity, String url, int type) {
        Intent it = new Intent(activity.getApplicationContext(), WebActivity.class);
        it.putExtra("url", url);
        it.putExtra("type", type);
        it.putExtra("postBody", "");
        activity.startActivity(it);
    }

    public static void openWebActivityPost(Activity activity, String url, String postBody, boolean isOpenUrl) {
        Intent it = new Intent(activity.getApplicationContext(), WebActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("url", url);
        it.putExtra("type", 0);
        it.putExtra("postBody", postBody);
        // isOpenUrl is passed through for WebActivity; the two-argument overload sends false.
        it.putExtra("isOpenUrl", isOpenUrl);
        activity.startActivity(it);
    }

    public static void openWebActivityPost(Activity activity, String url, String postBody) {
        openWebActivityPost(activity, url, postBody, false);
    }

    /**
     * Takes the same url/type extras and clear-top flags as openWebActivity, but targets
     * PdfActivity.
     */
    public static void openPdfActivity(Activity activity, String url, int type) {
        Intent it = new Intent(activity.getApplicationContext(), PdfActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("url", url);
        it.putExtra("type", type);
        activity.startActivity(it);
    }

    public static void openReMainActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity and delivers this
        // intent to it instead of creating a new one, after removing the screens above it.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(it);
    }

    public static void openMainActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), MainActivity.class);
        activity.startActivity(it);
    }

    /**
     * "keepInHome" = "yes" is the marker MainActivity gets when it is opened from a web page.
     * openEcouponWebActivity and openCheckloginWebActivity send it too.
     */
    public static void openMainActivityByWeb(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), MainActivity.class);
        it.putExtra("keepInHome", "yes");
        activity.startActivity(it);
    }

    /**
     * type is a string here, unlike the int type extras sent to WebActivity and PdfActivity.
     */
    public static void openLoginActivity(Activity activity, String type) {
        Intent it = new Intent(activity.getApplicationContext(), LoginActivity.class);
        it.putExtra("type", type);
        activity.startActivity(it);
    }

    public static void openCardActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), CardActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(it);
    }

    /**
     * The three CardActivity openers differ only in "inputType": none, "showCardNoAnimation" or
     * "profile".
     */
    public static void openCardActivityNoAnimation(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), CardActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("inputType", "showCardNoAnimation");
        activity.startActivity(it);
    }

    public static void openCardActivityWithProfile(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), CardActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("inputType", "profile");
        activity.startActivity(it);
    }

    public static void openMainActivityWithCard(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The "type" extra is the string "4", not an int, so MainActivity must read it as a
        // string.
        it.putExtra("type", "4");
        activity.startActivity(it);
    }

    public static void openClockActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), TimeActivity.class);
        activity.startActivity(it);
    }

    public static void openRedeemActivity(Activity activity) {
        openRedeemActivity(activity, true);
    }

    /**
     * When hasHistory is false, NO_HISTORY keeps the screen off the back stack once the user
     * leaves it. setFlags replaces any earlier flags on the intent. The one-argument overload
     * passes true.
     */
    public static void openRedeemActivity(Activity activity, boolean hasHistory) {
        Intent it = new Intent(activity.getApplicationContext(), RedeemActivity.class);
        if (!hasHistory) {
            it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        activity.startActivity(it);
    }

    public static void openOfferActivity(Activity activity) {
        openOfferActivity(activity, true);
    }

    public static void openOfferActivity(Activity activity, boolean hasHistory) {
        Intent it = new Intent(activity.getApplicationContext(), OfferActivity.class);
        if (!hasHistory) {
            it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        activity.startActivity(it);
    }

    public static void openPointActivity(Activity activity) {
        openPointActivity(activity, true);
    }

    public static void openPointActivity(Activity activity, boolean hasHistory) {
        Intent it = new Intent(activity.getApplicationContext(), PointActivity.class);
        if (!hasHistory) {
            it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        activity.startActivity(it);
    }

    /**
     * Simple openers: each starts its screen with no extras or flags, on top of the caller.
     */
    public static void openBonusPointActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), BonusPointActivity.class);
        activity.startActivity(it);
    }

    public static void openEcouponActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), EcouponActivity.class);
        activity.startActivity(it);
    }

    public static void openStoreActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), StoreListActivity.class);
        activity.startActivity(it);
    }

    /**
     * "pass" = 0 makes AgreeActivity show its language dialog.
     */
    public static void openAgreeActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), AgreeActivity.class);
        it.putExtra("pass", 0);
        activity.startActivity(it);
    }

    /**
     * NoNetworkActivity serves two cases chosen by "type": 0 for no network, 10 for maintenance.
     */
    public static void openNoNetworkActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), NoNetworkActivity.class);
        it.putExtra("type", 0);
        activity.startActivity(it);
    }

    public static void openMaintenanceActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), NoNetworkActivity.class);
        it.putExtra("type", 10);
        activity.startActivity(it);
    }

    public static void openNoPermissionActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), NoPermissionActivity.class);
        activity.startActivity(it);
    }

    /**
     * The Subclub object travels inside the intent as an extra, so SubclubActivity receives it
     * from the intent rather than through a shared reference.
     */
    public static void openSubclubActivity(Activity activity, Subclub subclub) {
        Intent it = new Intent(activity.getApplicationContext(), SubclubActivity.class);
        it.putExtra("subclub", subclub);
        activity.startActivity(it);
    }

    public static void openChangePwdActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), ChangePwdActivity.class);
        activity.startActivity(it);
    }

    /**
     * Request code 0; the scan result comes back to the calling activity's onActivityResult.
     */
    public static void openBarcodeActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), BarcodeActivity.class);
        activity.startActivityForResult(it, 0);
    }

    public static void openSettingActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), SettingActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(it);
    }

    /**
     * MainActivity starts first and CardActivity second, so after a language change CardActivity
     * sits on top with MainActivity under it, both newly created with the new locale.
     */
    public static void updateLangSettingActivity(Activity activity) {
        Intent it1 = new Intent(activity.getApplicationContext(), MainActivity.class);
        it1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(it1);
        Intent it3 = new Intent(activity.getApplicationContext(), CardActivity.class);
        it3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(it3);
    }

    /**
     * Rebuilds the stack behind a web page after a language change. MainActivity always comes
     * first, then "login" adds LoginActivity, "profileTap" or "addressTap" add CardActivity and
     * the matching full web page, and "changePwdTap" adds CardActivity, SettingActivity and the
     * password web page. Any other type restores only MainActivity.
     */
    public static void updateLangWebActivity(Activity activity, String type) {
        Intent it = new Intent(activity.getApplicationContext(), MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(it);

        if (type.equals("login")) {
            Intent it3 = new Intent(activity.getApplicationContext(), LoginActivity.class);
            activity.startActivity(it3);
        } else if (type.equals("profileTap") || type.equals("addressTap")) {
            Intent it2 = new Intent(activity.getApplicationContext(), CardActivity.class);
            it2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(it2);
            // The web page needs the user's access token, so with no user logged in the stack
            // stops at CardActivity and no page opens.
            User u = DataManager.getUser();
            if (u != null) {

                String accesstoken = u.accesstoken;
                // One of the two inner branches always runs here, so url is always replaced before
                // use.
                String url = "";
                if (type.equals("profileTap")) {
                    url = DataManager.formLRProfileLink(Global.WEB_LR_PROFILE, accesstoken);

                } else if (type.equals("addressTap")) {
                    url = DataManager.formLRProfileLink(Global.WEB_LR_ADDRESS, accesstoken);
                }
                openFullWebActivity(activity, url, type);
            }
        } else if (type.equals("changePwdTap")) {
            Intent it2 = new Intent(activity.getApplicationContext(), CardActivity.class);
            it2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(it2);
            // SettingActivity is started with no flags, so it lands on top of CardActivity before
            // the full web page opens above it.
            Intent it3 = new Intent(activity.getApplicationContext(), SettingActivity.class);
            activity.startActivity(it3);
            User u = DataManager.getUser();
            if (u != null) {

                String accesstoken = u.accesstoken;
                String url = DataManager.formLRProfileLink(Global.WEB_LR_CPWD, accesstoken);
                openFullWebActivity(activity, url, type);
            }
        }
    }

    /**
     * Opens no web screen directly. MainActivity is started with "openEcouponWeb" = 1, and it has
     * to act on that flag itself.
     */
    public static void openEcouponWebActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), MainActivity.class);
        it.putExtra("openEcouponWeb", 1);
        it.putExtra("keepInHome", "yes");
        activity.startActivity(it);
    }

    public static void openCheckloginWebActivity(Activity activity) {
        openCheckloginWebActivity(activity, false);
    }

    /**
     * Works like openEcouponWebActivity but sets "openCheckloginWeb" and passes isOpenUrl on to
     * MainActivity. The one-argument overload sends false.
     */
    public static void openCheckloginWebActivity(Activity activity, boolean isOpenUrl) {
        Intent it = new Intent(activity.getApplicationContext(), MainActivity.class);
        it.putExtra("openCheckloginWeb", 1);
        it.putExtra("keepInHome", "yes");
        it.putExtra("isOpenUrl", isOpenUrl);
        activity.startActivity(it);
    }

    public static void openNearbyActivity(Activity activity) {
        Intent it = new Intent(activity.getApplicationContext(), NearbyActivity.class);
        activity.startActivity(it);
    }

    /**
     * The clear-top flags match openWebActivity, but type is a string that names the tapped entry,
     * such as "profileTap".
     */
    public static void openFullWebActivity(Activity activity, String url, String type) {
        Intent it = new Intent(activity.getApplicationContext(), FullWebActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("url", url);
        it.putExtra("type", type);
        activity.startActivity(it);
    }
}
