/*
 * Stand-in for the AMap location SDK's AMapLocationClient (the real SDK locates through AMap's servers,
 * not reachable here): it takes the device's fixes from Android's LocationManager (GPS and/or network
 * as the option's mode says; the last known fix first, then each update) and fills the address of each
 * fix - province, city, city code, district, area code, street and number - from the nearest street
 * number of the place list (PlaceList). Fixes reach the listener on the main thread; as with the SDK,
 * no fix comes before the time locating takes from the start (FIRST_FIX_MS).
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.services.core.PlaceList;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    /** Time from startLocation to the first fix. */
    public static final long FIRST_FIX_MS = 1000;
    private long firstFixDue;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private LocationListener updates;
    private boolean started;
    private long lastFixTime = Long.MIN_VALUE;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Takes effect at the next startLocation. */
    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option == null ? new AMapLocationClientOption() : option;
    }

    public void startLocation() {
        stopLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (manager != null) {
            AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
            if (mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
            for (int i = providers.size() - 1; i >= 0; i--) {
                if (!manager.isProviderEnabled(providers.get(i))) {
                    providers.remove(i);
                }
            }
        }
        if (providers.isEmpty()) {
            fail(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES, "定位失败，定位服务未开启");
            return;
        }
        try {
            Location last = null;
            for (String provider : providers) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                    last = fix;
                }
            }
            started = true;
            firstFixDue = SystemClock.uptimeMillis() + FIRST_FIX_MS;
            if (!locatesOnce() || last == null) {
                updates = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        schedule(location);
                    }
                };
                for (String provider : providers) {
                    manager.requestLocationUpdates(provider, option.getInterval(), 0f, updates, Looper.getMainLooper());
                }
            }
            if (last != null) {
                schedule(last);
            }
        } catch (SecurityException e) {
            stopLocation();
            fail(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限");
        }
    }

    public void stopLocation() {
        started = false;
        mainHandler.removeCallbacksAndMessages(null);
        if (updates != null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(updates);
            updates = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** Gives the fix now, or when the first fix is due. */
    private void schedule(final Location fix) {
        long wait = firstFixDue - SystemClock.uptimeMillis();
        if (wait <= 0) {
            deliver(fix);
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deliver(fix);
            }
        }, wait);
    }

    private void deliver(Location fix) {
        // A fix older than one already given (the last known one after an update) is dropped.
        if (!started || fix.getTime() < lastFixTime) {
            return;
        }
        lastFixTime = fix.getTime();
        AMapLocation location = new AMapLocation(fix);
        if (option.isNeedAddress()) {
            PlaceList.Place place = PlaceList.nearestAddress(fix.getLatitude(), fix.getLongitude());
            if (place != null) {
                location.setProvince(place.province);
                location.setCity(place.city);
                location.setCityCode(place.cityCode);
                location.setDistrict(place.district);
                location.setAdCode(place.adCode);
                location.setStreet(place.street);
                location.setStreetNum(place.number);
            }
        }
        if (locatesOnce()) {
            stopLocation();
        }
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    private boolean locatesOnce() {
        // OnceLocationLatest is treated like OnceLocation: the first fix delivered ends locating,
        // whereas AMap's SDK waits for the most accurate fix of its first few seconds.
        return option.isOnceLocation() || option.isOnceLocationLatest();
    }

    private void fail(final int code, final String info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AMapLocation location = new AMapLocation("lbs");
                location.setErrorCode(code);
                location.setErrorInfo(info);
                location.setLocationDetail(info);
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }
}
