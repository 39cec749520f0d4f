/*
 * Shows a fallback screen for either server maintenance or a lost network, and in the network case
 * also shows the stored user's card id as a Code 39 barcode. onCreate fills in the texts. For the
 * network case it then sizes the card area on the first layout pass and starts a Handler loop that
 * slides the card id text back and forth every 100 ms until onDestroy clears the pending message.
 * setBarcode draws the barcode through encodeAsBitmap and falls back to a barcode font when
 * encoding throws.
 */
package com.melvovia.app;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.DataManager;
import com.melvovia.app.session.User;

import java.util.EnumMap;
import java.util.Map;

public class NoNetworkActivity extends BaseActivity {

    private boolean firstLoad;
    private RelativeLayout barcode_layout;
    private TextView txt_barcode;
    private ImageView img_barcode;
    private HorizontalScrollView sc_layout;
    private TextView txt_cardid;
    private TextView tmp_txt_cardid;
    private User u;

    private long interval = 100;
    private final int SCROLL_WHAT = 100;
    private MyHandler handler = new MyHandler();

    /**
     * bcOffset is the current horizontal scroll of txt_cardid, and movePos is the step added on
     * each tick; movePos starts at 0, so the first tick stays at 0 and then sets the step to -10.
     */
    private int bcOffset = 0;
    private int movePos = 0;

    private final static int WHITE = 0xFFFFFFFF;
    private final static int BLACK = 0xFF000000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nonetwork_page);

        // A missing extra gives 0, which takes the network branch.
        int type = getIntent().getIntExtra("type", 0);

        TextView txt_title = findViewById(R.id.txt_title);
        TextView txt_desc = findViewById(R.id.txt_desc);

        // type 10: server maintenance
        if(type == 10){
            // The ZH message is the default; the EN one is used only when Language.getLang()
            // equals Global.LANG_EN.
            String msg = Global.MAINTENANCE_MSG_ZH;
            if(Language.getLang() == Global.LANG_EN){
                msg = Global.MAINTENANCE_MSG_EN;
            }

            txt_title.setText("");
            txt_desc.setText(msg);

        }else{
            txt_title.setText(getResources().getText(R.string.network_alert_title));
            txt_desc.setText(getResources().getText(R.string.network_alert_message));
        }


        final ImageView logo = findViewById(R.id.logo);

        barcode_layout = findViewById(R.id.barcode_layout);
        txt_barcode = findViewById(R.id.txt_barcode);
        img_barcode = findViewById(R.id.img_barcode);
        sc_layout = findViewById(R.id.sc_layout);
        txt_cardid = findViewById(R.id.txt_cardid);
        tmp_txt_cardid = findViewById(R.id.tmp_txt_cardid);
        barcode_layout.setVisibility(View.GONE);

        if(type != 10) {

            // onGlobalLayout runs on every layout pass and the listener is never removed, so
            // firstLoad limits the resizing and the scroll start to the first pass.
            this.firstLoad = true;
            ViewTreeObserver vto = logo.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (NoNetworkActivity.this.firstLoad) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) barcode_layout.getLayoutParams();

                        int width = barcode_layout.getWidth();
                        // Integer division happens before the float conversion and keeps a 480:263
                        // ratio; a width of 1000 gives 263000 / 480 = 547.
                        float height = width * 263 / 480;
                        layoutParams.width = width;
                        layoutParams.height = (int) height;
                        barcode_layout.setLayoutParams(layoutParams);
                        // The scroll loop starts here even when setBarcode found no user and the
                        // card area stays hidden.
                        startAutoScroll();
                        NoNetworkActivity.this.firstLoad = false;
                    }
                }
            });

            setBarcode();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(SCROLL_WHAT);
    }

    private void setBarcode(){
        // With no stored user, nothing is filled in and the card area stays gone.
        u = DataManager.getUser();

        if(u != null) {
            ImageView card_top_image = findViewById(R.id.card_top_image);
            card_top_image.setImageResource(R.drawable.card_top_new);

            barcode_layout.setVisibility(View.VISIBLE);

            String cardid = u.card_id;

            txt_barcode.setVisibility(View.GONE);
            img_barcode.setVisibility(View.VISIBLE);
            try {
                // A null return (null card id, or a format the writer rejects) leaves the image
                // empty; only a WriterException switches to the font fallback below.
                Bitmap bitmap = encodeAsBitmap(cardid, BarcodeFormat.CODE_39, 900, 130);
                img_barcode.setImageBitmap(bitmap);
            } catch (WriterException e) {

                Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fre3of9x.ttf");
                txt_barcode.setTypeface(myTypeface);
                // Code 39 frames its data with asterisks as start and stop characters, so the font
                // draws a complete symbol.
                txt_barcode.setText("*"+ cardid +"*");
                txt_barcode.setVisibility(View.VISIBLE);
                img_barcode.setVisibility(View.GONE);
                e.printStackTrace();
            }

            txt_cardid.setText(cardid);
            txt_cardid.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.card_pointvalue_font_size));
            // The copy in tmp_txt_cardid is only measured; its width bounds the scroll range in
            // MyHandler.
            tmp_txt_cardid.setText(cardid);
        }
    }

    public void startAutoScroll() {
        sendScrollMessage(interval);
    }

    private void sendScrollMessage(long delayTimeInMills) {
        // Removing first keeps at most one tick pending, so repeated calls do not speed up the
        // scroll.
        handler.removeMessages(SCROLL_WHAT);
        handler.sendEmptyMessageDelayed(SCROLL_WHAT, delayTimeInMills);
    }

    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCROLL_WHAT:
                    bcOffset = bcOffset + movePos;

                    if (bcOffset >= 0) {
                        movePos = -10;
                    }

                    // The offset bounces between 0 and size. For example, with an sc_layout right
                    // edge of 1000, a tmp_txt_cardid width of 600 and card_barcode_count_width
                    // 100, size is -300; the offset steps 0, -10, and so on down to -300,
                    // reverses, and climbs back to 0, where it reverses again.
                    int size = -(sc_layout.getRight() - tmp_txt_cardid.getWidth() - (int) getResources().getDimension(R.dimen.card_barcode_count_width));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        size = -(sc_layout.getRight() - tmp_txt_cardid.getWidth() - (int) getResources().getDimension(R.dimen.card_barcode_count_width));
                    }
                    if (bcOffset <= size) {
                        movePos = 10;
                    }

                    // scrollTo shifts the text inside txt_cardid rather than the view; the tick
                    // then re-posts itself.
                    txt_cardid.scrollTo(bcOffset, 0);
                    sendScrollMessage(interval);
                    break;
            }
        }
    }

    /**
     * Returns null for null contents or when MultiFormatWriter rejects the format; the bitmap
     * takes its size from the BitMatrix, with pixel (x, y) stored at y * width + x.
     */
    Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // A character set hint is passed only when some character is above 0xFF; otherwise hints
        // stay null and the writer's default applies.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first character above 0xFF, and null when every character fits in one
     * byte, including for an empty string.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
