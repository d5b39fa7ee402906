/*
 * Small working replacement of TileView (com.qozix.tileview), written from the app's calls: a view
 * over a large image, given in coordinates of the full-size image (setSize). It draws the image's
 * tiles (256 px squares, named by column and row, read from assets) of its detail level over the
 * detail level's sample image, then the paths, then the markers: child views placed at map
 * coordinates by their anchor (a fraction of their own size, e.g. -0.5/-1 puts the bottom centre on
 * the point). One finger pans, two fingers zoom, and taps reach the markers.
 */
package com.qozix.tileview;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.qozix.tileview.paths.DrawablePath;

public class TileView extends ViewGroup {

	private static final int TILE_SIZE = 256;

	private int mapWidth;
	private int mapHeight;
	private double scale = 1;
	private double minScale = 0.5;
	private double maxScale = 2;
	/** The detail level: its scale, its tile asset pattern with %col% and %row%, and its sample image. */
	private float levelScale = 1;
	private String tilePattern;
	private String samplePath;
	private Bitmap sample;
	/** The tiles drawn last time, by asset path (null when the asset could not be read). */
	private Map<String, Bitmap> tiles = new HashMap<String, Bitmap>();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<DrawablePath> paths = new ArrayList<DrawablePath>();
	private final ScaleGestureDetector scaleDetector;
	private final int touchSlop;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean panning;
	private boolean pointersChanged;

