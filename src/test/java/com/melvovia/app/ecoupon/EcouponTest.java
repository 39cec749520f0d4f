/*
 * Drives the e-coupon screen under Robolectric along the path a push notification takes to reach
 * it. It then checks which coupon the pager shows and the terms page the T&C button opens. It also
 * checks the visit count and the coupon views that BackendServer records, that refresh rebuilds
 * the pager, and that the card-id text stops scrolling once the screen is destroyed. The push
 * helper starts each screen from the intent its predecessor left in AppRun.next and asserts the
 * class at every step. The database and the "MyPreferences" file belong to the application from
 * AppRun.host, so each test stores its own member first.
 */
package com.melvovia.app.ecoupon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.melvovia.app.AppRun;
import com.melvovia.app.LandingActivity;
import com.melvovia.app.MainActivity;
import com.melvovia.app.R;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.web.WebActivity;
import com.melvovia.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EcouponTest {

	/**
	 * The member signed in and the terms agreed to, then a push of type 10 for the coupon, as its
	 * notification opens the start screen; the start hands it to the home screen, which opens this.
	 */
	static Activity push(String card, String password, String coupon) {
		Application app = AppRun.host();
		// The database has to exist before fetchProfileList can keep the member it fetches.
		DataManager.createDB(app);
		DataManager.fetchProfileList("E", card, password);
		// commit() writes before returning, so the start screen started just below already reads
		// "agree" as 1 and moves on to the home screen rather than the terms, as the next
		// assertion expects.
		app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putInt("agree", 1).commit();
		Intent intent = new Intent(app, LandingActivity.class);
		// The coupon id travels in "extra"; each screen in the chain has to pass it on for the
		// coupon screen to open at that coupon.
		intent.putExtra("type", "10");
		intent.putExtra("extra", coupon);
		intent.putExtra("msgid", "7");
		AppRun.start(intent);
		// Whatever the start screen launched is taken here; anything other than MainActivity means
		// the push was not handed on.
		Intent main = AppRun.next();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		AppRun.start(main);
		Intent coupons = AppRun.next();
		assertEquals(EcouponActivity.class.getName(), coupons.getComponent().getClassName());
		Activity a = AppRun.start(coupons);
		// Lets the coupon fetch arrive before the caller reads the pager.
		AppRun.settle(800);
		return a;
	}

	/** The T&C button's page for the coupon in front. */
	static String terms(Activity a) {
		a.findViewById(R.id.btn_tnc).performClick();
		// With type 1, WebActivity shows the "url" extra as HTML data (see WebTest), so this
		// returns markup that the tests search, not an address.
		Intent web = shadowOf(a.getApplication()).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(1, web.getIntExtra("type", -1));
		return web.getStringExtra("url");
	}

	@Test
	public void pushOpensTheMembersCouponsAtThePushedOne() {
		// Read before the push so the check below needs exactly one more visit, whatever earlier
		// tests counted.
		int visits = BackendServer.statisticCount("5");
		Activity a = push("8800765432", "Kowloon88", "EC2002U");
		ViewPager pager = a.findViewById(R.id.scroll_layout);
		// This member has two coupons and the pushed EC2002U is the second, so the pager must open
		// at index 1 instead of 0.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// a usable coupon with its barcode and id, a used one marked as used
		assertTrue(AppRun.texts(a).containsAll(Arrays.asList("*EC2001A*", "EC2001A", a.getString(R.string.ecoupon_used))));
		assertEquals("8800765432", ((TextView) a.findViewById(R.id.txt_cardid)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_tnc).getVisibility());
		assertTrue(terms(a).contains("<p>HK$10 off.</p>"));
		// Only the coupon brought to the front is reported as seen; EC2001A, at index 0, never
		// came in front.
		assertEquals(visits + 1, BackendServer.statisticCount("5"));
		assertTrue(BackendServer.couponSeen("EC2002U"));
		assertFalse(BackendServer.couponSeen("EC2001A"));
	}

	@Test
	public void eachCouponShownIsReportedAndRefreshFetchesAgain() {
		// This member's pushed coupon EC1001A is first, so the pager stays at 0.
		Activity a = push("8800123456", "Melvo2024", "EC1001A");
		ViewPager pager = a.findViewById(R.id.scroll_layout);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(terms(a).startsWith("<html>"));
		// The seen report arrives later than the page is shown, so the check waits first.
		AppRun.settle(200);
		assertTrue(BackendServer.couponSeen("EC1001A"));
		// Turning to page 1 must report EC1002U and switch the T&C page to that coupon's terms.
		pager.setCurrentItem(1);
		AppRun.settle(500);
		assertTrue(BackendServer.couponSeen("EC1002U"));
		assertTrue(terms(a).contains("10% off vitamins."));

		PagerAdapter before = pager.getAdapter();
		a.findViewById(R.id.btn_refresh).performClick();
		AppRun.settle(800);
		// A refresh installs a new adapter rather than updating the old one, which is why identity
		// is compared.
		assertNotSame(before, pager.getAdapter());
		assertEquals(2, pager.getAdapter().getCount());

		// the next refresh, on the second page, brings one coupon
		pager.setCurrentItem(1);
		AppRun.settle(200);
		// Storing a member who has one coupon shows that refresh fetches again for whoever is
		// stored; the count must drop to 1 even though the pager sat on page 1.
		DataManager.fetchProfileList("E", "8800246810", "Shatin2468");
		a.findViewById(R.id.btn_refresh).performClick();
		AppRun.settle(800);
		assertEquals(1, pager.getAdapter().getCount());
	}

	@Test
	public void cardIdStopsScrollingWhenTheCouponsClose() {
		Application app = AppRun.member("E", "8800123456", "Melvo2024");
		// Builds the coupon screen straight from its own intent, without the push chain, with
		// AppRun.member storing the member first.
		ActivityController<EcouponActivity> coupons = Robolectric.buildActivity(EcouponActivity.class, new Intent(app, EcouponActivity.class)).setup();
		TextView id = coupons.get().findViewById(R.id.txt_cardid);
		// The card id's horizontal scroll offset is the value watched, over a 300 ms span, around
		// the controller's destroy.
		assertTrue(AppRun.movesUntilDestroyed(coupons, id::getScrollX, Duration.ofMillis(300)));
	}
}
