/*
 * Robolectric tests cover the points screens: PointActivity's history, header and bottom buttons,
 * BonusPointActivity's promotions, and the subclub screen opened from the card grid. Each test
 * stores a member with AppRun.member, starts the activity, and lets background fetches finish with
 * AppRun.settle before reading views. The static flags Global.LAYOUT_PHISTORY_BALANCE and
 * Global.URL_SHOW_BOTTOM_REDEEM are changed inside try blocks and set back to 1 in finally blocks,
 * because the other tests expect 1.
 */
package com.melvovia.app.card;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovia.app.AppRun;
import com.melvovia.app.Global;
import com.melvovia.app.R;
import com.melvovia.app.redeem.OfferActivity;
import com.melvovia.app.redeem.RedeemActivity;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.Subclub;
import com.melvovia.app.session.XMLParser;
import com.melvovia.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {

	/** The digits the image views show, from their point_digit_* drawables. */
	static String digits(Activity a, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			// Robolectric records the resource id each drawable was created from.
			int res = shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
			String name = a.getResources().getResourceEntryName(res);
			// The entry name's last character is appended as it is, so a drawable whose name does
			// not end in a digit adds a letter (see the "00m120" check).
			sb.append(name.charAt(name.length() - 1));
		}
		return sb.toString();
	}

	@Test
	public void pointsHistoryIsFetchedByCardAndPassword() {
		Application app = AppRun.member("C", "8800123456", "Melvo2024");
		Activity a = AppRun.start(new Intent(app, PointActivity.class));
		// Gives the background fetch time to fill the list before the texts are read.
		AppRun.settle(500);
		// fetched again in English; a shop left empty shows the type
		assertTrue(AppRun.texts(a).containsAll(Arrays.asList("Causeway Bay Store", "2025-03-02", "640 points",
				"Mong Kok Store", "Redemption", "2025-01-20", "-2000 points")));
		// Six digit images, padded with zeros: 3250 shows as "003250".
		assertEquals("003250", digits(a, R.id.img_point1, R.id.img_point2, R.id.img_point3, R.id.img_point4, R.id.img_point5, R.id.img_point6));
		// the stand-in's layout_phistory_balance is 1
		assertEquals(View.GONE, a.findViewById(R.id.header_title_bar).getVisibility());
	}

	@Test
	@Config(qualifiers = "w320dp-h640dp")
	public void headerShowsTheWholeLogoutArt() {
		Application app = AppRun.member("E", "8800123456", "Melvo2024");
		Activity a = AppRun.start(new Intent(app, PointActivity.class));
		AppRun.settle(500);
		ImageButton logout = a.findViewById(R.id.btn_login);
		assertTrue(logout.getWidth() >= logout.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void pointsHistoryIsFetchedByTokenAfterRefreshingIt() throws Exception {
		// The member is stored without card or password, so the history can only be fetched with
		// the token from the login below.
		Application app = AppRun.member("C", null, null);
		// getweb returns the body of the login response; its access_token feeds the fetch by
		// token.
		String token = new JSONObject(new XMLParser().getweb(Global.WEB_LR_DOMAIN + "/api/login?card=8800765432&password=Kowloon88")).getString("access_token");
		DataManager.fetchProfileListByToken("C", token);
		// 0 shows the header title bar; finally restores 1 for the other tests.
		Global.LAYOUT_PHISTORY_BALANCE = 0;
		try {
			Activity a = AppRun.start(new Intent(app, PointActivity.class));
			AppRun.settle(800);
			assertTrue(AppRun.texts(a).containsAll(Arrays.asList("Granville & Carnarvon Store", "-120 points")));
			assertEquals(View.VISIBLE, a.findViewById(R.id.header_title_bar).getVisibility());
			assertEquals("00m120", digits(a, R.id.img_point1, R.id.img_point2, R.id.img_point3, R.id.img_point4, R.id.img_point5, R.id.img_point6));
		} finally {
			Global.LAYOUT_PHISTORY_BALANCE = 1;
		}
	}

	@Test
	public void bottomButtonsAndRowsOpenRedeemOrOffersOnlyWithShowBottomRedeem() {
		Application app = AppRun.member("C", "8800123456", "Melvo2024");
		Activity a = AppRun.start(new Intent(app, PointActivity.class));
		AppRun.settle(500);
		// The arrow opens the bottom panel; checkedPerformClick then fails if either button cannot
		// be clicked.
		a.findViewById(R.id.btn_bottom_arrow).performClick();
		assertTrue(shadowOf((View) a.findViewById(R.id.btn_bottom_redeem)).checkedPerformClick());
		Intent redeem = AppRun.next();
		assertEquals(RedeemActivity.class.getName(), redeem.getComponent().getClassName());
		// The redeem intent carries exactly FLAG_ACTIVITY_NO_HISTORY and no other flag.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, redeem.getFlags());
		assertTrue(shadowOf((View) a.findViewById(R.id.btn_bottom_offer)).checkedPerformClick());
		assertEquals(OfferActivity.class.getName(), AppRun.next().getComponent().getClassName());
		ListView list = a.findViewById(R.id.listView);
		// Row 1 of the history opens RedeemActivity while the flag is 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(RedeemActivity.class.getName(), AppRun.next().getComponent().getClassName());

		Global.URL_SHOW_BOTTOM_REDEEM = 0;
		try {
			a = AppRun.start(new Intent(app, PointActivity.class));
			AppRun.settle(500);
			assertEquals(View.GONE, a.findViewById(R.id.btn_bottom_redeem).getVisibility());
			assertEquals(View.GONE, a.findViewById(R.id.btn_bottom_offer).getVisibility());
			list = a.findViewById(R.id.listView);
			list.performItemClick(list.getChildAt(1), 1, 1);
			// With the flag at 0, the same row click starts nothing.
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			Global.URL_SHOW_BOTTOM_REDEEM = 1;
		}
	}

	@Test
	public void bonusPointsShowEachPromotionAndCountTheVisit() {
		Application app = AppRun.member("C", null, null);
		// Counts BackendServer's recorded visits of kind "3"; opening the bonus screen must add
		// exactly one.
		int visits = BackendServer.statisticCount("3");
		Activity a = AppRun.start(new Intent(app, BonusPointActivity.class));
		AppRun.settle(800);
		ViewPager pager = a.findViewById(R.id.scroll_layout);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Double points on vitamins", ((TextView) a.findViewById(R.id.txt_method)).getText().toString());
		assertEquals("Earn double points on all vitamins this month.", ((TextView) a.findViewById(R.id.txt_desc)).getText().toString());
		// getChildCount counts only the pages the pager has created, each of which must have its
		// image loaded.
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertNotNull(((ImageView) pager.getChildAt(i).findViewById(R.id.image)).getDrawable());
		}
		pager.setCurrentItem(1);
		// The title and description views are shared, so changing the page updates them to the
		// second promotion.
		assertEquals("500 bonus points", ((TextView) a.findViewById(R.id.txt_method)).getText().toString());
		assertEquals(visits + 1, BackendServer.statisticCount("3"));
	}

	@Test
	public void subClubFromTheCardGridShowsTheFetchedBalanceAndTransactions() {
		Application app = AppRun.member("C", "8800123456", "Melvo2024");
		Activity card = AppRun.start(new Intent(app, CardActivity.class));
		AppRun.settle(300);
		// Drops intents queued during the card's startup, so the next intent read is the one from
		// the grid click.
		shadowOf(app).clearNextStartedActivities();
		GridView grid = card.findViewById(R.id.subclub_table);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent intent = AppRun.next();
		Subclub carried = (Subclub) intent.getSerializableExtra("subclub");
		assertEquals("BABY", carried.code);
		// the card's balance is older than the stand-in's 120
		carried.point = "7";
		// Because the carried balance was replaced with "7", a shown "00120" can only come from
		// the screen's own fetch.
		Activity a = AppRun.start(intent);
		AppRun.settle(800);
		// Five digit images here, padded with zeros.
		assertEquals("00120", digits(a, R.id.img_point1, R.id.img_point2, R.id.img_point3, R.id.img_point4, R.id.img_point5));
		assertNotNull(((ImageView) a.findViewById(R.id.img_logo)).getDrawable());
		List<String> texts = AppRun.texts(a);
		assertTrue(texts.containsAll(Arrays.asList("Causeway Bay Store", "80 points", "Central Store", "2025-02-01", "40 points")));
	}
}
