/*
 * Settings panel with three seek bars, for TDS, pH and temperature, each paired with a text label
 * and an update button. The bars and labels start from the static PRE_ values in
 * TeslaPower3Activity and the labels follow the bars as they move. A command is sent only when an
 * update button is tapped, as "#d,<p>$", "#p,<p>$" or "#t,<p>$", where p is the raw bar progress.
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

public class TeslaPower3SettingFragment extends Fragment implements View.OnClickListener {
    TextView tds_value, ph_value, temp_value, rctxt, l_value, lm_value, orp_value;
    SeekBar tds_sb, ph_sb, temp_sb;
    Button tds_btn, ph_btn, temp_btn;

    Context context;
    Animation blink;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_w103_setting, container, false);

        context = view.getContext();

        blink = AnimationUtils.loadAnimation(context, R.anim.blink);

        getViewIds(view);
        onClickListeners();

        // The listeners are attached only further down, so these setProgress calls do not update
        // the labels; each label is set explicitly right after. SeekBar clamps a value that lies
        // outside the bar's range.
        tds_sb.setProgress(TeslaPower3Activity.PRE_TDS);
        tds_value.setText(String.valueOf(TeslaPower3Activity.PRE_TDS));
        temp_sb.setProgress(TeslaPower3Activity.PRE_TEMP);
        temp_value.setText(String.valueOf(TeslaPower3Activity.PRE_TEMP));
        ph_sb.setProgress(TeslaPower3Activity.PRE_PH);
        // Uses the same formula as the pH listener, so the starting label and the dragged label
        // agree; change both together.
        ph_value.setText(String.valueOf((TeslaPower3Activity.PRE_PH - 10) * 10));

        tds_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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


        ph_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows a scaled value while the raw progress is what gets sent. For
                // example, progress 17 shows "70", 10 shows "0" and 0 shows "-100", but the
                // command for 17 is "#p,17$".
                ph_value.setText(String.valueOf((progress - 10) * 10));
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
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                temp_value.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        return view;
    }

    private void getViewIds(View view) {
        tds_btn = view.findViewById(R.id.tds_update_btn);
        ph_btn = view.findViewById(R.id.ph_update_btn);
        temp_btn = view.findViewById(R.id.temp_update_btn);

        tds_sb = view.findViewById(R.id.seekBarTds);
        ph_sb = view.findViewById(R.id.seekBarpH);
        temp_sb = view.findViewById(R.id.seekBarTemp);

        tds_value = view.findViewById(R.id.tds_value);
        ph_value = view.findViewById(R.id.ph_value);
        temp_value = view.findViewById(R.id.temp_value);
    }

    private void onClickListeners() {
        tds_btn.setOnClickListener(this);
        ph_btn.setOnClickListener(this);
        temp_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tds_update_btn:
                tds_btn.startAnimation(blink);
                // Reads the bar at tap time, so the value sent is the current progress, never the
                // label text.
                sendBle("#d," + tds_sb.getProgress() + "$");
                break;
            case R.id.ph_update_btn:
                ph_btn.startAnimation(blink);
                sendBle("#p," + ph_sb.getProgress() + "$");

                break;
            case R.id.temp_update_btn:
                temp_btn.startAnimation(blink);
                sendBle("#t," + temp_sb.getProgress() + "$");

                break;
        }
    }


    /**
     * Depends on the connection held in TeslaPower3Activity's static state.
     */
    private void sendBle(String msg) {
        TeslaPower3Activity.sendBle(msg);
    }
}
