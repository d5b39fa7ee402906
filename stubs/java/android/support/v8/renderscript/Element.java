/*
 * Small working replacement of the support RenderScript library (android.support.v8.renderscript),
 * written from the app's calls: the element kind of an allocation. Only RGBA, 8 bits a channel, is used.
 */
package android.support.v8.renderscript;

public class Element {

	private Element() {
	}

	public static Element U8_4(RenderScript rs) {
		return new Element();
	}
}
