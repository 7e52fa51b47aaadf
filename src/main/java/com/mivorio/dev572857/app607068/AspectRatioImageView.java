package com.mivorio.dev572857.app607068;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** A resizable image view that can adjust its width or height to maintain aspect ratio. */
public class AspectRatioImageView extends ImageView {

	// Flags
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	// Other settings
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Get flags
		this.heightFromWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.widthFromHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// Get other attrs
		this.parentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		styledAttributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Starting size limits taking padding into account
		final int padding = this.getPaddingLeft() + this.getPaddingRight();
		final int vPadding = this.getPaddingTop() + this.getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding; // Note that maxWidth and maxHeight ignore the width/height ratio
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding; // This is because it's the maximum available space
		// Apply parent layout's width/height as an absolute max if required
		if (parentId != -1) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					// Found the parent view
					ViewGroup.LayoutParams parentLayout = parent.getLayoutParams();
					if (parentLayout != null) {
						// A layout size greater than zero is a fixed pixel size. A
						// match_parent or wrap_content value is zero or less, so the
						// ancestor's last measured size is used instead.
						double parentWidth = (parentLayout.width > 0)
								? parentLayout.width
								: parent.getMeasuredWidth();
						// For example, an ancestor 400 px wide with a widthRatio of 0.5 and 20
						// px of padding gives a cap of 180 px.
						parentWidth = (parentWidth * widthRatio)
								- padding;
						double parentHeight = (parentLayout.height > 0)
								? parentLayout.height * heightRatio
								: parent.getMeasuredHeight() * heightRatio;
						parentHeight -= vPadding;
						// A non-positive result, such as when padding exceeds the scaled size,
						// leaves the measure-spec limit in place.
						if (parentWidth > 0) {
							// The smaller value wins
							if (maxWidth > parentWidth) {
								maxWidth = parentWidth;
							}
						}
						if (parentHeight > 0) {
							// The smaller value wins
							if (maxHeight > parentHeight) {
								maxHeight = parentHeight;
							}
						}
					} // else: No layout props, ignore
					// The search stops at the first ancestor with a matching id, even if that
					// ancestor has no layout params.
					break;
				} // else: Keep looking
				// The root's parent is not a View, so the search ends there
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
		} // else: not required
		final Drawable imageDrawable = this.getDrawable();
		if (imageDrawable != null) {
			if (heightFromWidth && widthFromHeight) {
				// Height and width match their resp. bounds based on aspect ratio
				double desiredWidth = imageDrawable.getIntrinsicWidth();
				double desiredHeight = imageDrawable.getIntrinsicHeight();
				if ((desiredWidth > 0) && (desiredHeight > 0)) {
					// One shared scale keeps the image's aspect ratio. For example, a 200x100
					// image in a 300x300 box scales by min(1.5, 3) = 1.5, giving 300x150.
					final double scale = Math.min(Math.abs(maxWidth / desiredWidth), Math.abs(maxHeight / desiredHeight));
					desiredWidth *= scale;
					desiredHeight *= scale;
					// Add 0.5 for auto-rounding to the floor int (so 1.5 = 2, 1.4 = 1, etc.)
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (desiredWidth + 0.5) + padding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (desiredHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
				} else {
					// The desired width or height was zero or unknown so just squeeze the image into what we have
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				// Height matches width based on aspect ratio
				final double desiredWidth = imageDrawable.getIntrinsicWidth();
				if (desiredWidth > 0) {
					final double desiredHeight = imageDrawable.getIntrinsicHeight();
					// Height is the available width times the image's height-to-width ratio. For
					// example, 300 px of width with a 200x100 image gives 150 px plus vertical
					// padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (((maxWidth * desiredHeight) / desiredWidth) + 0.5) + vPadding,
							MeasureSpec.EXACTLY));
				} else {
					// The desired width was zero or unknown so just squeeze the image into what we have
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				// Width matches height based on aspect ratio
				final double desiredHeight = imageDrawable.getIntrinsicHeight();
				if (desiredHeight > 0) {
					final double desiredWidth = imageDrawable.getIntrinsicWidth();
					// Width is the available height times the image's width-to-height ratio, plus
					// horizontal padding. The height spec is passed through unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (((maxHeight * desiredWidth) / desiredHeight) + 0.5) + padding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// The desired height was zero or unknown so just squeeze the image into what we have
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Neither height nor width match anything
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// The image didn't load (missing or empty src attribute?) so just squeeze the image into what we have
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
