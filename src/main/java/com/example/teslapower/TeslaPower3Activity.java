/*
 * Main screen that finds a Bluetooth device by name, connects to it through a bound BleService and
 * shows the water unit's live readings. onCreate checks Bluetooth, reads the device name and model
 * number from shared preferences, shows the main fragment, starts a 30-second poll that writes
 * "#c$" and starts a scan. The broadcast receiver connects when a found device's name matches the
 * stored one, and it tracks link state in the Bluetooth icon and BLE_STATE. Received bytes go to
 * parseData, which rebuilds 25-byte frames marked by 0x10 0x02 and 0x10 0x04 even when they are
 * split or joined across packets. Each frame goes to updateHexData, which fills the text views,
 * blinks the main fragment's buttons and drives a four-step tank animation. The service, link
 * state and last preset values are static, so the static sendBle can reach the service.
 */
package com.example.teslapower;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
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

/**
 * Activity that owns the Bluetooth scan, the service binding, the frame parser and the main
 * display; it handles both the header's icon clicks and the drawer's menu items.
 */
public class TeslaPower3Activity extends AppCompatActivity implements
        View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Next tank level that tankRunnable shows: it cycles 1, 2, 3, 4 and then back to 1.
     */
    int count = 1;
    public static final String TAG = "WAVE_TAG";
    private Context context;
    private TextView model_number, status_txt, temp_txt, tds_txt, orp_txt, l_txt, temp_value,
            tds_value, orp_value, l_value, first_level, second_level, third_level, fourth_level, lm_value;
    private LinearLayout tank_layout;
    private ImageView menu_drawer, ble_icon;
    ActionBarDrawerToggle actionBarDrawerToggle;
    DrawerLayout drawer_layout;
    NavigationView navigationView;
    View menu_model, menu_ble;
    BluetoothAdapter bluetoothAdapter;
    private String deviceName, deviceAddress;
    /**
     * Last preset and error values taken from bytes 16 to 20 of a decoded frame; they are public
     * and static, so they outlive this instance.
     */
    public static int PRE_TEMP = 0, PRE_TDS = 20, PRE_PH = 0, LOW_CURRENT_ERROR = 0, LOW_FLOW_ERROR = 0;
    Handler handler = new Handler();
    /**
     * Set true only by the ACTION_STATE_CONNECTED broadcast; onClick reads it to choose between
     * disconnecting and connecting.
     */
    public static boolean BLE_STATE = false;
    private static int SCREEN_NUMBER = 1;
    /**
     * Bits masked out of the frame's status byte. Each holds the masked value (for example 0x0020
     * for TDS), not 0 or 1, so the code only tests it against zero.
     */
    private static int M1_off_flag = 0, tank_full_flag = 0, service_flag = 0, SV1_detect_flag = 0, update_temp = 0, update_tds = 0, update_ph = 0, lm_display_flag = 0;
    TeslaPower3MainFragment w103MainFragment;
    TeslaPower3SettingFragment settingFragment;
    public static FragmentTransaction fragmentTransaction;
    private final static int REQUEST_PERMISSION_SETTING = 122;
    private final static int PERMISSION_REQUEST_CODE = 121;
    Animation blink_infinite, blink;
    SharedPreferences sharedPreferences;
    private static BleService bleService;
    /**
     * Buffer for a frame that arrives whole in one packet; its 25 slots match the frame length,
     * and copyByte drops any byte past slot 24.
     */
    private double[] dbArr = new double[25];
    /**
     * Holds a frame split across packets: the head is written from slot 0 upward and the tail is
     * right-aligned to end at slot 24, so the two halves meet when their lengths add up to 25.
     */
    double[] piecesArr = new double[25];
    Runnable tankRunnable;
    Timer timer;
    /**
     * Count of bytes collected in piecesArr so far; a frame is decoded only when this reaches
     * exactly 25, and it is reset to 0 after each tail.
     */
    private int pieceArrLen = 0;
    /**
     * True while tankRunnable is queued; it keeps increasingTankStart from posting the runnable a
     * second time, which would advance the levels twice per second.
     */
    private boolean tankFilling = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w013);
        context = this;
        blink = AnimationUtils.loadAnimation(this, R.anim.blink);
        blink_infinite = AnimationUtils.loadAnimation(this, R.anim.blink_long);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        checkBluetooth();  // checking if device has bluetooth
        if (bluetoothAdapter == null) return; // checkBluetooth() finished the screen
        enableBluetooth(); // checking if bluetooth is enabled and requesting to enable it

        getViewIds();
        onClickListeners();
        setNavigationItemClickListeners();


        // getting Device and Model Number from Shared Preference and preparing them to use
        sharedPreferences = getSharedPreferences(SplashActivity.SHARED_PREF_NAME, MODE_PRIVATE);
        deviceName = sharedPreferences.getString("W103_BLE", ""); // Getting Value of BLE  from shared preference
        String modelNumber = sharedPreferences.getString(ModelActivity.MODEL_NUMBER, ""); // Getting Model Number from shared preference

        // An empty saved name can never match a found device, so the scan started below will not
        // connect until a device is chosen.
        if (deviceName.equals("")) toast("Device Name Empty");
        else toast(deviceName);

        model_number.setText(modelNumber); // Setting Model Number to text view

        settingFragment = new TeslaPower3SettingFragment();
        w103MainFragment = new TeslaPower3MainFragment();

        replaceFragment(w103MainFragment); // Replace Fragment With w103MainFragment
        // The poll runs on the Timer's own thread, 2 s after start and then every 30 s; sendBle
        // ignores failures, so polling before the service is bound does nothing.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                TeslaPower3Activity.sendBle("#c$"); // sending data on Bluetooth
            }
        };
        timer.schedule(task, 2000, 30000);

        // Animates a filling tank: each run shows one, two, three and then four blue levels and
        // re-posts itself 1 s later, until increasingTankStop removes it.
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
                // Re-posting from inside run keeps the loop going with no separate timer;
                // removeCallbacks in increasingTankStop is the only way it stops.
                handler.postDelayed(this, 1000);
            }
        };

        // The discovery results reach deviceBroadcastReceiver, which onResume registers, so the
        // connect attempt happens there and not here.
        scanDevices();

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer_layout, R.string.open, R.string.close); //creating object for action bar drawer
        drawer_layout.addDrawerListener(actionBarDrawerToggle); // set this when you have a navigation drawer and an action bar to use
        actionBarDrawerToggle.syncState(); // syncing drawer toggle state with linked drawer state  using this method

    }

    /**
     * Swaps the container's fragment without a back-stack entry, so Back does not return to the
     * fragment it replaced; it is used for the main screen.
     */
    public void replaceFragment(Fragment fragment) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction(); // getting fragment manager
        fragmentTransaction.replace(R.id.fragment_linear_layout, fragment); // replacing current fragment with new fragment
        fragmentTransaction.commit(); // committing fragment
    }

    /**
     * Same swap, but it records a back-stack entry so the previous fragment can be restored; the
     * drawer's settings item uses it.
     */
    public void replaceStackFragment(Fragment fragment) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction(); // getting fragment manager
        fragmentTransaction.replace(R.id.fragment_linear_layout, fragment); // replacing current fragment with new fragment
        fragmentTransaction.addToBackStack(null); // managing back stack for fragments
        fragmentTransaction.commit(); // committing fragment
    }

    /**
     * finish only schedules the activity's end and does not stop the caller, so onCreate and
     * onDestroy still have to check for a null adapter themselves.
     */
    public void checkBluetooth() {
        if (bluetoothAdapter == null) { // checking if  bluetooth not available exit
            toast("Bluetooth Not Found");
            finish();
        }
    }

    /**
     * When Bluetooth is off, this only starts the system enable request, and it asks for location
     * permission only when Bluetooth is already on; scanDevices calls it again before each scan.
     */
    public void enableBluetooth() {
        if (!bluetoothAdapter.isEnabled()) { // checking if  bluetooth not enabled we will send intent to enable it
            Intent startBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); // requesting adapter to enable bluetooth
            startActivity(startBluetoothIntent);
        } else { // checking for location permission
            requestLocationPermission();
        }
    }

    /**
     * Asks for fine location only when it is not yet granted; the answer arrives in
     * onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
     */
    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // A grant only logs, because nothing else waits on it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "permission is granted");
                } else if (permissions.length > 0) { // empty when a second ask cancels itself
                    // Read before the dialog is shown: false after the user has chosen not to be
                    // asked again, and then asking again would return at once without a prompt.
                    boolean requestingallowed = shouldShowRequestPermissionRationale(permissions[0]);
                    new AlertDialog.Builder(this)
                            .setMessage("GPS Permissions Required For This App To Run")
                            .setCancelable(false)
                            .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Asks again while the system still allows a prompt; otherwise
                                    // it sends the user to this app's settings page, the only
                                    // place left to grant the permission.
                                    if (requestingallowed)
                                        requestLocationPermission();
                                    else {
                                        toast("Requesting permission declined");
                                        // Open the setting page for this Application
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        // The activity finishes right after opening settings, so
                                        // no result comes back to this instance for
                                        // REQUEST_PERMISSION_SETTING.
                                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                                        finish();
                                    }
                                }
                            }).setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining ends the screen.
                            finish();
                        }
                    }).show();
                }
                break;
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
     * Cancelling a discovery that is already running before calling startDiscovery makes each call
     * begin a fresh scan; ACTION_DISCOVERY_FINISHED calls this again, so scanning repeats until a
     * GATT link exists.
     */
    public void scanDevices() {
        toast("Scanning...");
        enableBluetooth(); // checking if bluetooth is enabled
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
    }

    public void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private void log(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Handles the system's scan broadcasts and the link's own string actions registered in
     * onResume; it runs on the main thread, so it updates views directly.
     */
    private final BroadcastReceiver deviceBroadcastReceiver = new BroadcastReceiver() { // BroadCast to handle Bluetooth functionalities
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A switch on a null String would throw anyway; this makes the failure explicit.
            if (action == null) throw new AssertionError();
            switch (action) {
                case BluetoothDevice.ACTION_FOUND: // Device Found
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    try {
                        // getName may be null for unnamed devices, and trim would then throw; the
                        // catch below logs it and skips that device.
                        String foundDeviceName = device.getName().trim();
                        if (foundDeviceName.equals(deviceName)) {          // checking for name of device
                            if (bluetoothAdapter.isDiscovering()) {   // if found device name matches target device name stop scanning
                                bluetoothAdapter.cancelDiscovery();
                            }
                            // With no bound service yet, the device is skipped and deviceAddress
                            // stays unset, so the icon cannot reconnect until a later scan finds
                            // it again.
                            if (bleService != null) {                    // checking if ble service is active
                                deviceAddress = device.getAddress();
                                if (bleService.connect(deviceAddress)) {       // connect to device
                                    Log.e(TAG, "Device Connected");
                                } else {                                 // if not connected display bluetooth off icon
                                    ble_icon.setImageResource(R.drawable.ic_bluetooth_off);
                                    BLE_STATE = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: // Finished All the Scanning for BLE devices
                    // With no GATT link and Bluetooth on, it starts another scan, which keeps the
                    // search going; with a link it only reports that the device is connected.
                    if (bleService.getBluetoothGatt() == null && bluetoothAdapter.isEnabled())
                        scanDevices();
                    else if (bleService.getBluetoothGatt() != null) {
                        toast("Device Already Connected");
                        log("\"Device Already Connected");
                    } else if (!bluetoothAdapter.isEnabled()) {
                        toast("Bluetooth Off");
                        log("Bluetooth Off");
                    }
                    break;
                // The custom action strings below match those added in bleIntentFilters.
                case "ACTION_CONNECTION_STATE_CHANGE":  // Bluetooth Action
                    Log.e(TAG, "ACTION_CONNECTION_STATE_CHANGE");
                    break;
                case "ACTION_STATE_CONNECTING":         // Connecting to device state
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_connecting);
                    BLE_STATE = false;
                    break;
                case "ACTION_STATE_CONNECTED":           // When Bluetooth is connected to device
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_on);
                    BLE_STATE = true;
                    break;
                case "ACTION_STATE_DISCONNECTING":       // Disconnecting from device (when disconnect command is send)
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_off);
                    BLE_STATE = false;
                    break;
                // On loss of link it stops the tank animation, shows a full tank as the idle
                // picture, and starts scanning so the device is found and reconnected.
                case "ACTION_STATE_DISCONNECTED":        // When device disconnects show Bluetooth Off
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_off);
                    bleService.disconnect();
                    increasingTankStop();
                    fourLevel();
                    scanDevices();
                    BLE_STATE = false;
                    break;
                case "ACTION_SERVICE_DISCOVER":
                    Log.e(TAG, "ACTION_SERVICE_DISCOVER");
                    break;
                // Logs the packet as space-separated hex pairs before parsing, for example bytes
                // 16 and 2 as " 10 02".
                case "ACTION_DATA_AVAILABLE":            // When Data is Received this action is received
                    byte[] dataBytes = intent.getByteArrayExtra("BYTE_DATA"); // Getting Byte Data from the Intent
                    StringBuilder dataForm = new StringBuilder();
                    for (byte databyte : dataBytes) {
                        dataForm.append(" ").append(String.format("%02x", databyte));
                    }
                    Log.e(TAG, dataForm.toString());
                    parseData(dataBytes);
                    break;
                // A string extra of SCAN_DEVICE starts a scan on request; any other value is
                // ignored.
                case "TESTING_DATA":
                    String stringData = intent.getStringExtra("STRING_DATA");
                    if (stringData.equals("SCAN_DEVICE"))
                        scanDevices();
                    break;
            }
        }
    };

    /**
     * Only the link's own actions go here; the scan actions use a separate filter in onResume
     * because they are registered without a permission.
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
     * Reassembles 25-byte frames from one packet. It checks the frame start 0x10 0x02, the frame
     * end 0x10 0x04 and the joint 0x10 0x04 0x10 0x02, and each whole frame goes to updateHexData.
     * The cases are separate if-blocks tested in turn, not an else chain, and partial frames are
     * carried across calls in piecesArr and pieceArrLen.
     */
    private void parseData(byte[] db) {
        int len = db.length;

        // A start marker after index 0 means leading bytes to drop; with the end marker present,
        // the frame from the start marker onward is decoded, and otherwise that part is kept as
        // the head of a split frame.
        if (BAContainsStart(db) > 0) {
            Log.e(TAG, "Starts in middle");
            if (BAEndsWith(db)) {
                log("Start Middle + End");
                double[] newArr = new double[25];
                for (int i = BAContainsStart(db); i < db.length; i++) {
                    copyByte(newArr, i - BAContainsStart(db), db, i);
                }
                updateHexData(newArr);
            } else {
                log("Start middle Not Complete");
                for (int i = BAContainsStart(db); i < db.length; i++) {
                    copyByte(piecesArr, i - BAContainsStart(db), db, i);
                }
                // For example, a 20-byte packet whose start marker is at index 6 stores bytes 6 to
                // 19 in slots 0 to 13, so pieceArrLen is 14.
                pieceArrLen = db.length - BAContainsStart(db);
                log("pieceArrLen : " + pieceArrLen);
            }

        }
        // Packet starts and ends with frame markers: either two frames joined at the 0x10 0x04
        // 0x10 0x02 joint, or one whole frame.
        if (BAStartsWith(db) && BAEndsWith(db)) {
            if (BAContains(db) > 0) { // two arrays
                log("Two Full Arrays");
                double[] newArr = new double[25];
                // The first frame runs up to and including its end marker at joint+1: for a joint
                // at 23, bytes 0 to 24 fill all 25 slots.
                for (int i = 0; i < BAContains(db) + 1; i++) {
                    copyByte(newArr, i, db, i);
                }

                updateHexData(newArr);

                // The second frame begins at joint+2. In a 50-byte packet with the joint at 23,
                // secondlength is 25 and the loop copies bytes 25 to 48 into slots 0 to 23 of the
                // same newArr, so slot 24 keeps the first frame's last byte.
                int secondlength = db.length - BAContains(db) - 2;

                for (int i = 0; i < secondlength - 1; i++) {
                    copyByte(newArr, i, db, BAContains(db) + 2 + i);
                }

                updateHexData(newArr);

            } else {
                Log.e(TAG, "Single Full Array");
                // copyByte ignores source or target indices out of range, so a packet longer than
                // 25 bytes is cut to its first 25.
                for (int i = 0; i < len; i++) {
                    copyByte(dbArr, i, db, i);
                }
                updateHexData(dbArr);
                // A new array so that a shorter packet later cannot leave old bytes in the tail
                // slots.
                dbArr = new double[25];
            }
        }
        // One whole frame followed by the head of the next: the first is decoded now and the
        // remainder is kept in piecesArr.
        if (BAStartsWith(db) && BAContains(db) > 0 && !BAEndsWith(db)) {
            Log.e(TAG, "Full + FH");
            double[] newArr = new double[25];
            for (int i = 0; i < BAContains(db) + 1; i++) {
                copyByte(newArr, i, db, i);
            }
            updateHexData(newArr);

            // In a 40-byte packet with the joint at 23, FHlen is 15, so bytes 25 to 39 go to slots
            // 0 to 14 and pieceArrLen becomes 15.
            int FHlen = db.length - BAContains(db) - 2;

            for (int i = 0; i < FHlen; i++) {
                copyByte(piecesArr, i, db, BAContains(db) + 2 + i);
            }
            pieceArrLen = FHlen;
            log("pieceArrLen : " + pieceArrLen);
        }

        // Only the head of a frame: the whole packet is kept from slot 0 and the tail must follow
        // in a later packet.
        if (BAStartsWith(db) && BAContains(db) < 0 && !BAEndsWith(db)) { //FH only
            log("FH Only");
            for (int i = 0; i < db.length; i++) {
                copyByte(piecesArr, i, db, i);
            }
            pieceArrLen = db.length;
            log("pieceArrLen : " + pieceArrLen);
        }

        // Packet begins with the tail of the kept frame, then a joint and a whole frame; the tail
        // completes piecesArr before the new frame is decoded.
        if (!BAStartsWith(db) && BAContains(db) > 0 && BAEndsWith(db)) { //Full + LH

            log("Full + FH");

            // The tail is right-aligned: with the joint at 10, bytes 0 to 11 land in slots 13 to
            // 24, which matches a 13-byte head kept earlier.
            for (int i = piecesArr.length - BAContains(db) - 2; i < piecesArr.length; i++) {
                copyByte(piecesArr, i, db, i - piecesArr.length + BAContains(db) + 2);
            }


            pieceArrLen += BAContains(db) + 2;
            log("pieceArrLen : " + pieceArrLen);


            // Head and tail lengths that do not add up to 25 mean a piece was lost, and the pair
            // is dropped.
            if (pieceArrLen == 25)
                updateHexData(piecesArr);
            else
                log("Incorrect Length");


            // Reset whether or not the frame was used, so the next head starts counting from zero.
            pieceArrLen = 0;

            double[] newArr = new double[25];

            // Same second-frame copy as the two-frame case: secondlength - 1 bytes from joint+2.
            int secondlength = db.length - BAContains(db) - 2;

            for (int i = 0; i < secondlength - 1; i++) {
                copyByte(newArr, i, db, BAContains(db) + 2 + i);
            }

            updateHexData(newArr);

        }

        // No start at index 0 and no joint, but the packet ends with the end marker: either
        // leading bytes then a whole frame, or only the tail of a split frame.
        if (!BAStartsWith(db) && BAContains(db) < 0 && BAEndsWith(db)) {
            if (BAContainsStart(db) > 0) {
                log("Garbage + Full");
                double[] newArr = new double[25];
                for (int i = BAContainsStart(db); i < db.length; i++) {
                    copyByte(newArr, i - BAContainsStart(db), db, i);
                }
                updateHexData(newArr);
            } else {
                log("LH Only ,  length" + db.length);
                // Copies backward from the packet's last byte into slot 24 downward, so a 12-byte
                // tail fills slots 13 to 24; slots below 0 are skipped by copyByte.
                int pclen = piecesArr.length;
                for (int i = db.length - 1; i >= 0; i--) {
                    copyByte(piecesArr, pclen - 1, db, i);
                    pclen--;
                }

                // The same 25-byte length check decides whether the rebuilt frame is decoded.
                pieceArrLen += db.length;
                log("pieceArrLen : " + pieceArrLen);

                if (pieceArrLen == 25)
                    updateHexData(piecesArr);
                else
                    log("Incorrect Length");
                pieceArrLen = 0;
            }

        }

        // A tail whose end marker is followed by extra bytes: only the bytes up to and including
        // that marker are kept.
        if (!BAStartsWith(db) && BAContains(db) < 0 && BAContainsEnd(db) > 0 && !BAEndsWith(db)) {
            log("LH + Garbage");

            // With the end marker at index 10, bytes 0 to 11 land in slots 13 to 24, the same
            // right alignment used for other tails.
            for (int i = piecesArr.length - BAContainsEnd(db) - 2; i < piecesArr.length; i++) {
                copyByte(piecesArr, i, db, i - piecesArr.length + BAContainsEnd(db) + 2);
            }

            // Adds the marker position plus its two bytes, the number of bytes the loop above
            // placed.
            pieceArrLen += BAContainsEnd(db);
            pieceArrLen += 2;

            log("pieceArrLen : " + pieceArrLen);

            if (pieceArrLen == 25)
                updateHexData(piecesArr);
            else
                log("Incorrect Length");


            pieceArrLen = 0;
        }
    }

    /**
     * Stores one byte as an unsigned value: %02x writes a negative byte in two's-complement hex,
     * so byte -56 becomes "c8" and then 200.0. An index outside either array makes the call do
     * nothing, with no exception.
     */
    private void copyByte(double[] dest, int destIndex, byte[] src, int srcIndex) {
        if (destIndex >= 0 && destIndex < dest.length && srcIndex >= 0 && srcIndex < src.length)
            dest[destIndex] = Integer.parseInt(String.format("%02x", src[srcIndex]), 16);
    }

    /**
     * True only when bytes 0 and 1 are the start marker; a packet shorter than 2 bytes throws
     * inside, is logged, and returns false.
     */
    public boolean BAStartsWith(byte[] ba) {
        boolean t = false;
        try {
            if (ba[0] == 0x10 && ba[1] == 0x02)
                t = true;
            return t;
        } catch (Exception e) {
            Log.e(TAG, "Starts with error : " + e.getMessage());
            return false;
        }
    }

    /**
     * True only when the last two bytes are the end marker; a packet shorter than 2 bytes is
     * logged and returns false.
     */
    public boolean BAEndsWith(byte[] ba) {
        boolean t = false;
        try {
            if (ba[ba.length - 2] == 0x10 && ba[ba.length - 1] == 0x04)
                t = true;
            return t;
        } catch (Exception e) {
            Log.e(TAG, "Ends with error : " + ba.length + "  , " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the index of the first 0x10 0x04 0x10 0x02 joint between two frames, or -1; callers
     * test for > 0, so a joint at index 0 counts as none.
     */
    public int BAContains(byte[] ba) {
        try {
            // The <= bound lets the four-byte pattern sit in the packet's last four bytes.
            for (int i = 0; i <= ba.length - 4; i++) {
                if (ba[i] == 0x10 && ba[i + 1] == 0x04 && ba[i + 2] == 0x10 && ba[i + 3] == 0x02)
                    return i;
            }
            return -1;
        } catch (Exception e) {
            Log.e(TAG, "Contais error : " + e.getMessage());
            return -1;
        }
    }

    /**
     * Returns the first index of the start marker, or -1. With the strict < bound, a marker that
     * begins in the last four bytes is not found, and one at index 0 returns 0, which callers do
     * not treat as a start in the middle.
     */
    public int BAContainsStart(byte[] ba) {
        try {
            for (int i = 0; i < ba.length - 4; i++) {
                if (ba[i] == 0x10 && ba[i + 1] == 0x02)
                    return i;
            }
        } catch (Exception e) {
            Log.e(TAG, "ContainsStart with error : " + e.getMessage());
            return -1;
        }
        return -1;
    }

    /**
     * Returns the first index of the end marker, with the same strict bound as BAContainsStart, so
     * a marker in the last four bytes returns -1.
     */
    public int BAContainsEnd(byte[] ba) {
        try {
            for (int i = 0; i < ba.length - 4; i++) {
                if (ba[i] == 0x10 && ba[i + 1] == 0x04)
                    return i;
            }
        } catch (Exception e) {
            Log.e(TAG, "Contains End with error : " + e.getMessage());
            return -1;
        }
        return -1;
    }

    /**
     * Decodes one 25-slot frame into the screen. Slots 0 and 1 hold the start marker and are not
     * read; the others are single values or high/low pairs.
     */
    private void updateHexData(double[] intArr) {
        log("Data hex " + Arrays.toString(intArr));
        int display, temp, orp, tds, of, kf;
        double litre, ph, lm;
        int drinking_f, cooking_f, strong_f, filtered_f, beauty_f, acidic_f, hot_f, veg_cleaner_f;

        // Slot 3 is pH in tenths (72 gives 7.2), and slot 4 is non-zero when the ORP in slots 5
        // and 6 is negative.
        temp = (int) intArr[2];
        ph = intArr[3] / 10.0;
        double negative_orp_flag = intArr[4];
        // Two-byte values are high byte first: slots 5 and 6 at 1 and 44 give 1*256+44 = 300.
        orp = (int) ((intArr[5] * 256) + intArr[6]);
        tds = (int) ((intArr[7] * 256) + intArr[8]);
        litre = (intArr[9] * 256) + intArr[10];
        // Flow in hundredths: 1 and 44 give 300/100 = 3.0, and the division is in double, so
        // fractions are kept.
        lm = ((intArr[11] * 256) + intArr[12]) / 100;
        of = (int) intArr[13];
        kf = (int) intArr[14];
        display = (int) intArr[15];
        // These land in the public static fields, so they are updated by every frame, whatever the
        // display mode.
        PRE_TEMP = (int) intArr[16];
        PRE_TDS = (int) intArr[17];
        PRE_PH = (int) intArr[18];
        LOW_FLOW_ERROR = (int) intArr[19];
        LOW_CURRENT_ERROR = (int) intArr[20];
        log("display " + display + " Low Flow " + intArr[19] + " , LOW Current " + LOW_CURRENT_ERROR + " PRE_TEMP " + PRE_TEMP + " , PRE_TDS " + PRE_TDS + " , PRE_PH " + PRE_PH);
        // Flag bits:
        // 0x0001 : M1 off
        // 0x0002 : Tank Full
        // 0x0004 : Service Timer
        // 0x0008 : Auto SV1 Detection
        // 0x0010 : Temp Value Updated
        // 0x0020 : TDS  Value Updated
        // 0x0040 : PH Value Updated
        // 0x0080 : L/m Display


        try {
            // Status flags go into static fields, so a frame that fails later still leaves them
            // updated, and the tank and ORP logic below reads them.
            M1_off_flag = of & 0x0001;
            tank_full_flag = of & 0x0002;
            service_flag = of & 0x0004;
            SV1_detect_flag = of & 0x0008;
            update_temp = of & 0x0010;
            update_tds = of & 0x0020;
            update_ph = of & 0x0040;
            lm_display_flag = of & 0x0080;

            log("Display " + display + " " + M1_off_flag + " " + tank_full_flag + " " + service_flag + " " + SV1_detect_flag + " " + update_temp + " " + update_tds + " " + update_ph + " " + lm_display_flag);

            // Key flags: each set bit makes the matching button on the main fragment blink without
            // end, and a bit that is clear stops it.
            drinking_f = kf & 0x0001;
            cooking_f = kf & 0x0002;
            strong_f = kf & 0x0004;
            filtered_f = kf & 0x0008;
            beauty_f = kf & 0x0010;
            acidic_f = kf & 0x0020;
            hot_f = kf & 0x0040;
            veg_cleaner_f = kf & 0x0080;

            log("KEY FLags  \n" + drinking_f + " " + cooking_f + " " + strong_f + " " + filtered_f + " " + beauty_f + " " + acidic_f + " " + hot_f + " " + veg_cleaner_f);


            // Any exception from touching the main fragment's views is caught below and logged, so
            // the toasts and text updates still run.
            if (drinking_f != 0) w103MainFragment.drinking_btn.startAnimation(blink_infinite);
            else w103MainFragment.drinking_btn.clearAnimation();
            if (cooking_f != 0) w103MainFragment.cooking_btn.startAnimation(blink_infinite);
            else w103MainFragment.cooking_btn.clearAnimation();
            if (strong_f != 0) w103MainFragment.strong_btn.startAnimation(blink_infinite);
            else w103MainFragment.strong_btn.clearAnimation();
            if (filtered_f != 0) w103MainFragment.filtered_btn.startAnimation(blink_infinite);
            else w103MainFragment.filtered_btn.clearAnimation();
            if (beauty_f != 0) w103MainFragment.beauty_btn.startAnimation(blink_infinite);
            else w103MainFragment.beauty_btn.clearAnimation();
            if (acidic_f != 0) w103MainFragment.acidic_btn.startAnimation(blink_infinite);
            else w103MainFragment.acidic_btn.clearAnimation();
            // The hot bit also shows or hides the fragment's heat symbol along with the blink.
            if (hot_f != 0) {
                w103MainFragment.hot_btn.startAnimation(blink_infinite);
                w103MainFragment.heat_symbol.setVisibility(View.VISIBLE);
            } else {
                w103MainFragment.hot_btn.clearAnimation();
                w103MainFragment.heat_symbol.setVisibility(View.GONE);
            }
            if (veg_cleaner_f != 0) w103MainFragment.veg_cleaner_btn.startAnimation(blink_infinite);
            else w103MainFragment.veg_cleaner_btn.clearAnimation();

        } catch (Exception e) {
            log("Error : \n Flags :\n KeyFlags : \n" + e.getMessage());
        }

        // These toasts repeat for every frame that has the bit set.
        if (update_ph != 0) toast("ph Value Updated");
        if (update_tds != 0) toast("TDS Value Updated");
        if (update_temp != 0) toast("Temp Value Updated");

        // Mode 4 is the auto-clean screen: it hides the tank and readings and shows "Auto" "Clean"
        // in the litre row.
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
            // Clears the auto-clean text only when it is still on screen, so a litre reading set
            // later is not wiped.
            if (display != 4) {
                if (l_txt.getText().equals("Auto")) l_txt.setText("");
                if (l_value.getText().equals("Clean")) l_value.setText("");
            }

            // Mode 0 shows pH as status and a signed ORP; every other mode blanks the ORP row,
            // though the service and A/F flags may fill it again below.
            if (display == 0) {
                SCREEN_NUMBER = 0;
                status_txt.setText("PH : " + ph);
                // The value itself is unsigned, so the minus sign comes only from slot 4.
                if (negative_orp_flag != 0) orp_value.setText("-" + orp);
                else orp_value.setText(String.valueOf(orp));
                orp_txt.setText("ORP :");
            } else {
                orp_value.setText("");
                orp_txt.setText("");
            }

            if (display == 1) {
                SCREEN_NUMBER = 1;
                status_txt.setText("PURIFYING");
            }
            if (display == 2) {
                SCREEN_NUMBER = 2;
                status_txt.setText("TANK FULL");
            }
            if (display == 3) {
                SCREEN_NUMBER = 3;
                status_txt.setText("SOURCE EMPTY");
            }
            // Mode 5's longer text uses size 26, and every other mode resets the size to 32. A
            // mode outside 0 to 6 leaves SCREEN_NUMBER and the status text as they were.
            if (display == 5) {
                SCREEN_NUMBER = 5;
                status_txt.setTextSize(26);
                status_txt.setText("PURIFIED WATER");
            } else status_txt.setTextSize(32);
            if (display == 6) {
                SCREEN_NUMBER = 6;
                status_txt.setText("PH : " + ph);
            }

            // The errors override any mode text; low current is checked last, so "CALL SERVICE"
            // wins when both are set.
            if (LOW_FLOW_ERROR != 0) status_txt.setText("LOW FLOW");
            if (LOW_CURRENT_ERROR != 0) status_txt.setText("CALL SERVICE");          /// ERRORs

            try {
                // SCREEN_NUMBER is static and mode 4 is handled above, so this only skips the
                // readings when a mode outside 0 to 6 follows mode 4.
                if (SCREEN_NUMBER != 4) {
                    if (tank_layout.getVisibility() == View.GONE) {
                        tank_layout.setVisibility(View.VISIBLE);
                        temp_txt.setText("TEMP :");
                        tds_txt.setText("TDS :");
                        orp_txt.setText("ORP :");
                    }

                    // Bit 0x0080 chooses between flow rate in L/min and total litres for the same
                    // row.
                    if (lm_display_flag != 0) {
                        l_txt.setText("L/M : ");
                        l_value.setText(String.valueOf(lm));
                    } else {
                        l_txt.setText("L : ");
                        l_value.setText(String.valueOf(litre));
                    }
                    temp_value.setText(String.valueOf(temp));
                    tds_value.setText(String.valueOf(tds));
                    // Motor off shows a single level, motor on with the tank not full starts the
                    // fill animation, and tank full shows all four levels; motor off is checked
                    // first.
                    if (M1_off_flag != 0) {
                        increasingTankStop();
                        oneLevel();
                    } else if (M1_off_flag == 0 && tank_full_flag == 0) {
                        increasingTankStart();
                    } else if (tank_full_flag != 0) {
                        increasingTankStop();
                        fourLevel();
                    }
                    // A service request replaces the ORP row with "Service" in smaller text; the
                    // size goes back to 24 when it clears.
                    if (service_flag != 0) {
                        orp_txt.setTextSize(20);
                        orp_txt.setText("Service");
                        orp_value.setText("");
                    } else orp_txt.setTextSize(24);

                    // Tested after the service flag, so "A/F....." wins when both bits are set.
                    if (SV1_detect_flag != 0) {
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
     * The tankFilling guard makes repeated calls from each frame harmless: only the first starts
     * the one-second loop.
     */
    private void increasingTankStart() {
        if (tankFilling) return;
        handler.postDelayed(tankRunnable, 1000);
        tankFilling = true;
    }

    /**
     * Removes any pending run and clears the guard, so the next increasingTankStart posts the
     * runnable again.
     */
    private void increasingTankStop() {
        handler.removeCallbacks(tankRunnable);
        tankFilling = false;
    }

    /**
     * Lights only the bottom level; the other level helpers below follow the same pattern, adding
     * one blue level at a time from first to fourth.
     */
    private void oneLevel() {
        fourth_level.setBackgroundResource(R.color.black);
        third_level.setBackgroundResource(R.color.black);
        second_level.setBackgroundResource(R.color.black);
        first_level.setBackgroundResource(R.color.waterBlue);
    }

    private void twoLevel() {
        fourth_level.setBackgroundResource(R.color.black);
        third_level.setBackgroundResource(R.color.black);
        second_level.setBackgroundResource(R.color.waterBlue);
        first_level.setBackgroundResource(R.color.waterBlue);
    }

    private void threeLevel() {
        fourth_level.setBackgroundResource(R.color.black);
        third_level.setBackgroundResource(R.color.waterBlue);
        second_level.setBackgroundResource(R.color.waterBlue);
        first_level.setBackgroundResource(R.color.waterBlue);
    }

    /**
     * All four levels blue: used for a full tank and as the picture after a disconnect.
     */
    private void fourLevel() {
        fourth_level.setBackgroundResource(R.color.waterBlue);
        third_level.setBackgroundResource(R.color.waterBlue);
        second_level.setBackgroundResource(R.color.waterBlue);
        first_level.setBackgroundResource(R.color.waterBlue);
    }

    /**
     * Static, so code without an instance of this activity, such as the timer task, can write to
     * the device.
     */
    public static void sendBle(String msg) {
        // Any exception, including a null service before binding, is ignored, so a write that
        // fails is lost without notice.
        try {
            bleService.write(msg);
        } catch (Exception e) {
        }
    }

    /*
     * Service Connection pipeline
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to BleService's local binder, which works only for a service in
            // this process; if it fails to start its Bluetooth work, this screen closes.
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

    /**
     * Binds on every start with BIND_AUTO_CREATE, so the service is created if needed;
     * onServiceConnected then sets bleService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this, BleService.class);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Unregistering once removes both filters registered in onResume, so no broadcasts reach this
     * screen while it is paused.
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
        // The same receiver gets a second, unprotected registration for the two scan actions; one
        // unregister call removes both.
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
        // Stops the poll, the tank loop and the link before unbinding, so none of them touches
        // views after the screen is gone.
        timer.cancel();
        increasingTankStop();
        if (bleService != null) bleService.disconnect();
        if (deviceBroadcastReceiver.isOrderedBroadcast())
            unregisterReceiver(deviceBroadcastReceiver);
        unbindService(serviceConnection);
    }

    /**
     * Pops a fragment back-stack entry when one exists, and otherwise lets the activity handle
     * Back normally.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
        else super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ble_image:
                // When connected, a tap disconnects at once, shows the icon as off and shows the
                // full-tank picture, the same as a lost link.
                if (BLE_STATE) {
                    bleService.disconnect();
                    ble_icon.setImageResource(R.drawable.ic_bluetooth_off);
                    increasingTankStop();
                    fourLevel();
                    BLE_STATE = false;
                } else {
                    // Reconnects to the address saved from the last matching scan; BLE_STATE stays
                    // false until the ACTION_STATE_CONNECTED broadcast, and any exception falls
                    // back to a fresh scan.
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
                // Toggles the drawer on the left edge from the header's menu icon.
                if (!drawer_layout.isDrawerOpen(Gravity.LEFT)) drawer_layout.openDrawer(Gravity.LEFT);
                else drawer_layout.closeDrawer(Gravity.LEFT);
                break;
        }
    }

    /**
     * The device-list and model items open their own screens; settings replaces the fragment with
     * a back-stack entry and then closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_ble:
                Intent bleIntent = new Intent(this, BleDeviceActivity.class);
                startActivity(bleIntent);
                break;
            case R.id.menu_model:
                Intent intent = new Intent(this, ModelActivity.class);
                startActivity(intent);
                break;
            case R.id.setting:
                replaceStackFragment(settingFragment);
                drawer_layout.closeDrawer(GravityCompat.START);
                break;
        }
        // Returning true marks the tapped item as handled for every item, including ones no case
        // matches.
        return true;
    }
}
