/*
 * Drives the JourneyLocation plugin end to end under Robolectric. post writes a call into the
 * WebView's androidBridge message handler the way the web layer would, and answer polls the last
 * evaluated script until Capacitor's reply with that callback id appears. Robolectric does not run
 * started services, so tests build JourneyLocationService from the recorded start intent and feed
 * it fixes through the shadow LocationManager. The static counter calls numbers both callback ids
 * and fix times. Replies are compared with single quotes so expected strings need no escaping.
 */
package com.obladex.visualetvendedores;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

/** The web layer's part: its calls posted to the bridge's message handler, Capacitor's answers read back and printed. */
@RunWith(RobolectricTestRunner.class)
public class JourneyLocationTest {
    /**
     * This is the expected stored point, with format slots for latitude, accuracy and journey id.
     * Longitude matches the value deliver always sets. The capture time is the epoch start because
     * no fix sets a wall-clock time, and an unset accuracy formats as null.
     */
    private static final String POINT = "{'latitude':%s,'longitude':-58.38,'accuracy':%s,'captured_at':'1970-01-01T00:00:00.000Z','source':'android_background','journey_id':'%s'}";
    private static int calls;
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity launch() {
        // Gives the bridge a current WebView package to inspect, as a device would have.
        PackageInfo webView = new PackageInfo(); // as a device has it
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a call (options in single quotes) and returns the answer's callbackId text. */
    private static String post(MainActivity activity, String method, String options) {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            ("{'callbackId':'" + ++calls + "','pluginId':'JourneyLocation','methodName':'" + method + "','options':" + options + "}").replace('\'', '"')
        );
        // For example, the third call posts callbackId 3 and returns the text "callbackId":"3"
        // that answer searches for. Quotes are swapped after the message is built, so options must
        // not contain an apostrophe meant literally.
        return "\"callbackId\":\"" + calls + "\"";
    }

