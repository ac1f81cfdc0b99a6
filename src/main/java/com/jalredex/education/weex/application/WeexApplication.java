package com.jalredex.education.weex.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.jalredex.education.weex.module.AppModuleLogic;
import com.jalredex.education.weex.module.AppWebSocketModule;
import com.jalredex.education.weex.util.KeyStore;
import com.jalredex.education.weex.util.PermissionUtil;
import com.taobao.weex.WXSDKEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the Weex engine with the app's modules, which pages reach as "appModule" and "webSocket".
 */
public class WeexApplication extends Application {
    private static WeexApplication application;
    /** The activity in front, for code with no activity at hand. */
    private static Activity activity;

    public static WeexApplication getApplication() {
        return application;
    }

    public static void setActivity(Activity activity) {
        WeexApplication.activity = activity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        WXSDKEngine.initialize(this);
        WXSDKEngine.registerModule("appModule", AppModuleLogic.class);
        WXSDKEngine.registerModule("webSocket", AppWebSocketModule.class);
    }

    /**
     * Keeps the last known location under "location" for the pages, as {"latitude":..,"longitude":..}; nothing
     * without the coarse location permission.
     */
    public void initLocation() {
        if (!PermissionUtil.isGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            Map<String, Double> map = new HashMap<>();
            map.put("latitude", location.getLatitude());
            map.put("longitude", location.getLongitude());
            KeyStore.getInstance(this).put("location", new Gson().toJson(map));
        }
    }
}
