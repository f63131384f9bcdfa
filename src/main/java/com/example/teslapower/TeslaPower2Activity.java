/*
 * Shows a Bluetooth device's readings and sends it commands. onCreate checks the adapter, asks for
 * Bluetooth and location access and starts discovery; onStart binds BleService and onResume
 * registers one receiver for scan and link broadcasts. When discovery finds the device name stored
 * in preferences, the receiver asks the service to connect. Link broadcasts then set the Bluetooth
 * icon, and data broadcasts reach parseData, which cuts 17-byte packets out of each chunk and
 * keeps a split one in the static piecesArr. updateHexData turns each packet into the TDS digits,
 * readings, blinking icons and tank animation, while the static sendBle carries button commands
 * and a 30-second poll.
 */
package com.example.teslapower;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.Timer;
import java.util.TimerTask;

public class TeslaPower2Activity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = "WAVE_TAG";
    /**
     * Request code checked in onRequestPermissionsResult to pick out the answer to the
     * fine-location request.
     */
    private static final int PERMISSION_REQUEST_CODE = 121;
    /**
     * Request code passed when the app's settings page is opened because the permission can no
     * longer be asked for in-app.
     */
    private static final int REQUEST_PERMISSION_SETTING = 122;
    /**
     * Holds a packet split across two data chunks: parseData fills it from the front when a chunk
     * ends mid-packet and from the back when the rest arrives, then decodes it. Being static, it
     * outlives any single activity instance.
     */
    public static double[] piecesArr = new double[17];
    /**
     * Packet size: two start-marker bytes, the thirteen values updateHexData reads at indices 2 to
     * 14, and two end-marker bytes.
     */
    private static final int DATA_LEN = 17;
    /**
     * True only after an ACTION_STATE_CONNECTED broadcast; onClick uses it to choose between
     * disconnecting and connecting.
     */
    private static boolean BLE_STATE = false;
    /**
     * Flipped on each on/off press to alternate the command sent; it follows button presses, not
     * any state reported by the device, and being static it survives recreating the activity.
     */
    private static boolean ON_OFF = false;
    Animation blink;
    Animation blink_long;
    private TextView model_number;
    private ImageView ble_icon, menu_drawer;
    private Context context;
    private Button update_tds_btn;
    private Button on_off_btn;
    private Button reset_btn;
    private SeekBar seekBarTds;
    private TextView temp_value;
    private TextView hrs_value;
    private TextView tds_value;
    private TextView first_level, second_level, third_level, fourth_level;
    private ImageView service_icon;
    private ImageView purifying_icon;
    private TextView aflush_icon_txt;
    ActionBarDrawerToggle actionBarDrawerToggle;
    BluetoothAdapter bluetoothAdapter;
    SharedPreferences sharedPreferences;
    /**
     * The tank level tankRunnable draws next, cycling 1, 2, 3, 4 and back to 1.
     */
    int count = 1;
    NavigationView navigationView;
    DrawerLayout drawer_layout;
    View menu_ble, menu_model;
    /**
     * deviceName is read from preferences in onCreate; deviceAddress is set only when discovery
     * reports that name, and the Bluetooth icon's connect path reuses it.
     */
    private String deviceName, deviceAddress;
    /**
     * Set by the first decoded packet so the device's TDS limit seeds the seek bar once, and later
     * packets don't undo the user's slider changes.
     */
    private boolean firstTdsSetLimit = false;
    /**
     * Guards increasingTankStart so repeated motor-on packets don't queue extra copies of
     * tankRunnable.
     */
    private boolean tankFilling = false;
    // Seven-segment patterns (segments a-g) for digits 0-9
    private final int[][] segmentList = {{1, 1, 1, 1, 1, 1, 0},  // 0
            {0, 1, 1, 0, 0, 0, 0}, // 1
            {1, 1, 0, 1, 1, 0, 1}, // 2
            {1, 1, 1, 1, 0, 0, 1}, // 3
            {0, 1, 1, 0, 0, 1, 1}, // 4
            {1, 0, 1, 1, 0, 1, 1}, // 5
            {1, 0, 1, 1, 1, 1, 1}, // 6
            {1, 1, 1, 0, 0, 0, 0}, // 7
            {1, 1, 1, 1, 1, 1, 1}, // 8
            {1, 1, 1, 0, 0, 1, 1}, // 9
    };
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread
     * building the activity, the main thread, which lets tankRunnable change views.
     */
    Handler handler = new Handler();
    Runnable tankRunnable;
    /**
     * Static so the static sendBle, called from the timer thread, can reach it; null until
     * onServiceConnected stores it.
     */
    private static BleService bleService;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w102);

        Log.e(TAG, "ONCREATE w102");
        context = this;

        blink = AnimationUtils.loadAnimation(this, R.anim.blink);
        blink_long = AnimationUtils.loadAnimation(this, R.anim.blink_long);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        checkBluetooth();
        if (bluetoothAdapter == null) return; // checkBluetooth() finished the screen
        enableBluetooth();
        // Must run before the listeners, the seek bar setup, scanDevices and the drawer toggle,
        // all of which use the view fields it fills.
        getViewIds();
        onClickListeners();
        setNavigationItemClickListeners();

        // Mirrors the slider into tds_value as it moves; nothing is sent to the device until the
        // update button is pressed.
        seekBarTds.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tds_value.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The device name read here is what the ACTION_FOUND branch of deviceBroadcastReceiver
        // compares each discovered name against.
        sharedPreferences = getSharedPreferences(SplashActivity.SHARED_PREF_NAME, MODE_PRIVATE);
        deviceName = sharedPreferences.getString("W103_BLE", "");
        String modelNumber = sharedPreferences.getString(ModelActivity.MODEL_NUMBER, "");
        if (deviceName.equals("")) toast("Device Name Empty");
        else {
            toast(deviceName);
        }
        model_number.setText(modelNumber);

        timer = new Timer(); //At this line a new Thread will be created
        // Runs on the Timer's own thread, so it only calls the static sendBle and touches no
        // views.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Poll command; while the service is not yet bound the write throws and sendBle
                // swallows it, so early polls are dropped.
                sendBle("#c$");
            }
        };
        //2 sec delay, then every 30 sec
        timer.schedule(timerTask, 2000, 30 * 1000L);

        // Draws one more bar each second: count 1 shows one bar, 2 two, 3 three, 4 all four and
        // resets to 1. The runnable reposts itself until increasingTankStop removes it.
        tankRunnable = new Runnable() {
            @Override
            public void run() {

                if (count == 1) {
                    oneLevel();
                    count++;
                } else if (count == 2) {
                    twoLevel();
                    count++;
                } else if (count == 3) {
                    threeLevel();
                    count++;
                } else if (count == 4) {
                    fourLevel();
                    count = 1;
                }
                handler.postDelayed(tankRunnable, 1 * 1000);

            }
        };

        // Discovery may start before the service is bound; a match found then is skipped by the
        // receiver's bleService null check.
        scanDevices();
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer_layout, R.string.open, R.string.close);
        drawer_layout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    /**
     * Closes the screen when there is no Bluetooth adapter; finish() does not stop onCreate, so
     * the caller returns straight after.
     */
    public void checkBluetooth() {
        if (bluetoothAdapter == null) {
            toast("Bluetooth Not Found");
            finish();
        }
    }

    /**
     * The enable prompt is started without waiting for its answer, so callers such as scanDevices
     * carry on at once. The location request is made only on the branch where Bluetooth is already
     * on.
     */
    public void enableBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            Intent startBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(startBluetoothIntent);
        } else {
            requestLocationPermission();
        }
    }

    /**
     * Asks only if fine location is not yet granted; Android needs it for discovery to deliver
     * ACTION_FOUND results, and the answer arrives in onRequestPermissionsResult.
     */
    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Location permission is granted");
            } else if (permissions.length > 0) { // empty when a second ask cancels itself
                // False once the user has chosen not to be asked again, in which case Grant opens
                // the app's settings page instead of asking once more.
                boolean requestingallowed = shouldShowRequestPermissionRationale(permissions[0]);
                new AlertDialog.Builder(this)
                        .setMessage("GPS Permissions Required For This App To Run")
                        .setCancelable(false)
                        .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (requestingallowed) {
                                    requestLocationPermission();
                                } else {
                                    toast("Requesting permission declined");
                                    Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    appSettingsIntent.setData(uri);
                                    startActivityForResult(appSettingsIntent, REQUEST_PERMISSION_SETTING);
                                    // This screen finishes as soon as the settings page is opened.
                                    finish();
                                }
                            }
                        })
                        .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        }
    }

    private void getViewIds() {
        navigationView = findViewById(R.id.navigationview);
        drawer_layout = findViewById(R.id.drawer_layout);
        menu_drawer = findViewById(R.id.menu_drawer);
        menu_ble = findViewById(R.id.menu_ble);
        menu_model = findViewById(R.id.menu_model);
        model_number = findViewById(R.id.model_number);
        ble_icon = findViewById(R.id.ble_image);
        update_tds_btn = findViewById(R.id.update_tds_btn);
        seekBarTds = findViewById(R.id.seekBarTds);
        on_off_btn = findViewById(R.id.on_off_btn);
        reset_btn = findViewById(R.id.reset_btn);
        temp_value = findViewById(R.id.temp_value);
        hrs_value = findViewById(R.id.hrs_value);
        tds_value = findViewById(R.id.tds_value);
        service_icon = findViewById(R.id.service_icon);
        purifying_icon = findViewById(R.id.purifying_icon);
        aflush_icon_txt = findViewById(R.id.aflush_icon_txt);
        first_level = findViewById(R.id.first_level);
        second_level = findViewById(R.id.second_level);
        third_level = findViewById(R.id.third_level);
        fourth_level = findViewById(R.id.fourth_level);
    }

    /**
     * The activity is the single click listener for these views; onClick tells them apart by id.
     */
    private void onClickListeners() {
        menu_drawer.setOnClickListener(this);
        ble_icon.setOnClickListener(this);
        update_tds_btn.setOnClickListener(this);
        on_off_btn.setOnClickListener(this);
        reset_btn.setOnClickListener(this);
    }

    public void setNavigationItemClickListeners() {
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Restarts discovery from scratch: a running scan is cancelled first, then each result arrives
     * as an ACTION_FOUND broadcast to deviceBroadcastReceiver. enableBluetooth may show its prompt
     * here, but discovery is started without waiting for it.
     */
    public void scanDevices() {
        toast("Scanning...");
        enableBluetooth();
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Receives the binding made in onStart; the service is stored statically, and the screen
     * finishes if startThisService reports failure.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
            if (!bleService.startThisService()) {
                toast("Bluetooth Service Not Started");
                finish();
            }
        }

        // Left empty, so bleService keeps its last value after the service connection is lost.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * One receiver handles both the system scan broadcasts and the custom link broadcasts
     * registered in onResume; it runs on the main thread, so it updates views directly.
     */
    private final BroadcastReceiver deviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // A broadcast without an action cannot be routed by the switch; the receiver throws
            // rather than ignore it.
            if (action == null) throw new AssertionError();

            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    try {
                        // getName() is null for devices that report no name; the resulting
                        // exception, like any other in this block, is caught and logged so later
                        // results are still handled.
                        String deviceAlias = device.getName().trim();


                        // Exact comparison after trimming, e.g. a reported "Purifier " matches a
                        // stored "Purifier".
                        if (deviceAlias.equals(deviceName)) {

                            // Discovery is stopped before connecting because an active scan slows
                            // down a connection attempt.
                            if (bluetoothAdapter.isDiscovering()) {
                                bluetoothAdapter.cancelDiscovery();
                            }

                            if (bleService != null) {
                                deviceAddress = device.getAddress();
                                // Only a false result changes the icon here; otherwise the icon
                                // waits for the ACTION_STATE_* broadcasts.
                                if (bleService.connect(deviceAddress)) {
                                    Log.e(TAG, "Device Connected");
                                } else {
                                    ble_icon.setImageResource(R.drawable.ic_bluetooth_off);
                                    BLE_STATE = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Log.e(TAG, "ACTION_DISCOVERY_FINISHED");
                    break;
                case "ACTION_CONNECTION_STATE_CHANGE":
                    Log.e(TAG, "ACTION_CONNECTION_STATE_CHANGE");

                    break;
                case "ACTION_SERVICE_DISCOVER":
                    Log.e(TAG, "ACTION_SERVICE_DISCOVER");
                    break;

                // Link-state broadcasts set the icon; BLE_STATE is true only in the connected
                // state, and connecting and disconnecting share one icon.
                case "ACTION_STATE_CONNECTING":
                    Log.e(TAG, "ACTION_STATE_CONNECTING");
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_connecting);
                    BLE_STATE = false;
                    break;
                case "ACTION_STATE_CONNECTED":
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_on);
                    BLE_STATE = true;
                    break;
                case "ACTION_STATE_DISCONNECTING":
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_connecting);
                    BLE_STATE = false;
                    break;
                case "ACTION_STATE_DISCONNECTED":
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_off);
                    BLE_STATE = false;
                    break;

                case "ACTION_DATA_AVAILABLE":

                    // One chunk from the link; it can hold a whole packet, two of them or part of
                    // one, which parseData sorts out.
                    byte[] dataBytes = intent.getByteArrayExtra("BYTE_DATA");

                    if (dataBytes != null) {
                        Log.e(TAG, "Data Available");
                        StringBuilder dataForm = new StringBuilder();
                        for (byte databyte : dataBytes) {
                            // %02x renders each byte as two unsigned hex digits, e.g. (byte) -1
                            // becomes "ff".
                            dataForm.append(" ").append(String.format("%02x", databyte));
                        }
                        Log.e(TAG, dataForm.toString());
                        parseData(dataBytes);
                    } else {
                        Log.e(TAG, "NULL databytes");
                    }
                    break;

                case "TESTING_DATA":
                    String stringData = intent.getStringExtra("STRING_DATA");
                    // A test broadcast carrying "SCAN_DEVICE" restarts discovery.
                    if (stringData.equals("SCAN_DEVICE")) {
                        scanDevices();
                    }
                    break;

            }
        }
    };

    /**
     * Uses the context field set in onCreate, so it can only be called after that assignment.
     */
    public void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists the link actions handled by deviceBroadcastReceiver besides the two scan actions; each
     * string must match a case label there exactly.
     */
    public IntentFilter bleIntentFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CONNECTION_STATE_CHANGE");
        intentFilter.addAction("ACTION_SERVICE_DISCOVER");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_STATE_CONNECTING");
        intentFilter.addAction("ACTION_STATE_CONNECTED");
        intentFilter.addAction("ACTION_STATE_DISCONNECTING");
        intentFilter.addAction("ACTION_STATE_DISCONNECTED");
        intentFilter.addAction("TESTING_DATA");
        return intentFilter;
    }


    /**
     * Sorts each chunk by where its markers sit: 0x10 0x02 at the start (BAStartsWith), 0x10 0x03
     * as the last two bytes (BAEndsWith), the boundary 0x10 0x03 0x10 0x02 between packets
     * (BAContains), and a start marker later in the chunk (BAContainsStart). The checks are
     * separate ifs, not an else chain, so one chunk can meet more than one. Each byte passes
     * through format %02x and parseInt base 16, giving 0 to 255.
     */
    private void parseData(byte[] db) {

        int len = db.length;

        //-------------------- Start at Middle "1002" at middle of bytearray-------------------------
        if (BAContainsStart(db) > 0) {
            Log.e(TAG, "Starts in middle");

            if (BAEndsWith(db)) {

                log("Start Middle + End");

                double[] newArr = new double[DATA_LEN];
                // Copies from the marker to the end of the chunk, capped at 17 values; anything
                // longer is cut off.
                for (int i = BAContainsStart(db); i < db.length && i - BAContainsStart(db) < newArr.length; i++) {
                    newArr[i - BAContainsStart(db)] = Integer.parseInt((String.format("%02x", db[i])), 16);
                }
                updateHexData(newArr);
            } else {
                log("Start middle Not Complete");
                // Without an end marker the partial packet is kept in piecesArr from index 0, for
                // a later chunk to complete.
                for (int i = BAContainsStart(db); i < db.length && i - BAContainsStart(db) < piecesArr.length; i++) {
                    piecesArr[i - BAContainsStart(db)] = Integer.parseInt((String.format("%02x", db[i])), 16);
                }
            }
        }
        // -------------------- Full byte arrays --------------------------

        if (BAStartsWith(db) && BAEndsWith(db)) {
            // The boundary index k points at the 0x10 of the first packet's end marker.
            if (BAContains(db) > 0) {
                // ------------First Complete--------------

                log("Two Full Arrays");
                double[] newArr = new double[DATA_LEN];
                // i < k + 1 copies bytes 0 to k and leaves out the 0x03 at k + 1; updateHexData
                // reads only indices 2 to 14, so the end bytes do not matter.
                for (int i = 0; i < (BAContains(db) + 1) && i < newArr.length; i++) {
                    newArr[i] = Integer.parseInt((String.format("%02x", db[i])), 16);
                }

                updateHexData(newArr);

                // --------2nd Complete-----------


                int secondlength = db.length - BAContains(db) - 2;

                for (int i = 0; i < secondlength - 1 && i < db.length && i < newArr.length; i++) {
                    newArr[i] = Integer.parseInt((String.format("%02x", db[BAContains(db) + 2 + i])), 16);
                }
                updateHexData(newArr);
            } else {
                Log.e(TAG, "Single Full Array");

                // A chunk longer than 17 is cut at 17; a shorter one leaves the rest of dbArr at
                // 0.
                double[] dbArr = new double[DATA_LEN];
                for (int i = 0; i < len && i < dbArr.length; i++) {
                    dbArr[i] = Integer.parseInt((String.format("%02x", db[i])), 16);
                }
                updateHexData(dbArr);
            }
        }

        // ----------- Full + FH -------------

        if (BAStartsWith(db) && BAContains(db) > 0 && !BAEndsWith(db)) {
            // A whole packet followed by the head of the next one.
            Log.e(TAG, "Full + FH");

            double[] newArr = new double[DATA_LEN];
            for (int i = 0; i < (BAContains(db) + 1) && i < newArr.length; i++) {
                newArr[i] = Integer.parseInt((String.format("%02x", db[i])), 16);
            }
            updateHexData(newArr);

            // 1st half complete //
            int FHlen = db.length - BAContains(db) - 2;
            for (int i = 0; i < FHlen && i < piecesArr.length; i++) {
                piecesArr[i] = Integer.parseInt((String.format("%02x", db[BAContains(db) + 2 + i])), 16);
            }
        }

        // ---------------- FH Only -----------------

        if (BAStartsWith(db) && BAContains(db) < 0 && !BAEndsWith(db)) {
            // The chunk starts a packet but neither ends it nor holds a boundary, so all of it
            // becomes the head kept in piecesArr.
            log("FH Only");
            for (int i = 0; i < db.length && i < piecesArr.length; i++) {
                piecesArr[i] = Integer.parseInt((String.format("%02x", db[i])), 16);
            }
        }

        // ------------- Full + LH -------------

        if (!BAStartsWith(db) && BAContains(db) > 0 && BAEndsWith(db)) {

            log("Full + FH");

            // --------------Second Half complete-------------

            for (int i = Math.max(0, piecesArr.length - BAContains(db) - 2); i < piecesArr.length; i++) {
                piecesArr[i] = Integer.parseInt((String.format("%02x", db[i - piecesArr.length + BAContains(db) + 2])), 16);
            }
            updateHexData(piecesArr);

            // ---------First Half Complete-------------

            double[] newArr = new double[DATA_LEN];
            // The packet after the boundary is copied the same way as the second packet of the
            // two-packet case.
            int secondlength = db.length - BAContains(db) - 2;
            for (int i = 0; i < secondlength - 1 && i < db.length && i < newArr.length; i++) {
                newArr[i] = Integer.parseInt((String.format("%02x", db[BAContains(db) + 2 + i])), 16);
            }
            updateHexData(newArr);
        }

        // -------------------- LH ------------------------

        if (!BAStartsWith(db) && BAContains(db) < 0 && BAEndsWith(db)) {

            // When a start marker follows some leading bytes, the chunk is taken as one whole
            // packet from that marker and the leading bytes are dropped.
            if (BAContainsStart(db) > 0) {
                log("Garbage + Full");

                double[] newArr = new double[DATA_LEN];
                for (int i = BAContainsStart(db); i < db.length && i - BAContainsStart(db) < newArr.length; i++) {
                    newArr[i - BAContainsStart(db)] = Integer.parseInt((String.format("%02x", db[i])), 16);
                }
                updateHexData(newArr);
            } else {
                log("LH Only ,  length" + db.length);
                // Copies backwards from the last byte into the last slots, e.g. a 6-byte chunk
                // fills piecesArr[11] to [16] and keeps the stored head below it; a chunk over 17
                // bytes stops once pclen reaches 0.
                int pclen = piecesArr.length;
                for (int i = db.length - 1; i >= 0 && pclen > 0; i--) {
                    piecesArr[pclen - 1] = Integer.parseInt((String.format("%02x", db[i])), 16);
                    pclen--;
                }
                updateHexData(piecesArr);
            }
        }
    }

    private void log(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Reads the first two bytes; a chunk shorter than two throws, and the catch logs it and
     * returns false.
     */
    public boolean BAStartsWith(byte[] ba) {
        boolean found = false;
        try {
            if (ba[0] == 0x10 && ba[1] == 0x02) {
                found = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Starts with error : " + e.getMessage());
        }
        return found;
    }

    /**
     * Reads the last two bytes; a chunk shorter than two throws, and the catch logs it and returns
     * false.
     */
    public boolean BAEndsWith(byte[] ba) {
        boolean found = false;
        try {
            if (ba[ba.length - 2] == 0x10 && ba[ba.length - 1] == 0x03) {
                found = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Ends with error : " + ba.length + "  , " + e.getMessage());
        }
        return found;
    }

    /**
     * Returns the index of the 0x10 opening 0x10 0x03 0x10 0x02, where one packet ends and the
     * next starts, or -1; the bound i <= length - 4 keeps i + 3 inside the array.
     */
    public int BAContains(byte[] ba) {

        try {
            for (int i = 0; i <= ba.length - 4; i++) {
                if (ba[i] == 0x10 && ba[i + 1] == 0x03 && ba[i + 2] == 0x10 && ba[i + 3] == 0x02) {
                    return i;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Contais error : " + e.getMessage());

        }
        return -1;
    }

    /**
     * Returns the first 0x10 0x02 starting below index length - 4, or -1; a marker beginning in
     * the last four positions is not reported.
     */
    public int BAContainsStart(byte[] ba) {

        try {
            for (int i = 0; i < ba.length - 4; i++) {
                if (ba[i] == 0x10 && ba[i + 1] == 0x02) {
                    return i;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ContainsStart with error : " + e.getMessage());

        }
        return -1;
    }


    /**
     * Fields are big-endian byte pairs or single flag bytes at fixed indices, e.g. values 0x01 and
     * 0x2C at indices 2 and 3 give TDS 1 * 256 + 44 = 300. A flag counts as set when it is above
     * 0.
     */
    private void updateHexData(double[] intArr) {

        int tds = (int) ((intArr[2] * 256) + intArr[3]);
        final int temp = (int) ((intArr[4] * 256) + intArr[5]);
        int tds_set_limit = (int) ((intArr[6] * 256) + intArr[7]);
        int M1_on_flag = (int) intArr[8];
        int service_flag = (int) intArr[9];
        int af_flag = (int) intArr[10];
        int touch_on_flag = (int) intArr[11];
        int hours = (int) ((intArr[12] * 256) + intArr[13]);
        int tds_set_flag = (int) intArr[14];

        // TDS goes to the three seven-segment digits; temperature and hours are shown as plain
        // numbers.
        setTDSValue(tds);
        temp_value.setText(String.valueOf(temp));
        hrs_value.setText(String.valueOf(hours));

        if (!firstTdsSetLimit) {
            seekBarTds.setProgress(tds_set_limit);
            tds_value.setText(String.valueOf(tds_set_limit));
            firstTdsSetLimit = true;
        }

        // The motor flag starts the filling animation, once thanks to tankFilling; when it is
        // clear the animation stops and all four bars are lit.
        if (M1_on_flag > 0) {
            purifying_icon.startAnimation(blink_long);
            increasingTankStart();
        } else {
            purifying_icon.clearAnimation();
            increasingTankStop();
            fourLevel();
        }

        if (service_flag > 0) {
            service_icon.startAnimation(blink_long);
        } else {
            service_icon.clearAnimation();
        }

        if (af_flag > 0) {
            aflush_icon_txt.startAnimation(blink_long);
        } else {
            aflush_icon_txt.clearAnimation();
        }

        if (touch_on_flag > 0) {
            on_off_btn.startAnimation(blink_long);
        } else {
            on_off_btn.clearAnimation();
        }

        // A set tds_set_flag only raises a toast; the seek bar is left as it is.
        if (tds_set_flag > 0) {
            toast("TDS value updated");
        }
    }

    /**
     * Values outside 0 to 999 do not fit three digits and leave the display unchanged. Example:
     * 472 gives hundreds 4, tens (472 - 400) / 10 = 7 and ones 472 - 400 - 70 = 2.
     */
    private void setTDSValue(int number) {
        if (number > 999 || number < 0) {
            toast("Incorrect number");
            return;
        }
        int hundreds = number / 100;
        int tens = (number - (hundreds * 100)) / 10;
        int ones = (number - (hundreds * 100) - (tens * 10));

        setLedNo(findViewById(R.id.hundredth_digit), hundreds);
        setLedNo(findViewById(R.id.tenth_digit), tens);
        setLedNo(findViewById(R.id.ones_digit), ones);
    }

    /**
     * ledView must be a ViewGroup whose first seven children are segments a to g, matching the
     * columns of segmentList; children 1, 4 and 7 (segments a, d, g) get horizontal drawables, the
     * rest vertical ones. digit must be 0 to 9 to index segmentList, and children after the
     * seventh are left alone.
     */
    private void setLedNo(View ledView, int digit) {
        ViewGroup vg = (ViewGroup) ledView;
        int[] segmentNo = segmentList[digit];
        for (int i = 0; i < vg.getChildCount(); i++) {
            if (i + 1 == 1 || i + 1 == 4 || i + 1 == 7) {
                if (segmentNo[i] == 1) {
                    vg.getChildAt(i).setBackgroundResource(R.drawable.horizontal_green_led);
                } else if (segmentNo[i] == 0) {
                    vg.getChildAt(i).setBackgroundResource(R.drawable.horizontal_off_led);
                }
            } else if (i + 1 == 2 || i + 1 == 3 || i + 1 == 5 || i + 1 == 6) {
                if (segmentNo[i] == 1) {
                    vg.getChildAt(i).setBackgroundResource(R.drawable.vertical_green_led);
                } else if (segmentNo[i] == 0) {
                    vg.getChildAt(i).setBackgroundResource(R.drawable.vertical_off_led);
                }
            }
        }
    }

    /**
     * Posts tankRunnable once; from then on it reposts itself every second until
     * increasingTankStop.
     */
    private void increasingTankStart() {
        if (tankFilling) {
            return;
        }
        handler.postDelayed(tankRunnable, 1 * 1000);
        tankFilling = true;
    }

    /**
     * removeCallbacks drops the pending post, which ends the self-reposting cycle; count is not
     * reset, so a restart continues from the level where it stopped.
     */
    private void increasingTankStop() {
        handler.removeCallbacks(tankRunnable);
        tankFilling = false;
    }

    /**
     * Each level method lights the first n bars in colorAccent and paints the others black;
     * fourLevel lights all four.
     */
    private void oneLevel() {
        fourth_level.setBackgroundResource(R.color.black);
        third_level.setBackgroundResource(R.color.black);
        second_level.setBackgroundResource(R.color.black);
        first_level.setBackgroundResource(R.color.colorAccent);
    }

    private void twoLevel() {
        fourth_level.setBackgroundResource(R.color.black);
        third_level.setBackgroundResource(R.color.black);
        second_level.setBackgroundResource(R.color.colorAccent);
        first_level.setBackgroundResource(R.color.colorAccent);
    }

    private void threeLevel() {
        fourth_level.setBackgroundResource(R.color.black);
        third_level.setBackgroundResource(R.color.colorAccent);
        second_level.setBackgroundResource(R.color.colorAccent);
        first_level.setBackgroundResource(R.color.colorAccent);
    }

    private void fourLevel() {
        fourth_level.setBackgroundResource(R.color.colorAccent);
        third_level.setBackgroundResource(R.color.colorAccent);
        second_level.setBackgroundResource(R.color.colorAccent);
        first_level.setBackgroundResource(R.color.colorAccent);
    }


    /**
     * Static so the timer thread can call it; any failure, including a null bleService before
     * binding, is swallowed and the message is dropped.
     */
    public static void sendBle(String msg) {
        try {
            bleService.write(msg);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder reaches serviceConnection
        // later, so bleService is still null right after this call.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // One unregister call removes both registrations made in onResume.
        unregisterReceiver(deviceBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The link's broadcasts are taken from this app alone; the Bluetooth stack's scan
        // broadcasts come from its own app, and are protected: no other app can send them.
        registerReceiver(deviceBroadcastReceiver, bleIntentFilters(), BleService.LINK_PERMISSION, null);
        IntentFilter scanFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        scanFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(deviceBroadcastReceiver, scanFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter == null) return; // finished in onCreate, before anything started
        // Stops the poll timer and the tank animation before the link is dropped, so neither runs
        // after the activity is gone.
        timer.cancel();
        increasingTankStop();
        if (bleService != null) bleService.disconnect();
        if (deviceBroadcastReceiver.isOrderedBroadcast()) unregisterReceiver(deviceBroadcastReceiver);
        unbindService(serviceConnection);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ble_image:

                // When not connected, retries deviceAddress from the last scan match; if that
                // throws, for instance with no service bound yet, a fresh scan starts instead.
                // BLE_STATE stays false until the connected broadcast arrives.
                if (BLE_STATE) {
                    bleService.disconnect();
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_off);
                    BLE_STATE = false;
                } else {
                    try {
                        if (bleService.connect(deviceAddress)) {
                            toast("Connecting Device");
                            ble_icon.setImageResource(R.drawable.ic_bluetooth_connecting);
                        } else {
                            toast("Device Not Connected");
                            ble_icon.setImageResource(R.drawable.ic_bluetooth_off);
                        }
                        BLE_STATE = false;
                    } catch (Exception e) {
                        scanDevices();
                    }
                }
                break;
            case R.id.menu_drawer:
                if (!drawer_layout.isDrawerOpen(Gravity.LEFT)) {
                    drawer_layout.openDrawer(Gravity.LEFT);
                } else {
                    drawer_layout.closeDrawer(Gravity.LEFT);
                }
                break;

            case R.id.update_tds_btn:
                // Sends the slider value framed as "*<value>#", e.g. progress 250 gives "*250#".
                sendBle("*" + seekBarTds.getProgress() + "#");
                break;
            case R.id.on_off_btn:
                // Commands alternate starting with "*F#", since ON_OFF begins false; each press
                // sends one and flips the flag for the next press.
                if (ON_OFF) {
                    sendBle("*N#");
                    ON_OFF = false;
                } else {
                    sendBle("*F#");
                    ON_OFF = true;
                }
                break;

            case R.id.reset_btn:
                sendBle("*R#");
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_ble:
                Intent bleIntent = new Intent(this, BleDeviceActivity.class);
                startActivity(bleIntent);
                break;
            case R.id.menu_model:
                Intent intent = new Intent(this, ModelActivity.class);
                startActivity(intent);
                break;
        }
        return true;
    }
}
