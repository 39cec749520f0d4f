/*
 * DisplayImage records which URL each view wants. On a cache hit it sets the bitmap at once on the
 * caller's thread; otherwise it queues a download on a shared pool. A finished download is cached,
 * then posted to the main thread, and set only if that view still wants the same URL. The cache
 * and the pool are static and shared by every instance, while the view-to-URL map belongs to each
 * instance.
 */
package com.melvovia.app.include;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs on background threads into ImageViews, keeping recent ones in memory.
 */
public class ImageLoader {

	/**
	 * The budget is one sixteenth of the maximum heap, counted in bitmap bytes; for a 256 MB heap
	 * that is 16 MB, and the least recently used images are evicted past that.
	 */
	private static final LruCache<String, Bitmap> memoryCache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	/**
	 * At most four downloads run at once across all loaders; further requests wait in the pool's
	 * queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);

	// the URL each view is waiting for, so a reused view gets only its latest image
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The context parameter is accepted but not used.
	 */
	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before the cache check, so any older download still running for this view is
		// discarded when it finishes.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bmp = download(url);
				// A failed or undecodable download leaves the view unchanged and caches nothing,
				// so a later call tries again.
				if (bmp == null) return;
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					public void run() {
						// Compares on the main thread against the view's latest request, so a
						// reused view never shows an image meant for its previous item.
						if (url.equals(imageViews.get(imageView))) imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
