/*
 * Shows the splash layout, starts the logo blink after one second, and after two seconds chooses
 * the next screen from the saved preferences. With no model saved it opens ModelActivity, and with
 * a model but no device name it opens BleDeviceActivity. With both saved it opens the screen for
 * the model, where W104 or any other code opens TeslaPower3Activity, and then it finishes itself.
 */
package com.example.teslapower;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;

    Context context;

    /**
     * Created without a Looper, so it is bound to the thread that creates the activity, and both
     * delayed tasks run on the UI thread. Both tasks go through this one handler so that onDestroy
     * can cancel them together.
     */
    Handler handler = new Handler();

    /**
     * Also read by ModelActivity, so both activities use the same preference file.
     */
    public static final String SHARED_PREF_NAME = "W103_Shared_Preference";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        context = this;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.company_logo).startAnimation(AnimationUtils.loadAnimation(SplashActivity.this, R.anim.blink));
            }
        }, 1000);




        // Assigned during onCreate, which is well before the two-second task reads it.
        sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                String model_no = sharedPreferences.getString(ModelActivity.MODEL_NUMBER, "");
                String ble_name = sharedPreferences.getString("W103_BLE", "");
                Intent model_intent = new Intent(context, ModelActivity.class);
                Intent intent = new Intent(context, BleDeviceActivity.class);


                // The model is checked before the device name, so a stored device without a model
                // still leads to model selection.
                if (model_no.isEmpty())
                    startActivity(model_intent);
                else if (ble_name.isEmpty())
                    startActivity(intent);
                else {

                    // Reads the same file again, so model holds the same value as model_no.
                    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
                    String model = sharedPreferences.getString(ModelActivity.MODEL_NUMBER, "");

                    if (model.equals("W101")) {
                        intent = new Intent(context, TeslaPowerActivity.class);

                        startActivity(intent);

                    }
                    else if (model.equals("W102")) {
                        intent = new Intent(context, TeslaPower2Activity.class);

                        startActivity(intent);

                    }
                    else if (model.equals("W103")) {
                        intent = new Intent(context, TeslaPower3Activity.class);

                        startActivity(intent);

                    }
                    else {
                        intent = new Intent(context, TeslaPower3Activity.class);

                        startActivity(intent);

                    }


                }
                finish(); // back from the next screen leaves the app, not a blank splash
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null); // left before two seconds: open nothing
    }
}
