// Stand-in for AndroidPdfViewer's PDFView: load() reads the stream, counts its pages and reports
// them to the OnRenderListener; no page is drawn.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
	private static final Pattern PAGE = Pattern.compile("/Type ?/Page(?!s)");

	private int pageCount;
	private boolean fittedToWidth;

	public PDFView(Context context) {
		super(context);
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Configurator fromStream(InputStream stream) {
		return new Configurator(stream);
	}

	public void fitToWidth() {
		fittedToWidth = true;
	}

	public boolean isFittedToWidth() {
		return fittedToWidth;
	}

	public int getPageCount() {
		return pageCount;
	}

	public class Configurator {
		private final InputStream stream;
		private OnRenderListener onRenderListener;

		private Configurator(InputStream stream) {
			this.stream = stream;
		}

		public Configurator onRender(OnRenderListener listener) {
			onRenderListener = listener;
			return this;
		}

		// A missing or unreadable stream leaves the view empty and calls no listener.
		public void load() {
			if (stream == null) {
				return;
			}
			String text;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				// Reads the stream on the calling thread, unlike AndroidPdfViewer, which decodes
				// with Pdfium in a background task.
				while ((n = stream.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				stream.close();
				text = out.toString("ISO-8859-1");
			} catch (IOException e) {
				return;
			}
			int count = 0;
			Matcher m = PAGE.matcher(text);
			while (m.find()) {
				count++;
			}
			pageCount = count;
			final OnRenderListener listener = onRenderListener;
			final int nbPages = count;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Passes the view's size, where the library passes the page size.
					listener.onInitiallyRendered(nbPages, getWidth(), getHeight());
				}
			});
		}
	}
}
