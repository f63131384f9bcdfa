/*
 * Button panel with six buttons for the model whose screen is TeslaPowerActivity, sent through
 * that activity's static sender. Each button blinks when tapped and sends a fixed command "#n$".
 * Codes 3 and 5 are not used on this panel, so the numbers sent are 1, 2, 4, 6, 7 and 8.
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
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class TeslaPowerMainFragment extends Fragment implements View.OnClickListener {
    Button ambient_water_btn, cooling_btn, hot_water_btn,
            cold_water_btn,heater_btn, veg_cleaner_btn;

    ImageView heat_symbol;

    Context context;
    Animation blink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_w101_main, container, false);

        context = view.getContext();

        // Loaded once for each view creation and shared by all six buttons.
        blink = AnimationUtils.loadAnimation(context, R.anim.blink);

        getViewIds(view);
        // Has to come after getViewIds; before it runs, the button fields are still null.
        onClickListeners();

        return view;
    }

    private void getViewIds(View view) {
        ambient_water_btn = view.findViewById(R.id.ambient_water_btn);
        cooling_btn = view.findViewById(R.id.cooling_btn);
        hot_water_btn = view.findViewById(R.id.hot_water_btn);
        cold_water_btn = view.findViewById(R.id.cold_water_btn);
        heater_btn = view.findViewById(R.id.heater_btn);
        veg_cleaner_btn = view.findViewById(R.id.veg_cleaner_btn);
    }

    private void onClickListeners() {
        ambient_water_btn.setOnClickListener(this);
        cooling_btn.setOnClickListener(this);
        hot_water_btn.setOnClickListener(this);
        cold_water_btn.setOnClickListener(this);
        heater_btn.setOnClickListener(this);
        veg_cleaner_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The layout ids send the same numbers as in TeslaPower3MainFragment. For example,
        // hot_water_btn sends "#4$" on both panels and heater_btn sends "#7$".
        switch (view.getId()) {

            case R.id.ambient_water_btn:
                ambient_water_btn.startAnimation(blink);
                sendBle("#1$");

                break;
            case R.id.cooling_btn:
                cooling_btn.startAnimation(blink);
                sendBle("#2$");

                break;
            case R.id.hot_water_btn:
                hot_water_btn.startAnimation(blink);
                sendBle("#4$");

                break;
            case R.id.cold_water_btn:
                cold_water_btn.startAnimation(blink);
                sendBle("#6$");

                break;
            case R.id.heater_btn:
                heater_btn.startAnimation(blink);
                sendBle("#7$");

                break;
            case R.id.veg_cleaner_btn:
                veg_cleaner_btn.startAnimation(blink);
                sendBle("#8$");

                break;
        }
    }

    /**
     * Sends through TeslaPowerActivity's static sender, so this screen depends on the link held
     * there.
     */
    private void sendBle(String msg) {
        TeslaPowerActivity.sendBle(msg);

    }


}
