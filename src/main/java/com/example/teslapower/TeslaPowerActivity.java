/*
 * Drives one screen that talks to a device over Bluetooth through BleService and shows the
 * readings the device sends back. onCreate reads the saved device name and starts a classic
 * discovery; when ACTION_FOUND reports a device with that name, the bound service is asked to
 * connect, and connection-state broadcasts then change the Bluetooth icon. A timer polls the
 * device every 30 seconds. Each ACTION_DATA_AVAILABLE payload goes through parseData, which
 * rebuilds framed packets of up to 23 unsigned bytes and passes each one to updateHexData to
 * refresh labels, flags and the tank animation. Static fields hold the service, the connection
 * state and the latest flags, and share them between calls and with other classes.
 */
package com.example.teslapower;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class TeslaPowerActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in onServiceConnected once binding completes, and null until then. It is static so the
     * static sendBle can reach it, which means any use before binding must either check for null
     * or catch the failure, as sendBle and the scan handler do.
     */
    private static BleService bleService;
    private static BluetoothGattCharacteristic bluetoothGattCharacteristic;
    View menu_ble;
    private Context context;
    /**
     * Preset values published for other classes. They start at 0, 20 and 0, and bytes 16, 17 and
     * 18 of each decoded packet overwrite them.
     */
    public static int PRE_TEMP = 0;
    public static int PRE_TDS = 20;
    public static int PRE_PH = 0;
    /**
     * True only from an ACTION_STATE_CONNECTED broadcast until the next connecting, disconnecting
     * or disconnected event, or until a click on the icon disconnects. The icon click reads it to
     * choose between disconnecting and connecting.
     */
    public static boolean BLE_STATE = false;
    /**
     * Last screen code from 0 to 4 reported by the device. A display value outside that range
     * leaves it unchanged, so the tank section keeps following the previous screen.
     */
    private static int SCREEN_NUMBER = 1;
    /**
     * These hold the masked bits themselves, not 0 or 1. For example, tank_full_flag is 0 or 2 and
     * lm_display_flag is 0 or 128, so they are only ever compared with zero.
     */
    private static int M1_off_flag = 0;
    private static int tank_full_flag = 0;
    private static int service_flag = 0;
    private static int SV1_detect_flag = 0;
    private static int update_temp = 0;
    private static int update_tds = 0;
    private static int update_ph = 0;
    private static int lm_display_flag = 0;
    private TextView model_number;
    private ImageView ble_icon;
    private TextView status_txt;
    private TextView temp_txt;
    private TextView tds_txt;
    private TextView orp_txt;
    private TextView l_txt;
    private LinearLayout tank_layout;
    private TextView temp_value;
    private TextView tds_value;
    private TextView first_level;
    private TextView second_level;
    private TextView third_level;
    private TextView fourth_level;
    private TextView orp_value;
    private TextView l_value;
    TeslaPowerMainFragment w101MainFragment;
    TeslaPowerSettingFragment w101SettingFragment;
    private ImageView menu_drawer;
    DrawerLayout drawer_layout;
    /**
     * Current step of the tank fill animation, cycling 1, 2, 3, 4 and back to 1.
     */
    int count = 1;
    /**
     * Scratch buffer for a packet that arrives whole in one payload. It is replaced with a fresh
     * array after each use, so no byte of one packet carries into the next.
     */
    private double[] dbArr = new double[23];
    /**
     * Holds a packet that is split across payloads: a leading fragment is written from slot 0 and
     * a trailing fragment is right-aligned at the end. It is never cleared, so any slot a fragment
     * does not rewrite keeps its byte from an earlier packet.
     */
    double[] piecesArr = new double[23];

    private String deviceAddress;
    private String deviceName;
    private final static int REQUEST_PERMISSION_SETTING = 122;
    private static final int PERMISSION_REQUEST_CODE = 121;

    ActionBarDrawerToggle actionBarDrawerToggle;
    NavigationView navigationView;

    public static FragmentTransaction fragmentTransaction;
    SharedPreferences sharedPreferences;

    /**
     * Guards increasingTankStart so tankRunnable is posted only once. A second post would start a
     * second self-reposting chain, and the animation would step twice a second.
     */
    private boolean tankFilling = false;
    Handler handler = new Handler();
    Runnable tankRunnable;
    Timer timer;
    View menu_model;
    BluetoothAdapter bluetoothAdapter;
    Animation blink;
    Animation blink_infinite;
    final String TAG = "wave";

    /**
     * The adapter is checked before anything touches it, and the views are looked up before the
     * saved model fills model_number. tankRunnable is built here, before onResume registers the
     * receiver, so no packet can reach increasingTankStart while it is still null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w101);
        Log.e(TAG, "oncreate");
        context = TeslaPowerActivity.this;
        blink = AnimationUtils.loadAnimation(TeslaPowerActivity.this, R.anim.blink);
        blink_infinite = AnimationUtils.loadAnimation(context, R.anim.blink_long);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        checkBluetooth();
        if (bluetoothAdapter == null) return; // checkBluetooth() finished the screen
        enableBluetooth();
        getViewIds();
        onClickListeners();
        setNavigationItemClickListeners();

        sharedPreferences = getSharedPreferences(SplashActivity.SHARED_PREF_NAME, MODE_PRIVATE);
        deviceName = sharedPreferences.getString("W103_BLE", "");
        String model = sharedPreferences.getString(ModelActivity.MODEL_NUMBER, "");
        // An empty saved name is only reported in a toast, not rejected, so the scan below still
        // starts.
        if (deviceName.equals(""))
            toast("Device Name Empty");
        else
            toast(deviceName);
        model_number.setText(model);
        w101SettingFragment = new TeslaPowerSettingFragment();
        w101MainFragment = new TeslaPowerMainFragment();
        // The main fragment is shown without a back-stack entry, so Back from it leaves the
        // activity.
        replaceFragment(w101MainFragment);


        //send "#c$" to the device every 30 seconds, starting after 2 seconds
        timer = new Timer();
        // Runs on the Timer's own background thread, not the main thread. If the service is not
        // bound yet, the write fails inside sendBle and that poll is skipped without notice.
        TimerTask powerHexTask = new TimerTask() {
            @Override
            public void run() {
                sendBle("#c$");
            }
        };
        timer.schedule(powerHexTask, 2000, 30000);


        // Each run paints one more level, wraps from four back to one, and posts itself again one
        // second later. Once started, it loops until increasingTankStop removes it from the
        // handler.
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
        // Results of this scan are seen only while deviceBroadcastReceiver is registered, that is,
        // between onResume and onPause.
        scanDevices();
        // Hooks the toggle into the drawer; syncState matches the toggle to whether the drawer is
        // currently open.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer_layout, R.string.open, R.string.close);
        drawer_layout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }


    /**
     * Swaps the fragment container without recording history. The transaction is also kept in the
     * static fragmentTransaction.
     */
    public void replaceFragment(Fragment fragment) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_linear_layout, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Same swap, but added to the back stack so Back returns to the previous fragment. The
     * settings menu item uses this.
     */
    public void replaceStackFragment(Fragment fragment) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_linear_layout, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * finish() does not end onCreate, which is why onCreate returns on a null adapter right after
     * this call.
     */
    public void checkBluetooth() {
        if (bluetoothAdapter == null) {
            toast("Bluetooth Not Found");
            finish();
        }
    }

    /**
     * When Bluetooth is off, only the system enable prompt is shown and location is not requested.
     * The permission is asked on a later call made after the adapter is on, such as the one in
     * scanDevices.
     */
    public void enableBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            Intent startBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(startBluetoothIntent);
        } else requestLocationPermission();

    }

    /**
     * Asks only while fine location is not yet granted. The answer comes back through
     * onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
     */
    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * On refusal, shouldShowRequestPermissionRationale tells whether the system may still show its
     * prompt. If it may, Grant asks again; otherwise Grant opens this app's settings page and
     * closes the activity. Decline always closes it. The flag is read before the dialog, so the
     * click handler uses the state at the time of refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Location permission is granted");
                } else if (permissions.length > 0) { // empty when a second ask cancels itself
                    final boolean requestingallowed = shouldShowRequestPermissionRationale(permissions[0]);
                    new AlertDialog.Builder(TeslaPowerActivity.this)
                            .setMessage("GPS Permissions Required For This App To Run")
                            .setCancelable(false)
                            .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (requestingallowed) {
                                        requestLocationPermission();
                                    } else {
                                        toast("Requesting permission declined");
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                                        finish();
                                    }
                                }
                            })
                            .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
                break;
        }
    }

    /**
     * Must run before onClickListeners, setNavigationItemClickListeners and any packet handling,
     * because all of them use these views.
     */
    private void getViewIds() {
        navigationView = findViewById(R.id.navigationview);
        drawer_layout = findViewById(R.id.drawer_layout);
        menu_drawer = findViewById(R.id.menu_drawer);
        menu_ble = findViewById(R.id.menu_ble);
        menu_model = findViewById(R.id.menu_model);
        model_number = findViewById(R.id.model_number);
        ble_icon = findViewById(R.id.ble_image);
        status_txt = findViewById(R.id.status_txt);
        temp_txt = findViewById(R.id.temp_txt);
        tds_txt = findViewById(R.id.tds_txt);
        orp_txt = findViewById(R.id.orp_txt);
        l_txt = findViewById(R.id.l_txt);
        tank_layout = findViewById(R.id.tank_layout);
        first_level = findViewById(R.id.first_level);
        second_level = findViewById(R.id.second_level);
        third_level = findViewById(R.id.third_level);
        fourth_level = findViewById(R.id.fourth_level);
        temp_value = findViewById(R.id.temp_value);
        tds_value = findViewById(R.id.tds_value);
        orp_value = findViewById(R.id.orp_value);
        l_value = findViewById(R.id.l_value);
    }

    private void onClickListeners() {
        menu_drawer.setOnClickListener(this);
        ble_icon.setOnClickListener(this);
    }

    public void setNavigationItemClickListeners() {
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Calls enableBluetooth first, which may ask for location again. A discovery already running
     * is cancelled and restarted rather than left running.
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
     * Binding completes asynchronously after onStart, and a false result from startThisService
     * ends the activity. onServiceDisconnected does nothing, so bleService keeps pointing at the
     * old instance.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleService = ((BleService.LocalBinder) iBinder).getService();
            if (!bleService.startThisService()) {
                toast("Bluetooth Service Not Started");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    public void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }


    private void log(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Action strings sent by the app's own service. They are registered with a sender permission
     * in onResume, while the system scan actions use a separate filter.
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
     * Registered without a handler, so it runs on the main thread and can update views directly.
     * An intent without an action is treated as impossible and raises AssertionError.
     */
    private final BroadcastReceiver deviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                throw new AssertionError();
            }
            switch (action) {
                // A TESTING_DATA broadcast carrying "SCAN_DEVICE" triggers a rescan.
                case "TESTING_DATA":
                    String text = intent.getStringExtra("STRING_DATA");
                    if ("SCAN_DEVICE".equals(text)) {
                        scanDevices();
                    }
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    // getName can return null for an unnamed device; the NullPointerException that
                    // follows is caught below, and that device is skipped.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    try {
                        String deviceNameAfterScanning = device.getName().trim();

                        // Matching is exact and case-sensitive against the trimmed advertised
                        // name. Discovery is cancelled before connecting, and the address is kept
                        // so the icon can reconnect later without a scan. If the service is not
                        // bound yet, the match is ignored and no address is saved.
                        if (deviceNameAfterScanning.equals(deviceName)) {
                            if (bluetoothAdapter.isDiscovering()) {
                                bluetoothAdapter.cancelDiscovery();
                            }

                            if (bleService != null) {
                                deviceAddress = device.getAddress();
                                if (bleService.connect(deviceAddress))
                                    Log.e(TAG, "Device Connected");
                                else {
                                    ble_icon.setImageResource(R.drawable.ic_bluetooth_off);
                                    BLE_STATE = false;
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "ACTION_SERVICE_DISCOVER":
                    Log.e(TAG, "ACTION_SERVICE_DISCOVER");
                    break;
                case "ACTION_DATA_AVAILABLE":
                    // One payload may hold a whole packet, two packets or a fragment; parseData
                    // sorts out which.
                    byte[] dataBytes = intent.getByteArrayExtra("BYTE_DATA");
                    parseData(dataBytes);
                    break;
                case "ACTION_STATE_CONNECTING":
                    // BLE_STATE stays false while connecting, so a click during this phase starts
                    // another connect rather than a disconnect.
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_connecting);
                    BLE_STATE = false;
                    break;
                case "ACTION_STATE_CONNECTED":
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_on);
                    BLE_STATE = true;
                    break;
                case "ACTION_STATE_DISCONNECTING":
                    Log.e(TAG, "ACTION_STATE_DISCONNECTING");
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_connecting);
                    BLE_STATE = false;
                    break;
                case "ACTION_STATE_DISCONNECTED":
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_off);
                    BLE_STATE = false;
                    break;
            }
        }
    };

    /**
     * Packets are framed by 0x10 0x02 and 0x10 0x04, and a payload is classified by where those
     * markers fall. Each branch copies bytes as unsigned values into a 23-slot array and passes
     * complete packets to updateHexData. The checks below are separate ifs, not else-ifs, so one
     * payload can match more than one of them.
     */
    private void parseData(byte[] db) {

        /*
         packets start with 0x10 0x02 and end with 0x10 0x04;
         each byte is converted to its unsigned value via a two-digit hex string
        */
        if (db == null) {
            return;
        }
        int l = db.length;
        // This branch handles a start marker after index 0, dropping the bytes before it. A start
        // at index 0 returns 0 here, so it is handled by the BAStartsWith branches instead.
        if (BAContainsStart(db) > 0) {
            Log.e(TAG, "Starts in middle");

            if (BAEndsWith(db)) {
                log("Start Middle + End");
                double[] newArr = new double[23];
                // Example: a start at index 3 in a 20-byte payload copies bytes 3 to 19 into slots
                // 0 to 16.
                for (int i = BAContainsStart(db); i < db.length; i++) {

                    putByte(newArr, i - BAContainsStart(db), db, i);

                }
                updateHexData(newArr);
            } else {
                log("Start middle Not Complete");

                // With no end marker, the tail is kept in piecesArr from slot 0 until a later
                // payload completes it.
                for (int i = BAContainsStart(db); i < db.length; i++) {
                    putByte(piecesArr, i - BAContainsStart(db), db, i);
                }

            }

        }

        if (BAStartsWith(db) && BAEndsWith(db)) {

            // BAContains looks for an end marker followed at once by a new start marker, meaning
            // two packets back to back.
            if (BAContains(db) > 0) {
                log("Two Full Arrays");
                double[] newArr = new double[23];
                // Copies bytes 0 up to the boundary index, which is the 0x10 of the end marker, as
                // the first packet.
                for (int i = 0; i < BAContains(db) + 1; i++) {
                    putByte(newArr, i, db, i);
                }
                updateHexData(newArr);

                // The second packet starts two bytes after the boundary. Example: in a 30-byte
                // payload with the boundary at 12, secondlength is 16 and the loop copies 15
                // bytes, payload 14 to 28, into slots 0 to 14 of the same array. Slots it does not
                // reach keep what the first copy left there.
                int secondlength = db.length - BAContains(db) - 2;
                for (int i = 0; i < secondlength - 1; i++) {
                    putByte(newArr, i, db, BAContains(db) + 2 + i);
                }
                updateHexData(newArr);
            } else {
                Log.e(TAG, "Single Full Array");
                // Copies as many bytes as the payload holds. putByte ignores indexes past slot 22,
                // so a longer payload is cut to 23 values.
                for (int i = 0; i < l; i++) {
                    putByte(dbArr, i, db, i);
                }
                updateHexData(dbArr);
                dbArr = new double[23];
            }

        }

        if (BAStartsWith(db) && BAContains(db) > 0 && !BAEndsWith(db)) {
            Log.e(TAG, "Full + FH");
            double[] newArr = new double[23];
            // Same first-packet copy as in the two-packet case. What follows the boundary is an
            // incomplete second packet, which goes into piecesArr from slot 0.
            for (int i = 0; i < BAContains(db) + 1; i++) {
                putByte(newArr, i, db, i);
            }
            updateHexData(newArr);
            // FHlen counts every byte after the boundary's two-byte end marker. Example: a 30-byte
            // payload with the boundary at 12 gives 16 bytes, payload 14 to 29, copied into
            // piecesArr slots 0 to 15.
            int FHlen = db.length - BAContains(db) - 2;

            for (int i = 0; i < FHlen; i++) {
                putByte(piecesArr, i, db, BAContains(db) + 2 + i);
            }
        }

        // A start marker with neither an end marker nor a boundary is a first fragment, and it is
        // stored whole in piecesArr from slot 0.
        if (BAStartsWith(db) && BAContains(db) < 0 && !BAEndsWith(db)) {
            log("FH Only");
            for (int i = 0; i < db.length; i++) {
                putByte(piecesArr, i, db, i);
            }
        }

        // The payload opens with the end of a split packet, which is right-aligned into piecesArr.
        // Example: with the boundary at 6, the loop runs over slots 15 to 22 and takes payload
        // bytes 0 to 7. piecesArr is then decoded, and the rest of the payload is decoded as a
        // fresh packet.
        if (!BAStartsWith(db) && BAContains(db) > 0 && BAEndsWith(db)) {
            log("Full + FH");

            for (int i = piecesArr.length - BAContains(db) - 2; i < piecesArr.length; i++) {
                putByte(piecesArr, i, db, i - piecesArr.length + BAContains(db) + 2);
            }
            updateHexData(piecesArr);

            double[] newArr = new double[23];
            int secondlength = db.length - BAContains(db) - 2;
            for (int i = 0; i < secondlength - 1; i++) {
                putByte(newArr, i, db, BAContains(db) + 2 + i);
            }
            updateHexData(newArr);
        }

        // An end marker with no start at index 0 and no boundary. Either a start appears further
        // in, which means leading junk and then a whole packet, or the payload is only the tail of
        // a split packet.
        if (!BAStartsWith(db) && BAContains(db) < 0 && BAEndsWith(db)) {
            if (BAContainsStart(db) > 0) {
                log("Garbage + Full");
                double[] newArr = new double[23];
                for (int i = BAContainsStart(db); i < db.length; i++) {
                    putByte(newArr, i - BAContainsStart(db), db, i);
                }
                updateHexData(newArr);
            } else {
                log("LH Only " +
                        ",  length" + db.length);
                int pclen = piecesArr.length;
                // The tail is copied backwards so its last byte lands in slot 22. An 8-byte tail
                // fills slots 15 to 22, next to the front fragment stored earlier in the low
                // slots.
                for (int i = db.length - 1; i >= 0; i--) {
                    putByte(piecesArr, pclen - 1, db, i);
                    pclen--;
                }
                updateHexData(piecesArr);
            }
        }
    }

    /**
     * Both arrays are bounds-checked, so out-of-range positions are skipped without error.
     * Formatting as two hex digits and parsing back turns a signed byte into 0 to 255: byte -1
     * becomes "ff" and then 255.
     */
    private static void putByte(double[] dest, int destIndex, byte[] src, int srcIndex) {
        if (destIndex >= 0 && destIndex < dest.length && srcIndex >= 0 && srcIndex < src.length) {
            dest[destIndex] = Integer.parseInt(String.format("%02x", src[srcIndex]), 16);
        }
    }

    /**
     * An array shorter than two bytes, or a null one, throws inside the try and counts as not
     * starting with 0x10 0x02.
     */
    public boolean BAStartsWith(byte[] ba) {
        try {
            boolean flag = false;
            if (ba[0] == 16 && ba[1] == 2) {
                flag = true;
            }
            return flag;
        } catch (Exception e) {
            Log.e(TAG, "Starts with error : " + e.getMessage());
            return false;
        }
    }

    /**
     * Tests the last two bytes for 0x10 0x04. An array shorter than two bytes ends in the catch
     * and yields false.
     */
    public boolean BAEndsWith(byte[] ba) {
        try {
            boolean flag = false;
            if (ba[ba.length - 2] == 16 && ba[ba.length - 1] == 4) {
                flag = true;
            }
            return flag;
        } catch (Exception e) {
            Log.e(TAG, "Ends with error : " + ba.length + "  , " + e.getMessage());
            return false;
        }

    }

    /**
     * Returns the index of the first 0x10 0x04 0x10 0x02 run, that is, of the 0x10 that ends one
     * packet, or -1 if there is none. Example: if that 16 sits at index 12, the result is 12.
     */
    public int BAContains(byte[] ba) {
        try {

            for (int i = 0; i <= ba.length - 4; i++) {
                if (ba[i] == 16 && ba[i + 1] == 4 && ba[i + 2] == 16 && ba[i + 3] == 2) {
                    return i;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Contais error : " + e.getMessage());
        }
        return -1;
    }

    /**
     * Returns the first index of 0x10 0x02, or -1. The loop stops five bytes short of the end, so
     * a start marker beginning in the last four positions is not found.
     */
    public int BAContainsStart(byte[] ba) {
        try {

            for (int i = 0; i < ba.length - 4; i++) {
                if (ba[i] == 16 && ba[i + 1] == 2) {
                    return i;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "ContainsStart with error : " + e.getMessage());
        }
        return -1;
    }

    /**
     * Slots 0 and 1 normally hold the start marker. Slot 2 is temperature, 3 is pH in tenths and 4
     * is a nonzero flag for negative ORP. Slots 5-6 hold ORP, 7-8 TDS, 9-10 litres and 11-12 the
     * L/M value in hundredths, each pair high byte first. Slot 13 holds status flags, 14 key
     * flags, 15 the screen code and 16-18 the presets.
     */
    private void updateHexData(double[] intArr) {
        log("Data hex " + Arrays.toString(intArr));

        int temp = (int) intArr[2];
        // Example: byte 72 gives pH 7.2.
        double ph = intArr[3] / 10.0;
        double negative_orp_flag = intArr[4];
        // Example: bytes 1 and 44 give 1*256+44 = 300.
        int orp = (int) ((intArr[5] * 256) + intArr[6]);
        int tds = (int) ((intArr[7] * 256) + intArr[8]);
        double litre = (intArr[9] * 256) + intArr[10];
        // Example: bytes 1 and 44 give 300/100 = 3.0.
        double lm = ((intArr[11] * 256) + intArr[12]) / 100.0;
        int of = (int) intArr[13];
        int kf = (int) intArr[14];
        int display = (int) intArr[15];
        PRE_TEMP = (int) intArr[16];
        PRE_TDS = (int) intArr[17];
        PRE_PH = (int) intArr[18];
        try {
     /*   2nd Row flags  of =  [0] M1 auto Off
                             [1] Tank Full
                             [2] Service
                             [3] SV1 detection
                             [4] Update temperature
                             [5] Update TDS
                             [6] Update PH
                             [7] LM Dispaly flag
    */

            M1_off_flag = of & 0x01;
            tank_full_flag = of & 0x02;
            service_flag = of & 0x04;
            SV1_detect_flag = of & 0x08;
            update_temp = of & 0x10;
            update_tds = of & 0x20;
            update_ph = of & 0x40;
            lm_display_flag = of & 0X80;

            log(
                    "Display " + display + " " +
                            M1_off_flag + " " +
                            tank_full_flag + " " +
                            service_flag + " " +
                            SV1_detect_flag + " " +
                            update_temp + " " +
                            update_tds + " " +
                            update_ph + " " +
                            lm_display_flag
            );

        /*    Key Flags  kf = [0] Drinking Key
                              [1] Cooking Key
                              [2] Strong key
                              [3] Filtered/mineral key
                              [4] Beauty Water key
                              [5] Acidic Key
                              [6] Hot Water Key
                              [7] Veg Cleaner key */

            int drinking_f = kf & 0x01;
            int cooking_f = kf & 0x02;
            int strong_f = kf & 0x04;
            int filtered_f = kf & 0x08;
            int beauty_f = kf & 0x10;
            int acidic_f = kf & 0x20;
            int hot_f = kf & 0x40;
            int veg_cleaner_f = kf & 0x80;

            log("KEY FLags  \n" +
                    drinking_f + " " +
                    cooking_f + " " +
                    strong_f + " " +
                    filtered_f + " " +
                    beauty_f + " " +
                    acidic_f + " " +
                    hot_f + " " +
                    veg_cleaner_f
            );
            // veg_cleaner_btn is reached through the main fragment. If that fails, the exception
            // is caught here, but the status flags above are already stored and still drive the
            // rest of the method.
            if (veg_cleaner_f != 0) {
                w101MainFragment.veg_cleaner_btn.startAnimation(blink_infinite);
            } else {
                w101MainFragment.veg_cleaner_btn.clearAnimation();
            }
        } catch (Exception e) {
            log("Error : " + "\n Flags :" + "\n KeyFlags : " + "\n" + e.getMessage());
        }

        // These toasts fire on every packet whose update bits are set, not only when a bit
        // changes.
        if (update_ph != 0) {
            toast("ph Value Updated");
        }
        if (update_tds != 0) {
            toast("TDS Value Updated");
        }
        if (update_temp != 0) {
            toast("Temp Value Updated");
        }

        // Screen 4 hides the tank and every reading and shows only the auto-clean text.
        if (display == 4) {
            SCREEN_NUMBER = 4;
            tank_layout.setVisibility(View.GONE);
            status_txt.setText("TOUCH BUTTON 6");
            tds_value.setText("");
            temp_value.setText("");
            orp_value.setText("");
            temp_txt.setText("");
            tds_txt.setText("");
            orp_txt.setText("");
            l_txt.setText("Auto");
            l_value.setText("Clean");
        } else {
            if (display != 4) {

                // Removes only the auto-clean text left by screen 4 and leaves any other label
                // value in place.
                if (l_txt.getText().equals("Auto")) {
                    l_txt.setText("");
                }
                if (l_value.getText().equals("Clean")) {
                    l_value.setText("");
                }

            }
            // Screen 0 shows pH and signed ORP. Example: a nonzero flag byte with ORP 300 shows
            // "-300".
            if (display == 0) {
                SCREEN_NUMBER = 0;
                status_txt.setText("PH : " + ph);
                if (negative_orp_flag != 0)
                    orp_value.setText("-" + orp);
                else orp_value.setText(String.valueOf(orp));
                orp_txt.setText("ORP :");
            }
            if (display == 1) {
                SCREEN_NUMBER = 1;
                status_txt.setText("PURIFYING");

            }
            if (display == 2) {
                SCREEN_NUMBER = 2;
                status_txt.setText("TANK FULL");
                orp_value.setText("");
                orp_txt.setText("");
            }
            if (display == 3) {
                SCREEN_NUMBER = 3;
                status_txt.setText("SOURCE EMPTY");
            }

            try {
                if (SCREEN_NUMBER != 4) // not on the auto clean screen
                {
                    // Screen 4 blanked these labels. They are restored once, at the moment the
                    // tank becomes visible again.
                    if (tank_layout.getVisibility() == View.GONE) {
                        tank_layout.setVisibility(View.VISIBLE);
                        temp_txt.setText("TEMP :");
                        tds_txt.setText("TDS :");
                        orp_txt.setText("ORP :");
                    }
                    /*
                     1. if LM display flag on  display LM
                     2. if lm flag is off display litres
                    */
                    if (lm_display_flag != 0) {
                        l_txt.setText("L/M : ");
                        l_value.setText(String.valueOf(lm));
                    } else {
                        l_txt.setText("L : ");
                        l_value.setText(String.valueOf(litre));
                    }
                    temp_value.setText(String.valueOf(temp));
                    tds_value.setText(String.valueOf(tds));

                    // M1_off_flag takes precedence over tank_full_flag: when it is set, the tank
                    // shows one level even if the full bit is also set. When neither is set, the
                    // fill animation runs.
                    if (M1_off_flag != 0)
                    {
                        increasingTankStop();
                        oneLevel();
                    } else if (M1_off_flag == 0 && tank_full_flag == 0) {
                        increasingTankStart(); // animate the tank level
                    } else if (tank_full_flag != 0) {
                        increasingTankStop();
                        fourLevel();
                    }
                    // The service and SV1 checks both write orp_txt. The SV1 check comes last, so
                    // its text wins, while the size of 20 set for service stays.
                    if (service_flag != 0) {  // Check if service need
                        orp_txt.setTextSize(20);
                        orp_txt.setText("Service");
                        orp_value.setText("");
                    } else
                        orp_txt.setTextSize(24);

                    if (SV1_detect_flag != 0) {  // SV1 detected
                        orp_txt.setText("A/F.....");
                        orp_value.setText("");
                    }
                }
            } catch (Exception e) {
                log("Error parsing flags : " + e.getMessage());
            }

        }
    }

    /**
     * The first step is drawn one second after this call; later calls do nothing until
     * increasingTankStop resets the guard.
     */
    private void increasingTankStart() {
        if (tankFilling) {
            return;
        }
        handler.postDelayed(tankRunnable, 1 * 1000);
        tankFilling = true;
    }

    /**
     * removeCallbacks also drops the repost that the runnable queued for itself, which ends the
     * loop; with nothing queued it changes nothing.
     */
    private void increasingTankStop() {
        handler.removeCallbacks(tankRunnable);
        tankFilling = false;
    }

    /**
     * first_level is filled in every helper, and each helper fills one more bar in the order first
     * to fourth. Accent colour marks a filled bar and black an empty one.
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
     * Static so callers without this activity can send. Any failure, including a null service, is
     * swallowed, so the caller gets no sign that a send was lost.
     */
    public static void sendBle(String msg) {
        try {
            bleService.write(msg);
        } catch (Exception e) {
        }
    }

    /**
     * bleService is assigned only after this bind completes, so it is still null while onCreate
     * runs its scan.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this, BleService.class);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * One unregisterReceiver call removes both registrations made in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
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

    /**
     * Stops the poll timer and the tank loop so neither touches this activity after it is gone,
     * then drops the connection and the binding made in onStart.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter == null) return; // finished in onCreate, before anything started
        timer.cancel();
        increasingTankStop();
        if (bleService != null) bleService.disconnect();
        if (deviceBroadcastReceiver.isOrderedBroadcast()) {
            unregisterReceiver(deviceBroadcastReceiver);
        }
        unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clicking the Bluetooth icon disconnects when connected. Otherwise it tries the stored
     * address and leaves BLE_STATE false until the connected broadcast arrives. If the attempt
     * throws, for example while the service is unbound, a new scan starts.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_drawer:
                if (!drawer_layout.isDrawerOpen(Gravity.LEFT)) {
                    drawer_layout.openDrawer(Gravity.LEFT);
                } else {
                    drawer_layout.closeDrawer(Gravity.LEFT);

                }
                break;
            case R.id.ble_image:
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
        }
    }

    /**
     * The device list and model items open separate activities. Settings replaces the fragment
     * with a back-stack entry and closes the drawer. Returning true marks the chosen item as
     * selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_ble:
                Intent intent = new Intent(this, BleDeviceActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_model:
                Intent intent1 = new Intent(this, ModelActivity.class);
                startActivity(intent1);
                break;
            case R.id.setting:

                replaceStackFragment(w101SettingFragment);
                drawer_layout.closeDrawer(GravityCompat.START);
                break;
        }
        return true;
    }
}
