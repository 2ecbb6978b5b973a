/*
 * ImageView that resizes one or both measured dimensions to keep the drawable's intrinsic aspect
 * ratio. The constructor reads mode bits, an ancestor id and two ratios from styled attributes.
 * onMeasure may first cap the available content size by a fraction of a named ancestor's size. It
 * then rewrites the measure specs as EXACTLY sizes derived from the drawable, and passes them to
 * ImageView's own measuring.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ancestorId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView,
			defStyle, 0);
		// Bit 1 sets adjustWidth and bit 2 sets adjustHeight, so a mode of 3 enables both and 0
		// leaves measuring unchanged.
		int mode = a.getInt(0, 0);
		adjustWidth = (mode & 1) == 1;
		adjustHeight = (mode & 2) == 2;
		// A value of -1 means no ancestor was given, which turns off the size cap in onMeasure.
		ancestorId = a.getResourceId(2, -1);
		// Both ratios default to 1.0, and when both are 1.0 the ancestor search is skipped
		// entirely.
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int requestedWidthMeasureSpec, int requestedHeightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(requestedWidthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(requestedHeightMeasureSpec);
		int requestedWidth = MeasureSpec.getSize(requestedWidthMeasureSpec);
		int requestedHeight = MeasureSpec.getSize(requestedHeightMeasureSpec);
		int nonDrawableWidth = getPaddingLeft() + getPaddingRight();
		int nonDrawableHeight = getPaddingTop() + getPaddingBottom();
		// The available content size is the spec size minus padding, and it can go negative when
		// padding exceeds the spec.
		double dynamicWidth = MeasureSpec.getSize(requestedWidthMeasureSpec) - nonDrawableWidth;
		double dynamicHeight = MeasureSpec.getSize(requestedHeightMeasureSpec) - nonDrawableHeight;

		// Find max width/height
		if(ancestorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// The walk starts at the parent and stops at the first ancestor whose id matches, or
			// at the root.
			View view = (View)getParent();
			while(view != null)
			{
				// Only the nearest ancestor with ancestorId counts. Its fixed layout size is
				// preferred over its measured size, which can still be zero.
				if(view.getId() == ancestorId)
				{
					ViewGroup.LayoutParams params = view.getLayoutParams();
					if(params != null)
					{
						double width, height;
						if(params.width > 0)
							width = (params.width * widthRatio) - nonDrawableWidth;
						else
							width = (view.getMeasuredWidth() * widthRatio) - nonDrawableWidth;
						if(params.height > 0)
							height = (params.height * heightRatio) - nonDrawableHeight;
						else
							height = (view.getMeasuredHeight() * heightRatio) - nonDrawableHeight;

						// A cap only ever shrinks the size, and only when positive. For example,
						// params.width 400, widthRatio 0.5 and padding 20 give 180, so a
						// dynamicWidth of 300 becomes 180.
						if(width > 0.0 && dynamicWidth > width)
							dynamicWidth = width;
						if(height > 0.0 && dynamicHeight > height)
							dynamicHeight = height;
					}
					break;
				}
				view = (View)view.getParent();
			}
		}

		Drawable drawable = getDrawable();
		// With no drawable, or a non-positive intrinsic size, the original specs pass through
		// untouched.
		if(drawable != null)
		{
			double drawableWidth, drawableHeight;
			if(adjustWidth && adjustHeight)
			{
				drawableWidth = drawable.getIntrinsicWidth();
				drawableHeight = drawable.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0) {
					double widthFactor = Math.abs(dynamicWidth / drawableWidth);
					double heightFactor = Math.abs(dynamicHeight / drawableHeight);
					// The smaller factor makes the image fit both bounds. For example, 300x200
					// available with a 100x50 drawable gives factors 3 and 4, so 3 is used,
					// yielding 300x150 plus padding.
					double desiredRatio = Math.min(widthFactor, heightFactor);

					widthSpecMode = MeasureSpec.EXACTLY;
					heightSpecMode = MeasureSpec.EXACTLY;
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					requestedWidth = nonDrawableWidth + (int) (desiredRatio * drawableWidth + 0.5);
					requestedHeight = nonDrawableHeight + (int) (desiredRatio * drawableHeight + 0.5);

					requestedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(requestedWidth, widthSpecMode);
					requestedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(requestedHeight, heightSpecMode);
				}
			}
			else if(adjustWidth)
			{
				drawableWidth = drawable.getIntrinsicWidth();
				drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0) {

					heightSpecMode = MeasureSpec.EXACTLY;
					// The width spec is kept and only the height is forced. For example, a
					// dynamicWidth of 300 with a 100x50 drawable gives a height of 150 plus
					// padding.
					requestedHeight = nonDrawableHeight + (int) (0.5 + (dynamicWidth * drawableHeight) / drawableWidth);

					requestedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(requestedHeight, heightSpecMode);
				}
			}
			else if(adjustHeight)
			{
				drawableWidth = drawable.getIntrinsicWidth();
				drawableHeight = drawable.getIntrinsicHeight();
				if(drawableHeight > 0)     {

					widthSpecMode = MeasureSpec.EXACTLY;
					// This mirrors the branch above: the height spec is kept and the width is
					// derived from dynamicHeight times the drawable's width-to-height ratio.
					requestedWidth = nonDrawableWidth + (int) (0.5 + (dynamicHeight * drawableWidth) / drawableHeight);

					requestedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(requestedWidth, widthSpecMode);
				}
			}
		}

		super.onMeasure(requestedWidthMeasureSpec, requestedHeightMeasureSpec);
	}
}
