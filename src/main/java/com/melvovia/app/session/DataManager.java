/*
 * Central static data layer for the app: it opens one shared SQLite handle, pulls JSON or XML from
 * server endpoints held in Global through XMLParser, and mirrors each response into a local table.
 * Every fetch or handle method clears its table with deleteTable and refills it with
 * insertOrReplace, and the matching getter reads the rows back by column position into model
 * objects. Session state lives in static fields (card_id, password, accesstoken, uuid,
 * deviceToken, the notice fields) that several methods read and write in turn. createDB or
 * checkNull must run before any table method, since mDbRW is used directly. The network calls run
 * on the caller's thread; only logout starts its own thread.
 */
package com.melvovia.app.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.melvovia.app.Global;
import com.melvovia.app.include.Formatter;
import com.melvovia.app.include.Language;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataManager {
	
	/**
	 * Database file name; createDB passes it to DatabaseHelper together with schema version 6.
	 */
	private static final String DB_FILE  = "MELVOVIA.db";
	
	/**
	 * Table names are concatenated straight into SQL. Each one is cleared and refilled by a single
	 * fetch or handle method, and its getter reads columns by index, so the column order created
	 * by DatabaseHelper has to match both the argument order of the insertOrReplace call and the
	 * indexes in the getter.
	 */
	private static final String TB_USER 				= "user";
	private static final String TB_POINTS 			= "points";
	private static final String TB_OFFER 			= "offer";
	private static final String TB_REDEMPTION 		= "redemption";
	private static final String TB_SUBCLUB			= "subclub";
	private static final String TB_BONUSPOINTS		= "bonuspoints";
	
	/**
	 * Store lookup tables, all refilled by fetchStoreList. Service categories group services by
	 * sscid; district categories group districts by scid. Stores point at districts through
	 * area_id1 and area_id2 and at services through code.
	 */
	private static final String TB_STORESERVICECAT= "store_service_cat";
	private static final String TB_STORESERVICE	= "store_service";
	private static final String TB_STOREDISTRICTCAT= "store_district_cat";
	private static final String TB_STOREDISTRICT	= "store_district";
	private static final String TB_STORE			= "store";
	
	private static final String TB_BANNER		= "banner";
	
	/**
	 * ecoupon is refilled by fetchEcouponList, subclubPoints by fetchSubclubPoints, and config and
	 * store_ph both by fetchConfig.
	 */
	private static final String TB_ECOUPON		= "ecoupon";
	private static final String TB_SUBCLUBPOINTS	= "subclubPoints";
	private static final String TB_CONFIG		= "config";
	private static final String TB_STOREPH		= "store_ph";
	
	/**
	 * The one writable handle shared by every query and update here. It stays null until createDB
	 * runs, and no method checks it apart from checkNull.
	 */
	private static SQLiteDatabase 	mDbRW;
	
	/**
	 * Last card id passed to fetchProfileList, changePwd or fetchCLoginError, or copied from the
	 * user row by setLoginDevice. Login and password change compare it with the card_id in the
	 * server reply.
	 */
	private static String card_id;
	/**
	 * Password held in memory between calls. handleCard writes it into the user row and updateUser
	 * rewrites that row from it, so it must be set before either runs.
	 */
	private static String password;
	/**
	 * Holds the requested new password until the server confirms the change; only then does
	 * changePwd copy it into password.
	 */
	private static String newpassword;
	public static String cCoupon;
	/**
	 * Set to "" and then to the server's error attribute by fetchCLoginError; left at "" if that
	 * method throws before the attribute is read.
	 */
	public static String failCount;
	public static boolean goChangePwd;
	/**
	 * Cleared at the start of each profile fetch and after a successful password change. Between
	 * those points it holds the server's first_login attribute for the current card.
	 */
	public static String firstLogin;
	
	public static String pushStatus;
	/**
	 * URL-scheme login state. createDB resets url_scheme and url_login to false and url_user,
	 * url_pwd and url_home to "", so reopening the database also clears these.
	 */
	public static boolean url_scheme;
	public static boolean url_login;
	public static String url_user;
	public static String url_pwd;
	public static String url_home;
	public static String url_checklogin;
	/**
	 * Reset to false by createDB together with goChangePwd.
	 */
	public static boolean firstOpenApp;
	
	/**
	 * Push token for this device. regDevice does nothing while this or uuid is null or empty.
	 */
	private static String deviceToken;
	/**
	 * Device identifier sent as the udid parameter by setStatistic, regDevice, getLoginDevice and
	 * setLoginDevice.
	 */
	public static String uuid;
	
	/**
	 * Filled one field at a time by fetchNotice. If a later key is missing, the fields assigned
	 * before it already hold the new values and the rest keep the old ones.
	 */
	public static String notice_id;
	public static String notice_title_en; //통지 제목(영문)
	public static String notice_msg_en;	  //통지 내용(영문)
	public static String notice_title_tc; //통지 제목(제문)
	public static String notice_msg_tc;   //통지 내용(제문)
	
	/**
	 * Set to -1 by createDB.
	 */
	public static int update_lang;
	
	public static String url_openurl;

	/**
	 * Set by fetchProfileListByToken before its request, then compared with the AccessToken that
	 * comes back in the card element.
	 */
	public static String accesstoken;
	public static String token_expire; //토큰 만료시간
	/**
     * db생성
     * @param context
     */
    public static void createDB(Context context){
    	
    	// The helper is built on every call, so calling createDB again replaces mDbRW with a new
    	// handle.
    	DatabaseHelper DbHp = new DatabaseHelper(context, DB_FILE, null, 6);
    	// Opens, or creates if needed, the file named by DB_FILE in read-write mode; all table
    	// methods share this handle afterwards.
    	mDbRW = DbHp.getWritableDatabase();
    	// Session flags are reset together with opening the database, so any path that goes
    	// through createDB, including checkNull, starts with no pending URL-scheme login.
    	url_scheme = false;
    	url_login = false;
    	url_user = "";
    	url_pwd = "";
    	url_home = "";
    	firstOpenApp = false;
    	goChangePwd = false;
    	update_lang = -1;
    }
    
    /**
     * db Instance 존재 여부
     * @param context
     */
    public static boolean checkNull(Context context) {
    	// Returns true only when it had to open the database, which tells the caller that createDB
    	// has just reset the static session flags. Returns false and changes nothing when mDbRW is
    	// already set.
    	boolean isNULL = false;
    	if (mDbRW==null) {
    		createDB(context);
    		isNULL = true;
    	}
    	return isNULL;
    }
    
    /**
     * Base64 encoding
     * @param value
     * @return bs
     */
    public static String genBase64Str(String value) {
    	// A null input gives null instead of throwing. The bytes come from the platform default
    	// charset, so "abc" becomes "YWJj".
    	if (value==null) return null;
    	Base64 base64 = new Base64();
    	// Base64 output is pure ASCII, so building the String from those bytes with the default
    	// charset keeps the text exactly.
    	String bs = new String (base64.encode(value.getBytes()));
    	return bs;
    }
    
    /**
     * DES 암호화
     * @param unencryptedString
     * @return encryptedString
     */
    public static String encrypt(String unencryptedString) {
    	
    	// DES-encrypts the UTF-8 bytes with a key built from Global.KEY, Base64-encodes the cipher
    	// bytes and then swaps '+' for '-'. Any exception, including a null input or a key that is
    	// too short, is caught and printed, and the method returns null.
    	String encryptedString = null;
    	try {
    		// DESKeySpec takes the first 8 bytes of the array and throws InvalidKeyException if
    		// there are fewer than 8.
    		DESKeySpec dks = new DESKeySpec(Global.KEY.getBytes());
    		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
    		SecretKey desKey = skf.generateSecret(dks);
    		Cipher cipher = Cipher.getInstance("DES");
    		cipher.init(Cipher.ENCRYPT_MODE, desKey);
    		// The "UTF8" charset name is resolved by the JDK; the same text always gives the same
    		// plaintext bytes on every device.
    		byte[] plainText = unencryptedString.getBytes("UTF8");
			byte[] encryptedText = cipher.doFinal(plainText);
			// DES works in 8-byte blocks, so with padding a 5-byte input gives 8 cipher bytes,
			// which become 12 Base64 characters.
			encryptedString = new String(Base64.encodeBase64(encryptedText));
			// The pattern is escaped because '+' is a regex quantifier. '/' and '=' are left as
			// they are, so only '+' changes.
			encryptedString = encryptedString.replaceAll("\\+", "-");
    	} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedString;
    }
    
    /**
     * Widens a signed byte to 0..255: (byte)0xFF, which Java holds as -1, returns 255.
     */
    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }
    
    /**
     * rc4 
     * @param key
     * @param text
     * @return result
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException 
     */
    public static String rc4Key(String key, String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Hashes the key with MD5 so a key of any length becomes a 16-byte RC4 key, runs the RC4
        // key schedule and keystream over the UTF-8 text, then returns the result Base64-encoded
        // and percent-encoded by URLEncodedString.
        byte[] bytesOfMessage = key.getBytes(Charset.forName("UTF8"));
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        md.update(bytesOfMessage);
        // The digest is always 16 bytes, whatever the length of the key.
        byte[] md5Buffer = md.digest();
        
        // Converted to unsigned values so the sums in the key schedule stay non-negative before %
        // 256.
        int[] md5BufferInt = new int[md5Buffer.length];
        for (int i=0; i<md5Buffer.length; i++) {
        	md5BufferInt[i] = unsignedByteToInt(md5Buffer[i]);
        }
        byte[] input;
        input = text.getBytes(Charset.forName("UTF8"));
        // s starts as the identity permutation 0..255; the key schedule below only swaps entries,
        // so s remains a permutation of 0..255.
        int s[] = new int[256];
        byte[] output = new byte[input.length];
        for (int i=0; i<256; ++i) {
            s[i] = i;
        }
        
        int j = 0;
        // Key schedule: i % md5BufferInt.length cycles through the 16 key bytes, so key byte 0 is
        // used at i = 0, 16, 32 and so on.
        for (int i = 0; i < 256; i++) {
            j = (j + s[i] + md5BufferInt[i % md5BufferInt.length]) % 256;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        // Keystream stage restarts both indexes at 0. Each output byte is the input byte XORed
        // with one keystream byte, so output has the same length as the UTF-8 input.
        int i = 0;
        j = 0;
        for (int y = 0; y < output.length; y++)
        {
            i = (i + 1) % 256;
            j = (j + s[i]) % 256;
            int temp = s[i];
            s[i] = s[j];
            s[j] = temp;
            // Because XOR is its own inverse, running the same keystream over the decoded output
            // bytes gives back the original text bytes.
            output[y] = (byte) (input[y] ^ s[(s[i] + s[j]) % 256]);
        }
        String result = "";
        // Base64 text can contain '+', '/' and '=', which would change meaning in a query string,
        // hence the encoding on the next line.
        String plaintText = new String(Base64.encodeBase64(output));
        // For example the Base64 text "a+b=" becomes "a%2Bb%3D".
        result= URLEncodedString(plaintText);
        return result;
    }
    
    /**
     * Percent-encodes everything except the unreserved characters letters, digits, '.', '-', '_'
     * and '~'. Each other char is written as '%' followed by its UTF-16 value in upper-case hex
     * with at least two digits, so ' ' becomes %20 and '/' becomes %2F.
     */
    public static String URLEncodedString(String input){
    	String output = "";
    	int sourceLen = input.length();
    	
        for (int i = 0; i < sourceLen; ++i) {
            char thisChar = input.charAt(i);
            // The range checks are explicit ASCII ranges, so accented letters are not treated as
            // letters and get encoded.
            if (thisChar == '.' || thisChar == '-' || thisChar == '_' || thisChar == '~' ||
                       (thisChar >= 'a' && thisChar <= 'z') ||
                       (thisChar >= 'A' && thisChar <= 'Z') ||
                       (thisChar >= '0' && thisChar <= '9')) {
            	output += String.format("%c", thisChar);
            } else {
            	// "%%" in the format string writes a literal '%', and %02X pads to two hex digits,
            	// so a tab (9) becomes %09.
            	output += String.format("%%%02X", (int)thisChar);
            }
        }
    	return output;
    }
    
    //////////////////////////////////////////////////////
	//////////////////// config /////////////////////////
	/////////////////////////////////////////////////////
    public static void fetchDefaultLink() {
		// Loads the links file from Global.JSON_DEFAULTLINK, which is not built from API_DOMAIN,
		// and overrides Global defaults with the non-empty values it contains. Because it can
		// change Global.API_DOMAIN and Global.JSON_STORE, URLs built after it returns use the new
		// values.
		String url = Global.JSON_DEFAULTLINK;
		Log.d("Melvovia", "config:" + url);
		XMLParser parser = new XMLParser();
		String json = parser.getXmlFromUrl(url, null);
		try {
			// All settings sit under "item". getString throws JSONException for a missing key,
			// which stops processing; settings applied before that key stay applied.
			JSONObject jsonObj = new JSONObject(json).getJSONObject("item");
			String api_domain = jsonObj.getString("domain"); 
			// An empty value keeps the current Global default, so the server only has to send the
			// entries it wants to change.
			if (api_domain!=null && !api_domain.equals("")) Global.API_DOMAIN = api_domain;
			String url_store = jsonObj.getString("url_store"); 
			if (url_store!=null && !url_store.equals("")) Global.JSON_STORE = url_store;
			String url_usepoints_zh = jsonObj.getString("url_usepoints_zh"); 
			if (url_usepoints_zh!=null && !url_usepoints_zh.equals("")) Global.URL_USEPOINT_ZH = url_usepoints_zh;
			String url_usepoints_en = jsonObj.getString("url_usepoints_en"); 
			if (url_usepoints_en!=null && !url_usepoints_en.equals("")) Global.URL_USEPOINT_EN = url_usepoints_en;
			String url_earnpoints_zh = jsonObj.getString("url_earnpoints_zh"); 
			if (url_earnpoints_zh!=null && !url_earnpoints_zh.equals("")) Global.URL_EARNPOINT_ZH = url_earnpoints_zh;
			String url_earnpoints_en = jsonObj.getString("url_earnpoints_en");
			if (url_earnpoints_en!=null && !url_earnpoints_en.equals("")) Global.URL_EARNPOINT_EN = url_earnpoints_en;
			String url_tou_zh = jsonObj.getString("url_tou_zh");
			if (url_tou_zh!=null && !url_tou_zh.equals("")) Global.URL_TOU_ZH = url_tou_zh;
			String url_tou_en = jsonObj.getString("url_tou_en");
			if (url_tou_en!=null && !url_tou_en.equals("")) Global.URL_TOU_EN = url_tou_en;
			String url_pics_zh = jsonObj.getString("url_pics_zh");
			if (url_pics_zh!=null && !url_pics_zh.equals("")) Global.URL_PICS_ZH = url_pics_zh;
			String url_pics_en = jsonObj.getString("url_pics_en"); 
			if (url_pics_en!=null && !url_pics_en.equals("")) Global.URL_PICS_EN = url_pics_en;
			String url_privacy_en = jsonObj.getString("url_privacy_en"); 
			if (url_privacy_en!=null && !url_privacy_en.equals("")) Global.URL_PRIVACY_EN = url_privacy_en;
			String url_privacy_zh = jsonObj.getString("url_privacy_zh"); 
			if (url_privacy_zh!=null && !url_privacy_zh.equals("")) Global.URL_PRIVACY_ZH = url_privacy_zh;
			String maintenance_msg_en = jsonObj.getString("maintenance_msg_en");
			// The maintenance messages skip the empty check, so an empty string from the server
			// clears any message set earlier.
			if (maintenance_msg_en!=null) Global.MAINTENANCE_MSG_EN = maintenance_msg_en;
			String maintenance_msg_zh = jsonObj.getString("maintenance_msg_zh");
			if (maintenance_msg_zh!=null) Global.MAINTENANCE_MSG_ZH = maintenance_msg_zh;
			String url_manncard_zh = jsonObj.getString("url_manncard_zh");
			if (url_manncard_zh!=null && !url_manncard_zh.equals("")) Global.URL_MANNCAD_ZH = url_manncard_zh;
			String url_manncard_en = jsonObj.getString("url_manncard_en");
			if (url_manncard_en!=null && !url_manncard_en.equals("")) Global.URL_MANNCAD_EN = url_manncard_en;
			String url_show_bottom_redeem = jsonObj.getString("show_bottom_redeem");
			// Integer.parseInt throws NumberFormatException for text such as "yes". The catch
			// below handles only JSONException, so that error reaches the caller.
			if (url_show_bottom_redeem!=null && !url_show_bottom_redeem.equals("")) Global.URL_SHOW_BOTTOM_REDEEM = Integer.parseInt(url_show_bottom_redeem);
			String layout_home_btn = jsonObj.getString("layout_home_btn");
			if (layout_home_btn!=null && !layout_home_btn.equals("")) Global.LAYOUT_HOME_BTN = Integer.parseInt(layout_home_btn);
			String layout_timer_btn = jsonObj.getString("layout_timer_btn");
			if (layout_timer_btn!=null && !layout_timer_btn.equals("")) Global.LAYOUT_TIMER_BTN = Integer.parseInt(layout_timer_btn);
			String layout_login_btn = jsonObj.getString("layout_login_btn");
			if (layout_login_btn!=null && !layout_login_btn.equals("")) Global.LAYOUT_LOGIN_BTN = Integer.parseInt(layout_login_btn);
			String layout_card_expdate = jsonObj.getString("layout_card_expdate");
			if (layout_card_expdate!=null && !layout_card_expdate.equals("")) Global.LAYOUT_CARD_EXPDATE = Integer.parseInt(layout_card_expdate);
			String layout_card_logo = jsonObj.getString("layout_card_logo");
			if (layout_card_logo!=null && !layout_card_logo.equals("")) Global.LAYOUT_CARD_LOGO = Integer.parseInt(layout_card_logo);
			String layout_card_remark = jsonObj.getString("layout_card_remark");
			if (layout_card_remark!=null && !layout_card_remark.equals("")) Global.LAYOUT_CARD_REMARK = Integer.parseInt(layout_card_remark);
			String layout_card_btn = jsonObj.getString("layout_card_btn");
			if (layout_card_btn!=null && !layout_card_btn.equals("")) Global.LAYOUT_CARD_BTN = Integer.parseInt(layout_card_btn);
			String layout_card_notice = jsonObj.getString("layout_card_notice");
			if (layout_card_notice!=null && !layout_card_notice.equals("")) Global.LAYOUT_CARD_NOTICE = Integer.parseInt(layout_card_notice);
			String layout_card_msg_en = jsonObj.getString("layout_card_msg_en");
			if (layout_card_msg_en!=null && !layout_card_msg_en.equals("")) Global.LAYOUT_CARD_MSG_EN = layout_card_msg_en;
			String layout_card_msg_zh = jsonObj.getString("layout_card_msg_zh");
			if (layout_card_msg_zh!=null && !layout_card_msg_zh.equals("")) Global.LAYOUT_CARD_MSG_ZH = layout_card_msg_zh;
			String layout_card_mlink_en = jsonObj.getString("layout_card_mlink_en");
			if (layout_card_mlink_en!=null && !layout_card_mlink_en.equals("")) Global.LAYOUT_CARD_MLINK_EN = layout_card_mlink_en;
			String layout_card_mlink_zh = jsonObj.getString("layout_card_mlink_zh");
			if (layout_card_mlink_zh!=null && !layout_card_mlink_zh.equals("")) Global.LAYOUT_CARD_MLINK_ZH = layout_card_mlink_zh;
			String layout_card_desc_en = jsonObj.getString("layout_card_desc_en");
			if (layout_card_desc_en!=null && !layout_card_desc_en.equals("")) Global.LAYOUT_CARD_DESC_EN = layout_card_desc_en;
			String layout_card_desc_zh = jsonObj.getString("layout_card_desc_zh");
			if (layout_card_desc_zh!=null && !layout_card_desc_zh.equals("")) Global.LAYOUT_CARD_DESC_ZH = layout_card_desc_zh;
			String layout_phistory_balance = jsonObj.getString("layout_phistory_balance");	
			if (layout_phistory_balance!=null && !layout_phistory_balance.equals("")) Global.LAYOUT_PHISTORY_BALANCE = Integer.parseInt(layout_phistory_balance);
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}
    
    /**
     * Returns the English card message when the current language is Global.LANG_EN and the Chinese
     * one for any other language; an empty configured value gives "".
     */
    public static String getLayoutCardMsg() {
		if (Language.getLang()==Global.LANG_EN) {
			if (!Global.LAYOUT_CARD_MSG_EN.equals("")) return Global.LAYOUT_CARD_MSG_EN;
		} else {
			if (!Global.LAYOUT_CARD_MSG_ZH.equals("")) return Global.LAYOUT_CARD_MSG_ZH;
		}
		return "";
	}

	/**
	 * Chooses the card link by language the same way getLayoutCardMsg chooses the message.
	 */
	public static String getLayoutCardMlink() {
		if (Language.getLang()==Global.LANG_EN) {
			if (!Global.LAYOUT_CARD_MLINK_EN.equals("")) return Global.LAYOUT_CARD_MLINK_EN;
		} else {
			if (!Global.LAYOUT_CARD_MLINK_ZH.equals("")) return Global.LAYOUT_CARD_MLINK_ZH;
		}
		return "";
	}

	public static String getLayoutCardDesc() {
		if (Language.getLang()==Global.LANG_EN) {
			if (!Global.LAYOUT_CARD_DESC_EN.equals("")) return Global.LAYOUT_CARD_DESC_EN;
		} else  {
			if (!Global.LAYOUT_CARD_DESC_ZH.equals("")) return Global.LAYOUT_CARD_DESC_ZH;
		}
		return "";
	}
	
    public static boolean fetchConfig(String versionName) {
		// Reports whether the server flags a newer app version, and on the way refreshes the
		// config and store_ph tables.
		boolean isUpdate = false;
		String type="android"; //ios, android
		// versionName goes into the query string without encoding, so a version such as "1.2 beta"
		// is sent with its space as is.
		String url = Global.API_DOMAIN + Global.JSON_CONFIG + "?version=" + versionName + "&type=" + type;
		Log.d("Melvovia", "config test:" + url);
		XMLParser parser = new XMLParser();
		String json = parser.getXmlFromUrl(url, null);
		try {
			JSONObject jsonObj = new JSONObject(json).getJSONObject("item");
			// isUpdate is set before the tables are touched, so a parse error further down still
			// returns the update flag already read.
			if (jsonObj.getString("update").equals("1")) isUpdate = true;
			
			JSONObject configObj = jsonObj.getJSONObject("config");
			// config is processed before store_ph; if "config" is missing, getJSONObject throws
			// and store_ph is not refreshed either.
			handleConfig(configObj);
			
			// Public holiday dates for stores land in TB_STOREPH; checkStorePH reads them later.
			JSONObject storePHObj = jsonObj.getJSONObject("store_ph");
			handleStorePH(storePHObj);
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
		return isUpdate;
	}
    
    /**
	 * config list 삽입
	 * @param jsonObjs
	 */
	public static void handleConfig(JSONObject jsonObjs) {
		try {
			// Each key of the object holds one config row. The key itself is ignored, and the row
			// id comes from the cid field.
			Iterator<?> i = jsonObjs.keys();
			// The table is cleared only when at least one row is present, so an empty object keeps
			// the previous config.
			if (i.hasNext()) deleteTable(TB_CONFIG);
			while(i.hasNext()){
				String lnext=(String)i.next();
				JSONObject jsonObj = jsonObjs.getJSONObject(lnext);
				// getInt also accepts numeric strings such as "1", as the org.json library coerces
				// them.
				int cid = jsonObj.getInt("cid");
				String iphone_version = jsonObj.getString("iphone_version");
				String android_version = jsonObj.getString("android_version");
				String iphone_tnc_url_en = jsonObj.getString("iphone_tnc_url_en");
				String iphone_tnc_url_ct = jsonObj.getString("iphone_tnc_url_ct");
				String android_tnc_url_en = jsonObj.getString("android_tnc_url_en");
				String android_tnc_url_ct = jsonObj.getString("android_tnc_url_ct");
				String redeem_hotline = jsonObj.getString("redeem_hotline");
				String redeem_url_en = jsonObj.getString("redeem_url_en");
				String redeem_url_ct = jsonObj.getString("redeem_url_ct");
				String subclub_url_en = jsonObj.getString("subclub_url_en");
				String subclub_url_ct = jsonObj.getString("subclub_url_ct");
				String fgpass_url_en = jsonObj.getString("fgpass_url_en");
				String fgpass_url_ct = jsonObj.getString("fgpass_url_ct");
				String rx_hotline = jsonObj.getString("rx_hotline");
				String rx_url_en = jsonObj.getString("rx_url_en");
				String rx_url_ct = jsonObj.getString("rx_url_ct");
				
				String rx_time1_en = jsonObj.getString("rx_time1_en");
				String rx_timetime1_en = jsonObj.getString("rx_timetime1_en");
				String rx_time2_en = jsonObj.getString("rx_time2_en");
				String rx_timetime2_en = jsonObj.getString("rx_timetime2_en");
				
				String rx_time1_ct = jsonObj.getString("rx_time1_ct"); 
				String rx_timetime1_ct = jsonObj.getString("rx_timetime1_ct");
				String rx_time2_ct = jsonObj.getString("rx_time2_ct");
				String rx_timetime2_ct = jsonObj.getString("rx_timetime2_ct");
				
				int mannday = jsonObj.getInt("mannday");
				
				// 26 values in the exact column order that getConfig reads back as indexes 0 to
				// 25. An exception in a later row leaves the rows inserted so far in place.
				insertOrReplace(TB_CONFIG,
						cid, iphone_version, android_version,
						iphone_tnc_url_en, iphone_tnc_url_ct,
						android_tnc_url_en, android_tnc_url_ct,
						redeem_hotline, redeem_url_en, redeem_url_ct,
						subclub_url_en, subclub_url_ct,
						fgpass_url_en, fgpass_url_ct,
						rx_hotline, rx_url_en, rx_url_ct,
						rx_time1_en, rx_timetime1_en,
						rx_time2_en, rx_timetime2_en,
						rx_time1_ct, rx_timetime1_ct,
						rx_time2_ct, rx_timetime2_ct,
						mannday);

			}
			
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}
	
	/**
	 * config 반환
	 * @return config
	 */
	public static Config getConfig() {
		// Returns the row with cid 1, or null when there is none, for example before fetchConfig
		// has succeeded once.
		Config config = null;
		String sql = "select * from " + TB_CONFIG + " where cid='1';";
		// cid is compared with the text '1'; SQLite applies column affinity, so an integer column
		// still matches.
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{
				if(c.getCount()!=0){
					// If several rows matched, the last one read wins, since config is replaced on
					// every pass.
					while(c.moveToNext()){
						config = new Config();
						config.cid = c.getInt(0);
						config.iphone_version = c.getString(1);
						config.android_version = c.getString(2);
						config.iphone_tnc_url_en = c.getString(3);
						config.iphone_tnc_url_ct = c.getString(4);
						config.android_tnc_url_en = c.getString(5);
						config.android_tnc_url_ct = c.getString(6);
						config.redeem_hotline = c.getString(7);
						config.redeem_url_en = c.getString(8);
						config.redeem_url_ct = c.getString(9);
						config.subclub_url_en = c.getString(10);
						config.subclub_url_ct = c.getString(11);
						config.fgpass_url_en = c.getString(12);
						config.fgpass_url_ct = c.getString(13);
						config.rx_hotline = c.getString(14);
						config.rx_url_en = c.getString(15);
						config.rx_url_ct = c.getString(16);
						config.rx_time1_en = c.getString(17);
						config.rx_timetime1_en = c.getString(18);
						config.rx_time2_en = c.getString(19);
						config.rx_timetime2_en = c.getString(20);
						config.rx_time1_ct = c.getString(21);
						config.rx_timetime1_ct = c.getString(22);
						config.rx_time2_ct = c.getString(23);
						config.rx_timetime2_ct = c.getString(24);
						config.mannday = c.getInt(25);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return config;
	}

	/**
	 * statistic 전송
	 * @param type
	 * @param extra
	 */
	public static void setStatistic(String type, String extra) {				
		// Reports a usage event to the server. The reply is parsed only to detect a malformed
		// answer.
		String udid = uuid;
		String os="android"; //android, ios
		// type and extra are appended without encoding, so callers pass values that are already
		// valid in a query string.
		String url = Global.API_DOMAIN + Global.JSON_SETSTATISTIC + "?type=" + type + "&udid=" + udid + "&os=" + os + "&extra=" + extra;
		XMLParser parser = new XMLParser();
		String json = parser.getXmlFromUrl(url, null);
		try {
			JSONObject jsonObj = new JSONObject(json).getJSONObject("item");
			// The value is read and discarded; a missing "result" key only logs a parse error.
			jsonObj.getString("result");
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}

	
	//////////////////////////////////////////////////////
	//////////////////// banner /////////////////////////
	/////////////////////////////////////////////////////
	
	/**
	 * 배너 list 삽입
	 */
	public static void fetchBannerList(){
		// Replaces the banner table with the server's list, one row per key under "item".
		String url = Global.API_DOMAIN + Global.JSON_BANNER;
		XMLParser parser = new XMLParser();
		String json = parser.getXmlFromUrl(url, null);
		try {
			JSONObject jsonObjs = new JSONObject(json).getJSONObject("item");
			Iterator<?> i = jsonObjs.keys();
			// Cleared only when the server sends at least one banner, so an empty list keeps the
			// old banners on screen.
			if(i.hasNext()) deleteTable(TB_BANNER);
			while(i.hasNext()){
				String lnext=(String)i.next();
				JSONObject jsonObj = jsonObjs.getJSONObject(lnext);
				int bid = jsonObj.getInt("bid");
				String image_en = jsonObj.getString("image_en");
				String image_ct = jsonObj.getString("image_ct");
				String url_en = jsonObj.getString("url_en");
				String url_ct = jsonObj.getString("url_ct");
				String date_from = jsonObj.getString("date_from");
				String date_to = jsonObj.getString("date_to");
				int priority = jsonObj.getInt("priority");
				String popup = jsonObj.getString("popup");
				// The nine values follow the banner column order; getBannerList reads them as
				// indexes 0 to 8.
				insertOrReplace(TB_BANNER,
						bid, image_en, image_ct,
						url_en, url_ct,
						date_from, date_to,
						priority, popup);
			} 
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}  
	}
	
	/**
	 * list 반환
	 */
	public static ArrayList<Banner> getBannerList(){
		// Returns an empty list, never null, when there are no banners.
		ArrayList<Banner> list = new ArrayList<Banner>();
		// Lower priority values come first, and ties go to the higher bid: banners with (priority,
		// bid) (1,5), (1,7), (2,3) come back as bid 7, 5, 3.
		String sql = "select * from " + TB_BANNER + " order by priority asc, bid desc;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{
				if(c.getCount()!=0){
					while(c.moveToNext()){
						Banner banner = new Banner();
						banner.bid = c.getInt(0);
						banner.image_en = c.getString(1);
						banner.image_ct = c.getString(2);
						banner.url_en = c.getString(3);
						banner.url_ct = c.getString(4);
						banner.date_from = c.getString(5);
						banner.date_to = c.getString(6);
						banner.priority = c.getInt(7);
						banner.popup = c.getString(8);
						list.add(banner);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list;
	}
	
	//////////////////////////////////////////////////////
	/////////////////// bonuspoints /////////////////////
	/////////////////////////////////////////////////////
	
	/**
	 * bonuspoints 리스트 삽입
	 */
	public static void fetchBonuspointsList(){
		// Same replace pattern as fetchBannerList, for the bonus point promotions.
		String url = Global.API_DOMAIN + Global.JSON_BONUSPOINTS;
		XMLParser parser = new XMLParser();
		String json = parser.getXmlFromUrl(url, null);
		try {
			JSONObject jsonObjs = new JSONObject(json).getJSONObject("item");
			Iterator<?> i = jsonObjs.keys();
			if(i.hasNext()) deleteTable(TB_BONUSPOINTS);
			while(i.hasNext()){
				String lnext=(String)i.next();
				JSONObject jsonObj = jsonObjs.getJSONObject(lnext);
				int bpid = jsonObj.getInt("bpid");
				String image_en = jsonObj.getString("image_en");
				String image_ct = jsonObj.getString("image_ct");
				String title_en = jsonObj.getString("title_en");
				String title_ct = jsonObj.getString("title_ct");
				String desc_en = jsonObj.getString("desc_en");
				String desc_ct = jsonObj.getString("desc_ct");
				String date_from = jsonObj.getString("date_from");
				String date_to = jsonObj.getString("date_to");
				int priority = jsonObj.getInt("priority");
				// Ten values in the order getBonuspointsList reads them, with priority last at
				// index 9.
				insertOrReplace(TB_BONUSPOINTS,
						bpid, image_en, image_ct,
						title_en, title_ct, desc_en, desc_ct,
						date_from, date_to,
						priority);
			}
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}  
	}
	
	/**
	 * list 반환
	 */
	public static ArrayList<Bonuspoints> getBonuspointsList(){
		// Empty list when the table has no rows.
		ArrayList<Bonuspoints> list = new ArrayList<Bonuspoints>();
		// Sorted like banners: ascending priority, then descending bpid.
		String sql = "select * from " + TB_BONUSPOINTS + " order by priority asc, bpid desc;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{
				if(c.getCount()!=0){
					while(c.moveToNext()){
						Bonuspoints obj = new Bonuspoints();
						obj.bpid = c.getInt(0);
						obj.image_en = c.getString(1);
						obj.image_ct = c.getString(2);
						obj.title_en = c.getString(3);
						obj.title_ct = c.getString(4);
						obj.desc_en = c.getString(5);
						obj.desc_ct = c.getString(6);
						obj.date_from = c.getString(7);
						obj.date_to = c.getString(8);
						obj.priority = c.getInt(9);
						list.add(obj);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list;
	}
	
	//////////////////////////////////////////////////////
	/////////////////// store /////////////////////
	/////////////////////////////////////////////////////
		
	/**
	 * store 리스트 삽입
	 */
	public static void fetchStoreList(){
		// Global.JSON_STORE is a full URL that fetchDefaultLink may replace with url_store, so
		// API_DOMAIN is not prefixed here.
		String url = Global.JSON_STORE; 
		XMLParser parser = new XMLParser();
		// getweb is used here instead of getXmlFromUrl; its result is still parsed as JSON.
		String json = parser.getweb(url);
		try {
			JSONObject jsonObjs = new JSONObject(json).getJSONObject("item");
			// The sections are processed in a fixed order. A missing section throws JSONException
			// and the sections after it keep their old rows, while those before it are already
			// replaced.
			JSONObject store_service_cat = jsonObjs.getJSONObject("store_service_cat");
			handleStoreServiceCat(store_service_cat);
			JSONObject store_service = jsonObjs.getJSONObject("store_service");
			handleStoreService(store_service);
			JSONObject store_district_cat = jsonObjs.getJSONObject("store_district_cat");
			handleStoreDistrictCat(store_district_cat);
			JSONObject store_district = jsonObjs.getJSONObject("store_district");
			handleStoreDistrict(store_district);
			JSONObject store = jsonObjs.getJSONObject("store");
			handleStore(store);
 
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}  
	}
	
	/**
	 * store service category 리스트 삽입
	 * @param jsonObjs
	 */
	public static void handleStoreServiceCat(JSONObject jsonObjs) {
		// One row per key, with sscid as the category id; the table is cleared only when the
		// object has keys.
		try {
			Iterator<?> i = jsonObjs.keys();
			if(i.hasNext()) deleteTable(TB_STORESERVICECAT);
			while(i.hasNext()){
				String lnext=(String)i.next();
				JSONObject jsonObj = jsonObjs.getJSONObject(lnext);
				int sscid = jsonObj.getInt("sscid");
				String name_en = jsonObj.getString("name_en");
				String name_ct = jsonObj.getString("name_ct");
				int priority = jsonObj.getInt("priority");
				 
				// Four values in the order getStoreServiceCatList reads: sscid, name_en, name_ct,
				// priority.
				insertOrReplace(TB_STORESERVICECAT, sscid, name_en, name_ct, priority);
			}
			
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}
	
	/**
	 * store service 리스트 삽입
	 * @param jsonObjs
	 */
	public static void handleStoreService(JSONObject jsonObjs) {
		try {
			Iterator<?> i = jsonObjs.keys();
			// Each service row carries its category sscid and the scode that stores match on in
			// getStoreListByService.
			if(i.hasNext()) deleteTable(TB_STORESERVICE);
			while(i.hasNext()){
				String lnext=(String)i.next();
				JSONObject jsonObj = jsonObjs.getJSONObject(lnext);
				int ssid = jsonObj.getInt("ssid");
				int sscid = jsonObj.getInt("sscid");
				String scode = jsonObj.getString("scode");
				int priority = jsonObj.getInt("priority");
				 
				insertOrReplace(TB_STORESERVICE, ssid, sscid, scode, priority);
			}
			
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}

	/**
	 * store district category 리스트 삽입
	 * @param jsonObjs
	 */
	public static void handleStoreDistrictCat(JSONObject jsonObjs) {
		// The iterator is taken outside the try block; it throws nothing, so this behaves the same
		// as the other handlers.
		Iterator<?> i = jsonObjs.keys();
		try {
			if(i.hasNext()) deleteTable(TB_STOREDISTRICTCAT);
			while(i.hasNext()){
				String lnext=(String)i.next();
				JSONObject jsonObj = jsonObjs.getJSONObject(lnext);
				int scid = jsonObj.getInt("scid");
				String area_en = jsonObj.getString("area_en");
				String area_ct = jsonObj.getString("area_ct");
				int priority = jsonObj.getInt("priority");
				 
				insertOrReplace(TB_STOREDISTRICTCAT, scid, area_en, area_ct, priority);
			}
			
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}
	
	/**
	 * store district 리스트 삽입
	 * @param jsonObjs
	 */
	public static void handleStoreDistrict(JSONObject jsonObjs) {
		try {
			Iterator<?> i = jsonObjs.keys();
			// District rows hold their category scid so getStoreDistrictList can filter on it.
			if(i.hasNext()) deleteTable(TB_STOREDISTRICT);
			while(i.hasNext()){
				String lnext=(String)i.next();
				JSONObject jsonObj = jsonObjs.getJSONObject(lnext);
				int sdid = jsonObj.getInt("sdid");
				int scid = jsonObj.getInt("scid");
				String area_en = jsonObj.getString("area_en");
				String area_ct = jsonObj.getString("area_ct");
				int priority = jsonObj.getInt("priority");
				 
				insertOrReplace(TB_STOREDISTRICT, sdid, scid, area_en, area_ct, priority);
			}
			
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}

	
	/**
	 * store 리스트 삽입
	 * @param jsonObjs
	 */
	public static void handleStore(JSONObject jsonObjs) {
		try {
			// One row per store with 86 columns: location, address, three opening-hour pairs per
			// language, the district ids, the service code, three extra schedules (pm, dt, tp)
			// with lunch times, details and priority.
			Iterator<?> i = jsonObjs.keys();
			
			if(i.hasNext()) deleteTable(TB_STORE);
			while(i.hasNext()){
				String lnext=(String)i.next();
				JSONObject jsonObj = jsonObjs.getJSONObject(lnext);
				int sid = jsonObj.getInt("sid");
				// The coordinates are read as doubles and bound as text by insertOrReplace;
				// FormStoreList reads them back with getDouble.
				double lenlng_lat = jsonObj.getDouble("lenlng_lat");
				double lenlng_lon = jsonObj.getDouble("lenlng_lon");
				String icon = jsonObj.getString("icon");
				String location_en = jsonObj.getString("location_en");
				String location_ct = jsonObj.getString("location_ct");
				String address_en = jsonObj.getString("address_en");
				String address_ct = jsonObj.getString("address_ct");
				String time1_en = jsonObj.getString("time1_en");
				String timetime1_en = jsonObj.getString("timetime1_en");
				String time2_en = jsonObj.getString("time2_en");
				String timetime2_en = jsonObj.getString("timetime2_en");
				String time3_en = jsonObj.getString("time3_en");
				String timetime3_en = jsonObj.getString("timetime3_en");
				String time1_ct = jsonObj.getString("time1_ct"); 
				String timetime1_ct = jsonObj.getString("timetime1_ct");
				String time2_ct = jsonObj.getString("time2_ct");
				String timetime2_ct = jsonObj.getString("timetime2_ct");
				String time3_ct = jsonObj.getString("time3_ct");
				String timetime3_ct = jsonObj.getString("timetime3_ct");
				int area_id1 = jsonObj.getInt("area_id1");
				int area_id2 = jsonObj.getInt("area_id2");
				String code = jsonObj.getString("code");
				
				String pm_title_en = jsonObj.getString("pm_title_en");
				String pm_title_ct = jsonObj.getString("pm_title_ct");
				String pm_time1_en = jsonObj.getString("pm_time1_en");
				String pm_timetime1_en = jsonObj.getString("pm_timetime1_en");
				String pm_lunchtime1_en = jsonObj.getString("pm_lunchtime1_en");
				String pm_time2_en = jsonObj.getString("pm_time2_en");
				String pm_timetime2_en = jsonObj.getString("pm_timetime2_en");
				String pm_lunchtime2_en = jsonObj.getString("pm_lunchtime2_en");
				String pm_time3_en = jsonObj.getString("pm_time3_en");
				String pm_timetime3_en = jsonObj.getString("pm_timetime3_en");
				String pm_lunchtime3_en = jsonObj.getString("pm_lunchtime3_en");
				String pm_time1_ct = jsonObj.getString("pm_time1_ct"); 
				String pm_timetime1_ct = jsonObj.getString("pm_timetime1_ct");
				String pm_lunchtime1_ct = jsonObj.getString("pm_lunchtime1_ct");
				String pm_time2_ct = jsonObj.getString("pm_time2_ct");
				String pm_timetime2_ct = jsonObj.getString("pm_timetime2_ct");
				String pm_lunchtime2_ct = jsonObj.getString("pm_lunchtime2_ct");
				String pm_time3_ct = jsonObj.getString("pm_time3_ct");
				String pm_timetime3_ct = jsonObj.getString("pm_timetime3_ct");
				String pm_lunchtime3_ct = jsonObj.getString("pm_lunchtime3_ct");
				
				String dt_title_en = jsonObj.getString("dt_title_en");
				String dt_title_ct = jsonObj.getString("dt_title_ct");
				String dt_time1_en = jsonObj.getString("dt_time1_en");
				String dt_timetime1_en = jsonObj.getString("dt_timetime1_en");
				String dt_lunchtime1_en = jsonObj.getString("dt_lunchtime1_en");
				String dt_time2_en = jsonObj.getString("dt_time2_en");
				String dt_timetime2_en = jsonObj.getString("dt_timetime2_en");
				String dt_lunchtime2_en = jsonObj.getString("dt_lunchtime2_en");
				String dt_time3_en = jsonObj.getString("dt_time3_en");
				String dt_timetime3_en = jsonObj.getString("dt_timetime3_en");
				String dt_lunchtime3_en = jsonObj.getString("dt_lunchtime3_en");
				String dt_time1_ct = jsonObj.getString("dt_time1_ct"); 
				String dt_timetime1_ct = jsonObj.getString("dt_timetime1_ct");
				String dt_lunchtime1_ct = jsonObj.getString("dt_lunchtime1_ct");
				String dt_time2_ct = jsonObj.getString("dt_time2_ct"); 
				String dt_timetime2_ct = jsonObj.getString("dt_timetime2_ct");
				String dt_lunchtime2_ct = jsonObj.getString("dt_lunchtime2_ct");
				String dt_time3_ct = jsonObj.getString("dt_time3_ct");
				String dt_timetime3_ct = jsonObj.getString("dt_timetime3_ct");
				String dt_lunchtime3_ct = jsonObj.getString("dt_lunchtime3_ct");
				
				String tp_title_en = jsonObj.getString("tp_title_en");
				String tp_title_ct = jsonObj.getString("tp_title_ct");
				String tp_time1_en = jsonObj.getString("tp_time1_en");
				String tp_timetime1_en = jsonObj.getString("tp_timetime1_en");
				String tp_lunchtime1_en = jsonObj.getString("tp_lunchtime1_en");
				String tp_time2_en = jsonObj.getString("tp_time2_en");
				String tp_timetime2_en = jsonObj.getString("tp_timetime2_en");
				String tp_lunchtime2_en = jsonObj.getString("tp_lunchtime2_en");
				String tp_time3_en = jsonObj.getString("tp_time3_en");
				String tp_timetime3_en = jsonObj.getString("tp_timetime3_en");
				String tp_lunchtime3_en = jsonObj.getString("tp_lunchtime3_en");
				String tp_time1_ct = jsonObj.getString("tp_time1_ct");
				String tp_timetime1_ct = jsonObj.getString("tp_timetime1_ct");
				String tp_lunchtime1_ct = jsonObj.getString("tp_lunchtime1_ct");
				String tp_time2_ct = jsonObj.getString("tp_time2_ct"); 
				String tp_timetime2_ct = jsonObj.getString("tp_timetime2_ct");
				String tp_lunchtime2_ct = jsonObj.getString("tp_lunchtime2_ct");
				String tp_time3_ct = jsonObj.getString("tp_time3_ct");
				String tp_timetime3_ct = jsonObj.getString("tp_timetime3_ct");
				String tp_lunchtime3_ct = jsonObj.getString("tp_lunchtime3_ct");
				
				String detail_ct = jsonObj.getString("detail_ct");
				String detail_en = jsonObj.getString("detail_en");
				
				// Decodes two HTML entities in the icon, location and address fields. &#039; is
				// replaced before &amp;, so "&amp;#039;" ends up as "&#039;" and not as an
				// apostrophe.
				icon = icon.replaceAll("&#039;", "'");
				icon = icon.replaceAll("&amp;", "&");
				location_en = location_en.replaceAll("&#039;", "'");
				location_en = location_en.replaceAll("&amp;", "&");
				location_ct = location_ct.replaceAll("&#039;", "'");
				location_ct = location_ct.replaceAll("&amp;", "&");
				address_en = address_en.replaceAll("&#039;", "'");
				address_en = address_en.replaceAll("&amp;", "&");
				address_ct = address_ct.replaceAll("&#039;", "'");
				address_ct = address_ct.replaceAll("&amp;", "&");
				
				int priority = jsonObj.getInt("priority");
				 
				// The argument order here is the column order: 86 values that FormStoreList reads
				// as indexes 0 to 85, with sid first and priority last. Adding a field means
				// changing the table, this call and FormStoreList together.
				insertOrReplace(TB_STORE,
						sid, lenlng_lat, lenlng_lon,
						icon,
						location_en, location_ct,
						address_en, address_ct,
						time1_en, timetime1_en,
						time2_en, timetime2_en,
						time3_en, timetime3_en,
						time1_ct, timetime1_ct,
						time2_ct, timetime2_ct,
						time3_ct, timetime3_ct,
						area_id1, area_id2, code,
						pm_title_en, pm_title_ct,
						pm_time1_en, pm_timetime1_en, pm_lunchtime1_en,
						pm_time2_en, pm_timetime2_en, pm_lunchtime2_en,
						pm_time3_en, pm_timetime3_en, pm_lunchtime3_en,
						pm_time1_ct, pm_timetime1_ct, pm_lunchtime1_ct,
						pm_time2_ct, pm_timetime2_ct, pm_lunchtime2_ct,
						pm_time3_ct, pm_timetime3_ct, pm_lunchtime3_ct,
						dt_title_en, dt_title_ct,
						dt_time1_en, dt_timetime1_en, dt_lunchtime1_en,
						dt_time2_en, dt_timetime2_en, dt_lunchtime2_en,
						dt_time3_en, dt_timetime3_en, dt_lunchtime3_en,
						dt_time1_ct, dt_timetime1_ct, dt_lunchtime1_ct,
						dt_time2_ct, dt_timetime2_ct, dt_lunchtime2_ct,
						dt_time3_ct, dt_timetime3_ct, dt_lunchtime3_ct,
						tp_title_en, tp_title_ct,
						tp_time1_en, tp_timetime1_en, tp_lunchtime1_en,
						tp_time2_en, tp_timetime2_en, tp_lunchtime2_en,
						tp_time3_en, tp_timetime3_en, tp_lunchtime3_en,
						tp_time1_ct, tp_timetime1_ct, tp_lunchtime1_ct,
						tp_time2_ct, tp_timetime2_ct, tp_lunchtime2_ct,
						tp_time3_ct, tp_timetime3_ct, tp_lunchtime3_ct,
						detail_ct, detail_en,
						priority);
			}
			
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * store service category 리스트 반환
	 */
	public static ArrayList<Store_service_cat> getStoreServiceCatList() {
		// Empty list when no categories are stored.
		ArrayList<Store_service_cat> list = new ArrayList<Store_service_cat>();
		// Ascending priority, then higher sscid first when priorities tie.
		String sql = "select * from " + TB_STORESERVICECAT + " order by priority asc, sscid desc;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{
				if(c.getCount()!=0){
					while(c.moveToNext()){
						Store_service_cat obj = new Store_service_cat();
						obj.sscid = c.getInt(0);
						obj.name_en = c.getString(1);
						obj.name_ct = c.getString(2);
						obj.priority = c.getInt(3);
						list.add(obj);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list;
	} 
	
	/**
	 * store service 리스트 반환
	 * @param sscid
	 */
	public static ArrayList<Store_service> getStoreServiceList(int sscid) {
		ArrayList<Store_service> list = new ArrayList<Store_service>();
		// sscid is an int, so concatenating it cannot break the quoting; SQLite compares '3' with
		// an integer column through affinity.
		String sql = "select * from " + TB_STORESERVICE + " where sscid='" + sscid + "' order by priority asc, ssid desc;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{
				if(c.getCount()!=0){
					while(c.moveToNext()){
						Store_service obj = new Store_service();
						obj.ssid = c.getInt(0);
						obj.sscid = c.getInt(1);
						obj.scode = c.getString(2);
						obj.priority = c.getInt(3);
						list.add(obj);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list;
	}
	
	/**
	 * store district category 리스트 반환
	 */
	public static ArrayList<Store_district_cat> getStoreDistrictCatList() {
		ArrayList<Store_district_cat> list = new ArrayList<Store_district_cat>();
		// District categories sort the same way: priority ascending, then scid descending.
		String sql = "select * from " + TB_STOREDISTRICTCAT + " order by priority asc, scid desc;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{
				if(c.getCount()!=0){
					while(c.moveToNext()){
						Store_district_cat obj = new Store_district_cat();
						obj.scid = c.getInt(0);
						obj.area_en = c.getString(1);
						obj.area_ct = c.getString(2);
						obj.priority = c.getInt(3);
						list.add(obj);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list;
	}
 
	/**
	 * store district 리스트 반환
	 * @param scid
	 */
	public static ArrayList<Store_district> getStoreDistrictList(int scid) {
		ArrayList<Store_district> list = new ArrayList<Store_district>();
		// Only districts whose category is scid are returned, sorted by priority and then by
		// descending sdid.
		String sql = "select * from " + TB_STOREDISTRICT + " where scid='" + scid + "' order by priority asc, sdid desc;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{
				if(c.getCount()!=0){
					while(c.moveToNext()){
						Store_district obj = new Store_district();
						obj.sdid = c.getInt(0);
						obj.scid = c.getInt(1);
						obj.area_en = c.getString(2);
						obj.area_ct = c.getString(3);
						obj.priority = c.getInt(4);
						list.add(obj);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list;
	}
	
	/**
	 * store 리스트 반환
	 */
	public static ArrayList<Store> getStoreList() {
		
		// All stores, in the shared store sort order: priority ascending, then sid descending.
		String sql = "select * from " + TB_STORE + " order by priority asc, sid desc;";
		return FormStoreList(sql);
		
	}
	
	/**
	 * store district별 리스트 반환
	 * @param area1
	 * @param area2
	 */
	public static ArrayList<Store> getStoreListByDistrict(int area1, int area2){
		
		// Both area ids must match. They are ints, so the quoted values always stay well formed.
		String sql = "select * from " + TB_STORE + " where area_id1='" + area1 +
				"' and area_id2='" + area2 + "' order by priority asc, sid desc;";
		return FormStoreList(sql);
		
	}
	
	/**
	 * store service별 리스트 반환
	 * @param sList
	 */
	public static ArrayList<Store> getStoreListByService(ArrayList<Store_service> sList) {
		
		// Builds an OR chain over the service codes, so a store matches if its code equals any of
		// them.
		String query = "";
		for (int i=0; i<sList.size(); i++) {
			Store_service ssObj = sList.get(i);
			// String.valueOf turns a null scode into "null", and doubling single quotes keeps a
			// code such as O'K inside its literal.
			String scode = String.valueOf(ssObj.scode).replace("'", "''");
			query += "code='" + scode + "' or ";
			// Every code gets "code='x' or " and the last one is written once more to close the
			// chain: codes A and B give "code='A' or code='B' or code='B'". An empty list leaves
			// nothing after "where", which SQLite rejects, so callers must pass at least one
			// service.
			if (i==sList.size()-1) query += "code='" + scode + "'";
		}
		
		// Same sort order as getStoreList.
		String sql = "select * from " + TB_STORE + " where " + query + 
					" order by priority asc, sid desc;";
		return FormStoreList(sql);
		
	}
	
	/**
	 * sql 결과로 store 리스트 반환
	 * @param sql
	 * @return list
	 */
	public static ArrayList<Store> FormStoreList(String sql) {
 
		// Turns any select over the store table into Store objects. The statement has to return
		// all 86 columns in table order (select *), because the fields are read by position.
		ArrayList<Store> list = new ArrayList<Store>();
		// The SQL runs as given, with no bound arguments, so callers build any quoting into the
		// string themselves.
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{
				if(c.getCount()!=0){
					while(c.moveToNext()){
						Store obj = new Store();
						// Indexes follow handleStore's insert order: 0 sid, 1 and 2 coordinates,
						// 20 and 21 the district ids, 22 the service code, 85 priority.
						obj.sid = c.getInt(0);
						obj.lenlng_lat = c.getDouble(1);
						obj.lenlng_lon = c.getDouble(2);
						obj.icon = c.getString(3);
						obj.location_en = c.getString(4);
						obj.location_ct = c.getString(5);
						obj.address_en = c.getString(6);
						obj.address_ct = c.getString(7);
						obj.time1_en = c.getString(8);
						obj.timetime1_en = c.getString(9);
						obj.time2_en = c.getString(10);
						obj.timetime2_en = c.getString(11);
						obj.time3_en = c.getString(12);
						obj.timetime3_en = c.getString(13);
						obj.time1_ct = c.getString(14);
						obj.timetime1_ct = c.getString(15);
						obj.time2_ct = c.getString(16);
						obj.timetime2_ct = c.getString(17);
						obj.time3_ct = c.getString(18);
						obj.timetime3_ct = c.getString(19);
						obj.area_id1 = c.getInt(20);
						obj.area_id2 = c.getInt(21);
						obj.code = c.getString(22);
						obj.pm_title_en = c.getString(23); 
						obj.pm_title_ct = c.getString(24);
						obj.pm_time1_en = c.getString(25);
						obj.pm_timetime1_en = c.getString(26);
						obj.pm_lunchtime1_en = c.getString(27);
						obj.pm_time2_en = c.getString(28);
						obj.pm_timetime2_en = c.getString(29);
						obj.pm_lunchtime2_en = c.getString(30);
						obj.pm_time3_en = c.getString(31);
						obj.pm_timetime3_en = c.getString(32);
						obj.pm_lunchtime3_en = c.getString(33);
						obj.pm_time1_ct = c.getString(34);
						obj.pm_timetime1_ct = c.getString(35);
						obj.pm_lunchtime1_ct = c.getString(36);
						obj.pm_time2_ct = c.getString(37);
						obj.pm_timetime2_ct = c.getString(38);
						obj.pm_lunchtime2_ct = c.getString(39);
						obj.pm_time3_ct = c.getString(40);
						obj.pm_timetime3_ct = c.getString(41);
						obj.pm_lunchtime3_ct = c.getString(42);
						obj.dt_title_en = c.getString(43);
						obj.dt_title_ct = c.getString(44);
						obj.dt_time1_en = c.getString(45);
						obj.dt_timetime1_en = c.getString(46);
						obj.dt_lunchtime1_en = c.getString(47);
						obj.dt_time2_en = c.getString(48);
						obj.dt_timetime2_en = c.getString(49);
						obj.dt_lunchtime2_en = c.getString(50);
						obj.dt_time3_en = c.getString(51);
						obj.dt_timetime3_en = c.getString(52);
						obj.dt_lunchtime3_en = c.getString(53);
						obj.dt_time1_ct = c.getString(54);
						obj.dt_timetime1_ct = c.getString(55);
						obj.dt_lunchtime1_ct = c.getString(56);
						obj.dt_time2_ct = c.getString(57);
						obj.dt_timetime2_ct = c.getString(58);
						obj.dt_lunchtime2_ct = c.getString(59);
						obj.dt_time3_ct = c.getString(60);
						obj.dt_timetime3_ct = c.getString(61);
						obj.dt_lunchtime3_ct = c.getString(62);
						obj.tp_title_en = c.getString(63);
						obj.tp_title_ct = c.getString(64);
						obj.tp_time1_en = c.getString(65);
						obj.tp_timetime1_en = c.getString(66);
						obj.tp_lunchtime1_en = c.getString(67);
						obj.tp_time2_en = c.getString(68);
						obj.tp_timetime2_en = c.getString(69);
						obj.tp_lunchtime2_en = c.getString(70);
						obj.tp_time3_en = c.getString(71);
						obj.tp_timetime3_en = c.getString(72);
						obj.tp_lunchtime3_en = c.getString(73);
						obj.tp_time1_ct = c.getString(74);
						obj.tp_timetime1_ct = c.getString(75);
						obj.tp_lunchtime1_ct = c.getString(76);
						obj.tp_time2_ct = c.getString(77);
						obj.tp_timetime2_ct = c.getString(78);
						obj.tp_lunchtime2_ct = c.getString(79);
						obj.tp_time3_ct = c.getString(80);
						obj.tp_timetime3_ct = c.getString(81);
						obj.tp_lunchtime3_ct = c.getString(82);
						obj.detail_ct = c.getString(83);
						obj.detail_en = c.getString(84);
						obj.priority = c.getInt(85);
						
						list.add(obj);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list; 
	}
	
	/**
	 * store service 존재 여부
	 * @param code : store service code
	 * @param sscid : store service category id
	 * @return true : 있음, false : 없음
	 */
	public static boolean checkStoreService(String code, int sscid) {
		// Counts service rows with this category and code; any count above zero means the service
		// exists.
		boolean isHaving = false;
		int count = 0;
		// Bound parameters, so codes containing quotes need no escaping here.
		String sql = "select count(*) from " + TB_STORESERVICE + " where sscid=? and scode=?;";
		Cursor c = mDbRW.rawQuery(sql, new String[] { String.valueOf(sscid), String.valueOf(code) });
		if(c != null){
			try{
				if(c.getCount()!=0){
					while(c.moveToNext()){
						count = c.getInt(0);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		// count stays 0 when the cursor has no row, which gives false.
		if (count>0) isHaving = true;
		return isHaving;
	}
	
	/**
	 * store 반환
	 * @param query
	 */
	public static Store getStoreByTitle(String query) {

		// query is appended right after the table name, so it must begin with a space and carry
		// its own where clause and quoting, for example " where sid='3'".
		String sql = "select * from " + TB_STORE + query;
		ArrayList<Store> list = FormStoreList(sql);
		// Only the first matching store is returned; null when nothing matches.
		return (list.size()>0) ? list.get(0) : null;
		
	}
	
	//////////////////////////////////////////////////////
	/////////////////////// store_ph ////////////////////////
	/////////////////////////////////////////////////////
	
	/**
	 * store_ph 리스트 삽입
	 * @param jsonObjs
	 */
	public static void handleStorePH(JSONObject jsonObjs) {

		try {
			Iterator<?> i = jsonObjs.keys();
			// Holidays are replaced only when the server sends at least one, as with the other
			// tables.
			if(i.hasNext()) deleteTable(TB_STOREPH);
			while(i.hasNext()){
				String lnext=(String)i.next();
				JSONObject jsonObj = jsonObjs.getJSONObject(lnext);
				int ph_id = jsonObj.getInt("ph_id");
				String ph_date = jsonObj.getString("ph_date");
				String ph_name = jsonObj.getString("ph_name");
				 
				// ph_date is stored exactly as received, and checkStorePH compares against that
				// text.
				insertOrReplace(TB_STOREPH, ph_id, ph_date, ph_name);
			}
			
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}
	
	/**
	 * store_ph 날짜 확인
	 * @param date
	 */
	public static boolean checkStorePH(String date){
		// True when the store_ph table holds a row whose ph_date text equals date exactly, so the
		// caller has to use the same date format as the server.
		boolean isHaving = false;
		int count = 0;
		// Bound parameter; String.valueOf(null) would bind the literal text "null", which matches
		// no real date.
		String sql = "select count(*) from " + TB_STOREPH + " where ph_date=?;";
		Cursor c = mDbRW.rawQuery(sql, new String[] { String.valueOf(date) });
		if(c != null){
			try{
				if(c.getCount()!=0){
					while(c.moveToNext()){
						count = c.getInt(0);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		if (count>0) isHaving = true;
		return isHaving;
	}
	
	
	//////////////////////////////////////////////////////
	/////////////////////// redemption ////////////////////////
	/////////////////////////////////////////////////////
	/**
	 * redemption 리스트 삽입
	 * @param lang
	 */
	public static void fetchRedemptionList(String lang){
		
		// Downloads the public redemption catalogue as XML for the given language and stores one
		// row per redemption_item element.
		String url = Global.API_DOMAIN + Global.XML_REDEMPTION + "?lang_type=" + lang;
		
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(url, null);
		// The reply is converted by strISO2UNICODE before parsing, then cut to start at the XML
		// declaration.
		xml = parser.strISO2UNICODE(xml);
		// The reply must contain "<?": without it indexOf returns -1 and substring(-1) throws
		// StringIndexOutOfBoundsException.
		int index = xml.indexOf("<?");
		xml = xml.substring(index);
		Document doc = parser.getDomElement(xml, false);
		NodeList nl = doc.getElementsByTagName("redemption_item");
		// Cleared only when at least one item came back, so an empty reply keeps the old
		// catalogue.
		if (nl.getLength()>0) deleteTable(TB_REDEMPTION);
		for (int i = 0; i < nl.getLength(); i++) {
			
			Element e = (Element) nl.item(i);
			// Row ids are positions starting at 1, so getRedemptionList, ordered by rid, returns
			// items in the server's order.
			int rid = i + 1;
			String redemption_item_code = parser.getAttributeValue(e, "redemption_item_code");
			String title = parser.getAttributeValue(e, "title");
			String item_details1 = parser.getAttributeValue(e, "item_details1");
			String item_details2 = parser.getAttributeValue(e, "item_details2");
			String item_details3 = parser.getAttributeValue(e, "item_details3");
			String redeem_method = parser.getAttributeValue(e, "redeem_method");
			String pic = parser.getAttributeValue(e, "pic");
			
			insertOrReplace(TB_REDEMPTION, rid, redemption_item_code, title,
					item_details1, item_details2, item_details3, redeem_method, pic);
		}
	}
	
	public static ArrayList<Redemption> getRedemptionList(){
		
		ArrayList<Redemption> list = new ArrayList<Redemption>();
		
		String sql = "select * from " + TB_REDEMPTION + " order by rid;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{
				if(c.getCount()!=0){
					while(c.moveToNext()){
						Redemption obj = new Redemption();
						obj.rid = c.getInt(0);
						obj.redemption_item_code = c.getString(1);
						obj.title = c.getString(2);
						obj.item_details1 = c.getString(3);
						obj.item_details2 = c.getString(4);
						obj.item_details3 = c.getString(5);
						obj.redeem_method = c.getString(6);
						obj.pic = c.getString(7);
						list.add(obj);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list;
	}
	
	//////////////////////////////////////////////////////
	/////////////////////// offer ////////////////////////
	/////////////////////////////////////////////////////
	/**
	 * offer 회원 리스트 삽입
	 * @param lang
	 * @param aCard_id
	 * @param aPass
	 */
	public static void fetchOfferList(String lang, String aCard_id, String aPass){
		
		// Same endpoint as fetchRedemptionList, but with the member's card id and password, and
		// stored separately in the offer table.
		String url = Global.API_DOMAIN + Global.XML_REDEMPTION + "?lang_type=" + lang + "&user=" + aCard_id + "&password=" + aPass;
		
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(url, null);
		xml = parser.strISO2UNICODE(xml);
		int index = xml.indexOf("<?");
		xml = xml.substring(index);
		Document doc = parser.getDomElement(xml, false);
		NodeList nl = doc.getElementsByTagName("redemption_item");
		// The offer table is cleared only when the member reply contains items.
		if (nl.getLength()>0) deleteTable(TB_OFFER);
		for (int i = 0; i < nl.getLength(); i++) {
			
			Element e = (Element) nl.item(i);
			int rid = i + 1;
			String redemption_item_code = parser.getAttributeValue(e, "redemption_item_code");
			String title = parser.getAttributeValue(e, "title");
			String item_details1 = parser.getAttributeValue(e, "item_details1");
			String item_details2 = parser.getAttributeValue(e, "item_details2");
			String item_details3 = parser.getAttributeValue(e, "item_details3");
			String redeem_method = parser.getAttributeValue(e, "redeem_method");
			String pic = parser.getAttributeValue(e, "pic");
			
			insertOrReplace(TB_OFFER, rid, redemption_item_code, title,
					item_details1, item_details2, item_details3, redeem_method, pic);
		}
	}
	
	/**
	 * offer list 반환
	 * @return
	 */
	public static ArrayList<Offer> getOfferList(){
		
		ArrayList<Offer> list = new ArrayList<Offer>();
		
		String sql = "select * from " + TB_OFFER + " order by rid;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{
				if(c.getCount()!=0){
					while(c.moveToNext()){
						Offer obj = new Offer();
						obj.rid = c.getInt(0);
						obj.redemption_item_code = c.getString(1);
						obj.title = c.getString(2);
						obj.item_details1 = c.getString(3);
						obj.item_details2 = c.getString(4);
						obj.item_details3 = c.getString(5);
						obj.redeem_method = c.getString(6);
						obj.pic = c.getString(7);
						list.add(obj);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list;
	}
	
	
	
	//////////////////////////////////////////////////////
	/////////////////////// login ////////////////////////
	/////////////////////////////////////////////////////
	
	/**
	 * token으로 회원 정보 삽입
	 * @param lang
	 * @param token
	 * return login success : true
	 */
	public static boolean fetchProfileListByToken(String lang, String token) {
		// Logs in with an access token. Success means the AccessToken in the first card element
		// equals the token sent; the card, points and subclub tables are then refilled, and
		// otherwise the user table is cleared, so checkLogin turns false.
		boolean login = false;
		// Stored before the request so the comparison below checks the reply against the token
		// that was sent.
		accesstoken = token;
		// Cleared first so a failed request leaves no first_login value from an earlier login.
		firstLogin = "";
		String url = Global.API_DOMAIN + Global.XML_PROFILEBYTOKEN + "?lang_type=" + lang + "&accesstoken=" + token;
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(url, null);
		
		xml = parser.strISO2UNICODE(xml);
		int index = xml.indexOf("<?");
		xml = xml.substring(index);
		Document doc = parser.getDomElement(xml, false);
		NodeList nl = doc.getElementsByTagName("card");
		
		// Only the first card element is used for the login check.
		Element e = (Element) nl.item(0);
		String get_token = parser.getAttributeValue(e, "AccessToken"); 
		firstLogin = parser.getAttributeValue(e, "first_login");
		
		// String comparison is exact, so a token that differs only in case counts as a failed
		// login.
		if (get_token.equals(accesstoken)) {
			login = true;
			// handleCard writes the static password, which this token path does not set, so the
			// row receives whatever the last fetchProfileList or changePwd left there.
			handleCard(parser, nl);
			
			NodeList points = doc.getElementsByTagName("point");
			handlePoint(parser, points);
			
			NodeList subclub = doc.getElementsByTagName("subclub");
			handleSubclub(parser, subclub);
			
		} else deleteTable(TB_USER);
		
		return login;
	}
	
	/**
	 * 회원 정보 삽입
	 * @param lang
	 * @param aCard_id
	 * @param aPass
	 * return login success : true
	 */
	public static boolean fetchProfileList(String lang, String aCard_id, String aPass) {
		// Logs in with card id and password; the reply counts as success only if its first card
		// element echoes the same card_id. Success refreshes the user, points and subclub tables,
		// and failure clears the user table.
		boolean login = false;
		// card_id and password are kept in static fields because handleCard and updateUser read
		// them later.
		card_id = aCard_id;
		password = aPass;
		firstLogin = "";
		// Credentials go into the query string exactly as given.
		String url = Global.API_DOMAIN + Global.XML_PROFILE + "?lang_type=" + lang + "&user=" + aCard_id + "&password=" + aPass;
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(url, null);
		
		xml = parser.strISO2UNICODE(xml);
		int index = xml.indexOf("<?");
		xml = xml.substring(index);
		Document doc = parser.getDomElement(xml, false);
		NodeList nl = doc.getElementsByTagName("card");
		
		Element e = (Element) nl.item(0);
		String get_card_id = parser.getAttributeValue(e, "card_id"); 
		firstLogin = parser.getAttributeValue(e, "first_login");
		
		// A reply for a different card, or an empty card_id, is treated as failed.
		if (get_card_id.equals(card_id)) {
			login = true;
			handleCard(parser, nl);
			
			NodeList points = doc.getElementsByTagName("point");
			handlePoint(parser, points);
			
			NodeList subclub = doc.getElementsByTagName("subclub");
			handleSubclub(parser, subclub);
			
		} else deleteTable(TB_USER);
		
		return login;
	}
	
	/**
	 * 멤버 카드 삽입
	 * @param parser
	 * @param nl
	 */
	public static void handleCard(XMLParser parser, NodeList nl){
		// The existing user row is read before deleteTable wipes it, so the refresh token and
		// expiry, which the card XML does not carry, survive the rewrite.
		User u = DataManager.getUser();
		// Only cleared when the reply has at least one card, so an empty reply keeps the current
		// login.
		if (nl.getLength()>0) deleteTable(TB_USER);
		for (int i = 0; i < nl.getLength(); i++) {
			
			Element e = (Element) nl.item(i);
			int uid = i + 1;
			String card_id = parser.getAttributeValue(e, "card_id");
			String bonus_point_balance = parser.getAttributeValue(e, "bonus_point_balance");
			String current_year_point = parser.getAttributeValue(e, "current_year_point");
			String current_year_expiry_date = parser.getAttributeValue(e, "current_year_expiry_date");
			String next_year_point = parser.getAttributeValue(e, "next_year_point");
			String next_year_expiry_date = parser.getAttributeValue(e, "next_year_expiry_date");
			String pointvalue = parser.getAttributeValue(e, "pointvalue");
			String accesstoken = parser.getAttributeValue(e, "AccessToken");
			
			// With no previous user these stay "", and isTokenExpire then reports the token as
			// expired.
			String refreshtoken = "";
			String token_expire = "";
			if (u!=null) {
				refreshtoken = u.refreshtoken;
				token_expire = u.token_expire;
			}
			
			// Twelve values in user column order. Several cards would give uids 1, 2 and so on,
			// but getUser reads only uid 1.
			insertOrReplace(TB_USER, uid, card_id, password,
					bonus_point_balance, current_year_point, current_year_expiry_date,
					next_year_point, next_year_expiry_date, pointvalue,
					accesstoken, refreshtoken, token_expire);
		}
	}
	
	/**
	 * 멤버 포인트 삽입
	 * @param parser
	 * @param nl
	 */
	public static void handlePoint(XMLParser parser, NodeList nl){
		// Replaces the points history only when the reply lists at least one transaction.
		if (nl.getLength()>0) deleteTable(TB_POINTS);
		for (int i = 0; i < nl.getLength(); i++) {
			
			Element e = (Element) nl.item(i);
			// pid is the position in the reply starting at 1; getPointList uses it to break ties
			// between equal dates.
			int pid = i + 1;
			String txndate = parser.getAttributeValue(e, "txndate");
			String txnshop = parser.getAttributeValue(e, "txnshop");
			String txntype = parser.getAttributeValue(e, "txntype");
			String basic_point = parser.getAttributeValue(e, "basic_point");
			String bonus_point = parser.getAttributeValue(e, "bonus_point");
			String total_point = parser.getAttributeValue(e, "total_point");
			insertOrReplace(TB_POINTS, pid, txndate, txnshop,
					txntype, basic_point, bonus_point, total_point);
		}
	}
	
	/**
	 * 서브클럽 삽입
	 * @param parser
	 * @param nl
	 */
	public static void handleSubclub(XMLParser parser, NodeList nl){
		
		// Subclub rows are replaced only when the reply lists at least one subclub.
		if(nl.getLength()>0) deleteTable(TB_SUBCLUB);
		for (int i = 0; i < nl.getLength(); i++) {
			
			Element e = (Element) nl.item(i);
			int cid = i + 1;
			String code = parser.getAttributeValue(e, "code");
			String logopic = parser.getAttributeValue(e, "logopic");
			String txntype = parser.getAttributeValue(e, "txntype");
			String point = parser.getAttributeValue(e, "point");
			
			insertOrReplace(TB_SUBCLUB, cid, code, logopic,
					txntype, point);
		}
	}
	
	/**
	 * 멤버 카드 반환
	 * @return User
	 */
	public static User getUser(){
		
		// Returns the row with uid 1 as the logged-in member, or null when none exists;
		// checkLogin, handleCard, regDevice and the token methods depend on that null.
		User obj = null;
		
		// handleCard numbers cards from 1, so this is the first card of the last successful login.
		String sql = "select * from " + TB_USER + " where uid='1';";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{ 
				if(c.getCount()!=0){
					// Column indexes follow handleCard's insert order, with accesstoken,
					// refreshtoken and token_expire at 9, 10 and 11.
					while(c.moveToNext()){
						obj = new User();
						obj.uid = c.getInt(0);
						obj.card_id = c.getString(1);
						obj.password = c.getString(2);
						obj.bonus_point_balance = c.getString(3);
						obj.current_year_point = c.getString(4);
						obj.current_year_expiry_date = c.getString(5);
						obj.next_year_point = c.getString(6);
						obj.next_year_expiry_date = c.getString(7);
						obj.pointvalue = c.getString(8);
						obj.accesstoken = c.getString(9); 
						obj.refreshtoken = c.getString(10);
						obj.token_expire = c.getString(11);
					}
				}
			}finally{
				if(c!=null) c.close();	
			}
		}
		if(c!=null) c.close();
		return obj;
	}

	/**
	 * 멤버 카드 업데이트
	 */
	public static void updateUser() {
		// Writes the static password into the user row; changePwd sets that field to the new
		// password first.
		String sql = "Update " + TB_USER + " set password=? where uid='1';";
		mDbRW.execSQL(sql, new String[] { String.valueOf(password) });
	}
	
	/**
	 * 사용자 로그인 상태 
	 */
	public static boolean checkLogin(){
		// Logged in simply means a user row with uid 1 exists; no token validity is checked.
		boolean isLogin = false;
		User user = getUser();
		if(user != null) isLogin = true;
		return isLogin; 
	}
	
	/**
	 * 사용자 로그아웃
	 */
	public static void logout(final Context context) {
		// The member tables are cleared synchronously, so checkLogin returns false as soon as this
		// returns, even while the server calls below are still running.
		deleteTable(TB_USER);
		deleteTable(TB_POINTS);
		deleteTable(TB_SUBCLUB);
		final Context lcontext = context;
		// Without a connection only the local data is cleared and the server is not told.
		if(DataManager.checkNetwork(context)){
			new Thread(){
				public void run() {
					try {
						// regDevice runs after the user table is empty, so getUser returns null
						// and the device is registered again with an empty card_id.
						regDevice(lcontext, "reg");
						clear_session();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	public static void clear_session() {
		// Calls the session-clearing endpoint; the converted reply is discarded.
		String url = Global.API_DOMAIN + Global.WEB_CLEAR_SESSION;
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(url, null);
		parser.strISO2UNICODE(xml);
	}
	
	/**
	 * card Points list 반환
	 */
	public static ArrayList<Points> getPointList(){
		
		ArrayList<Points> list = new ArrayList<Points>();
		
		// txndate is sorted as text, so newest-first holds only for a sortable format such as
		// yyyy-MM-dd; equal dates keep the server order through pid.
		String sql = "select * from " + TB_POINTS + " order by txndate desc, pid asc;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{ 
				if(c.getCount()!=0){
					while(c.moveToNext()){
						Points obj = new Points();
						obj.pid = c.getInt(0);
						obj.txndate = c.getString(1);
						obj.txnshop = c.getString(2);
						obj.txntype = c.getString(3);
						obj.basic_point = c.getString(4);
						obj.bonus_point = c.getString(5);
						obj.total_point = c.getString(6);
						list.add(obj);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list;
	}
	
	/**
	 * subclub 리스트 
	 * @return list, 없으면 null
	 */
	public static ArrayList<Subclub> getSubclubList(){
		
		// Unlike the other getters this returns null, not an empty list, when the table has no
		// rows, so callers must check for null.
		ArrayList<Subclub> list = null;
		
		String sql = "select * from " + TB_SUBCLUB + " order by cid;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{ 
				if(c.getCount()!=0){
					// The list is created only once a row exists, which gives the null result
					// above for an empty table.
					list = new ArrayList<Subclub>();
					while(c.moveToNext()){
						Subclub obj = new Subclub();
						obj.cid = c.getInt(0);
						obj.code = c.getString(1);
						obj.logopic = c.getString(2);
						obj.txntype = c.getString(3);
						obj.point = c.getString(4);
						
						list.add(obj);
						
					}
				}
			}finally{
				if(c!=null) c.close();	
			}
		}
		if(c!=null) c.close();

		return list;
	}
	
	/**
	 * 비밀번호 변경
	 * @param aCard_id
	 * @param pass
	 * @param newPass
	 * return update success : true
	 */
	public static boolean changePwd(String aCard_id, String pass, String newPass) {
		// Asks the server to change the password. Success needs the reply to echo the same card_id
		// and change_pwd equal to "1"; then the new password becomes the stored one.
		boolean isUpdate = false;
		card_id = aCard_id;
		password = pass;
		// Kept apart from password so a rejected change leaves the old password in memory and in
		// the database.
		newpassword = newPass;
		String url = Global.API_DOMAIN + Global.XML_CHANGEPWD + "?user=" + aCard_id + "&password=" + pass + "&newpassword=" + newPass;
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(url, null);
		xml = parser.strISO2UNICODE(xml);
		int index = xml.indexOf("<?");
		xml = xml.substring(index);
		Document doc = parser.getDomElement(xml, false);
		NodeList nl = doc.getElementsByTagName("card");
		Element e = (Element) nl.item(0);
		String get_card_id = parser.getAttributeValue(e, "card_id");
		String change_pwd = parser.getAttributeValue(e, "change_pwd");

		// Any change_pwd other than "1" counts as failure and nothing local changes.
		if (get_card_id.equals(card_id) && change_pwd.equals("1")) {
			isUpdate = true;
			// password must hold the new value before updateUser, which writes this static field
			// into the user row.
			password = newpassword; 
			firstLogin = "";
			// Only the password column changes; points and tokens in the row stay as they are.
			updateUser();
		}
		return isUpdate;
	}
	
	/////////////////////////////////////////////////////////////////
	////////////////////////// subclub points ///////////////////
	/////////////////////////////////////////////////////////////////
	
	/**
	 * 서브클럽 포인트 업데이트
	 * @param lang
	 * @param aCard_id
	 * @param aPass
	 * @param scCode
	 */
	public static void fetchSubclubPoints(String lang, String aCard_id, String aPass, String scCode){
		
		// Loads one subclub's balance and history. The balance is written into the matching
		// subclub row, and the history replaces the subclubPoints table.
		String url = Global.API_DOMAIN + Global.XML_SUBCLUBPOINTS + "?lang_type=" + lang + "&user=" + aCard_id + "&password=" + aPass + "&subclub=" + scCode;
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(url, null);
		xml = parser.strISO2UNICODE(xml);
		int index = xml.indexOf("<?");
		xml = xml.substring(index);
		
		Document doc = parser.getDomElement(xml, false);
		Element e = (Element) doc.getElementsByTagName("card").item(0);
		
		String get_card_id = parser.getAttributeValue(e, "card_id");
		String get_subclub_point = parser.getAttributeValue(e, "subclub_point_balance");
		
		// Cleared before the card check, so a reply for another card leaves the history empty
		// instead of showing the previous subclub's entries.
		deleteTable(TB_SUBCLUBPOINTS);
		
		// The reply must echo the requested card id; otherwise only the clearing above takes
		// effect.
		if (get_card_id.equals(aCard_id)) {
			// Updates every subclub row whose code equals scCode; other subclubs keep their
			// balances.
			String sql = "Update " + TB_SUBCLUB + " set point=? where code=?";
			mDbRW.execSQL(sql, new String[] { String.valueOf(get_subclub_point), String.valueOf(scCode) });
			
			NodeList points = doc.getElementsByTagName("point");
			// Each point element becomes a history row, numbered from 1 in reply order.
			handleSubclubPoints(parser, points);
			
		}
	}
	
	/**
	 * 서브클럽 포인트 삽입
	 * @param parser
	 * @param nl
	 */
	public static void handleSubclubPoints(XMLParser parser, NodeList nl){
		
		// Clears again when rows follow, so calling this on its own also replaces the history
		// instead of adding to it.
		if(nl.getLength()>0) deleteTable(TB_SUBCLUBPOINTS);
		for (int i = 0; i < nl.getLength(); i++) {
			
			Element e = (Element) nl.item(i);
			int spid = i + 1;
			String txndate = parser.getAttributeValue(e, "txndate");
			String txnshop = parser.getAttributeValue(e, "txnshop");
			String txntype = parser.getAttributeValue(e, "txntype");
			String subclub_point = parser.getAttributeValue(e, "subclub_point");
			
			insertOrReplace(TB_SUBCLUBPOINTS, spid, txndate, txnshop,
					txntype, subclub_point);
		}
	}
	
	/**
	 * 서브클럽 포인트 반환
	 */
	public static ArrayList<SubclubPoints> getSubclubPoints(){
		
		ArrayList<SubclubPoints> list = new ArrayList<SubclubPoints>();
		
		// Newest first by txndate text; an empty table gives an empty list.
		String sql = "select * from " + TB_SUBCLUBPOINTS + " order by txndate desc;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{ 
				if(c.getCount()!=0){
					while(c.moveToNext()){
						SubclubPoints obj = new SubclubPoints();
						obj.spid = c.getInt(0);
						obj.txndate = c.getString(1);
						obj.txnshop = c.getString(2);
						obj.txntype = c.getString(3);
						obj.subclub_point = c.getString(4);
						list.add(obj);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list;
	}
	
	
	//////////////////////////////////////////////////////
	/////////////////////// E-coupon ////////////////////////
	/////////////////////////////////////////////////////
	/**
	 * E-coupon 회원 리스트 삽입
	 * @param aCard_id
	 * @param aPass
	 */
	public static void fetchEcouponList(String aCard_id, String aPass){
		
		// The current time is formatted and sent as timestamp with each e-coupon request.
		Date today = new Date();
		String timestamp = Formatter.formatTimeStampToString(today);
		
		String url = Global.API_DOMAIN + Global.XML_ECOUPON + "?card_id=" + aCard_id + "&password=" + aPass + "&timestamp=" + timestamp;
		
		XMLParser parser = new XMLParser();
		// Newlines are swapped for five spaces before parsing and removed again from coupon_tnc
		// below, so "A\nB" is stored as "AB". Any run of five real spaces in a text is removed as
		// well.
		String xml = parser.getXmlFromUrl(url, null).replaceAll("\n", "     ");
		xml = parser.strISO2UNICODE(xml);
		int index = xml.indexOf("<?");
		// Unlike the other XML fetches this keeps the whole reply when there is no XML
		// declaration.
		if(index!=-1) xml = xml.substring(index);
		
		xml = parser.convertSpecialChars(xml);
		
		
		Document doc = parser.getDomElement(xml, false);
		NodeList cnl = doc.getElementsByTagName("coupons");
		
		// The table is cleared whenever a coupons element exists, even an empty one, so a member
		// with no coupons ends up with an empty list.
		if (cnl.getLength()>0) deleteTable(TB_ECOUPON);
		NodeList nl = doc.getElementsByTagName("coupon");
		for (int i = 0; i < nl.getLength(); i++) {
			
			Element e = (Element) nl.item(i);
			// Row id is the position in the reply starting at 1; getEcouponList orders by barcode
			// instead.
			int rid = i + 1;
			String coupon_barcode = parser.getAttributeValue(e, "coupon_barcode");
			String coupon_image = parser.getAttributeValue(e, "coupon_image");
			String coupon_status = parser.getAttributeValue(e, "coupon_status");
			String coupon_tnc = parser.getAttributeValue(e, "coupon_tnc");
			// Removes the five-space markers inserted for newlines above.
			coupon_tnc = coupon_tnc.replaceAll("     ", "");
			
			insertOrReplace(TB_ECOUPON, rid, coupon_barcode, coupon_image,
					coupon_status, coupon_tnc);
		}
	}

	/**
	 * E-coupon list 반환
	 * @return
	 */
	public static ArrayList<Ecoupon> getEcouponList(){
		
		ArrayList<Ecoupon> list = new ArrayList<Ecoupon>();
		
		// Sorted by barcode as text, so "10" comes before "9".
		String sql = "select * from " + TB_ECOUPON + " order by coupon_barcode;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if(c != null){
			try{ 
				if(c.getCount()!=0){
					while(c.moveToNext()){
						Ecoupon obj = new Ecoupon();
						obj.eid = c.getInt(0);
						obj.coupon_barcode = c.getString(1);
						obj.coupon_image = c.getString(2);
						obj.coupon_status = c.getString(3);
						obj.coupon_tnc = c.getString(4);
						list.add(obj);
					}
				}
			}finally{
				if(c!=null){
					c.close();
				}
			}
		}
		if(c!=null) c.close();
		return list;
	}
	
	//////////////////////////////////////////////////////
	/////////////////////// E-coupon ////////////////////////
	/////////////////////////////////////////////////////
	/**
	 * E-coupon 상태 전송
	 * @param aBarcode
	 * @param aCard_id
	 * @param aPass
	 */
	public static void setEcoupon(String aBarcode, String aCard_id, String aPass){
		
		// Reports one coupon's state change to the server; the reply is not read.
		Date today = new Date();
		String timestamp = Formatter.formatTimeStampToString(today);
		
		String s = Global.API_DOMAIN + Global.XML_ECOUPON_STAT + "?card_id=" + aCard_id + "&password=" + aPass + "&timestamp=" + timestamp + "&coupon_barcode=" + aBarcode;
		XMLParser parser = new XMLParser();
		parser.getXmlFromUrl(s, null);
	}
	
	/**
	 * 단말 로그인 오류 카운트
	 * @param lang
	 * @param aCard_id
	 */
	public static void fetchCLoginError(String lang, String aCard_id){
		// Cleared before the request, so after a parse failure it stays "" instead of keeping an
		// old count.
		failCount = "";
		card_id = aCard_id;
		String url = Global.API_DOMAIN + Global.XML_CLOGINERROR + "?lang_type=" + lang + "&user=" + aCard_id;
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(url, null); 
		xml = parser.strISO2UNICODE(xml);
		int index = xml.indexOf("<?");
		xml = xml.substring(index);
		Document doc = parser.getDomElement(xml, false);
		NodeList nl = doc.getElementsByTagName("login_error");
		Element e = (Element) nl.item(0);

		// The error attribute of the first login_error element, kept as text.
		failCount = parser.getAttributeValue(e, "error");
	}
	
	/**
	 * 단말 기기 확인
	 * @param lang
	 * @param aCard_id
	 */
	public static String fetchCMobile(String lang, String aCard_id){
		// Returns the mobile_valid attribute of the first mobile_valid element, as text.
		String url = Global.API_DOMAIN + Global.XML_CMOBILE + "?lang_type=" + lang + "&user=" + aCard_id;
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(url, null); 
		xml = parser.strISO2UNICODE(xml);
		int index = xml.indexOf("<?");
		xml = xml.substring(index);
		Document doc = parser.getDomElement(xml, false);
		NodeList nl = doc.getElementsByTagName("mobile_valid");
		Element e = (Element) nl.item(0);
		return parser.getAttributeValue(e, "mobile_valid");
	}
	
	//////////////////////////////////////////////////////
	/////////////////////// callback ////////////////////////
	/////////////////////////////////////////////////////
	/**
	 * UUID 삽입
	 * @param anUuid
	 */
	public static void setUUID(String anUuid){
		// regDevice, setStatistic and the login-device calls need this set before they can send a
		// udid.
		uuid = anUuid;
	}
	
	/**
	 * Device ID 삽입
	 * @param context
	 * @param aDevice
	 */
	public static void setDeviceToken(Context context, String aDevice){
		// Stores the push token and immediately registers or unregisters the device according to
		// the saved notification choice.
		deviceToken = aDevice; 
		
		SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		String notification = prefs.getString("notification", "");
		// Only the saved value "0" unregisters. Anything else, including "" when nothing was saved
		// yet, registers.
		if (notification.equals("0")) {
			regDevice(context, "unreg");
		} else {
			regDevice(context, "reg");
		}
	}
	
	/**
	 * Notification 상태 저장
	 * @param status
	 */
	public static void setNotification(Context context, String status) {
		// The "notification" value in the "MyPreferences" file is read by setDeviceToken;
		// regDevice writes it from the server's reply.
		SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("notification", status);
		// apply writes to disk in the background, but the in-memory preferences already hold the
		// new value for the next read.
		editor.apply();
	}
	
	/**
	 * 기기 등록 및 Notification 상태 갱신
	 * @param context
	 * @param status
	 */
	public static void regDevice(Context context, String status) {
		// Returns silently until both the push token and uuid are known, so calling it earlier has
		// no effect.
		if (deviceToken==null || deviceToken.equals("") || 
				uuid==null || uuid.equals("")) {
			return;
		}
		
		String sPackName = context.getPackageName();
		String version = "";
		try {
			// If the package is not found, version stays "" and the request is still sent.
			version = context.getPackageManager().getPackageInfo(sPackName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String type="android"; //ios, android
		String model = getDeviceName();
		// os is the numeric SDK level, for example "30", not a release name.
		String os=""+android.os.Build.VERSION.SDK_INT;
		// lang is the int from Language.getLang, sent as a number.
		int lang = Language.getLang();
		String card_id = "";
		User u = DataManager.getUser();
		// With no logged-in user, card_id goes out as "", which detaches the device from any card;
		// logout depends on this.
		if (u!=null) card_id = u.card_id;
		
		String URL = Global.API_DOMAIN + Global.JSON_DEVICE + "?version=" + version + "&type=" + type + "&udid=" + uuid + "&deviceid=" + deviceToken + "&model=" + model +
				"&os=" + os + "&lang=" + lang + "&card_id=" + card_id + "&status=" + status;
		// Only spaces are encoded, because model names often contain them; any other special
		// character in the values goes out as is.
		URL = URL.replaceAll(" ", "%20");
		
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(URL, null);
		try {
			JSONObject jsonObj = new JSONObject(xml).getJSONObject("item");
			String result = jsonObj.getString("result");
			String noti_status_str = jsonObj.getString("status");
			// The local notification setting follows the server: "unreg" saves "0", "active" saves
			// "1", and any other status or a failed result leaves it unchanged.
			if (result.equals("success")) {
				// Only these two statuses update the preference.
				if (noti_status_str.equals("unreg") || noti_status_str.equals("active")) {
					String noti_status = "1";
					if (noti_status_str.equals("unreg")) noti_status = "0";
					setNotification(context, noti_status);
				}
			}
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 기기 이름
	 * @return model, 제조사로 시작하지 않으면 manufacturer + "::" + model
	 */
	public static String getDeviceName() {
		// If the model already starts with the manufacturer it is returned unchanged; otherwise
		// both are joined with "::", so manufacturer "M" and model "X1" give "M::X1".
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// startsWith is case-sensitive, so a model that begins with the manufacturer in different
		// case still gets the prefix.
		if (!model.startsWith(manufacturer)) {
			model = manufacturer + "::" + model;
		}
		return model;
	}
	
	/**
	 * push 상태 변화 전송
	 * @param prid
	 * @param ftype
	 */
	public static void setPush(String prid, String ftype) {
		// Reports a push-related event by prid and ftype; the result is read only to detect a
		// malformed reply.
		String url = Global.API_DOMAIN + Global.JSON_SETPUSH + "?prid=" + prid + "&ftype=" + ftype;
		XMLParser parser = new XMLParser();
		String json = parser.getXmlFromUrl(url, null);
		try {
			JSONObject jsonObj = new JSONObject(json).getJSONObject("item");
			jsonObj.getString("result");
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}
	
	/**
	 * 다른기기 로그인
	 * @return result
	 */
	public static ArrayList<String> getLoginDevice() {
		
		// Returns [result, msg] from the server, or an empty list if parsing fails, so callers
		// must check the size before reading index 0 or 1.
		ArrayList<String> list = new ArrayList<String>(); 
		int lang = Language.getLang();
		String url = Global.API_DOMAIN + Global.JSON_LOGINDEVICE + "?udid=" + uuid + "&lang=" + lang;
		url = url.replaceAll(" ", "%20");
		Log.d("Melvovia", "push stat:" + url);
		XMLParser parser = new XMLParser();
		String json = parser.getXmlFromUrl(url, null);
		try {
			JSONObject jsonObj = new JSONObject(json).getJSONObject("item");
			String result = jsonObj.getString("result");
			String msg = jsonObj.getString("msg");
			
			// The order is fixed: result at index 0, msg at index 1.
			list.add(result);
			list.add(msg);
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 로그인 최신 기기 등록
	 */
	public static void setLoginDevice() {
		String type="android"; //ios, android
		
		// Takes the card id from the user row when one exists; otherwise the static card_id from
		// the last login attempt is sent.
		User u = DataManager.getUser();
		// This also overwrites the static card_id that later calls such as fetchProfileList
		// compare against.
		if (u!=null) card_id = u.card_id;
		
		String url = Global.API_DOMAIN + Global.JSON_SETLOGINDEVICE + "?udid=" + uuid + "&card_id=" + card_id + "&type=" + type;
		url = url.replaceAll(" ", "%20");
		
		XMLParser parser = new XMLParser();
		String json = parser.getXmlFromUrl(url, null);
		try {
			JSONObject jsonObj = new JSONObject(json).getJSONObject("item");
			jsonObj.getString("result");
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}
	
	/**
	 * 통지 받기
	 */
	public static void fetchNotice() {
 
		// Fills the static notice fields from the server; the English and traditional Chinese
		// title and message are kept side by side.
		String url = Global.API_DOMAIN + Global.JSON_NOTICE;
		XMLParser parser = new XMLParser();
		String json = parser.getXmlFromUrl(url, null);

		try {
			JSONObject jsonObj = new JSONObject(json).getJSONObject("item");
			// The values are read as strings, so a numeric notice_id arrives as its text form.
			notice_id = jsonObj.getString("notice_id"); 
			notice_title_en = jsonObj.getString("title_en");  
			notice_msg_en = jsonObj.getString("msg_en"); 
			notice_title_tc = jsonObj.getString("title_tc");  
			notice_msg_tc = jsonObj.getString("msg_tc"); 
			
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	} 
	//////////////////////////////////////////////////////
	////////// Login Routing ///////////////////////
	/////////////////////////////////////////////////////
	/**
	 * 로그인 상태에서 토큰 갱신
	 * @return
	 */
	public static String refreshToken(String accesstoken) {
		// Returns "" for success and "Y" for failure, as getRefreshToken does. With no logged-in
		// user it returns "" without calling the server.
		String isError = "";
		User u = DataManager.getUser();
		if (u!=null) {
			// Refreshing makes sense only for a logged-in user, since handleToken updates the uid
			// 1 row.
			isError = getRefreshToken(accesstoken);
		}
		return isError;
	}
	
	/**
	 * 주어진 RefreshToken으로 AccessToken 얻음
	 * @return
	 */
	public static String getAccessToken(String refreshtoken) {
		// Swaps a refresh token for new tokens. The result is "Y" unless the reply holds a
		// non-empty access_token, in which case the tokens are saved and "" is returned.
		String isError = "Y";
		
		// The API key, secret and refresh token go into the query string unencoded.
		String url = Global.WEB_LR_GETACCESSTOKEN + 
				"?apikey=" + Global.WEB_LR_APIKEY +
				"&apisecret=" + Global.WEB_LR_SECRET +
				"&refresh_token=" + refreshtoken;
		XMLParser parser = new XMLParser();
		String json = parser.getweb(url);
		try {
			JSONObject jsonObj = new JSONObject(json);
			String access_token = jsonObj.getString("access_token");
			// A reply without the access_token key throws JSONException before this check, which
			// also leaves "Y".
			if (access_token!=null && !access_token.equals("")) {
				handleToken(jsonObj);
				isError = "";
			}
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
		return isError;
	}
	
	/**
	 * 주어진 AccessToken으로 RefreshToken 얻음
	 * @return
	 */
	public static String getRefreshToken(String accesstoken) {
		// First tries to get fresh tokens for the current access token. If the reply holds an
		// empty access_token, it falls back to the stored refresh token through getAccessToken; a
		// reply missing the key throws instead and returns "Y".
		String isError = "Y";
 
		String url = Global.WEB_LR_GETREFRESHTOKEN + 
				"?secret=" + Global.WEB_LR_SECRET +
				"&access_token=" + accesstoken;
		XMLParser parser = new XMLParser();
		String json = parser.getweb(url);
		try {
			JSONObject jsonObj = new JSONObject(json);
			String access_token = jsonObj.getString("access_token");
			if (access_token!=null && !access_token.equals("")) {
				handleToken(jsonObj);
				isError = "";
			} else {
				// Without a stored refresh token there is nothing to fall back on, and the result
				// stays "Y".
				User u = DataManager.getUser();
				if (u!=null) {
					String refreshtoken = u.refreshtoken;
					if (refreshtoken!=null && !refreshtoken.equals(""))
						isError = getAccessToken(refreshtoken);
				}
				
			}
			
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
		return isError;
	}
	
	/**
	 * Token 테이블 삽입
	 * @param jsonObj
	 */
	public static void handleToken(JSONObject jsonObj) {
		try {
			// The three keys are read before any update, so a reply missing refresh_token or
			// expires_in throws and leaves the user row unchanged.
			String access_token = jsonObj.getString("access_token");
			// The refresh token is written to the user row as received.
			String refresh_token = jsonObj.getString("refresh_token");
			String expire_time = jsonObj.getString("expires_in");
			// expires_in is turned into the stored expiry text by Formatter; isTokenExpire later
			// parses that text with formatDateTimeWithString.
			String token_expire = Formatter.formatTZDateTimeWithString(expire_time);
			if (access_token!=null && !access_token.equals("")) {
				ArrayList<String> args = new ArrayList<String>();
				// The update targets uid 1, so it only has an effect once handleCard has created
				// the user row.
				String sql = "Update " + TB_USER + " set accesstoken=? ";
				args.add(String.valueOf(access_token));
				// When the formatter gives null or "", the previous expiry is kept and only the
				// tokens change.
				if (token_expire!=null && !token_expire.equals("")) {
					sql += ", token_expire=?";
					args.add(token_expire);
				}
				// The refresh token is always rewritten, so getRefreshToken's fallback uses the
				// newest one.
				sql += ", refreshtoken=?";
				args.add(String.valueOf(refresh_token));
				sql += " where uid='1';";
				// Arguments are bound in the same order the placeholders were appended.
				mDbRW.execSQL(sql, args.toArray());
			}
		} catch (JSONException e) {
			System.out.println("Jsons parse error !");
			e.printStackTrace();
		}
	}
	
	/**
	 * 처리 가능한 Network 연결 확인
	 * @param context
	 */
	public static boolean checkNetwork(Context context) {
		// True only when there is an active network that reports both available and connected;
		// false with no active network.
		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null in airplane mode or with no network, which is why it
		// is checked first.
		if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) 
		   isConnected = true;
		return isConnected;
	}
	
	/**
     * MD5 변환함수
     * @return hexString 변환된 MD5 값
     */
    public static String md5(String s) {
		// Returns the lower-case hex MD5 of the string's default-charset bytes, always 32
		// characters; "" only if MD5 were unavailable.
		String hexString = "";
		try {
			// md5 of "" gives "d41d8cd98f00b204e9800998ecf8427e".
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			
			StringBuilder hexStringBuilder = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF turns a negative byte into 0..255 before formatting.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				// Pads to two digits so every byte takes two characters: 0x0A gives "a", padded to
				// "0a".
				while (h.length() < 2)
					h = "0" + h;
				hexStringBuilder.append(h);
			}
			hexString = hexStringBuilder.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hexString;
	}
    
    /**
	 * LR 프로필 링크 생성
	 * @return url
	 */
	public static String formLRProfileLink(String page, String accesstoken) {
		// Any language other than English uses "zh".
		String lang = "zh";
		if (Language.getLang()==Global.LANG_EN) lang = "en";
		// Both halves add "&language=" straight after page, so page has to carry its own query
		// part, for example "profile?x=1". The whole link, including the inner return_url, is
		// encoded once as a single callback value.
		String callback_link = Global.WEB_LR_DOMAIN + page + "&language=" + lang + "&return_url=" + Global.WEB_LR_DOMAIN + page + "&language=" + lang; 
		String url = ""; 
		try {
			// URLEncoder turns '&', '=' and ':' into escapes, so the callback stays one parameter
			// of the outer URL.
			String callback_link_str = URLEncoder.encode(callback_link, "utf-8");
			url = Global.WEB_LR_DOMAIN + Global.WEB_LR_SETTOKEN +   
					"?token=" + accesstoken +
					"&apiKey=" + Global.WEB_LR_APIKEY + 
					"&callback=" + callback_link_str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	
	/**
	 * 현재 시간과 비교, 토큰 만료 유무 확인
	 * return true, 만료
	 */
	public static boolean isTokenExpire(String token_expire) {
		// Returns true (expired) unless an expiry can be parsed and the current time is not after
		// it; an expiry equal to now still counts as valid.
		boolean expired = true;
		// A missing expiry counts as expired, so a user row without token data forces a refresh.
		if (token_expire == null || 
				token_expire.equals("") ) return expired;
		Date now = new Date();
		// The text must be in the format that Formatter.formatDateTimeWithString parses.
		Date token_expire_date = Formatter.formatDateTimeWithString(token_expire);
		// A null parsed date leaves expired at true.
		if (token_expire_date!=null && !token_expire_date.equals("") && 
				!now.after(token_expire_date)) expired = false;
		
		return expired;
	}
	
	
 
   
	//////////////////////////////////////////////////////
	////////////// 유용한 함수 모음 //////////////////////
	/////////////////////////////////////////////////////
    
	/**
	 * 파일읽어기
	 * @param activity
	 * @param filePath
	 * @return result
	 */
	public static String readFile(Activity activity, String filePath) {
    	// Reads an asset file one byte at a time into memory and returns it as text in the
    	// platform default charset.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
        	InputStream is = activity.getAssets().open(filePath); 
            // read returns -1 at the end of the stream, which ends the loop.
            int i = is.read();
            while (i != -1) {
                baos.write(i);
                i = is.read();
            }
            is.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // After an IOException, for example a missing asset, the bytes read so far are returned,
        // which for a missing file is "".
        return baos.toString();
	}
	
	/**
	 * 오늘 날자 시간 얻기
	 * @return
	 */
	public static String getToday() {
		// The current time in the format of Formatter.formatUpdatetimeToString.
		Date date = new Date();
		return Formatter.formatUpdatetimeToString(date);
	}
	
	 /**
     * delete all data
     * @param tName
     */
    public static void deleteTable(String tName){
    	
    	// Removes every row but keeps the table. tName is concatenated into the SQL, so only the
    	// TB_ constants are passed.
    	String sql = "DELETE from " + tName + ";"; 
		mDbRW.execSQL(sql);
    }
	
	/**
	 * 테이블에 행 삽입 또는 교체
	 * @param table
	 * @param values
	 */
	private static void insertOrReplace(String table, Object... values) {
		// No column list is given, so values must supply every column of the table in declaration
		// order. A row that collides on a unique or primary key replaces the old row instead of
		// failing.
		StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO " + table + " VALUES(");
		// Every value is bound as text through String.valueOf: 22.3 is bound as "22.3" and a null
		// as the string "null".
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			if (i > 0) sql.append(',');
			sql.append('?');
			// String.valueOf never throws, so any mix of ints, doubles and strings can be passed.
			args[i] = String.valueOf(values[i]);
		}
		sql.append(");");
		// One bound argument per placeholder, so the count of values decides how many columns are
		// written.
		mDbRW.execSQL(sql.toString(), args);
	}
	
	/**
	 * html 형식 통일
	 * @param aContent
	 */
	public static String formHtml(String aContent) {
		// Wraps content in a fixed page with a viewport meta, 12px Arial and white text padded
		// inside a single table cell.
		String format = "<html><head>" +
						"<title>Melvovia</title>" +
						"<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />" +
						"<meta name='viewport' content='width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;'>" +
						"<style><!-- body {padding: 0px;margin: 0px;font-family: Arial;font-size:12px;} p {text-indent: 0px; text-align:justify; letter-spacing: 0px;}--></style>" +
						"</head><body><table cellspacing='0' cellpadding='0' border='0' style='padding-top:10px;padding-left:15px;padding-right:15px;color:#FFFFFF''>" +
						"<tr><td><P>%1$s</P></td></tr></table></body></html>";
		// The template has no other format specifiers, so only %1$s is replaced; content
		// containing '%' is inserted as is, because it is an argument and not part of the format.
		return String.format(format, aContent);
	}
 
}
