/*
 * Reads the pack and the up-button flag from the intent, shows the pack's name and publisher, and
 * lists its stickers in a grid of four columns through StickerPreviewAdapter.
 */
package com.melvovia.app.sticker;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melvovia.app.R;

/**
 * Shows one sticker pack: its name, its publisher and its stickers in a grid. Extras:
 * "sticker_pack" (StickerPack) and "show_up_button" (boolean).
 */
public class StickerPackDetailsActivity extends Activity {

	public static final String EXTRA_STICKER_PACK_DATA = "sticker_pack";
	public static final String EXTRA_SHOW_UP_BUTTON = "show_up_button";

	private static final int COLUMNS = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_pack_details);

		boolean showUpButton = getIntent().getBooleanExtra(EXTRA_SHOW_UP_BUTTON, false);
		// The pack is used directly below, so every caller must put it under
		// EXTRA_STICKER_PACK_DATA.
		StickerPack stickerPack = getIntent().getParcelableExtra(EXTRA_STICKER_PACK_DATA);

		TextView packNameTextView = findViewById(R.id.pack_name);
		TextView packPublisherTextView = findViewById(R.id.pack_publisher);
		packNameTextView.setText(stickerPack.name);
		packPublisherTextView.setText(stickerPack.publisher);

		RecyclerView recyclerView = findViewById(R.id.sticker_list);
		recyclerView.setLayoutManager(new GridLayoutManager(this, COLUMNS));
		recyclerView.setAdapter(new StickerPreviewAdapter(getLayoutInflater(), stickerPack));

		ActionBar actionBar = getActionBar();
		// The action bar may be absent, depending on the theme; the up button shows only when the
		// extra was true.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(showUpButton);
		}
	}
}
