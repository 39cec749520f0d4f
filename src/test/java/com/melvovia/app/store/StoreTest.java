/*
 * Exercises the store finder under Robolectric. It covers the list sorted by distance from a
 * simulated GPS fix, district and service filters from the bottom panel, the store detail, the
 * single-store and nearby maps, and the clock screen that counts down to Mann Day. Each test first
 * runs the app's own start in startTheApp, so the config the screens read is in place. openList
 * feeds a location before setup and waits for rows; pick drives the bottom panel; rows, texts,
 * services and markers read back what the screens show; mannday rewrites the stored config so the
 * Mann Day can be placed relative to today.
 */
package com.melvovia.app.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.melvovia.app.AppRun;
import com.melvovia.app.Global;
import com.melvovia.app.NoNetworkActivity;
import com.melvovia.app.R;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.XMLParser;
import com.melvovia.app.time.TimeActivity;
import com.melvovia.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store finder, store detail, maps and the Mann Day clock. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Rebuilt for each test by startTheApp and used by the helpers that need a context.
	 */
	private Application app;

	@Before
	public void startTheApp() {
		app = AppRun.host();
		// the start opens the database, fetches the config and opens the terms
		AppRun.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Takes the terms screen's intent off the queue, so later AppRun.next calls return only
		// what each test's own screens open.
		AppRun.next();
		// Fixes English, so expected names are English unless a test switches to LANG_ZHT.
		Language.setLang(Global.LANG_EN);
	}

	@Test
	public void storeListShowsTheStoresNearestFirstAndCountsTheVisit() {
		// Read before the list opens so the check below only needs the count to rise.
		int visits = BackendServer.statisticCount("1");
		ListView listView = openList(22.2819, 114.1581).findViewById(R.id.listView); // at Central

		// From Central the order is Central, Granville & Carnarvon, Causeway Bay, Mong Kok,
		// nearest first.
		assertEquals(Arrays.asList("Central Store", "Granville & Carnarvon Store", "Causeway Bay Store", "Mong Kok Store"), rows(listView, R.id.txt_name));
		assertEquals("Shop 5, 12 Queen's Road Central, Central", rows(listView, R.id.txt_addr).get(0));
		// Adapter position 0 is the row before the stores, whose map button opens the nearby map.
		assertEquals(View.VISIBLE, row(listView, 0).findViewById(R.id.btn_map).getVisibility());
		// Raw positions 1 to 3 are the first three stores: Central has ban2, Granville & Carnarvon
		// has ban3 and Causeway Bay hides its logo.
		assertEquals(R.drawable.ban2, image(row(listView, 1), R.id.img_logo));
		assertEquals(R.drawable.ban3, image(row(listView, 2), R.id.img_logo));
		assertEquals(View.GONE, row(listView, 3).findViewById(R.id.img_logo).getVisibility());
		assertTrue(AppRun.await(() -> BackendServer.statisticCount("1") > visits));
	}

	@Test
	public void storeListOrdersNearTiesByTheirDistanceInMetres() {
		// Granville & Carnarvon is about 2,659 m away, Central about 2,713 m
		ListView listView = openList(22.3040, 114.1470).findViewById(R.id.listView);
		assertEquals(Arrays.asList("Granville & Carnarvon Store", "Central Store"), rows(listView, R.id.txt_name).subList(0, 2));
	}

	@Test
	public void withoutNetworkTheListOpensTheNoNetworkPageAndClosesItsLoadingDialog() {
		// A null active network makes the app see no connection before it fetches.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppRun.start(new Intent(app, StoreListActivity.class));
		assertEquals(NoNetworkActivity.class.getName(), AppRun.next().getComponent().getClassName());
		// Any ProgressDialog the list showed must already be closed once the no-network page
		// opens.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	@Test
	public void withoutLocationServiceTheListAlertsAndKeepsTheServersOrder() {
		// With location off the list shows an alert and does not sort.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		Activity list = openList(22.2819, 114.1581);

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(list.getString(R.string.location_disable_alert), shadowOf(alert).getMessage().toString());
		// Server order here is the reverse of the order from Central, so any sort would show up.
		assertEquals(Arrays.asList("Mong Kok Store", "Causeway Bay Store", "Granville & Carnarvon Store", "Central Store"),
				rows(list.findViewById(R.id.listView), R.id.txt_name));
	}

	@Test
	public void filtersListTheStoresOfADistrictOrAService() {
		Activity list = openList(22.2819, 114.1581);
		ListView listView = list.findViewById(R.id.listView);

		list.findViewById(R.id.btn_bottom_district).performClick();
		pick(list, 1, 1); // Hong Kong Island, Central
		assertEquals(Arrays.asList("Central Store"), rows(listView, R.id.txt_name));
		// A region without districts gives an empty list rather than falling back to every store.
		pick(list, 3, -1); // New Territories, no districts yet
		assertEquals(0, rows(listView, R.id.txt_name).size());

		list.findViewById(R.id.btn_bottom_service).performClick();
		// Picking a service drops the earlier district pick, which had left no rows; the two
		// filters replace each other.
		pick(list, 2, -1); // Health services
		assertEquals(Arrays.asList("Granville & Carnarvon Store", "Mong Kok Store"), rows(listView, R.id.txt_name));

		pick(list, 0, -1); // all services
		// Page 0 of the service pager brings back all four stores.
		assertEquals(4, rows(listView, R.id.txt_name).size());
	}

	@Test
	public void listRowOpensTheStoresDetailAndItsMap() {
		int visits = BackendServer.statisticCount("4");
		// From Mong Kok the nearest store, adapter position 1, is Mong Kok itself.
		ListView listView = openList(22.3193, 114.1694).findViewById(R.id.listView); // at Mong Kok
		listView.performItemClick(row(listView, 1), 1, 1);
		Activity detail = AppRun.start(AppRun.next());

		assertEquals(Arrays.asList("Mong Kok Store", "G/F, 610 Nathan Road, Mong Kok",
				"Monday-Saturday 9:00-21:30\nSunday&Public Holiday 11:00-19:00",
				"Pharmacist on duty", "Monday-Friday 10:00-19:00\nLunch 13:00-14:00",
				"Dietitian", "Saturday 11:00-17:00",
				"Chinese medicine practitioner", "Tuesday&Thursday 14:00-20:00\nSunday 10:00-13:00",
				"Pharmacy, dietitian and Chinese medicine on site."),
				texts(detail, R.id.txt_name, R.id.txt_addr, R.id.txt_business, R.id.txt_pm_title, R.id.txt_pm,
						R.id.txt_dt_title, R.id.txt_dt, R.id.txt_tp_title, R.id.txt_tp, R.id.txt_detail));
		// Mong Kok's detail logo is ban1_1, not a list logo.
		assertEquals(R.drawable.ban1_1, image(detail.getWindow().getDecorView(), R.id.img_logo));
		assertEquals(Arrays.asList("Pharmacy on", "Health services on"), services(detail));
		assertTrue(AppRun.await(() -> BackendServer.statisticCount("4") > visits));

		detail.findViewById(R.id.btn_map).performClick();
		GoogleMap map = map(AppRun.start(AppRun.next()));
		assertEquals(Arrays.asList("Mong Kok Store G/F, 610 Nathan Road, Mong Kok"), markers(map));
		// A single store's map is centred exactly on that store.
		assertEquals(22.3193, map.getCameraTarget().latitude, 1e-9);
		assertEquals(114.1694, map.getCameraTarget().longitude, 1e-9);
	}

	@Test
	public void nearbyMapMarksTheStoresFiltersThemAndOpensTheTappedOne() {
		Language.setLang(Global.LANG_ZHT);
		ListView listView = openList(22.2819, 114.1581).findViewById(R.id.listView);
		row(listView, 0).findViewById(R.id.btn_map).performClick();
		Activity nearby = AppRun.start(AppRun.next());
		GoogleMap map = map(nearby);

		// Markers come in the server's order, not by distance, with the Chinese name and address
		// as title and snippet.
		assertEquals(Arrays.asList("旺角店 旺角彌敦道610號地舖", "銅鑼灣店 銅鑼灣怡和街28號地舖",
				"加連威老道及加拿分道店 尖沙咀加連威老道20號地舖", "中環店 中環皇后大道中12號5號舖"), markers(map));
		// The camera goes to the centre of the markers' bounding box: (22.2802 + 22.3193) / 2 =
		// 22.29975 and (114.1581 + 114.1839) / 2 = 114.171.
		assertEquals((22.2802 + 22.3193) / 2, map.getCameraTarget().latitude, 1e-9);
		assertEquals((114.1581 + 114.1839) / 2, map.getCameraTarget().longitude, 1e-9);

		nearby.findViewById(R.id.btn_bottom_district).performClick();
		pick(nearby, 3, -1); // New Territories, no districts yet
		// As in the list, a region without districts leaves no markers.
		assertEquals(0, map.getMarkers().size());

		nearby.findViewById(R.id.btn_bottom_service).performClick();
		pick(nearby, 1, -1); // Pharmacy
		assertEquals(2, map.getMarkers().size());
		// The centre is recomputed for the two pharmacy stores left: (114.1694 + 114.1839) / 2 =
		// 114.17665.
		assertEquals((114.1694 + 114.1839) / 2, map.getCameraTarget().longitude, 1e-9);

		// Marker 1 of the two left is Causeway Bay, and tapping its info window opens that store's
		// detail.
		map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(1));
		Activity detail = AppRun.start(AppRun.next());
		assertEquals(Arrays.asList("銅鑼灣店", "星期一至五 9:30-21:00\n星期六及日 10:00-20:00\n公眾假期 休息"),
				texts(detail, R.id.txt_name, R.id.txt_business));
		// This store has no dietitian, so that block is hidden, and its health services show as
		// off.
		assertEquals(View.GONE, detail.findViewById(R.id.dt_layout).getVisibility());
		assertEquals(Arrays.asList("藥房 on", "健康服務 off"), services(detail));
	}

	@Test
	public void onMannDayTheClockShowsTheMannDayViewAndCountsTheVisit() throws Exception {
		// Today as Mann Day must swap the clock for the Mann Day view.
		mannday(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		int visits = BackendServer.statisticCount("2");
		Activity time = openClock();

		assertEquals(View.GONE, time.findViewById(R.id.clock_layout).getVisibility());
		assertTrue(AppRun.texts(time).contains(time.getString(R.string.mannday_today)));
		assertTrue(AppRun.await(() -> BackendServer.statisticCount("2") > visits));
	}

	@Test
	public void clockHandStopsTurningOnceTheClockCloses() throws Exception {
		// Any day but today, so the ticking clock is shown instead of the Mann Day view.
		mannday(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
		ActivityController<TimeActivity> clock = Robolectric.buildActivity(TimeActivity.class, new Intent(app, TimeActivity.class)).setup();
		View hand = clock.get().findViewById(R.id.second_hand_image);
		// The hand's animation starts after setup, so the test waits for it before closing.
		assertTrue(AppRun.await(() -> hand.getAnimation() != null));
		clock.pause().stop().destroy();
		AppRun.settle(100);
		// Clearing the hand after destroy and finding it still clear 1.5 s later shows the screen
		// does not start it again once closed.
		hand.clearAnimation();
		AppRun.settle(1500);
		assertNull(hand.getAnimation());
	}

	@Test
	public void onOtherDaysTheClockCountsTheDaysAndHoursToTheNextMannDay() throws Exception {
		Language.setLang(Global.LANG_ZHT);
		Calendar next = Calendar.getInstance();
		// The clock computes its count at some moment while opening; before and after bracket that
		// moment and the text must match one of them.
		long before = next.getTimeInMillis();
		// Day 1, or day 2 when today is the 1st, so the chosen day is never today.
		int day = next.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
		mannday(day);
		Activity time = openClock();
		long after = Calendar.getInstance().getTimeInMillis();

		next.set(next.get(Calendar.YEAR), next.get(Calendar.MONTH), day, 0, 0, 0);
		next.set(Calendar.MILLISECOND, 0);
		// With day 1 and today past the 1st, that day has gone this month.
		if (day == 1) { // from the day itself on, the next one is in the next month
			next.add(Calendar.MONTH, 1);
		}
		String shown = texts(time, R.id.txt_day, R.id.txt_hour).toString();
		assertTrue(shown, shown.equals(left(next, before)) || shown.equals(left(next, after)));
		assertEquals(View.GONE, time.findViewById(R.id.txt_day_en).getVisibility());
		assertTrue(time.findViewById(R.id.mannday_image).isShown());
		// The image name is built from the one-based month, Calendar months being zero-based:
		// April gives "date_0410".
		int date = time.getResources().getIdentifier(String.format("date_%02d10", next.get(Calendar.MONTH) + 1), "drawable", time.getPackageName());
		assertEquals(date, image(time.getWindow().getDecorView(), R.id.mannday_image));
	}

	/** Starts the store list as the app does, the device being at the given place. */
	private Activity openList(double latitude, double longitude) {
		// The location is simulated on the controller's activity before setup, so the first fix
		// the list asks for is already there.
		ActivityController<StoreListActivity> controller = Robolectric.buildActivity(StoreListActivity.class, new Intent(app, StoreListActivity.class));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		Activity list = controller.setup().get();
		// The rows before and after the stores exist without the fetch, so more than 2 means
		// stores have arrived.
		AppRun.await(() -> list.<ListView>findViewById(R.id.listView).getCount() > 2); // the fetch is in
		return list;
	}

	/** Opens the bottom panel, turns the pagers to the given pages (-1: leave), and applies. */
	private static void pick(Activity activity, int page1, int page2) {
		activity.findViewById(R.id.btn_bottom_arrow).performClick();
		activity.<ViewPager>findViewById(R.id.scroll_layout1).setCurrentItem(page1);
		// Runs the page change the pager posts before the next pager is set or apply is clicked.
		AppRun.settle(0);
		// A negative page2 leaves the second pager as it is, for single-pager choices.
		if (page2 >= 0) {
			activity.<ViewPager>findViewById(R.id.scroll_layout2).setCurrentItem(page2);
			AppRun.settle(0);
		}
		activity.findViewById(R.id.btn_bottom_apply).performClick();
		AppRun.settle(0);
	}

	private static View row(ListView listView, int position) {
		// A null convertView makes the adapter inflate a fresh row, so rows can be read without
		// laying out the ListView.
		return listView.getAdapter().getView(position, null, listView);
	}

	/** The given text of each store row. */
	private static List<String> rows(ListView listView, int id) {
		List<String> texts = new ArrayList<>();
		// Skips adapter position 0 and the last position, which are not stores, so index i of the
		// result is position i + 1.
		for (int i = 1; i < listView.getAdapter().getCount() - 1; i++) {
			texts.add(((TextView) row(listView, i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static int image(View view, int id) {
		// Compares drawables by the resource id they were created from, as Robolectric records it.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static List<String> texts(Activity activity, int... ids) {
		List<String> texts = new ArrayList<>();
		for (int id : ids) {
			texts.add(((TextView) activity.findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static List<String> services(Activity detail) {
		LinearLayout layout = detail.findViewById(R.id.service_cat_layout);
		List<String> services = new ArrayList<>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View row = layout.getChildAt(i);
			// Each service row reads as its name plus " on" when its image is store_cat_on,
			// otherwise " off".
			services.add(((TextView) row.findViewById(R.id.cat_name)).getText() + (image(row, R.id.cat_image) == R.drawable.store_cat_on ? " on" : " off"));
		}
		return services;
	}

	/** The map the page's map fragment hands out. */
	private static GoogleMap map(Activity activity) {
		// A one-slot array lets the callback hand the map out of the lambda.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		// Runs the getMapAsync callback before the map is read.
		AppRun.settle(0);
		return map[0];
	}

	private static List<String> markers(GoogleMap map) {
		List<String> markers = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			markers.add(marker.getTitle() + " " + marker.getSnippet());
		}
		return markers;
	}

	/** Stores the stand-in's config as the start does, with the given day of the month as Mann Day. */
	private static void mannday(int day) throws Exception {
		// The config is read from the same address the start fetches, and its entry "1" carries
		// the Mann Day.
		JSONObject config = new JSONObject(new XMLParser().getweb(Global.API_DOMAIN + Global.JSON_CONFIG)).getJSONObject("item").getJSONObject("config");
		config.getJSONObject("1").put("mannday", day);
		DataManager.handleConfig(config);
	}

	/** The store list's clock button. */
	private Activity openClock() {
		AppRun.start(new Intent(app, StoreListActivity.class)).findViewById(R.id.btn_clock).performClick();
		return AppRun.start(AppRun.next());
	}

	/** The days and hours from the time to the day, as the clock shows them. */
	private static String left(Calendar day, long time) {
		// Whole seconds to the day; for example, 97,200 s gives 1 day and 10,800 / 3,600 = 3
		// hours, shown as "[ 1,  3]" with each number padded to two places.
		long seconds = (day.getTimeInMillis() - time) / 1000;
		return Arrays.asList(String.format("%2d", seconds / 86400), String.format("%2d", seconds % 86400 / 3600)).toString();
	}
}
