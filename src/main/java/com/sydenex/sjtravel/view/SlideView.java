/*
 * A LinearLayout with a Context-only constructor and no added behavior.
 */
package com.sydenex.sjtravel.view;

import android.content.Context;
import android.widget.LinearLayout;

public class SlideView extends LinearLayout {

	public SlideView(Context context) {
		super(context);
	}
}
