/*
 * Tracks device orientation through the Android SensorManager and forwards changed readings to a
 * Handler. SensorUtil owns only the manager and one SensorListener. registerSensorListener must be
 * called before any reading arrives, and unregisterSensorListener removes that listener from every
 * sensor. Each orientation event is truncated to a set number of decimals, compared with the last
 * stored reading and stored. If a handler is set, the reading is also sent as a Message whose
 * Bundle holds "orientation", "x", "y" and "z".
 */
package com.sydenex.sjtravel.util;

import android.app.Activity;
import android.app.Service;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.math.BigDecimal;

public class SensorUtil {

	private SensorManager sensorManager = null;
	public SensorListener sensorListener = new SensorListener();

	/**
	 * A null handler is allowed; readings are then only stored and read back through
	 * getOrientation or getOrientations.
	 */
	public SensorUtil(Activity activity, Handler sensorHandler) {
		sensorManager = (SensorManager) activity
				.getSystemService(Service.SENSOR_SERVICE);
		
		if (sensorHandler != null) {
			setSensorHandler(sensorHandler);
		}
	}

	public void setSensorHandler(Handler sensorHandler) {
		sensorListener.setSensorHandler(sensorHandler);
	}

	public void setSensorPrecision(int sensorPrecision) {
		sensorListener.setSensorPrecision(sensorPrecision);
	}

	public void registerSensorListener(int SENSOR_TYPE, int SENSOR_DELAY_TYPE) {
		Sensor sensor = sensorManager.getDefaultSensor(SENSOR_TYPE);
		sensorManager.registerListener(sensorListener, sensor,SENSOR_DELAY_TYPE);
	}

	public void unregisterSensorListener() {
		sensorManager.unregisterListener(sensorListener);
	}

	public float getOrientation() {
		return sensorListener.getOrientation();
	}

	/**
	 * Returns the listener's own array, which is overwritten in place on each new reading, so a
	 * kept reference sees later values.
	 */
	public float[] getOrientations() {
		return sensorListener.getOrientations();
	}

	private class SensorListener implements SensorEventListener {

		private float orientation = 0;
		private float[] orientations = { 0, 0, 0 };

		private Handler sensorHandler = null;
		/**
		 * Number of decimal places kept in each value; 2 by default.
		 */
		private int sensorPrecision = 2;

		private boolean LISEN_ALL = false;

		public void setSensorHandler(Handler sensorHandler) {
			this.sensorHandler = sensorHandler;
		}

		public void setSensorPrecision(int sensorPrecision) {
			this.sensorPrecision = sensorPrecision;
		}

		public float getOrientation() {
			return orientation;
		}

		public float[] getOrientations() {
			return orientations;
		}
		
		/**
		 * ROUND_DOWN truncates toward zero, working on the float's exact binary value. At scale 2,
		 * 123.456f gives 123.45 and -1.239f gives -1.23.
		 */
		private float roundFloat(float number ,int scale , int RoundingMode){
			BigDecimal bd = new BigDecimal(number);
			return bd.setScale(scale,RoundingMode).floatValue();
		}

		private Message getOrientation(SensorEvent event) {
			
			Message message = null;
			
			// degree and x both come from values[0], so they always hold the same number.
			float degree = roundFloat(event.values[0], sensorPrecision , BigDecimal.ROUND_DOWN);
			float x = roundFloat(event.values[0], sensorPrecision , BigDecimal.ROUND_DOWN);
			float y = roundFloat(event.values[1], sensorPrecision , BigDecimal.ROUND_DOWN);
			float z = roundFloat(event.values[2], sensorPrecision , BigDecimal.ROUND_DOWN);
			
			// Skip unchanged values: all three axes when listening to all, otherwise only the heading
			if (( LISEN_ALL && orientations[0] == x 
					&& orientations[1] == y 
					&& orientations[2] == z ) 
					|| !LISEN_ALL 
					&& orientation == degree 
					) {
				// With LISEN_ALL false, only the heading is compared, so a change in y or z alone
				// is neither stored nor sent. Returning null tells onSensorChanged to send
				// nothing.
				return message;
			}
			
			// Stored values update even when no handler is set, so the getters stay current.
			orientation = degree;
			orientations[0] = x;
			orientations[1] = y;
			orientations[2] = z;
			
			if( sensorHandler != null ){
				Bundle map = new Bundle();  
		        map.putFloat("orientation", degree);  
		        map.putFloat("x", x);  
		        map.putFloat("y", y);  
		        map.putFloat("z", z);
		        // The Message carries no what code, so receivers must read its Bundle.
		        message = new Message();  
		        message.setData(map);
			}
			
			return message;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			int sensortype = event.sensor.getType();
			Message message = null;

			switch (sensortype) {
			case Sensor.TYPE_ACCELEROMETER:
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				break;
			// Only orientation events build a message; the other listed types fall through and
			// nothing is sent.
			case Sensor.TYPE_ORIENTATION:
				Log.e("SersorUtil onSensorChanged", "TYPE_ORIENTATION");
				message = getOrientation(event);
				break;
			case Sensor.TYPE_GYROSCOPE:
				break;
			case Sensor.TYPE_LIGHT:
				break;
			case Sensor.TYPE_PRESSURE:
				break;
			}

			if (sensorHandler != null && message != null) {
				sensorHandler.sendMessage(message);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sersor, int accuracy) {
			int sersortype = sersor.getType();

			switch (sersortype) {
			case Sensor.TYPE_ACCELEROMETER:
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				break;
			case Sensor.TYPE_ORIENTATION:
				Log.e("SersorUtil onAccuracyChanged", "TYPE_ORIENTATION "
						+ accuracy);
				break;
			case Sensor.TYPE_GYROSCOPE:
				break;
			case Sensor.TYPE_LIGHT:
				break;
			case Sensor.TYPE_PRESSURE:
				break;
			}
		}
	}

}
