/*
 * Holds one list item view for sticker previews and caches its SimpleDraweeView, found by
 * R.id.sticker_preview, so binding code can reuse it without another lookup.
 */
package com.melvovia.app.sticker;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvovia.app.R;

public class StickerPreviewViewHolder extends RecyclerView.ViewHolder {

    public SimpleDraweeView stickerPreviewView;

    StickerPreviewViewHolder(View v) {
        super(v);

        stickerPreviewView = v.findViewById(R.id.sticker_preview);
    }

}