	public TileView(Context context) {
		super(context);
		setWillNotDraw(false);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeWidth(8);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setColor(0xFF3F51B5);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scaleAround(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/** The size of the full image, which is the coordinate space of markers and paths. */
	public void setSize(int width, int height) {
		mapWidth = width;
		mapHeight = height;
		requestLayout();
	}

	public void addDetailLevel(float scale, String tilePattern, String downsample) {
		levelScale = scale;
		this.tilePattern = tilePattern;
		samplePath = downsample;
		destroy();
	}

	/** The default anchor of markers; the app gives every marker its own anchor, so none is kept. */
	public void setMarkerAnchorPoints(float x, float y) {
	}

	public void setScaleLimits(double min, double max) {
		minScale = min;
		maxScale = max;
		setScale(scale);
	}

	/** Tiles are drawn as soon as they are read, without a fade-in, so there is nothing to switch. */
	public void setTransitionsEnabled(boolean enabled) {
	}

	/** Redraws the tiles that are in view. */
	public void refresh() {
		invalidate();
	}

	/** Lets go of the tile and sample bitmaps; they are read again when next drawn. */
	public void destroy() {
		tiles.clear();
		sample = null;
		invalidate();
	}

	public View addMarker(View view, double x, double y, float anchorX, float anchorY) {
		addView(view, new MarkerParams(x, y, anchorX, anchorY));
		return view;
	}

	/** Removes a marker; does nothing for null or a view that is not on the map. */
	public void removeMarker(View view) {
		if (view != null && view.getParent() == this) {
			removeView(view);
		}
	}

	/** Removes a path; does nothing for null or a path that is not on the map. */
	public void removePath(DrawablePath path) {
		if (paths.remove(path)) {
			invalidate();
		}
	}

	public double getScale() {
		return scale;
	}

	/** Zooms about the centre of the view, within the scale limits. */
	public void setScale(double scale) {
		scaleAround(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/** Scrolls so that the map point is at the top left of the view. */
	public void slideTo(double x, double y) {
		scrollTo((int) Math.round(x * scale), (int) Math.round(y * scale));
	}

	/** Scrolls so that the map point is at the centre of the view. */
	public void moveToAndCenter(double x, double y) {
		scrollTo((int) Math.round(x * scale - getWidth() / 2.0), (int) Math.round(y * scale - getHeight() / 2.0));
	}

	/** The same move as moveToAndCenter: moves are made at once, without animation. */
	public void slideToAndCenter(double x, double y) {
		moveToAndCenter(x, y);
	}

	/** The paint of the paths drawn after this; it may be changed before each drawPath. */
	public Paint getPathPaint() {
		return pathPaint;
	}

	/** Adds a line through the map points, drawn with a copy of the path paint as it is now. */
	public DrawablePath drawPath(List<double[]> points) {
		DrawablePath path = new DrawablePath(points, new Paint(pathPaint));
		paths.add(path);
		invalidate();
		return path;
	}

	private void scaleAround(double newScale, float focusX, float focusY) {
		newScale = Math.max(minScale, Math.min(maxScale, newScale));
		double x = (getScrollX() + focusX) / scale;
		double y = (getScrollY() + focusY) / scale;
		scale = newScale;
		requestLayout();
		invalidate();
		scrollTo((int) Math.round(x * scale - focusX), (int) Math.round(y * scale - focusY));
	}

	/** Keeps the view over the map. */
	@Override
	public void scrollTo(int x, int y) {
		int maxX = Math.max(0, (int) (mapWidth * scale) - getWidth());
		int maxY = Math.max(0, (int) (mapHeight * scale) - getHeight());
		super.scrollTo(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		measureChildren(widthSpec, heightSpec);
		setMeasuredDimension(resolveSize((int) (mapWidth * scale), widthSpec),
				resolveSize((int) (mapHeight * scale), heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			MarkerParams p = (MarkerParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = (int) Math.round(p.x * scale + p.anchorX * w);
			int top = (int) Math.round(p.y * scale + p.anchorY * h);
			child.layout(left, top, left + w, top + h);
		}
		scrollTo(getScrollX(), getScrollY());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (tilePattern == null) {
			return;
		}
		if (sample == null) {
			sample = readAsset(samplePath);
		}
		if (sample != null) {
			canvas.drawBitmap(sample, null, new RectF(0, 0, (float) (mapWidth * scale), (float) (mapHeight * scale)), bitmapPaint);
		}
		// A tile covers TILE_SIZE / levelScale map pixels; only the tiles in view are drawn and kept.
		double tileOnScreen = TILE_SIZE / levelScale * scale;
		int lastCol = (int) Math.min(Math.ceil(mapWidth * levelScale / TILE_SIZE), (getScrollX() + getWidth()) / tileOnScreen + 1);
		int lastRow = (int) Math.min(Math.ceil(mapHeight * levelScale / TILE_SIZE), (getScrollY() + getHeight()) / tileOnScreen + 1);
		Map<String, Bitmap> shown = new HashMap<String, Bitmap>();
		for (int row = (int) (getScrollY() / tileOnScreen); row < lastRow; row++) {
			for (int col = (int) (getScrollX() / tileOnScreen); col < lastCol; col++) {
				String name = tilePattern.replace("%col%", String.valueOf(col)).replace("%row%", String.valueOf(row));
				Bitmap tile = tiles.containsKey(name) ? tiles.get(name) : readAsset(name);
				shown.put(name, tile);
				if (tile != null) {
					float left = (float) (col * tileOnScreen);
					float top = (float) (row * tileOnScreen);
					float size = (float) (scale / levelScale);
					canvas.drawBitmap(tile, null, new RectF(left, top, left + tile.getWidth() * size, top + tile.getHeight() * size), bitmapPaint);
				}
			}
		}
		tiles = shown;
		for (DrawablePath path : paths) {
			path.draw(canvas, scale);
		}
	}

	private Bitmap readAsset(String name) {
		try {
			InputStream in = getContext().getAssets().open(name);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		scaleDetector.onTouchEvent(e);
		return super.dispatchTouchEvent(e);
	}

	/** Takes the gesture from the markers once it moves past the touch slop or a second finger comes down. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = e.getX();
			downY = lastY = e.getY();
			panning = false;
			break;
		case MotionEvent.ACTION_MOVE:
			panning |= Math.abs(e.getX() - downX) > touchSlop || Math.abs(e.getY() - downY) > touchSlop;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			panning = true;
			break;
		}
		return panning;
	}

	/** Pans by the finger's movement; a change in the number of fingers starts the movement afresh. */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && !pointersChanged && !scaleDetector.isInProgress()) {
			scrollBy((int) (lastX - e.getX()), (int) (lastY - e.getY()));
		}
		pointersChanged = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP;
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}

	private static class MarkerParams extends LayoutParams {

		final double x;
		final double y;
		final float anchorX;
		final float anchorY;

		MarkerParams(double x, double y, float anchorX, float anchorY) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.x = x;
			this.y = y;
			this.anchorX = anchorX;
			this.anchorY = anchorY;
		}
	}
}
