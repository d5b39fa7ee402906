/*
 * Small working replacement of the support RenderScript library (android.support.v8.renderscript),
 * written from the app's calls: a blur of the input allocation into the output one, handed on to the
 * app's own stack blur (com.sydenex.sjtravel.util.FastBlur).
 */
package android.support.v8.renderscript;

import com.sydenex.sjtravel.util.FastBlur;

public class ScriptIntrinsicBlur {

	private float radius = 5;
	private Allocation input;

	private ScriptIntrinsicBlur() {
	}

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		return new ScriptIntrinsicBlur();
	}

	public void setRadius(float radius) {
		// Any radius is accepted, unlike RenderScript, which rejects values outside (0, 25].
		this.radius = radius;
	}

	public void setInput(Allocation input) {
		this.input = input;
	}

	public void forEach(Allocation out) {
		out.pixels = new FastBlur().doBlur(input.pixels, Math.max(1, Math.round(radius)), false);
	}
}
