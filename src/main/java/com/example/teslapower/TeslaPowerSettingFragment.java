/*
 * Shows a settings screen with two sliders, one for a TDS value and one for a temperature value,
 * each with a label that shows the slider's current position. Both sliders start from
 * TeslaPowerActivity's PRE_TDS and PRE_TEMP values. Pressing an update button blinks it and sends
 * that slider's progress as a short framed text command through TeslaPowerActivity.sendBle.
 * getViewIds must run before the listener setup, because the listener setup uses the fields it
 * fills.
 */
package com.example.teslapower;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TeslaPowerSettingFragment extends Fragment implements View.OnClickListener {

    Button tds_btn, temp_btn;
    SeekBar tds_sb, temp_sb;
    TextView tds_value, temp_value;
    Context context;
    Animation blink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Passing false means the container only supplies layout parameters, and the fragment
        // system attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_w101_setting, container, false);
        context = v.getContext();
        // Both buttons share this one loaded animation.
        blink = AnimationUtils.loadAnimation(context, R.anim.blink);
        getViewIds(v);
        onClickListeners();

        // No change listener is attached yet, so this does not update the label, and the label is
        // set by hand on the next line.
        tds_sb.setProgress(TeslaPowerActivity.PRE_TDS);
        tds_value.setText(String.valueOf(TeslaPowerActivity.PRE_TDS));

        temp_sb.setProgress(TeslaPowerActivity.PRE_TEMP);
        temp_value.setText(String.valueOf(TeslaPowerActivity.PRE_TEMP));

        tds_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // The listener runs for user drags and for changes made in code alike, because the
                // fromUser flag is ignored.
                tds_value.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        temp_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                temp_value.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return v;
    }

    private void getViewIds(View v) {

        tds_btn = v.findViewById(R.id.tds_update_btn);
        temp_btn = v.findViewById(R.id.temp_update_btn);
        tds_sb = v.findViewById(R.id.seekBarTds);
        temp_sb = v.findViewById(R.id.seekBarTemp);
        tds_value = v.findViewById(R.id.tds_value);
        temp_value = v.findViewById(R.id.temp_value);

    }

    private void onClickListeners() {
        tds_btn.setOnClickListener(this);
        temp_btn.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        // Both buttons use this one handler and are told apart by their view ID.
        int id = view.getId();
        if (id == R.id.tds_update_btn) {
            tds_btn.startAnimation(blink);
            // For example, a progress of 250 sends "#d,250$".
            sendBle("#d"+","+tds_sb.getProgress()+"$");
        } else if (id == R.id.temp_update_btn) {
            temp_btn.startAnimation(blink);
            // For example, a progress of 25 sends "#t,25$".
            sendBle("#t"+","+temp_sb.getProgress()+"$");
        }
    }

    private void sendBle(String i) {
        TeslaPowerActivity.sendBle(i);
    }



}
