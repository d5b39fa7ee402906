package com.sydenex.sjtravel.makeramen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sydenex.sjtravel.R;

/**
 * An ImageView drawn, background and drawable alike (a bitmap, a ColorDrawable or any other),
 * inside rounded corners of riv_corner_radius, or inside a circle (an oval in a non-square view)
 * when no radius is given.
 */
public class RoundedImageView extends ImageView {

	private float cornerRadius;
	private final Path clipPath = new Path();
	private final RectF bounds = new RectF();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		// A missing attribute gives 0, which selects the circle/oval clip.
		cornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, 0);
		a.recycle();
	}

	@Override
	public void draw(Canvas canvas) {
		// Recomputed on every draw, so the clip follows size changes.
		bounds.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		if (cornerRadius > 0) {
			clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
		} else {
			clipPath.addOval(bounds, Path.Direction.CW);
		}
		// save/restore keeps the clip from staying on the canvas for whatever is drawn after this
		// view.
		canvas.save();
		canvas.clipPath(clipPath);
		super.draw(canvas);
		canvas.restore();
	}
}
