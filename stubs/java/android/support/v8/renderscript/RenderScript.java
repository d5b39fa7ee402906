/*
 * Small working replacement of the support RenderScript library (android.support.v8.renderscript),
 * written from the app's calls in ImageProcessing.blurImage: a context for the allocations and the
 * blur script. The work is done in Java, so there is nothing to hold or release.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

	private RenderScript() {
	}

	public static RenderScript create(Context context) {
		return new RenderScript();
	}

	/**
	 * Does nothing, unlike RenderScript, which releases the context.
	 */
	public void destroy() {
	}
}
