/*
 * Small working replacement of the support RenderScript library (android.support.v8.renderscript),
 * written from the app's calls: a block of pixels, held as an ARGB_8888 bitmap, that a script reads
 * or writes and that copyTo() puts into a bitmap of the same size.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

	public static final int USAGE_SCRIPT = 1;

	public static enum MipmapControl {
		MIPMAP_NONE
	}

	private final Type type;
	/** The pixels; null until a script writes a typed allocation. */
	Bitmap pixels;

	private Allocation(Type type, Bitmap pixels) {
		this.type = type;
		this.pixels = pixels;
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
		return new Allocation(new Type(b.getWidth(), b.getHeight()), b.copy(Bitmap.Config.ARGB_8888, false));
	}

	public static Allocation createTyped(RenderScript rs, Type type) {
		return new Allocation(type, null);
	}

	public Type getType() {
		return type;
	}

	public void copyTo(Bitmap b) {
		// Unlike RenderScript, a typed allocation has no pixels here until a script writes it.
		int[] row = new int[type.width * type.height];
		pixels.getPixels(row, 0, type.width, 0, 0, type.width, type.height);
		b.setPixels(row, 0, type.width, 0, 0, type.width, type.height);
	}
}
