/*
 * An ImageView that sizes itself to its drawable's aspect ratio, driven by XML attributes read
 * once in the constructor. onMeasure subtracts padding from the incoming spec sizes and may cap
 * them by a scaled size of an ancestor found by id. Then, by the adjust flags, it either fits the
 * drawable inside both limits or derives one dimension from the other, and passes EXACTLY specs to
 * super.onMeasure. With no drawable, no usable intrinsic size or no adjust flag, it measures like
 * a plain ImageView.
 */
package com.tallaren.laguindia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Taken from separate bits of adjustMode: bit 1 sets adjustWidth, bit 2 sets adjustHeight, so
	 * a mode of 3 sets both.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of the ancestor whose size caps this view; -1 means no ancestor lookup.
	 */
	private final int parentId;
	/**
	 * Both ratios default to 1.0, and the ancestor cap is applied only when at least one of them
	 * differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	/**
	 ***********************************************************************************************
	 * Public constructor
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 ***********************************************************************************************
	 * Public constructor
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				ViewAttributes.Styleable.AspectRatioImageView, defStyle, 0);
		// Example: adjustMode 2 gives 2 & 1 = 0, so adjustWidth is false, and 2 & 2 = 2, so
		// adjustHeight is true.
		adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjustMode, 0x0000000) & 0x00000001) == 1;
		adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjustMode, 0x0000000) & 0x00000002) == 2;
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	/**
	 ***********************************************************************************************
	 * Override onMeasure() to set new heights and re-measure again
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// Get the paddings
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Adjust for horizontal and vertical padding
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec)
				- horizontalPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec)
				- verticalPadding;

		// Limit the available size by the scaled size of the given ancestor
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walks up through the View parents until one has parentId; the walk ends without a
			// cap when it reaches a parent that is not a View.
			View parent = getParent() instanceof View ? (View) getParent() : null;
			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null)
					{
						// A positive layout size is a fixed size and is preferred over the
						// measured size; example: width 600, ratio 0.5, padding 20 gives 600 * 0.5
						// - 20 = 280.
						double w = (params.width > 0 ? params.width : parent
								.getMeasuredWidth())
								* widthRatio - horizontalPadding;
						double h = (params.height > 0 ? params.height : parent
								.getMeasuredHeight())
								* heightRatio - verticalPadding;
						// The cap only ever shrinks the available size, and a non-positive scaled
						// size is ignored.
						if (w > 0 && availableWidth > w)
						{
							availableWidth = w;
						}
						if (h > 0 && availableHeight > h)
						{
							availableHeight = h;
						}
					}
					// The search stops at the first ancestor with a matching id, even when that
					// ancestor has no layout params.
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null)
		{
			if (adjustWidth && adjustHeight)
			{
				// Get the image dimensions
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				// Make sure we don't get any division by zero
				if (drawableWidth > 0 && drawableHeight > 0)
				{
					double availableWidthRatio = drawableWidth;
					double availableHeightRatio = drawableHeight;
					availableWidthRatio = availableWidth / availableWidthRatio;
					availableHeightRatio = availableHeight
							/ availableHeightRatio;
					// The smaller ratio makes the drawable fit both limits; example: a 200x100
					// drawable in 300x300 gives ratios 1.5 and 3, so it scales by 1.5 to 300x150.
					double sizeRatio = Math.min(Math.abs(availableWidthRatio),
							Math.abs(availableHeightRatio));
					drawableWidth = drawableWidth * sizeRatio;
					drawableHeight = drawableHeight * sizeRatio;

					// Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
					// removed earlier is added back into the exact specs.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (drawableWidth + 0.5) + horizontalPadding,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int) (drawableHeight + 0.5) + verticalPadding,
							MeasureSpec.EXACTLY));
				}
				else
				{
					// Call through to super method with base objects
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0)
				{
					double drawableHeight = drawable.getIntrinsicHeight();
					// The height follows from the available width; example: width 400 with a
					// 200x100 drawable gives 400 * 100 / 200 = 200, plus vertical padding.
					availableWidth = availableWidth * drawableHeight
							/ drawableWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec(
									(int) (availableWidth + 0.5)
											+ verticalPadding,
									MeasureSpec.EXACTLY));
				}
				else
				{
					// Call through to super method with base objects
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight)
			{
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0)
				{
					double drawableWidth = drawable.getIntrinsicWidth();
					// The width follows from the available height; example: height 300 with a
					// 200x100 drawable gives 300 * 200 / 100 = 600, plus horizontal padding.
					availableHeight = availableHeight * drawableWidth
							/ drawableHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (availableHeight + 0.5) + horizontalPadding,
							MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					// Call through to super method with base objects
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// Call through to super method with base objects
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			// Call through to super method with base objects
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
