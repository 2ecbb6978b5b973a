/*
 * A LinearLayout that, on its first draw, copies the canvas's maximum bitmap width and height into
 * TextureLimits when the canvas is hardware accelerated, then switches its own drawing off.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Needs to be a hardware accelerated rendering canvas to query max texture size
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// LinearLayout skips onDraw by default, so drawing is enabled to get a canvas to query.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		
		// Drawing is turned off after one pass, so if that canvas was not accelerated, the limits
		// are never recorded by this view.
		setWillNotDraw(true);
	}
}
