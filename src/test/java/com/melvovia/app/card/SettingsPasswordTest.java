/*
 * Robolectric tests cover the daily password-change prompt, ChangePwdActivity's checks, the
 * settings screen and the sign-in callbacks that FullWebActivity handles. Sign-in, intent, dialog
 * and time-shift helpers come from LoginCardTest through static imports, and BackendServer is
 * queried to confirm what the app sent: stored password, device status and signed-in card. The
 * "askcpwd_<card>_time" preference is moved back with passed to test the once-a-day prompt.
 */
package com.melvovia.app.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.melvovia.app.AppRun;
import com.melvovia.app.Global;
import com.melvovia.app.MainActivity;
import com.melvovia.app.R;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.web.FullWebActivity;
import com.melvovia.app.web.WebActivity;
import com.melvovia.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.HashSet;
import java.util.Map;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.melvovia.app.card.LoginCardTest.CARD;
import static com.melvovia.app.card.LoginCardTest.card;
import static com.melvovia.app.AppRun.home;
import static com.melvovia.app.card.LoginCardTest.message;
import static com.melvovia.app.card.LoginCardTest.opened;
import static com.melvovia.app.card.LoginCardTest.opens;
import static com.melvovia.app.card.LoginCardTest.page;
import static com.melvovia.app.card.LoginCardTest.passed;
import static com.melvovia.app.card.LoginCardTest.press;
import static com.melvovia.app.AppRun.restart;
import static com.melvovia.app.card.LoginCardTest.signIn;
import static com.melvovia.app.card.LoginCardTest.switchesLanguageBackAndForth;
import static com.melvovia.app.card.LoginCardTest.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordTest {

	/**
	 * Fills the new and confirm fields, then confirms; a rejected value shows up as the latest
	 * dialog's message.
	 */
	static void confirm(Activity change, String password, String again) {
		((EditText) change.findViewById(R.id.et_npassword)).setText(password);
		((EditText) change.findViewById(R.id.et_cpassword)).setText(again);
		change.findViewById(R.id.btn_confirm).performClick();
	}

	/**
	 * Fully qualified names, so the set compares with opened(n).keySet() whatever order the
	 * intents came in.
	 */
	static HashSet<String> names(Class<?>... classes) {
		HashSet<String> names = new HashSet<String>();
		for (Class<?> c : classes) names.add(c.getName());
		return names;
	}

	@Test
	public void passwordChangeIsAskedOnceADay() throws Exception {
		home();
		// Signing in with this card brings up the password-change question, and declining it
		// stores the time under the askcpwd key.
		Activity card = card("8800246810", "Shatin2468");
		assertEquals(card.getString(R.string.cpwd_ask_cpwd_alert), message());
		press(BUTTON_NEGATIVE);
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		String time = "askcpwd_8800246810_time";

		passed(card, time, 60);
		restart();
		card = AppRun.start(opens(CardActivity.class));
		// 60 s later no new dialog appears: the latest dialog is still the same object.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());

		passed(card, time, 25 * 3600);
		restart();
		card = AppRun.start(opens(CardActivity.class));
		assertEquals(card.getString(R.string.cpwd_ask_cpwd_alert), message());
		press(BUTTON_POSITIVE);
		Activity change = AppRun.start(opens(ChangePwdActivity.class));
		// Reached from the daily prompt, the change can be cancelled.
		assertEquals(View.VISIBLE, change.findViewById(R.id.btn_cancel).getVisibility());
	}

	@Test
	public void changePasswordChecksItAndChangesItAtTheStandIn() throws Exception {
		Activity main = home();
		page(AppRun.start(new Intent(main, WebActivity.class).putExtra("url", Global.SERVER + "/web/checklogin").putExtra("postBody", "")),
				"js-call:loginTap:8800135790:Tsuen1357");
		AppRun.start(opens(CardActivity.class));
		// first_login 3: the card opens the change at once, with no way out
		Activity change = AppRun.start(opens(ChangePwdActivity.class));
		assertEquals(View.GONE, change.findViewById(R.id.btn_cancel).getVisibility());

		// Each row holds a new password, its confirmation and the expected message resource:
		// empty, then four that fail the format check, then a missing confirmation, then a
		// mismatch.
		Object[][] refused = { { "", "", R.string.cpwd_npwd_null }, { "Short1a", "", R.string.cpwd_npwd_invalid },
				{ "lowercase12", "", R.string.cpwd_npwd_invalid }, { "UPPERCASE12", "", R.string.cpwd_npwd_invalid },
				{ "NoDigitsHere", "", R.string.cpwd_npwd_invalid }, { "Newpass123", "", R.string.cpwd_cpwd_null },
				{ "Newpass123", "Newpass124", R.string.cpwd_npwd_mismatch } };
		for (Object[] c : refused) {
			confirm(change, (String) c[0], (String) c[1]);
			// The tried password labels the assertion, so a failure names the case.
			assertEquals((String) c[0], change.getString((Integer) c[2]), message());
		}
		// None of the rejected attempts reached BackendServer.
		assertEquals("Tsuen1357", BackendServer.password("8800135790"));

		confirm(change, "Newpass123", "Newpass123");
		// Success is reported from a background request, so the dialog is awaited; by then
		// BackendServer holds the new password.
		eventually(change.getString(R.string.cpwd_profile_alert), LoginCardTest::message);
		assertEquals("Newpass123", BackendServer.password("8800135790"));
		press(BUTTON_POSITIVE);
		Intent profile = opens(CardActivity.class);
		// The "profile" inputType makes the started CardActivity open the profile page with the
		// current access token.
		assertEquals("profile", profile.getStringExtra("inputType"));
		AppRun.start(profile);
		assertEquals(DataManager.formLRProfileLink(Global.WEB_LR_PROFILE, DataManager.getUser().accesstoken),
				opens(FullWebActivity.class).getStringExtra("url"));

		// changed meanwhile elsewhere: the password the app holds is refused
		new URL(Global.SERVER + "/xml/changepwd?user=8800135790&password=Newpass123&newpassword="
				+ DataManager.rc4Key(Global.KEY, "Other1234")).openStream().close();
		confirm(change, "Third1234", "Third1234");
		// The app's change is refused with the confirm error, and BackendServer keeps the password
		// that was set directly.
		eventually(change.getString(R.string.cpwd_confirm_error), LoginCardTest::message);
		assertEquals("Other1234", BackendServer.password("8800135790"));
	}

	@Test
	public void settingsKeepTheSwitchChangeLanguageAndLogOut() throws Exception {
		home();
		// The card's logout button opens the settings screen; logging out happens there.
		card(CARD, "Melvo2024").findViewById(R.id.btn_logout).performClick();
		Activity settings = AppRun.start(opens(SettingActivity.class));
		String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
		assertEquals(settings.getString(R.string.setting_version) + version, AppRun.text(settings, R.id.txtVersion_set));

		Switch notification = settings.findViewById(R.id.swNotification_set);
		assertTrue(notification.isChecked());
		notification.performClick();
		// Turning the switch off sends "unreg" for this device from a background request; a new
		// SettingActivity then shows the switch off, and turning it on sends "active".
		eventually("unreg", () -> BackendServer.deviceStatus(DataManager.uuid));
		settings = AppRun.start(new Intent(settings, SettingActivity.class));
		notification = settings.findViewById(R.id.swNotification_set);
		assertFalse(notification.isChecked());
		notification.performClick();
		eventually("active", () -> BackendServer.deviceStatus(DataManager.uuid));

		settings.findViewById(R.id.txtChangePwd_set).performClick();
		Intent web = opens(FullWebActivity.class);
		assertEquals("changePwdTap", web.getStringExtra("type"));
		assertEquals(DataManager.formLRProfileLink(Global.WEB_LR_CPWD, DataManager.getUser().accesstoken), web.getStringExtra("url"));

		settings.findViewById(R.id.txtLang_set).performClick();
		// The language dialog's negative button picks the language that sets LANG_ZHT, which
		// rebuilds the home and the card.
		press(BUTTON_NEGATIVE);
		assertEquals(names(MainActivity.class, CardActivity.class), opened(2).keySet());
		assertEquals(Global.LANG_ZHT, Language.getLang());
		assertEquals("zh", AppRun.start(new Intent(settings, CardActivity.class)).getResources().getConfiguration().locale.getLanguage());

		settings = AppRun.start(new Intent(settings, SettingActivity.class));
		settings.findViewById(R.id.txtLogout_set).performClick();
		assertEquals(settings.getString(R.string.logout_alert), message());
		press(BUTTON_POSITIVE);
		// Confirming the logout clears the stored user, opens the home and finishes settings.
		assertNull(DataManager.getUser());
		opens(MainActivity.class);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void signInPageCallbacksInFullWebLogInOutAndSwitchLanguage() throws Exception {
		home();
		card(CARD, "Melvo2024").findViewById(R.id.btn_address).performClick();
		Intent address = opens(FullWebActivity.class);

		// Each tap name replaces "signTap" in a real sign-in link.
		String[] taps = { "signTap", "regContinueTap", "ftimeContinueTap", "fpwdContinueTap", "cpwdSaveTap" };
		// i % 2 alternates between the two cards, so each tap has to switch the stored user to
		// pass.
		String[] cards = { "8800765432", CARD };
		String[] links = { signIn(cards[0], "Kowloon88"), signIn(cards[1], "Melvo2024") };
		for (int i = 0; i < taps.length; i++) {
			Activity web = AppRun.start(address);
			page(web, links[i % 2].replace("signTap", taps[i]));
			// The callback finishes the web activity from a background request, so the check waits
			// for it.
			eventually(true, web::isFinishing);
			assertEquals(taps[i], cards[i % 2], DataManager.getUser().card_id);
		}

		Activity web = AppRun.start(address);
		page(web, "js-call::langTap::zh");
		// langTap from FullWebActivity rebuilds three activities.
		Map<String, Intent> rebuilt = opened(3);
		assertEquals(names(MainActivity.class, CardActivity.class, FullWebActivity.class), rebuilt.keySet());
		// The rebuilt page's own url is URL-encoded inside its link and now carries language=zh.
		assertTrue(rebuilt.get(FullWebActivity.class.getName()).getStringExtra("url").contains("address%3Fapp%3Dandroid%26language%3Dzh"));

		web = AppRun.start(address);
		// signOutTap clears the user, opens the home and finishes the page.
		page(web, "js-call::signOutTap");
		assertNull(DataManager.getUser());
		opens(MainActivity.class);
		assertTrue(web.isFinishing());

		web = AppRun.start(address);
		// As on the sign-in page, a signTap that cannot sign in leaves the page open with the
		// login error until closeTap.
		page(web, "js-call::signTap::success::unknown");
		eventually(web.getString(R.string.card_login_error), LoginCardTest::message);
		assertFalse(web.isFinishing());
		page(web, "js-call::closeTap");
		assertTrue(web.isFinishing());
	}

	@Test
	public void languageSwitchedBackAndForthOnTheMembersPageShowsTheChosenTexts() throws Exception {
		home();
		card(CARD, "Melvo2024").findViewById(R.id.btn_address).performClick();
		// Three activities are rebuilt on every switch from the members page.
		switchesLanguageBackAndForth(opens(FullWebActivity.class), 3);
	}
}
