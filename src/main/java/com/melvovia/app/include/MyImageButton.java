/*
 * An ImageButton with no added behaviour; the three constructors let it be created in code or
 * inflated from a layout, with or without a default style.
 */
package com.melvovia.app.include;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton used for the banner pages, declared in layouts.
 */
public class MyImageButton extends ImageButton {

	public MyImageButton(Context context) {
		super(context);
	}

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
