/*
 * Main trip screen: starts and binds GPSTripService, shows three distance counters held by the
 * service, and shows speed, accuracy, satellites and position from its last fix. Once bound,
 * onServiceConnected fills the static counter list and draws the stats. Broadcasts received
 * between onResume and onPause make the service report which event happened, and the matching
 * views are refreshed. Tapping a counter's number finishes this activity and opens Digital_input,
 * whose onPause starts a new GPSTrip carrying the typed distance and counter number. The new
 * counter row picks these up when it is built.
 */
package com.elviza.gpstrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.NumberFormat;
import java.util.Vector;

public class GPSTrip extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /* Class for calculate and show distance */

    public final static String EXTPARAMS_DISTANCE_DATA = "DistData";
    /**
     * Also carries the chosen counter back from Digital_input, where -1 means no counter is
     * changed.
     */
    public final static String EXTPARAMS_DISTANCE_COUNTER_NUMBER = "DistCounter";

    /**
     * Static, so the last fix read from the service is shared by every GPSTrip instance.
     */
    private static Location lastLocation = null;

    private GPSTripService mBoundService = null;

    /**
     * Static, so the list outlives an activity instance until onDestroy clears it, and
     * initCounters refills it only while it is empty. Each entry wraps a Counter obtained from the
     * service, so distances are kept while this screen is recreated.
     */
    private static final Vector<DistanceCounter> DistanceCounters = new Vector<DistanceCounter>();

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only for the binder of GPSTripService running in this process.
            // Counters are built here, not in onCreate, because they need the service's Counter
            // objects.
            mBoundService = ((GPSTripService.LocalBinder) service).getService();
            initCounters();
            update_stat_view();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Existing DistanceCounter entries keep their Counter references, but the receiver and
            // update_stat_view stop refreshing because both check for a bound service.
            mBoundService = null;
            android.widget.Toast.makeText(getBaseContext(), "Local service dissconnected", android.widget.Toast.LENGTH_SHORT).show();
        }

    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the bind completes are ignored, and the event kind is
            // read from the service rather than from the intent.
            if (mBoundService != null) {
                // DIST_UPDATE refreshes every counter and the stats. STAT_UPDATE refreshes the stats only.
                switch (mBoundService.GetBroadcastEvent()) {
                case GPSTripService.DIST_UPDATE:
                    if (mBoundService != null) {
                        for (int i = 0; i < DistanceCounters.size(); i++)
                            DistanceCounters.elementAt(i).updateView();
                        update_stat_view();
                    }
                    break;
                case GPSTripService.STAT_UPDATE:
                    update_stat_view();
                    break;
                }
            }
        }
    };

    /**
     * Static view references are reassigned by each onCreate, so they point at the views of the
     * most recently created instance.
     */
    static private TextView text = null;
    static private TextView accuracy_text = null;
    static private TextView speed_text = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        text = (TextView) findViewById(R.id.text_field);
        accuracy_text = (TextView) findViewById(R.id.accuracy_field);
        speed_text = (TextView) findViewById(R.id.speed_field);

        speed_text.setOnLongClickListener(this);

        // This only warns when GPS is off; the service is started either way.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }

        Intent svc = new Intent(this, GPSTripService.class);
        // Started as well as bound, so the service keeps running after this activity unbinds,
        // until the Exit menu item calls stopService.
        startService(svc);
        bindService(new Intent(this, GPSTripService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static list lets the next instance's initCounters rebuild the counters
        // against its own views.
        DistanceCounters.clear();
        unbindService(mConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter filters = new IntentFilter(GPSTripService.BROADCAST_ACTION);
        // The receiver is registered here and unregistered in onPause, so updates reach only a
        // visible screen; the loop below catches the counters up on return.
        this.registerReceiver(this.receiver, filters);
        if (Prefs.getScreenCtrl(this)) getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This is null before the first bind, and initCounters applies the minimum speed then;
        // here it picks up a value changed in Prefs.
        if (mBoundService != null) mBoundService.SetMinSpeed(Prefs.getMinSpeed(this));
        for (int i = 0; i < DistanceCounters.size(); i++) {
            DistanceCounters.elementAt(i).updateView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(this.receiver);
    }

    private void initCounters() {

        // This builds three counters, pairing service counters 0, 1 and 2 with their rows of
        // buttons. If no service is bound or the list already holds entries, nothing is rebuilt
        // and a toast shows the current size.
        if (mBoundService != null && DistanceCounters.size() == 0) {
            DistanceCounters.add(new DistanceCounter(mBoundService.getCounter(0), R.id.button_linenum1, R.id.button_back1, R.id.button_distance1, R.id.button_pause1));
            DistanceCounters.add(new DistanceCounter(mBoundService.getCounter(1), R.id.button_linenum2, R.id.button_back2, R.id.button_distance2, R.id.button_pause2));
            DistanceCounters.add(new DistanceCounter(mBoundService.getCounter(2), R.id.button_linenum3, R.id.button_back3, R.id.button_distance3, R.id.button_pause3));
            mBoundService.SetMinSpeed(Prefs.getMinSpeed(this));
        } else
            android.widget.Toast.makeText(getBaseContext(), "mBoundService is NULL!!! " + DistanceCounters.size(), android.widget.Toast.LENGTH_SHORT).show();

    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.gps_is_disabled).setCancelable(false).setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
            }
        }).setNegativeButton(R.string.no_label, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.settings:
            Intent settings = new Intent(this, Prefs.class);
            startActivity(settings);
            return true;

        case R.id.exit_trip:
            Intent svc = new Intent(this, GPSTripService.class);
            // Android keeps a service alive while it is started or bound. stopService ends the
            // started state, and finish leads to onDestroy, which unbinds, so the service can then
            // shut down.
            this.stopService(svc);
            finish();
            return true;

        case R.id.About:
            Intent about = new Intent(this, About.class);
            startActivity(about);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View arg0) {
    }

    /**
     * Ties one service Counter to its row of four views: number, back toggle, distance and pause
     * toggle. Clicks and long clicks on all four come here and are matched against the stored IDs,
     * and each handled event ends with updateView so the row mirrors the Counter.
     */
    public class DistanceCounter implements View.OnClickListener, View.OnLongClickListener {

        private ToggleButton back_Button;
        private TextView distance_Button;
        private ToggleButton pause_Button;
        private View num_Button;

        private GPSTripService.Counter Counter;
        private int NumButtonID;
        private int BackButtonID;
        private int DistanceButtonID;
        private int PauseButtonID;

        public DistanceCounter(GPSTripService.Counter iCounter, int id_num_button, int id_back_button, int id_distance_button, int id_pause_button) {

            Counter = iCounter;
            NumButtonID = id_num_button;
            BackButtonID = id_back_button;
            DistanceButtonID = id_distance_button;
            PauseButtonID = id_pause_button;

            num_Button = findViewById(NumButtonID);
            back_Button = (ToggleButton) findViewById(BackButtonID);
            distance_Button = (TextView) findViewById(DistanceButtonID);
            pause_Button = (ToggleButton) findViewById(PauseButtonID);

            num_Button.setOnClickListener(this);
            back_Button.setOnClickListener(this);
            distance_Button.setOnClickListener(this);
            pause_Button.setOnClickListener(this);

            num_Button.setOnLongClickListener(this);
            back_Button.setOnLongClickListener(this);
            distance_Button.setOnLongClickListener(this);
            pause_Button.setOnLongClickListener(this);

            // Apply a distance entered in Digital_input for this counter
            if (getIntent().getIntExtra(EXTPARAMS_DISTANCE_COUNTER_NUMBER, -1) == Counter.getNumber()) {
                // The string from Digital_input holds only digits, so the Float parse succeeds. A
                // manual entry sets both back and pause, and the extra is removed so rebuilding
                // the counters from the same intent does not apply it again.
                Counter.setDistance(new Float(getIntent().getStringExtra(EXTPARAMS_DISTANCE_DATA)));
                Counter.setBack(true);
                Counter.setPause(true);
                getIntent().removeExtra(EXTPARAMS_DISTANCE_COUNTER_NUMBER);
            }
            updateView();

        }

        public void onClick(View arg0) {

            // A short tap opens the keypad starting from 0. This activity finishes so that
            // Digital_input's onPause can start a fresh GPSTrip that reads the entry from its
            // intent.
            if (arg0.getId() == NumButtonID) {
                Intent i = new Intent(GPSTrip.this, Digital_input.class);
                i.putExtra(EXTPARAMS_DISTANCE_COUNTER_NUMBER, Counter.getNumber());
                i.putExtra(EXTPARAMS_DISTANCE_DATA, 0);
                startActivity(i);
                finish();
            } else if (arg0.getId() == BackButtonID) {
                Counter.invertBack();
            } else if (arg0.getId() == DistanceButtonID) {
                // The preference picks the gesture that resets. With long-press cleaning off, a
                // tap clears distance, back and pause; with it on, a tap only shows a hint and
                // onLongClick does the reset.
                if (!Prefs.isDistanceCleanByLongPress(GPSTrip.this, Counter.getNumber())) {
                    Counter.setDistance(0.0f);
                    Counter.setBack(false);
                    Counter.setPause(false);
                } else android.widget.Toast.makeText(getBaseContext(), R.string.clean_this_counter, android.widget.Toast.LENGTH_SHORT).show();
            } else if (arg0.getId() == PauseButtonID) {
                Counter.invertPause();
            }
            updateView();
        }

        public boolean onLongClick(View arg0) {
            // A long press opens the keypad prefilled with the current distance cut to an int, so
            // 12.7 becomes 12.
            if (arg0.getId() == NumButtonID) {
                Intent i = new Intent(GPSTrip.this, Digital_input.class);
                i.putExtra(EXTPARAMS_DISTANCE_COUNTER_NUMBER, Counter.getNumber());
                i.putExtra(EXTPARAMS_DISTANCE_DATA, (int) Counter.getDistance());
                startActivity(i);
                finish();
            } else if (arg0.getId() == BackButtonID) {
                Counter.invertBack();
            } else if (arg0.getId() == DistanceButtonID) {
                if (Prefs.isDistanceCleanByLongPress(GPSTrip.this, Counter.getNumber())) {
                    Counter.setDistance(0.0f);
                    Counter.setBack(false);
                    Counter.setPause(false);
                }
            } else if (arg0.getId() == PauseButtonID) {
                Counter.invertPause();
            } else return false;
            updateView();
            return true;
        }

        private void updateView() {
            NumberFormat f = NumberFormat.getInstance(java.util.Locale.getDefault());
            // With zero fraction digits the value is rounded for display, using NumberFormat's
            // default half-even mode: 12.5 shows as 12 and 12.7 as 13, unlike the truncation used
            // for the keypad.
            f.setMaximumFractionDigits(0);
            f.setMinimumFractionDigits(0);
            distance_Button.setText(f.format(Counter.getDistance()));
            back_Button.setChecked(Counter.getBack());
            pause_Button.setChecked(Counter.getPause());
        }
    }

    /**
     * A long press on the speed field is consumed without any action, so no click follows; other
     * views return false.
     */
    @Override
    public boolean onLongClick(View arg0) {
        switch (arg0.getId()) {
        case R.id.speed_field:
            return true;
        }
        return false;
    }

    private void update_stat_view() {

        if (mBoundService != null) {

            // Nothing below is drawn until the service has a location.
            lastLocation = mBoundService.getLocation();

            if (lastLocation != null) {

                final NumberFormat f = NumberFormat.getInstance(java.util.Locale.getDefault());

                // Speed is shown as a whole number, so 10 m/s becomes 36. The limit is then raised
                // to two places for accuracy and altitude, so 4.567 shows as 4.57.
                f.setMinimumFractionDigits(0);
                f.setMaximumFractionDigits(0);

                java.sql.Date d = new java.sql.Date(lastLocation.getTime());

                // m/s to km/h
                speed_text.setText(f.format(lastLocation.getSpeed() * 3.6));

                f.setMaximumFractionDigits(2);

                accuracy_text.setText(f.format(lastLocation.getAccuracy()));

                // The text shows satellites seen and used in the fix, the altitude, and the
                // latitude and longitude in degrees with decimal minutes. It ends with the fix
                // time, built from its millisecond timestamp in the default locale's format.
                text.setText("Sats: " + mBoundService.GetSatelliteCount() + "/" + mBoundService.GetSatelliteCountUsedInFix() + "   Alt: " + f.format(lastLocation.getAltitude()) + "\nLat: " + Location.convert(lastLocation.getLatitude(), Location.FORMAT_MINUTES) + "\nLng: " + Location.convert(lastLocation.getLongitude(), Location.FORMAT_MINUTES) + "\n" + d.toLocaleString());

                // Fewer than three satellites in the fix gives red, exactly three gives a custom
                // ARGB color, and four or more gives blue.
                View accuracy_row = findViewById(R.id.accuracy_row);

                // Row color by number of satellites used in fix
                if (mBoundService.GetSatelliteCountUsedInFix() < 3) accuracy_row.setBackgroundColor(Color.RED);
                else if (mBoundService.GetSatelliteCountUsedInFix() < 4) accuracy_row.setBackgroundColor(0xff906000);
                else accuracy_row.setBackgroundColor(Color.BLUE);

            }
        }
    }

}
