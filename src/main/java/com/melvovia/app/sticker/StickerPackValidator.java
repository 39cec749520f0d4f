/*
 * Runs its checks in a fixed order and throws on the first failure: identifier, name, publisher,
 * then a non-empty sticker list, then each file in asset order. The messages after the first check
 * include the pack identifier, so a failure can be traced to its pack.
 */
package com.melvovia.app.sticker;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

public class StickerPackValidator {

	/**
	 * Throws IllegalStateException when the pack lacks an identifier, name, publisher or stickers,
	 * or when one of its sticker files is missing from assets.
	 */
	public static void verifyStickerPackValidity(Context context, StickerPack stickerPack) throws IllegalStateException {
		if (TextUtils.isEmpty(stickerPack.identifier)) {
			throw new IllegalStateException("sticker pack identifier is empty");
		}
		if (TextUtils.isEmpty(stickerPack.name)) {
			throw new IllegalStateException("sticker pack name is empty, sticker pack identifier: " + stickerPack.identifier);
		}
		if (TextUtils.isEmpty(stickerPack.publisher)) {
			throw new IllegalStateException("sticker pack publisher is empty, sticker pack identifier: " + stickerPack.identifier);
		}
		if (stickerPack.stickers.isEmpty()) {
			throw new IllegalStateException("sticker pack has no sticker, sticker pack identifier: " + stickerPack.identifier);
		}
		for (String file : stickerPack.stickers) {
			try {
				// The stream is opened only to prove the file exists and is closed at once; the
				// path has the same identifier/file form that StickerPreviewAdapter loads.
				InputStream is = context.getAssets().open(stickerPack.identifier + "/" + file);
				is.close();
			} catch (IOException e) {
				throw new IllegalStateException("sticker file missing: " + stickerPack.identifier + "/" + file);
			}
		}
	}
}
