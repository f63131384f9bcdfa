/*
 * Button panel for the model whose screen is TeslaPower3Activity. Each of eight buttons blinks
 * when tapped and sends a fixed command "#n$", with n from 1 to 8, through TeslaPower3Activity's
 * static sender. The switch in onClick keys on layout ids, so the layout id, not the field name,
 * decides which command a button sends.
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

public class TeslaPower3MainFragment extends Fragment implements View.OnClickListener {
    Button drinking_btn, cooking_btn, strong_btn, filtered_btn,
            beauty_btn, acidic_btn, hot_btn, veg_cleaner_btn;

    ImageView heat_symbol;


    Context context;
    Animation blink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_w103_main, container, false);

        context = view.getContext();

        // Loaded once for each view creation and then reused by every button.
        blink = AnimationUtils.loadAnimation(context, R.anim.blink);

        getViewIds(view);
        // Must follow getViewIds, because it uses the fields that getViewIds fills.
        onClickListeners();

        return view;
    }

    private void getViewIds(View view) {
        // Field names do not match the ids they are bound to. For example, strong_btn is the view
        // with id cooling_btn, and it sends "#3$".
        drinking_btn = view.findViewById(R.id.ambient_water_btn);
        cooking_btn = view.findViewById(R.id.cooking_btn);
        strong_btn = view.findViewById(R.id.cooling_btn);
        filtered_btn = view.findViewById(R.id.hot_water_btn);
        beauty_btn = view.findViewById(R.id.beauty_water_btn);
        acidic_btn = view.findViewById(R.id.cold_water_btn);
        hot_btn = view.findViewById(R.id.heater_btn);
        veg_cleaner_btn = view.findViewById(R.id.veg_cleaner_btn);

        heat_symbol = view.findViewById(R.id.heat_symbol);
    }

    private void onClickListeners() {
        drinking_btn.setOnClickListener(this);
        cooking_btn.setOnClickListener(this);
        strong_btn.setOnClickListener(this);
        filtered_btn.setOnClickListener(this);
        beauty_btn.setOnClickListener(this);
        acidic_btn.setOnClickListener(this);
        hot_btn.setOnClickListener(this);
        veg_cleaner_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The number sent follows the order of the cases: ambient 1, cooking 2, cooling 3, hot
        // water 4, beauty 5, cold water 6, heater 7, vegetable cleaner 8.
        switch (view.getId()) {

            case R.id.ambient_water_btn:
                drinking_btn.startAnimation(blink);
                sendBle("#1$");

                break;
            case R.id.cooking_btn:
                cooking_btn.startAnimation(blink);
                sendBle("#2$");

                break;
            case R.id.cooling_btn:
                strong_btn.startAnimation(blink);
                sendBle("#3$");

                break;
            case R.id.hot_water_btn:
                filtered_btn.startAnimation(blink);
                sendBle("#4$");

                break;
            case R.id.beauty_water_btn:
                beauty_btn.startAnimation(blink);
                sendBle("#5$");

                break;
            case R.id.cold_water_btn:
                acidic_btn.startAnimation(blink);
                sendBle("#6$");

                break;
            case R.id.heater_btn:
                hot_btn.startAnimation(blink);
                sendBle("#7$");

                break;
            case R.id.veg_cleaner_btn:
                veg_cleaner_btn.startAnimation(blink);
                sendBle("#8$");

                break;
        }
    }

    /**
     * Has no state of its own; the result depends on whatever connection TeslaPower3Activity holds
     * in its static state.
     */
    private void sendBle(String msg) {
        TeslaPower3Activity.sendBle(msg);

    }

}
