/*
 * Makes one grid cell per sticker file name and points each cell's image view at that file's asset
 * URI.
 */
package com.melvovia.app.sticker;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovia.app.R;

/**
 * Shows each sticker of a pack from assets, through Fresco.
 */
public class StickerPreviewAdapter extends RecyclerView.Adapter<StickerPreviewViewHolder> {

	private final LayoutInflater layoutInflater;
	private final StickerPack stickerPack;

	StickerPreviewAdapter(LayoutInflater layoutInflater, StickerPack stickerPack) {
		this.layoutInflater = layoutInflater;
		this.stickerPack = stickerPack;
	}

	@Override
	public StickerPreviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView = layoutInflater.inflate(R.layout.sticker_image_item, viewGroup, false);
		return new StickerPreviewViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(StickerPreviewViewHolder stickerPreviewViewHolder, int i) {
		stickerPreviewViewHolder.stickerPreviewView.setImageURI(
				Uri.parse("asset:///" + stickerPack.identifier + "/" + stickerPack.stickers.get(i)));
	}

	@Override
	public int getItemCount() {
		// One cell per entry in the pack's sticker list, in list order.
		return stickerPack.stickers.size();
	}
}
