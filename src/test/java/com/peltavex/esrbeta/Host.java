package com.peltavex.esrbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import station.StationStandIn;

/** What the tests share: the station's stand-in, the network, and the app's main thread. */
final class Host {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in (once) with nothing stored, on its real clock and data. */
    static void station() {
        StationStandIn.start();
        StationStandIn.reset();
        StationStandIn.setTime(null);
        System.clearProperty("station.data");
    }

    /** Has the stand-in drop every request, as a lost connection does; Host.station() ends it. */
    static void stationDown() {
        System.setProperty("station.data", "stubs/none.json");
    }

    static void pref(String file, String key, String value) {
        app().getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static String pref(String file, String key) {
        return app().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    /** A user past the wizard, in the given language. */
    static void user(String lang) {
        app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("firstStart", false).commit();
        pref("Settings", "Lang", lang);
    }

    /** Wi-Fi, mobile data, or neither when both are false. */
    static void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
    }

    /** A device without a mobile radio, off Wi-Fi. */
    static void noMobileRadio() {
        network(false, false);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    private static NetworkInfo info(int type, boolean up) {
        return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(app(), cls));
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity that `from` started last, which must be of class `cls`. */
    static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the activity that `from` started last, which must be of class `cls`. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return open(cls, started(from, cls));
    }

    /** Runs the main thread, and its clock, until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            run(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main thread while the given real time passes, for what must not come. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the dialog shown last. */
    static void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        run(0);
    }

    /** Runs the main thread for the given time of its clock. */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Installs Picasso's provider, which a phone starts from the manifest and Robolectric does not. */
    static void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.peltavex.esrbeta.com.squareup.picasso");
    }

    /** Has the stand-in serve stubs/station.json with `key` set to the JSON array; clear station.data after. */
    static void stationData(String key, String array) {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/station.json")), StandardCharsets.UTF_8));
            File file = File.createTempFile("station", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), data.put(key, new JSONArray(array)).toString().getBytes(StandardCharsets.UTF_8));
            System.setProperty("station.data", file.getPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
