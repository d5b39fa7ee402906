/*
 * Runs an Android Service that receives location fixes from TencentLocationManager and publishes
 * them through static fields any class can read. onCreate starts updates at admin-area level, with
 * a 30000 ms interval. A fix whose coordinates differ from the previous one updates latitude and
 * longitude. While the city is still unknown, such a fix may also trigger an HTTP lookup whose
 * JSON reply fills city, city_id and cityJsonObject. onDestroy removes the listener, and bound
 * clients reach the instance through LocalBinder.
 */
package com.sydenex.sjtravel.view;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravelmodel.Common;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements
        TencentLocationListener {

    /**
     * These are static, so the latest fix outlives this instance and is shared with every reader
     * in the process. Each is 0 until the first successful fix.
     */
    public static double latitude = 0;
    public static double longitude = 0;

    /**
     * An empty string means no city yet; it gates the lookup in onLocationChanged.
     */
    public static String city = "";
    public static String city_id = "";
    public static JSONObject cityJsonObject = null;

    /**
     * Set true on the first changed fix. request_status is set true by any reply with error_code
     * 0, even one without a city.
     */
    public static Boolean location_status = false;
    public static Boolean request_status = false;

    private IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service through the
         * binder.
         */
        LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    protected TencentLocationManager mLocationManager;

    /**
     * Last coordinates seen; each new fix is compared with them so that unchanged fixes are
     * skipped.
     */
    public double latitude_bk = 0;
    public double longitude_bk = 0;

    /**
     * Counts changed fixes while the city is unknown. The && in onLocationChanged skips the
     * increment once a city is set.
     */
    private int clock = 0;
    
    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = TencentLocationManager
                .getInstance(LocationService.this);

        startLocation();
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error,
                                  String reason) {
        // The coordinates come from the manager's last known location, not from the location
        // argument.
        TencentLocation mLocation = mLocationManager.getLastKnownLocation();

        // 腾讯地图适配回调
        if (error == TencentLocation.ERROR_OK) {
            latitude = mLocation.getLatitude();
            longitude = mLocation.getLongitude();

            if( 
                    ( 
                      latitude != latitude_bk
                      ||
                      longitude != longitude_bk
                    ) 
                ){
                latitude_bk = latitude;
                longitude_bk = longitude;
                
                Log.e("onLocationChanged", "(latitude, longitude) => (" + latitude + ", " + longitude + ")");
                
                location_status = true;
                // Asks for the city only while it is still unknown, on the first changed fix and
                // every tenth after it (the clock counts changed fixes while the city is unknown).
                if( city.equals("") && clock++%10 == 0 ){
                    // With clock at 0, 10, 20 and so on the lookup runs; at 1 to 9 it does not.
                    getLocationCityInfo( latitude, longitude );
                }
            }
            
        }
        
    }
    
    @Override
    public void onStatusUpdate(String name, int status, String desc) {

    }
    
    private void getLocationCityInfo ( double latitude , double longitude){
        AsyncHttp.get(Common.BASE_URL  + "google/map/api?latitude="+latitude+"&longitude="+longitude , new BaseJsonHttpResponseHandler() {
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable
                    , String rawJsonData, Object errorResponse) {
                try {
                    // Rethrowing and catching at once only prints the failure. Nothing is retried,
                    // and city stays empty, so a later tenth changed fix asks again.
                    throw throwable;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJSONResponse, Object response) {
                Log.e( "onLocationChanged onSuccess" , rawJSONResponse );
                
                JSONObject jsonObject;
                
                try {
                    // The raw string is parsed here because parseResponse returns null, which
                    // leaves the response argument empty.
                    jsonObject = new JSONObject( rawJSONResponse );
                        if( 
                                jsonObject.has("error_code") && (
                        jsonObject.getInt("error_code") == 0 )
                        ){
                            request_status = true;
                            // These fields update only when both keys exist, so city and city_id
                            // are always set together.
                            if( jsonObject.has("city") && jsonObject.has("city_id") ){
                                city = jsonObject.getString("city");
                                city_id = jsonObject.getString("city_id");
                                cityJsonObject = jsonObject;
                                
                                Log.e("onLocationChanged", "get city" + city);
                            }
                              
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
            }

            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // Returning null skips the handler's own JSON parsing; onSuccess reads
                // rawJSONResponse instead.
                return null;
            }
        });
    }
    
    // 启动定位监听
    public void startLocation() {
        mLocationManager.requestLocationUpdates(request(), this);
    }

    // 关闭定位监听
    public void stopLocation() {
        mLocationManager.removeUpdates(this);
    }

    // 配置信息
    public TencentLocationRequest request() {
        return TencentLocationRequest.create()
                .setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA)
                .setInterval(30000);
    }

    @Override
    public void onDestroy() {
        // Removing updates before super.onDestroy stops callbacks to a service that is being torn
        // down. The static fields keep their last values.
        stopLocation();
        super.onDestroy();
    }
}
