/*
 * Adds nothing to AbsoluteLayout but its two constructors: the one code uses and the one layout
 * inflation calls with XML attributes.
 */
package com.pelnevan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * The AbsoluteLayout that holds the camera preview and the video player.
 */
public class MyAbsoluteLayout extends AbsoluteLayout {
	public MyAbsoluteLayout(Context context) {
		super(context);
	}

	public MyAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
