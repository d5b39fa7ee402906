package com.sydenex.sjtravel;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's toast, for a targetSdk 22 app: a LinearLayout holding the message, even when the text is
 * null, which the app's own toast (DingdingDialog.showToast) decorates. Robolectric's toast refuses a null
 * text and has no view. Registered for every test in robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowPhoneToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		// Built by hand rather than with the platform layout, so a null text still gives a view
		// holding a TextView.
		Toast toast = new Toast(context);
		toast.setDuration(duration);
		LinearLayout layout = new LinearLayout(context);
		TextView message = new TextView(context);
		message.setText(text);
		layout.addView(message);
		toast.setView(layout);
		return toast;
	}

	/** The texts of the latest toast shown. */
	static String latest() {
		// Gives the visible texts of the latest toast as a list string, for example "[缓存数据已清除]",
		// which is the form tests compare against.
		return AppHost.visibleTexts(ShadowToast.getLatestToast().getView()).toString();
	}
}
