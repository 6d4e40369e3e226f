/*
 * Keeps a started foreground service alive for one journey. A start intent with the START action
 * saves the journey id to JourneyLocationStore, shows an ongoing notification, and registers the
 * service itself as the listener for location fixes. Each fix is delivered on the main looper and
 * appended to the store under that id. onDestroy unsubscribes, so later fixes are not recorded.
 * The store is the only state the service shares with the rest of the app.
 */
package com.obladex.visualetvendedores;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/** Runs in the foreground while a journey is tracked and appends every location fix to the store. */
public class JourneyLocationService extends Service implements LocationListener {
    private static final String CHANNEL_ID = "journey_location";
    /**
     * This is the minimum time between updates passed to the platform; the distance filter is
     * zero, so a fix is delivered no matter how little the device moved.
     */
    private static final long INTERVAL_MS = 60_000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing, and START_NOT_STICKY keeps the system
        // from restarting the service with a null intent after killing it.
        if (intent != null && "fisherman.journey.START".equals(intent.getAction())) {
            JourneyLocationStore.start(this, intent.getStringExtra("journey_id"));
            startForeground(1, notification());
            // GPS needs fine location; coarse alone gets the network provider's fixes.
            boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            locationManager().requestLocationUpdates(
                fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, INTERVAL_MS, 0, this, Looper.getMainLooper()
            );
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        JourneyLocationStore.append(this, location);
    }

    // Abstract before API 30.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onDestroy() {
        // Without this the location manager keeps calling the destroyed service; the tests check
        // that a fix sent after destroy is not stored.
        locationManager().removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private LocationManager locationManager() {
        return (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    private Notification notification() {
        // Channels exist only from API 26, and creating one again with an existing id does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            );
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build();
    }
}
