/*
 * Lets the user choose one of four models, saved as the code W101, W102, W103 or W104 under the
 * MODEL_NUMBER key in the preference file named by SplashActivity. onCreate binds the views, makes
 * the activity the click listener for all of them, and then highlights the saved model. Tapping a
 * model label repaints all four labels as unselected, highlights the tapped one and stores its
 * code. The done button opens BleDeviceActivity when no device name is stored under "W103_BLE",
 * and otherwise opens the screen for the saved model.
 */
package com.example.teslapower;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ModelActivity extends AppCompatActivity implements View.OnClickListener {
    private Button done_btn;
    private TextView model_one;
    private TextView model_two;
    private TextView model_three;
    private TextView model_four;

    SharedPreferences sharedPreferences;
    /**
     * Preference key for the chosen model code; its text matches the first model's code, but here
     * it is only ever used as the key.
     */
    public static final String MODEL_NUMBER = "W101";

    Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model);

        context = ModelActivity.this;
        sharedPreferences = getSharedPreferences(SplashActivity.SHARED_PREF_NAME, MODE_PRIVATE);


        getViewIds();
        onClickListeners();


        // Must run after getViewIds because it reads the label fields. Restoring goes through
        // modelSelect, so it also writes the same code back to preferences.
        checkSelectedModel();
    }

    private void getViewIds() {
        done_btn = findViewById(R.id.done_btn);

        model_one = findViewById(R.id.model_one);
        model_two = findViewById(R.id.model_two);
        model_three = findViewById(R.id.model_three);
        model_four = findViewById(R.id.model_four);

    }

    private void onClickListeners() {
        done_btn.setOnClickListener(this);

        model_one.setOnClickListener(this);
        model_two.setOnClickListener(this);
        model_three.setOnClickListener(this);
        model_four.setOnClickListener(this);

    }

    /**
     * Turns the stored code into an index and highlights the matching label. An empty or unknown
     * value gives -1, which matches no case, so no label is highlighted and nothing is written.
     */
    private void checkSelectedModel() {

        String model = sharedPreferences.getString(MODEL_NUMBER, "");
        int model_no;

        switch (model) {
            case "W101":
                model_no = 0;
                break;
            case "W102":
                model_no = 1;
                break;

            case "W103":
                model_no = 2;
                break;

            case "W104":
                model_no = 3;
                break;

            default:
                model_no = -1;

        }

        switch (model_no) {

            case 0:
                modelSelect(model_one);
                break;

            case 1:
                modelSelect(model_two);
                break;

            case 2:
                modelSelect(model_three);
                break;

            case 3:
                modelSelect(model_four);
                break;


        }


    }

    /**
     * Clears all four labels first, so only one label looks selected at a time. The cast holds
     * because every caller passes one of the model TextViews.
     */
    private void modelSelect(View model) {
        modelUnselect();
        TextView selected = ((TextView) model);
        selected.setBackgroundResource(R.drawable.green_accent_round_corner);
        selected.setTextColor(getResources().getColor(R.color.black));
        SharedPreferences.Editor editor = sharedPreferences.edit();

        switch (selected.getId()) {

            case R.id.model_one:
                editor.putString(MODEL_NUMBER, "W101");
                break;

            case R.id.model_two:
                editor.putString(MODEL_NUMBER, "W102");
                break;

            case R.id.model_three:
                editor.putString(MODEL_NUMBER, "W103");
                break;

            case R.id.model_four:
                editor.putString(MODEL_NUMBER, "W104");
                break;

            // The shown callers pass only the four model ids, so this branch is not reached from
            // them; any other id would store W103.
            default:
                editor.putString(MODEL_NUMBER, "W103");

                break;


        }
        // apply writes to disk in the background but updates the in-memory value at once, so a
        // later getString in onClick already sees the new code.
        editor.apply();


    }

    private void modelUnselect() {
        model_one.setBackgroundResource(R.drawable.bg_unselected_model);
        model_one.setTextColor(getResources().getColor(R.color.white));


        model_two.setBackgroundResource(R.drawable.bg_unselected_model);
        model_two.setTextColor(getResources().getColor(R.color.white));

        model_three.setBackgroundResource(R.drawable.bg_unselected_model);
        model_three.setTextColor(getResources().getColor(R.color.white));

        model_four.setBackgroundResource(R.drawable.bg_unselected_model);
        model_four.setTextColor(getResources().getColor(R.color.white));
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.model_one:
                modelSelect(view);
                break;
            case R.id.model_two:
                modelSelect(view);
                break;

            case R.id.model_three:
                modelSelect(view);
                break;

            case R.id.model_four:
                modelSelect(view);
                break;

            case R.id.done_btn:
                // The same key that SplashActivity checks; an empty value means no device has been
                // chosen yet.
                String ble_name = sharedPreferences.getString("W103_BLE", "");

                Intent intent = new Intent(ModelActivity.this, BleDeviceActivity.class);

                String model = sharedPreferences.getString(MODEL_NUMBER, "");

                // Without a device name, the device screen opens first, whatever model is
                // selected.
                if (ble_name.isEmpty()) {
                    startActivity(intent);
                    return;
                }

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

                break;
        }
    }
}
