/*
 * Checks the points catalogue and the member offers screens. Each fills a ViewPager from the
 * server and shows the front item's redeem method and a description built one line per field. The
 * bottom panel is left invisible when no member is stored. Both screens share one redeem dialog,
 * driven by redeemOffersHotlineAndWebPage: item 0 dials the hotline and item 1 opens the redeem
 * page in WebActivity with type 0.
 */
package com.melvovia.app.redeem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.melvovia.app.AppRun;
import com.melvovia.app.Global;
import com.melvovia.app.R;
import com.melvovia.app.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

	/** The redeem button's dialog: the hotline, which dials, and the redeem page, in WebActivity. */
	static void redeemOffersHotlineAndWebPage(Application app, Activity a) {
		// Registers a dialer for exactly this tel: intent, so that a resolve check on the dial
		// intent finds an activity under Robolectric.
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.android.dialer";
		dialer.activityInfo.name = "Dialer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:2345 6789")), dialer);

		a.findViewById(R.id.btn_redeem).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists items rather than buttons, so the choices are compared as an array in
		// this order.
		assertArrayEquals(new CharSequence[] { "Call 2345 6789", "Redeem online" }, shadowOf(dialog).getItems());
		// Item 0 must start ACTION_DIAL with the hotline, whose space is kept in the tel: data.
		shadowOf(dialog).clickOnItem(0);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:2345 6789", dial.getDataString());

		// A fresh click brings up the latest dialog again for the second choice.
		a.findViewById(R.id.btn_redeem).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(Global.SERVER + "/web/redeem_en", web.getStringExtra("url"));
		// Type 0 makes WebActivity load the url as an address, unlike type 1, which shows it as
		// HTML.
		assertEquals(0, web.getIntExtra("type", -1));
	}

	@Test
	public void catalogueShowsEachItemAndOffersTheHotlineOrThePage() {
		Application app = AppRun.member("E", "8800123456", "Melvo2024");
		Activity a = AppRun.start(new Intent(app, RedeemActivity.class));
		AppRun.settle(800);
		ViewPager pager = a.findViewById(R.id.scroll_layout);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Redeem at any store counter.", AppRun.text(a, R.id.txt_method));
		// Each detail line ends in a newline, the last one included, so the expected text ends
		// with "\n".
		assertEquals("HK$50 cash voucher\n2,000 points\nValid for 3 months\n", AppRun.text(a, R.id.txt_desc));
		// Only the pages the pager has already created are children here; each of them must have
		// its image set.
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertNotNull(((ImageView) pager.getChildAt(i).findViewById(R.id.image)).getDrawable());
		}
		pager.setCurrentItem(1);
		// Turning the pager must rewrite the description for the new front item, without a settle
		// in between.
		assertEquals("Reusable shopping bag\n800 points\nWhile stocks last\nOne per member\n", AppRun.text(a, R.id.txt_desc));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_layout).getVisibility());
		redeemOffersHotlineAndWebPage(app, a);
	}

	@Test
	public void catalogueWithoutAMemberHasNoBottomPanel() {
		// A null card and password leave no member stored; the catalogue still loads both items.
		Application app = AppRun.member("E", null, null);
		Activity a = AppRun.start(new Intent(app, RedeemActivity.class));
		AppRun.settle(500);
		assertEquals(2, ((ViewPager) a.findViewById(R.id.scroll_layout)).getAdapter().getCount());
		// INVISIBLE, not GONE, so the panel keeps its space in the layout.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.bottom_layout).getVisibility());
	}

	@Test
	public void offersShowTheMembersOwnItemsAndAreRedeemedLikeTheCatalogue() {
		// The offers list belongs to the member, so a stored member is needed, unlike the
		// catalogue.
		Application app = AppRun.member("E", "8800123456", "Melvo2024");
		Activity a = AppRun.start(new Intent(app, OfferActivity.class));
		AppRun.settle(800);
		ViewPager pager = a.findViewById(R.id.scroll_layout);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Member birthday gift\nFree\nIn your birthday month\n", AppRun.text(a, R.id.txt_desc));
		pager.setCurrentItem(1);
		assertEquals("Book at any store with a pharmacist.", AppRun.text(a, R.id.txt_method));
		// an empty details line is left out
		assertEquals("Free health check\n500 points\nBy appointment\n", AppRun.text(a, R.id.txt_desc));
		redeemOffersHotlineAndWebPage(app, a);
	}
}
