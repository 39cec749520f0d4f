/*
 * Reads contents.json from the app's assets, decodes it as UTF-8 and builds one StickerPack per
 * array entry, in file order. The method either returns the full list or throws; it never returns
 * a partial list.
 */
package com.melvovia.app.sticker;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the sticker packs listed in assets/contents.json:
 * {"sticker_packs":[{"identifier","name","publisher","stickers":["file", ...]}]}.
 */
public class StickerPackLoader {

	public static ArrayList<StickerPack> fetchStickerPacks(Context context) throws IOException, JSONException {
		InputStream is = context.getAssets().open("contents.json");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = is.read(buf)) != -1) {
			baos.write(buf, 0, n);
		}
		is.close();

		ArrayList<StickerPack> list = new ArrayList<StickerPack>();
		JSONArray packs = new JSONObject(baos.toString("UTF-8")).getJSONArray("sticker_packs");
		for (int i = 0; i < packs.length(); i++) {
			JSONObject obj = packs.getJSONObject(i);
			// optString gives "" for a missing text field, while the getJSONArray call below
			// throws JSONException when "stickers" is missing.
			StickerPack pack = new StickerPack(obj.optString("identifier"), obj.optString("name"), obj.optString("publisher"));
			JSONArray stickers = obj.getJSONArray("stickers");
			for (int j = 0; j < stickers.length(); j++) {
				pack.stickers.add(stickers.getString(j));
			}
			list.add(pack);
		}
		return list;
	}
}
