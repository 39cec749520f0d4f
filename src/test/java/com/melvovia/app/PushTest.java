/*
 * Tests of the Firebase messaging service. The tests feed RemoteMessage data maps to it directly,
 * read the notifications it posts, and follow the tap intent through the landing screen and home
 * to the screen that the message's type and extra select.
 */
package com.melvovia.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.melvovia.app.Firebase.MyFirebaseMessagingService;
import com.melvovia.app.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void tappedPushOpensTheScreenForItsType() {
		Application app = AppRun.host();
		app.getSharedPreferences("MyPreferences", 0).edit().putInt("agree", 1).commit();
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Map<String, String> data = new HashMap<String, String>();
		// A message with no fields posts no notification.
		service.onMessageReceived(new RemoteMessage(data));
		assertEquals(0, nm.size());

		data.put("message", "This week's offers");
		data.put("type", "2");
		data.put("extra", Global.SERVER + "/web/news");
		// msgid becomes the notification id, which is why the notification is looked up under 42.
		data.put("msgid", "42");
		service.onMessageReceived(new RemoteMessage(data));
		Notification n = nm.getNotification(42);
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("This week's offers", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
		assertEquals(1, nm.getNotificationChannels().size());

		// The intent saved in the notification's PendingIntent is what a tap would send.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LandingActivity.class.getName(), tap.getComponent().getClassName());
		AppRun.start(tap);
		Intent home = AppRun.next();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Landing passes type and msgid on to home, and home picks the screen to open.
		assertEquals("2", home.getStringExtra("type"));
		assertEquals("42", home.getStringExtra("msgid"));
		AppRun.start(home);
		Intent page = AppRun.next();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(Global.SERVER + "/web/news", page.getStringExtra("url"));
	}

	@Test
	public void eachNotificationOpensItsOwnMessage() {
		Application app = AppRun.host();
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		// Two messages are posted before either is read, so the first notification's tap intent
		// must still carry its own type and id after the second is posted.
		for (String[] m : new String[][] { { "9003", "3" }, { "9004", "7" } }) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("message", "Message " + m[0]);
			data.put("type", m[1]);
			data.put("extra", "");
			data.put("msgid", m[0]);
			service.onMessageReceived(new RemoteMessage(data));
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tap = shadowOf(shadowOf(nm).getNotification(9003).contentIntent).getSavedIntent();
		assertEquals("3", tap.getStringExtra("type"));
		assertEquals("9003", tap.getStringExtra("msgid"));
	}
}
