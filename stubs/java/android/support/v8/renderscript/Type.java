/*
 * Small working replacement of the support RenderScript library (android.support.v8.renderscript),
 * written from the app's calls: the shape of an allocation, passed from getType() to createTyped().
 */
package android.support.v8.renderscript;

public class Type {

	final int width;
	final int height;

	Type(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
