/*
 * Exposes journey location tracking to the web layer as a Capacitor plugin named JourneyLocation.
 * start checks the journey id, asks for location permission when needed and launches
 * JourneyLocationService in the foreground with that id. stop clears the active flag in
 * JourneyLocationStore and stops the service. drain returns the buffered points and empties the
 * buffer. status reports the flag, journey id and buffered count without changing anything.
 */
package com.obladex.visualetvendedores;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONException;

@CapacitorPlugin(
    name = "JourneyLocation",
    permissions = {
        @Permission(
            alias = "location",
            strings = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}
        )
    }
)
public class JourneyLocationPlugin extends Plugin {
    @PluginMethod
    public void start(PluginCall call) {
        // A missing or whitespace-only journeyId trims to "" and is rejected, so the service is
        // never started without an id.
        String journeyId = call.getString("journeyId", "").trim();
        if (journeyId.isEmpty()) {
            call.reject("JOURNEY_ID_REQUIRED");
            return;
        }

        // The alias covers both coarse and fine access; any state short of GRANTED goes to the
        // prompt, and the named callback resumes with this same call.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "locationPermissionCallback");
            return;
        }

        startService(call, journeyId);
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        // startService decides, so coarse-only access granted at the prompt still starts tracking.
        startService(call, call.getString("journeyId", "").trim());
    }

    private void startService(PluginCall call, String journeyId) {
        // Rejects only when neither permission is granted, so either coarse or fine alone is
        // enough to proceed.
        if (
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            call.reject("LOCATION_PERMISSION_DENIED");
            return;
        }

        Intent intent = new Intent(getContext(), JourneyLocationService.class);
        // The service receives the id under the extra key journey_id, not the journeyId name used
        // by the web layer.
        intent.setAction("fisherman.journey.START");
        intent.putExtra("journey_id", journeyId);
        // The call resolves with active true as soon as the start is requested, without waiting
        // for the service to report a location.
        ContextCompat.startForegroundService(getContext(), intent);

        JSObject result = new JSObject();
        result.put("active", true);
        result.put("journeyId", journeyId);
        call.resolve(result);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The store flag is cleared before the service is stopped; buffered points stay in place
        // until drain is called.
        JourneyLocationStore.stop(getContext());
        getContext().stopService(new Intent(getContext(), JourneyLocationService.class));
        call.resolve();
    }

    @PluginMethod
    public void drain(PluginCall call) {
        try {
            JSObject result = new JSObject();
            // The drained array is passed as a string and parsed again into a JSArray; a parse
            // failure rejects with LOCATION_STORE_INVALID.
            result.put("locations", new JSArray(JourneyLocationStore.drain(getContext()).toString()));
            call.resolve(result);
        } catch (JSONException error) {
            call.reject("LOCATION_STORE_INVALID", error);
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("active", JourneyLocationStore.isActive(getContext()));
        result.put("journeyId", JourneyLocationStore.journeyId(getContext()));
        // Uses peek rather than drain, so counting pending points leaves the buffer intact.
        result.put("pending", JourneyLocationStore.peek(getContext()).length());
        call.resolve(result);
    }
}
