/*
 * Sizes an ImageView so its content keeps the drawable's aspect ratio, driven by the width limit,
 * the height limit or both, as set in XML. The constructor reads the flags, a reference view id
 * and two scale ratios once. onMeasure then caps the room for content by that view's size times
 * the ratios and hands exact measure specs to ImageView's own measuring. Without a drawable, or
 * with no flag set, it measures like a plain ImageView.
 */
package com.mivorio.dev442089.app485343;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustByWidth;
	private final boolean adjustByHeight;
	private final int referenceViewId;
	private final double heightRatio;
	private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjustFlags is a bit set: 0x01 turns on width-driven sizing and 0x02 height-driven
		// sizing. With both bits set, the drawable is fitted inside both bounds.
		adjustByWidth = ((typed.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 0x01) == (1 << 0));
		adjustByHeight = ((typed.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 0x02) == (1 << 1));
		// -1 means no reference view. With both ratios at their default of 1, onMeasure skips the
		// search as well.
		referenceViewId = typed.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = typed.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = typed.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		typed.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int padding_x = getPaddingLeft() + getPaddingRight();
		int padding_y = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding_x;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padding_y;

		// Look for our reference view if necessary
		if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View refView = null;
			double refWidth = 0;
			double refHeight = 0;
			
			ViewParent v = getParent();
			while (v != null) {
				View view = (View)v;
				if (view.getId() == referenceViewId) {
					refView = view;
					break;
				}
				v = view.getParent();
			}
			if (refView != null) {
				ViewGroup.LayoutParams lp = refView.getLayoutParams();
				if (lp != null) {
					// A positive layout width is a fixed pixel size, while MATCH_PARENT and
					// WRAP_CONTENT are negative, so the measured width is used for those. For
					// example, measured 400 with widthRatio 0.5 and 20 px of horizontal padding
					// gives 180.
					refWidth = (lp.width > 0) ? lp.width : refView.getMeasuredWidth();
					refWidth = (refWidth * widthRatio) - padding_x;
					if (lp.height > 0) {
						refHeight = (lp.height * heightRatio) - padding_y;
					} else {
						refHeight = (refView.getMeasuredHeight() * heightRatio) - padding_y;
					}
					// Limit our max size to the scaled reference dimensions
					if (refWidth > 0 && maxWidth > refWidth) {
						maxWidth = refWidth;
					}
					if (refHeight > 0 && maxHeight > refHeight) {
						maxHeight = refHeight;
					}
				}
			}
		}
		
		Drawable d = getDrawable();

		if (d != null) {
			if(adjustByWidth && adjustByHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// The smaller scale keeps the drawable inside both limits. For 300 by 200 of
					// room and a 100 by 100 drawable, min(3, 2) is 2, so the content is 200 by 200
					// and the padding is added back.
					double ratio = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((dw * ratio) + 0.5) + padding_x, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)((dh * ratio) + 0.5) + padding_y, MeasureSpec.EXACTLY));
				} else {
					// A drawable with no intrinsic size, reporting 0 or -1, gives no ratio, so
					// normal measuring applies.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(adjustByWidth) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					double dh = d.getIntrinsicHeight();
					// Width stays as given, and height follows the drawable's proportions from
					// maxWidth, rounded to nearest. With 200 px across and a 400 by 300 drawable,
					// this gives 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((maxWidth * dh / dw) + 0.5) + padding_y, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(adjustByHeight) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					double dw = d.getIntrinsicWidth();
					// This mirrors the width case: height stays as given and width is derived from
					// maxHeight.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxHeight * dw / dh + 0.5) + padding_x, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
