/*
 * Finds the device's city and asks WeatherManager for weather there, by two routes: a
 * fused-location fix that is reverse-geocoded over HTTP, and an IP lookup. onCreate builds and
 * connects a Google Play services client and starts a background HandlerThread. onConnected reads
 * the last known fix once a location permission is held, and each start intent with a true
 * "request" extra posts run() to the background thread. run() reloads city data, handles a fix
 * when the client is connected, then always starts the IP lookup. Both routes store their results
 * in PrefsStore, and every HTTP callback runs on an OkHttp worker thread rather than on the
 * handler thread.
 */
package com.brivanix.shadowsocks.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.brivanix.shadowsocks.Analytics;
import com.brivanix.shadowsocks.CityLocationLoader;
import com.brivanix.shadowsocks.WeatherManager;
import com.brivanix.shadowsocks.entity.CityANDIdBean;
import com.brivanix.shadowsocks.entity.CityNameBean;
import com.brivanix.shadowsocks.entity.IPBean;
import com.brivanix.shadowsocks.util.NetworkUtil;
import com.brivanix.shadowsocks.util.PrefsStore;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MyLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, Runnable {
    /**
     * Built from the runtime class's simple name; only the onStartCommand log uses it.
     */
    private final String tag = getClass().getSimpleName();
    private GoogleApiClient client;
    /**
     * Written both by onConnected on the main thread and by run() on the background thread.
     */
    private Location lastLocation;
    /**
     * Bound to the looper of the background thread started in onCreate, so run() and the location
     * read it does stay off the main thread.
     */
    private Handler handler;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
        Log.v(tag, "onStartCommand");
        // A START_STICKY restart can deliver a null intent, and the null check skips it, so a
        // restarted service posts nothing until a new intent arrives with request=true.
        if(intent != null && intent.getBooleanExtra("request", false)) {
            handler.post(this);
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // connect() is asynchronous, so onConnected arrives later; that is why run() checks
        // isConnected() before it reads a fix.
        client = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        client.connect();
        // onCreate always runs before onStartCommand, so handler is set before onStartCommand
        // posts to it.
        HandlerThread hThread = new HandlerThread("background");
        hThread.start();
        handler = new Handler(hThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        client.disconnect();
        // quitSafely lets messages that are already due finish; delayed ones are dropped.
        handler.getLooper().quitSafely();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without fine or coarse permission granted at runtime, the method returns before it reads
        // a fix.
        if ((ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
        } else {
            return;
        }
        if ((ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            // The cached fix can be null, for example when no fix has been taken yet; a null fix
            // leaves preferences unchanged.
            lastLocation =
                    LocationServices.FusedLocationApi.getLastLocation(client);
            if (lastLocation != null) {
                handleLocation(lastLocation);
            }
        } else {
            return;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        //do nothing
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        //do nothing
    }

    private void fetchIpLocation() {
        // Plain HTTP GET; the JSON reply is mapped onto IPBean.
        final String ipApi = "http://ip-api.com/json";
        Log.v("ip", "ip:" + ipApi);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request httpRequest = new Request.Builder().url(ipApi).build();
        okHttpClient.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure is only reported to Analytics, and the stored IP values stay
                // as they were.
                Analytics.getInstance(MyLocationService.this)
                        .sendEvent("取IP地址", "失败");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
                try {
                    // A reply that is not JSON throws JsonSyntaxException and a reply of the wrong
                    // shape throws IllegalStateException; both are swallowed below, so nothing is
                    // saved.
                    IPBean ipBean = gson.fromJson(response.body().string(), IPBean.class);
                    if (ipBean != null) {
                        PrefsStore.saveIp(MyLocationService.this, ipBean.getQuery());
                        PrefsStore.saveIpLocation(MyLocationService.this, ipBean.getLat(), ipBean.getLon());
                        PrefsStore.saveCityName(MyLocationService.this, ipBean.getCity());
                        // Weather is requested for the IP-derived coordinates and city name.
                        WeatherManager.getInstance().requestWeather(ipBean.getLat(), ipBean.getLon(),
                                MyLocationService.this, false, 5,
                                ipBean.getCity());
                    }
                } catch (IllegalStateException | JsonSyntaxException parseErr) {
                    //do nothing
                }
            }
        });
    }

    @Override
    public void run() {
        new CityLocationLoader(this).load();
        // The fix is read only while client.isConnected() returns true; otherwise only the IP path updates
        // the city.
        if(client.isConnected()) {
            lastLocation =
                    LocationServices.FusedLocationApi.getLastLocation(client);
            if (lastLocation != null) {
                handleLocation(lastLocation);
            }
        }
        // The IP lookup runs whether or not a fix was handled, so both routes can save a city
        // name, and whichever reply is processed last wins in PrefsStore.
        fetchIpLocation();
    }
    /**
     * Stores the fix first. Unless the fix is marked failed or the network is down, it then
     * reverse-geocodes the fix by language: "en" queries OpenWeatherMap's current-weather endpoint
     * for a city name and id, and every other language queries Google's geocoding API in that
     * language. A usable reply saves the city and requests weather for the fix's coordinates.
     */
    private void handleLocation(Location lastLocation) {
        double longitude = lastLocation.getLongitude();
        double latitude = lastLocation.getLatitude();
        Log.e("longtitude", "" + longitude);
        Log.e("latitude", "" + latitude);
        // Coordinates are saved before any check, so a fix marked as failed is stored too.
        PrefsStore.saveLocation(this, latitude,
                longitude);
        // a latitude of Double.MIN_VALUE is treated as a failed fix
        if (("" + Double.MIN_VALUE).equals("" + lastLocation.getLatitude())) {
            PrefsStore.setAutoLocateSuccess(this, false);
            Analytics.getInstance(this).sendEvent("自动定位失败new", "" + Double.MIN_VALUE);
        } else if (!NetworkUtil.isNetworkAvailable(this)) {
            Analytics.getInstance(this).sendEvent("自动定位失败new", "没有网");
        } else {
            // Only the language code, such as "en", picks the route; the region part of the locale
            // plays no part.
            String language = Locale.getDefault().getLanguage();
            if ("en".equals(language)) {
                // %1s and %2s are string conversions with a minimum width of 1, so each double
                // appears in its toString form, for example 31.23. replaceAll then strips any
                // spaces from the URL.
                String weather_url = String.format("https://api" + ".openweathermap.org/data/2.5/weather?lat=%1s&lon=%2s&mode=json&units=metric&appid=YOUR_OPENWEATHERMAP_APP_ID", latitude, longitude);
                // Captured for the callback, whose `this` is the anonymous Callback and not the
                // service.
                final Context service = this;
                weather_url = weather_url.replaceAll(" ", "");
                OkHttpClient okHttpClient = new OkHttpClient();
                Request httpRequest = new Request.Builder().url(weather_url).build();
                okHttpClient.newCall(httpRequest).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {

                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        Log.e("current_location", response.body().toString());
                        Gson gson = new Gson();
                        try {
                            // A body that fails to parse is swallowed in the catch below; a null
                            // bean only sends an analytics event.
                            CityANDIdBean cityANDIdBean = gson.fromJson(response.body().string(), CityANDIdBean.class);
                            if (cityANDIdBean != null) {
                                String currentCity = cityANDIdBean.getName();
                                Analytics.getInstance(service).sendEvent("定位的城市", currentCity);
                                int id = cityANDIdBean.getId();
                                PrefsStore.saveCityName(service, currentCity);
                                PrefsStore.saveCityId(service, id);
                                WeatherManager.getInstance().requestWeather(latitude, longitude,
                                        service, false, 5,
                                        currentCity);
                                Analytics.getInstance(service).sendEvent("自动定位请求天气new", "成功");
                                // The first-entry event fires on every success while isFirstEnter
                                // holds, because nothing here clears that flag.
                                if(PrefsStore.isFirstEnter(service)) {
                                    Analytics.getInstance(service).sendEvent("第一次进入new","所有数据加载成功");
                                }
                            } else {
                                    Analytics.getInstance(service).sendEvent("自动定位请求天气new", "cityANDIdBean==null");
                            }
                        } catch (JsonSyntaxException parseError) {
                        }
                    }
                });
            } else {
                // The coordinates are joined into latlng by string concatenation, and the device
                // language code asks for localized names.
                String weather_url = "https://maps.googleapis" +
                        ".com/maps/api/geocode/json?latlng=" +
                        latitude + "," + longitude + "&sensor=false&language="+language;
                Log.v("weather_url", "weather_url:" + weather_url);
                final Context service = this;
                OkHttpClient client = new OkHttpClient();
                Request httpRequest =  new Request.Builder()
                        .url(weather_url)
                        .build();
                client.newCall(httpRequest).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {

                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        int cItem = 5;
                        Gson gson = new Gson();
                        try {
                            CityNameBean cityNameBean = gson.fromJson(response.body().string(), CityNameBean.class);
                            // Only the first result is used, and only when the result list is
                            // non-empty.
                            if (cityNameBean != null && cityNameBean.getResults().size() > 0) {
                                List<CityNameBean.ResultsBean.AddressComponentsBean> addressBeans = cityNameBean.getResults().get(0).getAddress_components();
                                if (addressBeans.size() > 2) {
                                    // cItem - 3 is index 2, the third address component, which is
                                    // why the size > 2 guard comes first; its short name is saved
                                    // as the city.
                                    String city = addressBeans.get(cItem-3).getShort_name();
                                    PrefsStore.saveCityName(service, city);
                                    PrefsStore.saveCityId(service, cItem);
                                    WeatherManager.getInstance().requestWeather(latitude, longitude, service,
                                            false, 5, city);
                                    Analytics.getInstance(service).sendEvent("自动定位请求天气new", "成功");
                                    if(PrefsStore.isFirstEnter(service)) {
                                        Analytics.getInstance(service).sendEvent("第一次进入new","所有数据加载成功");
                                    }
                                }
                            }

                        } catch (IllegalStateException | JsonSyntaxException parseError) {

                        }
                    }
                });
            }
            // Runs right after the request is enqueued, so the time marks when the lookup started,
            // not when a reply arrived.
            PrefsStore.saveLocationTime(this, System.currentTimeMillis());
        }
    }
}
