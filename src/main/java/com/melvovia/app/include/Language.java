/*
 * Holds the app's display language as shared static state, set by init from the device's default
 * locale and changeable later through setLang. init also stores two equal-length character tables,
 * which big5ToGb uses for per-character conversion. updateLocale returns a context wrapper whose
 * resources use a given locale.
 */
package com.melvovia.app.include;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.melvovia.app.Global;

import java.util.Locale;

public class Language {

	private static int lang;
	private static Context context;
	private static String gb_string, big5_string;
	
	/**
	 * The language code "zh" with country "CN" selects LANG_ZHS, and any other "zh" country
	 * selects LANG_ZHT. For example, zh_TW gives LANG_ZHT, while fr_FR gives LANG_EN.
	 */
	public static void init(Context aContext, String aGb_string, String aBig5_string) {
		context = aContext;
		String aLang = Locale.getDefault().getLanguage();
		String aCountry = Locale.getDefault().getCountry();
		if (aLang.equals("zh")) {
			if (aCountry.equals("CN"))
				lang = Global.LANG_ZHS;
			else
				lang = Global.LANG_ZHT;
		} else
			lang = Global.LANG_EN;

		gb_string = aGb_string;
		big5_string = aBig5_string;
	}

	public static int getLang() {
		return lang;	
	}

	public static void setLang(int aLang) {
		lang = aLang;	
	}
	
	/**
	 * Each character is looked up in big5_string, and the character at the same index in gb_string
	 * is appended. Characters not found pass through unchanged, so "" returns "".
	 */
	public static String big5ToGb(String aString) {
		String returnStr = "";
		for (int i = 0; i < aString.length(); i++) {
			String t = aString.substring(i, i+1);
			int location = big5_string.indexOf(t);
			if (location > -1) {
				String convertStr = gb_string.substring(location, location+1);
				returnStr += convertStr;
			} else {
				returnStr += t;
			}
		}
		return returnStr;
	}  
	
	public static String getString(int aKey) {
		return context.getString(aKey);
	}

	public static boolean isChinese() {
		return (lang == Global.LANG_ZHS || lang == Global.LANG_ZHT);
	}
	
	/**
	 * From API N on, this also replaces the process-wide default LocaleList. Before JELLY_BEAN_MR1
	 * it instead mutates the existing Resources in place rather than creating a new configuration
	 * context.
	 */
	public static ContextWrapper updateLocale(Context context, Locale locale) {
		Resources res = context.getResources();
		Configuration configuration = res.getConfiguration();
		Locale newLocale = locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			configuration.setLocale(newLocale);
			LocaleList localeList = new LocaleList(newLocale);
			LocaleList.setDefault(localeList);
			configuration.setLocales(localeList);
			context = context.createConfigurationContext(configuration);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			configuration.setLocale(newLocale);
			context = context.createConfigurationContext(configuration);
		} else {
			configuration.locale = newLocale;
			res.updateConfiguration(configuration, res.getDisplayMetrics());
		}
		return new ContextWrapper(context);
	}

}
