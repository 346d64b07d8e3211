/*
 * Robolectric tests that drive GPSTrip, its keypad, settings and about screens against a real
 * GPSTripService, feeding it simulated GPS fixes and satellite status. Each test first creates the
 * service through service(), so that a bind from an activity reaches it, and then launches
 * activities with start(). Helpers that push fixes or satellite status also advance the main
 * looper, so callbacks have run before the asserts. Counters are read through
 * service().getCounter(i), with zero-based indexes, while the buttons are numbered from one.
 * tearDown destroys every activity and the service a test built.
 */
package com.elviza.gpstrip;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GPSTripTest {

    private Application app;
    private ShadowLocationManager gps;
    /**
     * Built lazily by service() and set back to null by a test that destroys it itself, so that
     * tearDown does not destroy it twice.
     */
    private ServiceController<GPSTripService> service;
    /**
     * Every activity started through start(), kept so that tearDown can destroy it; tests remove
     * an entry when they destroy a finished GPSTrip early.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // GPS is on by default, so launching GPSTrip shows no "GPS disabled" dialog unless a test
        // turns it off.
        gps.setProviderEnabled(GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Activities go first, so they are gone before the service they may be bound to is
        // destroyed.
        for (ActivityController<?> c : activities) c.destroy();
        if (service != null) service.destroy();
    }

    /** The host's part: creates the real service and hands its binder to bindService. */
    private GPSTripService service() {
        if (service == null) {
            service = Robolectric.buildService(GPSTripService.class).create();
            // Registers the real service's binder for its component, so a bindService call from an
            // activity connects to this same instance rather than to none.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSTripService.class), service.get().onBind(null));
        }
        return service.get();
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        service();
        // setup() runs the activity through create, start and resume; the service already exists,
        // so a bind made during those steps can reach it.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        activities.add(c);
        // Runs tasks already posted to the main looper, such as a service connection, without
        // moving the clock.
        idle(0);
        return c.get();
    }

    private GPSTrip launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest's launcher entry is GPSTrip before the test depends on it.
        assertEquals(GPSTrip.class.getName(), launcher.getComponent().getClassName());
        return start(GPSTrip.class, launcher);
    }

    /** The activity that the app started last, checked to be of the given class. */
    private Intent next(Class<?> type) {
        // Each call consumes one recorded start, so a second call returns the start after it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Location fix(double lat, float speed) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(10);
        l.setSpeed(speed);
        l.setAccuracy(4.567f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        // Advances the clock by 1001 ms, so callbacks delayed by up to a second have run before
        // the caller asserts.
        idle(1001);
        return l;
    }

    private void satellites(int seen, int used) {
        GnssStatus.Builder b = new GnssStatus.Builder();
        // Adds satellites numbered 1 to seen; only the first used of them are flagged as used in
        // the fix, so satellites(5, 3) reports 5 seen and 3 used.
        for (int i = 0; i < seen; i++) b.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < used, false, 0, false, 0);
        gps.simulateGnssStatus(b.build());
        idle(0);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(android.app.Activity a, int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked();
    }

    private static int rowColor(GPSTrip a) {
        return ((ColorDrawable) a.findViewById(R.id.accuracy_row).getBackground()).getColor();
    }

    @Test
    public void startShowsTheServicesCountersAndKeepsTheScreenOn() {
        // Saved keys use zero-based counter numbers: "distance0" feeds button_distance1 and
        // "pause1" feeds button_pause2.
        app.getSharedPreferences(GPSTripService.SETTINGS_STRING, 0).edit().putFloat("distance0", 1234.0f).putBoolean("pause1", true).commit();
        GPSTrip a = launch();

        assertEquals(GPSTripService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // 1234 m is shown rounded to whole metres with a grouping separator.
        assertEquals("1,234", text(a, R.id.button_distance1));
        assertEquals("0", text(a, R.id.button_distance2));
        assertTrue(checked(a, R.id.button_pause2));
        assertFalse(checked(a, R.id.button_back1));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void gpsOffAsksToOpenTheLocationSettings() {
        gps.setProviderEnabled(GPS_PROVIDER, false);
        GPSTrip a = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gps_is_disabled), shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog and starts no activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // A second launch shows the dialog again, because GPS is still off.
        a = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void fixesAddToCountersTakeOffWhenBackAndSkipPaused() {
        GPSTrip a = launch();
        service().getCounter(1).setBack(true);
        service().getCounter(1).setDistance(500);
        service().getCounter(2).setPause(true);
        Location from = fix(50, 5);
        Location to = fix(50.001, 5);
        // The expected step is the straight distance between the two fixes, about 111 m for 0.001
        // degrees of latitude.
        float d = from.distanceTo(to);

        assertEquals(d, service().getCounter(0).getDistance(), 0.01);
        // A counter with back set starts at 500 and loses the step, so it shows 500 - d, rounded.
        assertEquals(500 - d, service().getCounter(1).getDistance(), 0.01);
        // A paused counter stays at exactly zero.
        assertEquals(0, service().getCounter(2).getDistance(), 0);
        assertEquals(String.valueOf(Math.round(d)), text(a, R.id.button_distance1));
        assertEquals(String.valueOf(Math.round(500 - d)), text(a, R.id.button_distance2));
    }

    @Test
    public void slowFixesAddNothingAndUnderOneMetreIsCarried() {
        launch();
        fix(50, 5);
        // 0.1 m/s is 0.36 km/h, below the default minimum of 1 km/h, so nothing is added; the
        // later asserts show that this fix still becomes the point the next step is measured from.
        fix(50.001, 0.1f); // slower than 1 km/h
        assertEquals(0, service().getCounter(0).getDistance(), 0);

        Location from = fix(50.001 + 0.000006, 5); // about 0.67 m
        // One step of about 0.67 m adds nothing yet.
        assertEquals(0, service().getCounter(0).getDistance(), 0);
        Location to = fix(50.001 + 0.000012, 5);
        // The second step brings the held distance to about 1.33 m, so both steps are added
        // together and the total is twice one step.
        assertEquals(from.distanceTo(to) * 2, service().getCounter(0).getDistance(), 0.01);
    }

    @Test
    public void statusPanelShowsTheFixAndTheSatellites() {
        GPSTrip a = launch();
        // A first fix reported while there is no last known location does not seed the trip, as
        // the distance assert further down shows.
        gps.simulateGnssStatusFirstFix(500); // no last known location yet
        idle(0);
        Location seed = new Location(GPS_PROVIDER);
        seed.setLatitude(50);
        seed.setLongitude(10);
        gps.setLastKnownLocation(GPS_PROVIDER, seed);
        // With a last known location present, the first fix seeds the trip, so the next real fix
        // adds the distance from seed to that fix.
        gps.simulateGnssStatusFirstFix(1000);
        satellites(5, 3);
        assertEquals(5, service().GetSatelliteCount());
        assertEquals(3, service().GetSatelliteCountUsedInFix());

        Location l = fix(50.001, 10);
        assertEquals(seed.distanceTo(l), service().getCounter(0).getDistance(), 0.01);
        // The speed of 10 m/s is shown as 10 × 3.6 = 36 km/h.
        assertEquals("36", text(a, R.id.speed_field));
        // An accuracy of 4.567 m is shown rounded to two decimals.
        assertEquals("4.57", text(a, R.id.accuracy_field));
        // Latitude is shown as degrees and minutes: 50.001 degrees gives 50 and 0.001 × 60 = 0.06
        // minutes.
        assertTrue(text(a, R.id.text_field).startsWith("Sats: 5/3   Alt: 0\nLat: 50:0.06"));
        // Three satellites used falls between the red case (two used) and the blue case (four
        // used) of the next test, and gives this colour.
        assertEquals(0xff906000, rowColor(a));
    }

    @Test
    public void accuracyRowIsRedUnderThreeSatellitesAndBlueFromFour() {
        GPSTrip a = launch();
        fix(50, 5);
        satellites(6, 2);
        // The row colour follows only the used count: the six seen satellites do not matter.
        assertEquals(Color.RED, rowColor(a));
        satellites(6, 4);
        assertEquals(Color.BLUE, rowColor(a));
    }

    @Test
    public void backAndPauseToggleAndADistancePressClearsTheCounter() {
        GPSTrip a = launch();
        service().getCounter(0).setDistance(77);
        a.findViewById(R.id.button_back1).performClick();
        // A click and a long click both toggle, so a long click turns pause on just as a click
        // does.
        a.findViewById(R.id.button_pause1).performLongClick();
        assertTrue(service().getCounter(0).getBack() && checked(a, R.id.button_back1));
        assertTrue(service().getCounter(0).getPause() && checked(a, R.id.button_pause1));
        // Pressing again either way toggles back and pause off.
        a.findViewById(R.id.button_back1).performLongClick();
        a.findViewById(R.id.button_pause1).performClick();
        assertFalse(service().getCounter(0).getBack() || checked(a, R.id.button_back1));
        assertFalse(service().getCounter(0).getPause() || checked(a, R.id.button_pause1));

        a.findViewById(R.id.button_back1).performClick();
        // A short press on the distance clears the counter to 0 and also turns its back flag off.
        a.findViewById(R.id.button_distance1).performClick();
        assertEquals(0, service().getCounter(0).getDistance(), 0);
        assertFalse(service().getCounter(0).getBack() || checked(a, R.id.button_back1));
        assertEquals("0", text(a, R.id.button_distance1));
    }

    @Test
    public void cleanByLongPressIgnoresAShortPress() {
        // The suffix is the zero-based counter number, so this setting governs button_distance2,
        // which is counter 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Distance_CleanByLongPress_1", true).commit();
        GPSTrip a = launch();
        service().getCounter(1).setDistance(77);
        service().getCounter(0).setDistance(77);
        // On a counter that needs a long press, a short press only shows a hint toast and keeps
        // the distance.
        a.findViewById(R.id.button_distance2).performClick();
        assertEquals(app.getString(R.string.clean_this_counter), ShadowToast.getTextOfLatestToast());
        assertEquals(77, service().getCounter(1).getDistance(), 0);
        // Counter 0 keeps the default, which clears on a short press, so a long press changes
        // nothing.
        a.findViewById(R.id.button_distance1).performLongClick();
        assertEquals(77, service().getCounter(0).getDistance(), 0);
        a.findViewById(R.id.button_distance1).performClick();
        assertEquals(0, service().getCounter(0).getDistance(), 0);
        a.findViewById(R.id.button_distance2).performLongClick();
        assertEquals(0, service().getCounter(1).getDistance(), 0);
    }

    /** Presses the keys, then lets Digital_input pause as Android does when it finishes. */
    private Intent keypad(Intent open, int... keys) {
        ActivityController<Digital_input> c = Robolectric.buildActivity(Digital_input.class, open).setup();
        for (int key : keys) c.get().findViewById(key).performClick();
        // Finishing the keypad should start GPSTrip with the result, which next() checks and
        // returns.
        c.pause().stop().destroy();
        return next(GPSTrip.class);
    }

    @Test
    public void keypadSetsTheCounterOnOk() {
        GPSTrip a = launch();
        service().getCounter(2).setDistance(12.9f);
        // A long press on a line number opens the keypad for that counter and finishes GPSTrip.
        a.findViewById(R.id.button_linenum3).performLongClick();
        assertTrue(a.isFinishing());
        Intent open = next(Digital_input.class);
        // The finished GPSTrip is destroyed so that a fresh one receives the keypad's intent.
        activities.remove(0).destroy();

        // The keypad starts from the counter's whole metres, 12 from 12.9; pressing 3 appends a
        // digit, giving 123.
        Intent back = keypad(open, R.id.dig_3, R.id.dig_ok);
        GPSTrip b = start(GPSTrip.class, back);
        assertEquals(123, service().getCounter(2).getDistance(), 0);
        // After the counter is set from the keypad, both back and pause are expected to be on.
        assertTrue(service().getCounter(2).getBack() && service().getCounter(2).getPause());
        assertEquals("123", text(b, R.id.button_distance3));
    }

    @Test
    public void keypadDigitRulesAndNoReturnsNothing() {
        GPSTrip a = launch();
        a.findViewById(R.id.button_linenum1).performClick();
        Intent open = next(Digital_input.class);
        activities.remove(0).destroy();
        ActivityController<Digital_input> c = Robolectric.buildActivity(Digital_input.class, open).setup();
        Digital_input k = c.get();
        // The keypad opens at "0" for an empty counter.
        assertEquals("0", text(k, R.id.digital_input_content));
        int[] keys = {R.id.dig_0, R.id.dig_7, R.id.dig_1, R.id.dig_2, R.id.dig_3, R.id.dig_4, R.id.dig_5, R.id.dig_6};
        for (int key : keys) k.findViewById(key).performClick();
        // A leading 0 is dropped, the next digits are appended, and a sixth digit is ignored, so
        // input stops at six digits.
        assertEquals("712345", text(k, R.id.digital_input_content));
        k.findViewById(R.id.dig_del).performClick();
        assertEquals("71234", text(k, R.id.digital_input_content));
        k.findViewById(R.id.dig_del).performLongClick();
        // A long press on delete resets the input to "0".
        assertEquals("0", text(k, R.id.digital_input_content));
        k.findViewById(R.id.dig_9).performClick();
        k.findViewById(R.id.dig_del).performClick();
        // Deleting the only digit leaves "0" rather than an empty field.
        assertEquals("0", text(k, R.id.digital_input_content));
        c.destroy();

        Intent back = keypad(open, R.id.dig_4, R.id.dig_no);
        // "No" returns -1 as the counter number, so GPSTrip changes no counter.
        assertEquals(-1, back.getIntExtra(GPSTrip.EXTPARAMS_DISTANCE_COUNTER_NUMBER, 0));
        start(GPSTrip.class, back);
        assertEquals(0, service().getCounter(0).getDistance(), 0);
    }

    @Test
    public void settingsOpenAndApplyWhenGPSTripResumes() {
        GPSTrip a = launch();
        assertTrue(shadowOf(a).clickMenuItem(R.id.settings));
        Prefs p = start(Prefs.class, next(Prefs.class));
        // Preference defaults are written when the settings screen opens, which is why "min_speed"
        // reads "1" after this.
        assertTrue(((CheckBoxPreference) p.findPreference("screenCtrl")).isChecked());
        assertFalse(((CheckBoxPreference) p.findPreference("Distance_CleanByLongPress_2")).isChecked());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("min_speed", null));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("screenCtrl", false).putString("min_speed", "3.6").commit();
        // Settings are applied when GPSTrip resumes, so a pause and resume picks up the edited
        // values.
        activities.get(0).pause().resume();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fix(50, 5);
        // 0.9 m/s is 3.24 km/h, which passes the old 1 km/h minimum but not the new 3.6 km/h, so
        // nothing is added.
        fix(50.001, 0.9f); // counts at 1 km/h, not at 3.6 km/h
        assertEquals(0, service().getCounter(0).getDistance(), 0);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("min_speed", "fast").commit();
        // A minimum speed that does not parse falls back to 1 km/h.
        assertEquals(1, Prefs.getMinSpeed(app), 0);
    }

    @Test
    public void aboutShowsTheAboutText() {
        GPSTrip a = launch();
        assertTrue(shadowOf(a).clickMenuItem(R.id.About));
        About about = start(About.class, next(About.class));
        assertEquals(app.getString(R.string.about_text), text(about, R.id.about_content));
    }

    @Test
    public void exitStopsTheServiceAndCloses() {
        GPSTrip a = launch();
        assertTrue(shadowOf(a).clickMenuItem(R.id.exit_trip));
        // Exit stops the service explicitly rather than only unbinding from it.
        assertEquals(GPSTripService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void notificationRunsWithTheServiceAndOpensGPSTrip() {
        service();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the id R.string.local_service_started as soon as the
        // service is created.
        Notification n = shadowOf(nm).getNotification(R.string.local_service_started);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(GPSTrip.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
        service = null;
        // Destroying the service removes its notification; service is set to null first so
        // tearDown does not destroy it twice.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void countersAreSavedAndRestored() {
        service().getCounter(1).setDistance(42.5f);
        service().getCounter(1).setBack(true);
        service().getCounter(1).setPause(true);
        // Destroying the service saves the counters, and creating a new one restores them from the
        // saved settings.
        service.destroy();
        service = Robolectric.buildService(GPSTripService.class).create();
        assertEquals(42.5f, service.get().getCounter(1).getDistance(), 0);
        assertTrue(service.get().getCounter(1).getBack() && service.get().getCounter(1).getPause());
        // Counters that were not changed come back with their defaults.
        assertFalse(service.get().getCounter(0).getBack());
    }
}
