package com.example.teslapower;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Scans for nearby Bluetooth devices and lists each named one once. A tap saves that name under
 * "W103_BLE", the name every model screen connects to, and opens the saved model's screen.
 */
public class BleDeviceActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final int PERMISSION_REQUEST_CODE = 121;
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> deviceNames;
    private boolean locationAsked;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device);
        sharedPreferences = getSharedPreferences(SplashActivity.SHARED_PREF_NAME, MODE_PRIVATE);

        deviceNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView device_list = findViewById(R.id.device_list);
        device_list.setAdapter(deviceNames);
        device_list.setOnItemClickListener(this);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth Not Found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        registerReceiver(deviceBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Asks for Bluetooth, then (in onResume) for location, as the model screens do.
        if (!bluetoothAdapter.isEnabled())
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Follows both answers: scans once Bluetooth is on and location granted; asks for location once.
        if (!bluetoothAdapter.isEnabled()) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            bluetoothAdapter.startDiscovery();
        else if (!locationAsked) {
            locationAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
        }
    }

    private final BroadcastReceiver deviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String name = device.getName() == null ? "" : device.getName().trim();
            // The model screens match the trimmed name; a blank one is no device to them.
            if (!name.isEmpty() && deviceNames.getPosition(name) < 0) deviceNames.add(name);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        bluetoothAdapter.cancelDiscovery();
        sharedPreferences.edit().putString("W103_BLE", deviceNames.getItem(position)).apply();

        // Same mapping as SplashActivity: "W104" and any unknown code open TeslaPower3Activity.
        String model = sharedPreferences.getString(ModelActivity.MODEL_NUMBER, "");
        if (model.equals("W101")) startActivity(new Intent(this, TeslaPowerActivity.class));
        else if (model.equals("W102")) startActivity(new Intent(this, TeslaPower2Activity.class));
        else startActivity(new Intent(this, TeslaPower3Activity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
            unregisterReceiver(deviceBroadcastReceiver);
        }
    }
}
