/*
 * Static configuration shared by the whole app: the server base, language codes, the permission
 * list, endpoint paths and full URLs, maintenance texts and layout switches. Static fields
 * initialize in declaration order when the class first loads, so every URL built from SERVER takes
 * its value at that moment. Final URLs keep that value for the life of the process, while
 * non-final fields can be reassigned at run time. LandingActivity reads PERMISSIONS and the
 * maintenance messages to decide which screen to open.
 */
package com.melvovia.app;

import android.Manifest;

/**
 * App-wide settings. Every server address derives from SERVER, read from the system property
 * "melvovia.server". DataManager.fetchDefaultLink overwrites the non-final ones from the server.
 */
public class Global {

	/**
	 * Read once, at class load; setting the system property afterwards changes neither this field
	 * nor any URL built from it below.
	 */
	public static String SERVER = System.getProperty("melvovia.server", "https://shopapp.example");

	// languages (stored in prefs "lang")
	public static final int LANG_EN = 0;
	/**
	 * Any value other than LANG_EN, including both Chinese codes, makes
	 * LandingActivity.setLanguage pick the zh-TW locale and the ZH maintenance text.
	 */
	public static final int LANG_ZHT = 1;
	public static final int LANG_ZHS = 2;

	// DES key and RC4 passphrase
	public static final String KEY = "mvCardKey2024";

	/**
	 * LandingActivity checks each entry, and if any one is not granted it requests this whole
	 * array at once.
	 */
	public static final String[] PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.CAMERA
	};

	// bootstrap
	public static final String JSON_DEFAULTLINK = SERVER + "/json/defaultlink";
	/**
	 * Starts equal to SERVER; it is not final, so reassigning it redirects every relative path
	 * that is joined to it.
	 */
	public static String API_DOMAIN = SERVER;
	public static String JSON_STORE = SERVER + "/json/store";

	// paths appended to API_DOMAIN
	public static final String JSON_CONFIG = "/json/config";
	public static final String JSON_SETSTATISTIC = "/json/setstatistic";
	public static final String JSON_BANNER = "/json/banner";
	public static final String JSON_BONUSPOINTS = "/json/bonuspoints";
	public static final String JSON_DEVICE = "/json/device";
	public static final String JSON_SETPUSH = "/json/setpush";
	public static final String JSON_LOGINDEVICE = "/json/logindevice";
	public static final String JSON_SETLOGINDEVICE = "/json/setlogindevice";
	public static final String JSON_NOTICE = "/json/notice";
	public static final String XML_REDEMPTION = "/xml/redemption";
	public static final String XML_PROFILE = "/xml/profile";
	public static final String XML_PROFILEBYTOKEN = "/xml/profilebytoken";
	public static final String XML_CHANGEPWD = "/xml/changepwd";
	public static final String XML_SUBCLUBPOINTS = "/xml/subclubpoints";
	public static final String XML_ECOUPON = "/xml/ecoupon";
	public static final String XML_ECOUPON_STAT = "/xml/ecouponstat";
	public static final String XML_CLOGINERROR = "/xml/cloginerror";
	public static final String XML_CMOBILE = "/xml/cmobile";
	public static final String WEB_CLEAR_SESSION = "/web/clearsession";
	public static final String WEB_REG = "/web/register";
	public static final String WEB_EXTRA = "/web/extra";
	public static final String WEB_REDEEM = "/web/redeem";

	/**
	 * A full URL and final, so it keeps the SERVER value from class load even if API_DOMAIN is
	 * changed later.
	 */
	public static final String WEB_ECOUPON = SERVER + "/web/ecoupon";

	// web pages
	public static String URL_USEPOINT_ZH = SERVER + "/web/usepoint_zh";
	public static String URL_USEPOINT_EN = SERVER + "/web/usepoint_en";
	public static String URL_EARNPOINT_ZH = SERVER + "/web/earnpoint_zh";
	public static String URL_EARNPOINT_EN = SERVER + "/web/earnpoint_en";
	public static String URL_TOU_ZH = SERVER + "/web/tou_zh";
	public static String URL_TOU_EN = SERVER + "/web/tou_en";
	public static String URL_PICS_ZH = SERVER + "/web/pics_zh";
	public static String URL_PICS_EN = SERVER + "/web/pics_en";
	public static String URL_PRIVACY_ZH = SERVER + "/web/privacy_zh";
	public static String URL_PRIVACY_EN = SERVER + "/web/privacy_en";
	public static String URL_MANNCAD_ZH = SERVER + "/web/manncard_zh";
	public static String URL_MANNCAD_EN = SERVER + "/web/manncard_en";

	// login site (LR)
	public static final String WEB_LR_DOMAIN = SERVER + "/lr";
	/**
	 * These hold only a path and an "app=android" query, unlike the two token URLs below, which
	 * already include WEB_LR_DOMAIN.
	 */
	public static final String WEB_LR_LOGIN = "/login?app=android";
	public static final String WEB_LR_REGISTER = "/register?app=android";
	public static final String WEB_LR_PROFILE = "/profile?app=android";
	public static final String WEB_LR_ADDRESS = "/address?app=android";
	public static final String WEB_LR_CPWD = "/changepwd?app=android";
	public static final String WEB_LR_SETTOKEN = "/settoken";
	public static final String WEB_LR_GETACCESSTOKEN = WEB_LR_DOMAIN + "/token/access";
	public static final String WEB_LR_GETREFRESHTOKEN = WEB_LR_DOMAIN + "/token/refresh";
	public static final String WEB_LR_APIKEY = "mv-lr-apikey-0001";
	public static final String WEB_LR_SECRET = "mv-lr-secret-0001";

	// maintenance
	public static String MAINTENANCE_MSG_EN = "";
	/**
	 * "" means no maintenance; LandingActivity stops at the maintenance screen when the text for
	 * the current language is not empty.
	 */
	public static String MAINTENANCE_MSG_ZH = "";

	// layout switches
	public static int URL_SHOW_BOTTOM_REDEEM = 0;
	/**
	 * Integer switches that default to 0; they are non-final so they can be changed at run time.
	 */
	public static int LAYOUT_HOME_BTN = 0;
	public static int LAYOUT_TIMER_BTN = 0;
	public static int LAYOUT_LOGIN_BTN = 0;
	public static int LAYOUT_CARD_EXPDATE = 0;
	public static int LAYOUT_CARD_LOGO = 0;
	public static int LAYOUT_CARD_REMARK = 0;
	public static int LAYOUT_CARD_BTN = 0;
	public static int LAYOUT_CARD_NOTICE = 0;
	public static int LAYOUT_PHISTORY_BALANCE = 0;

	/**
	 * Card texts and links in both languages, empty until they are assigned.
	 */
	public static String LAYOUT_CARD_MSG_EN = "";
	public static String LAYOUT_CARD_MSG_ZH = "";
	public static String LAYOUT_CARD_MLINK_EN = "";
	public static String LAYOUT_CARD_MLINK_ZH = "";
	public static String LAYOUT_CARD_DESC_EN = "";
	public static String LAYOUT_CARD_DESC_ZH = "";
}