    /** Reads the answer from window.Capacitor.fromNative(answer), prints it, and returns its data or error in single quotes. */
    private static String answer(MainActivity activity, String callbackId) throws Exception {
        // The plugin answers asynchronously, so each round idles the main looper to let the queued
        // script evaluation run, for at most about five seconds in all.
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (script != null && script.contains(callbackId)) {
                System.out.println(script);
                // The script wraps the reply in one call, so the JSON lies between the first
                // opening parenthesis and the final character.
                JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                // A failed call yields the error object, so rejections such as a missing journey
                // id are compared the same way as results.
                return String.valueOf(answer.opt(answer.getBoolean("success") ? "data" : "error")).replace('"', '\'');
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    private static String call(MainActivity activity, String method, String options) throws Exception {
        return answer(activity, post(activity, method, options));
    }

    /** The platform hands the service a fix, a minute after the one before. */
    private static void deliver(String provider, double latitude, Float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(-58.38);
        // Because this shares the counter with post, each fix's elapsed time is a whole number of
        // minutes later than any fix before; for example, the fifth increment gives 300 seconds.
        fix.setElapsedRealtimeNanos(60_000_000_000L * ++calls);
        if (accuracy != null) {
            fix.setAccuracy(accuracy);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartRegistersThePlugin() {
        assertNotNull(launch().getBridge().getPlugin("JourneyLocation"));
    }

    @Test
    public void journeyThroughTheBridge() throws Exception {
        MainActivity activity = launch();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // A blank id is trimmed to empty and rejected before any service starts.
        assertEquals("{'message':'JOURNEY_ID_REQUIRED'}", call(activity, "start", "{'journeyId':' '}"));
        assertEquals("{'active':true,'journeyId':'j1'}", call(activity, "start", "{'journeyId':' j1 '}"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("fisherman.journey.START", started.getAction());
        assertEquals("j1", started.getStringExtra("journey_id"));
        // Android's part: it creates the started service, and the GPS gives a fix.
        Robolectric.buildService(JourneyLocationService.class, started).create().startCommand(0, 1);
        // No accuracy is set, so the stored point has null accuracy.
        deliver(GPS_PROVIDER, 1, null);

        assertEquals("{'active':true,'journeyId':'j1','pending':1}", call(activity, "status", "{}"));
        call(activity, "stop", "{}");
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        // Stopping clears the active journey but keeps its points until they are drained.
        assertEquals("{'active':false,'journeyId':'','pending':1}", call(activity, "status", "{}"));
        assertEquals("{'locations':[" + String.format(POINT, 1, null, "j1") + "]}", call(activity, "drain", "{}"));
        // Drain hands back the points and empties the store.
        assertEquals(0, JourneyLocationStore.peek(app).length());
    }

    @Test
    public void startAfterThePromptTrimsAndNeedsOneLocationPermission() throws Exception {
        // With nothing granted the call is rejected and no service start is recorded.
        assertEquals("{'message':'LOCATION_PERMISSION_DENIED'}", startAfterPrompt());
        assertNull(shadowOf(app).getNextStartedService());
        // Coarse access alone is enough to start.
        startAfterPrompt(ACCESS_COARSE_LOCATION);
        assertNotNull(shadowOf(app).getNextStartedService());
        // Grants stay on the application, so this prompt ends with both permissions granted.
        assertEquals("{'active':true,'journeyId':'j2'}", startAfterPrompt(ACCESS_FINE_LOCATION));
        assertEquals("j2", shadowOf(app).getNextStartedService().getStringExtra("journey_id"));
    }

    /** Calls start with " j2 ", and the user grants these permissions at the prompt. */
    private String startAfterPrompt(String... granted) throws Exception {
        MainActivity activity = launch();
        String callbackId = post(activity, "start", "{'journeyId':' j2 '}");
        // The plugin requests permissions asynchronously, so this waits up to about five seconds
        // for the request to reach the activity.
        for (int tries = 0; shadowOf(activity).getLastRequestedPermission() == null && tries < 500; tries++) {
            Thread.sleep(10);
        }
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(granted);
        // The results mirror what is actually granted now, as the platform would report after the
        // prompt.
        int[] results = new int[request.requestedPermissions.length];
        for (int index = 0; index < results.length; index++) {
            results[index] = app.checkSelfPermission(request.requestedPermissions[index]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return answer(activity, callbackId);
    }

    @Test
    public void serviceRecordsNetworkFixesUntilDestroyedWithCoarseAccess() {
        // Without fine access the service picks the network provider, so only network fixes reach
        // it.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        Intent start = new Intent(app, JourneyLocationService.class).setAction("fisherman.journey.START").putExtra("journey_id", "j3");
        ServiceController<JourneyLocationService> service = Robolectric.buildService(JourneyLocationService.class, start).create().startCommand(0, 1);
        // Start must post the foreground notification and record j3 as the active journey.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("j3", JourneyLocationStore.isActive(app) ? JourneyLocationStore.journeyId(app) : null);
        deliver(NETWORK_PROVIDER, 1.5, 20f);
        deliver(NETWORK_PROVIDER, 2, null);
        service.destroy();
        // This fix is sent after destroy, so with updates removed it is never stored.
        deliver(NETWORK_PROVIDER, 3, null);
        String points = "[" + String.format(POINT, 1.5, 20, "j3") + "," + String.format(POINT, 2, null, "j3") + "]";
        assertEquals(points, JourneyLocationStore.peek(app).toString().replace('"', '\''));
    }

    @Test
    public void storeKeepsTheLast720Points() {
        // Appends 721 fixes with latitudes 0 through 720; with a cap of 720 the oldest, latitude
        // 0, is dropped and latitude 1 comes first.
        for (int latitude = 0; latitude <= 720; latitude++) {
            Location fix = new Location(GPS_PROVIDER);
            fix.setLatitude(latitude);
            JourneyLocationStore.append(app, fix);
        }
        assertEquals(720, JourneyLocationStore.peek(app).length());
        assertEquals(1, JourneyLocationStore.peek(app).optJSONObject(0).optInt("latitude"));
    }
}
