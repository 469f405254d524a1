/*
 * Sizes an ImageView from its drawable's aspect ratio. The `adjust` bits pick the mode: height
 * from width, width from height, or both (fit inside the available box). The constructor reads the
 * attributes once into final fields, and `onMeasure` does all the sizing work. `onMeasure` first
 * shrinks the available content box to a fraction of a chosen ancestor's size. It then derives the
 * missing dimension and passes EXACTLY specs to `ImageView.onMeasure`.
 */
package com.zennerel.oreoandroid8.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 0x1 of `adjust`: height follows width. With bit 0x2 also set, both dimensions are scaled
	 * together to fit the available box.
	 */
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * Id of an ancestor whose size, times the ratios, caps the available size; it only takes
	 * effect if some ancestor in the chain has this id.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height, each defaulting to 1.0; the cap is skipped
	 * only when both stay at 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView,
				defStyle, 0);
		// Both flags are bits of the same attribute.
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust,
				0) & 0x1) == 0x1;
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust,
                0) & 0x2) == 0x2;
		// View.NO_ID means no ancestor, which turns the ancestor cap off.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView,
				View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio,
				1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio,
				1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int padding = this.getPaddingLeft() + this.getPaddingRight();
		int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

		// The content box excludes padding, so it can be negative when padding exceeds the spec
		// size.
		double imageViewWidth = MeasureSpec
				.getSize(widthMeasureSpec) - padding;
		double imageViewHeight = MeasureSpec
				.getSize(heightMeasureSpec) - verticalPadding;

		/**
		 * If the parentViewId and ratios are set, we are to measure according
		 * to the parent.
		 */
		if (parentViewId != View.NO_ID
				&& !(widthRatio == 1.0 && heightRatio == 1.0)) {
			/**
			 * Find the parent with that id.
			 */
			View parentView = getParent() instanceof View ? (View) getParent() : null;
			// Walk up the view tree until the id matches; if no ancestor matches, parentView ends
			// null and no cap applies.
			while (parentView != null && parentView.getId() != parentViewId) {
				parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
			}
			if (parentView != null) {
				ViewGroup.LayoutParams lp = parentView.getLayoutParams();
				if (lp != null) {
					/**
					 * Get the parent's width, either fixed or as measured.
					 * Apply the ratios.
					 */
					int parentWidth;
					// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
					// negative, so they fall back to the measured width, which is 0 if the
					// ancestor has not been measured yet.
					if (lp.width > 0) {
						parentWidth = lp.width;
					} else {
						parentWidth = parentView.getMeasuredWidth();
					}
					double maxWidth;
					// Example: parent 400 wide, widthRatio 0.5, padding 20 gives maxWidth 180.
					maxWidth = parentWidth * widthRatio - padding;
					/**
					 * Same for the height.
					 */
					int parentHeight;
					if (lp.height > 0) {
						parentHeight = lp.height;
					} else {
						parentHeight = parentView.getMeasuredHeight();
					}
					double maxHeight;
					maxHeight = parentHeight
							* heightRatio
							- verticalPadding;

					// A cap of zero or less (for example an unmeasured ancestor) is ignored rather
					// than collapsing the view.
					if (maxWidth > 0
							&& imageViewWidth > maxWidth) {
						imageViewWidth = maxWidth;
					}

					if (maxHeight > 0
							&& imageViewHeight > maxHeight) {
						imageViewHeight = maxHeight;
					}
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			// Fit mode: box 300x300 with a 200x100 drawable gives scaleW 1.5 and scaleH 3; the
			// smaller scale 1.5 yields 300x150 plus padding.
			if (heightFromWidth && widthFromHeight) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				double intrinsicHeight = (double) d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Math.abs keeps the scale non-negative when padding made the box negative.
					double scaleW = Math.abs(imageViewWidth / intrinsicWidth);
					double scaleH = Math.abs(imageViewHeight / intrinsicHeight);
					double scale = Math.min(scaleW, scaleH);
					// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
					// back because specs include it.
					super.onMeasure(
							MeasureSpec
									.makeMeasureSpec(
											((int) (intrinsicWidth * scale + 0.5))
													+ padding,
											MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									((int) (intrinsicHeight * scale + 0.5))
											+ verticalPadding,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = (double) d.getIntrinsicHeight();
					// Example: width 300 and a 200x100 drawable give height 100 * 300 / 200 = 150;
					// the width spec passes through unchanged.
					double resizeHeightD = (intrinsicHeight * imageViewWidth / (intrinsicWidth));
					int resizeHeight = (int) (resizeHeightD + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resizeHeight + verticalPadding,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double intrinsicHeight = (double) d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = (double) d.getIntrinsicWidth();
					// Mirror case: height 150 and a 200x100 drawable give width 150 * 200 / 100 =
					// 300.
					double resizeWidthD = (imageViewHeight * intrinsicWidth / (intrinsicHeight));
					int resizeWidth = (int) (resizeWidthD + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(resizeWidth
							+ padding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				// No adjust bits set, or no drawable below, leaves measuring entirely to
				// ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
