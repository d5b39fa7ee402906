/*
 * Small working replacement of TileView (com.qozix.tileview), written from the app's calls: one
 * polyline on the map, its points in map pixels, drawn with the paint it was given.
 */
package com.qozix.tileview.paths;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class DrawablePath {

	private final List<double[]> points;
	private final Paint paint;

	public DrawablePath(List<double[]> points, Paint paint) {
		this.points = new ArrayList<double[]>(points);
		this.paint = paint;
	}

	/** Draws the line at the given map scale. */
	public void draw(Canvas canvas, double scale) {
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			float x = (float) (points.get(i)[0] * scale);
			float y = (float) (points.get(i)[1] * scale);
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
