/*
 * Plain stand-in for the JPush base activity (cn.jpush.android.api.InstrumentedActivity), written from
 * the app's calls: an ordinary Activity with nothing added.
 */
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
