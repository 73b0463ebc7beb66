/*
 * Lets the user turn age-based cleaning on or off and pick a maximum age from 1 to 7 on a slider,
 * saving both in default shared preferences. onViewCreated must call initPreferences before
 * initGui, because initGui reads the preferences field and period. The switch stores its flag at
 * once and enables or disables the value label and the slider. The slider updates the label while
 * it moves and stores the period only when the touch ends.
 */
package net.velneno.uanews.gui.activities.settings.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.controls.GeneralTextView;

import org.jetbrains.annotations.NotNull;

public class CleaningConfigurationFragment extends Fragment {

    /**
     * The seek bar runs from 0 to MAX_NEWS_AGE - MIN_NEWS_AGE, and a progress p stands for the
     * period p + MIN_NEWS_AGE.
     */
    private static final int MAX_NEWS_AGE = 7;
    private static final int MIN_NEWS_AGE = 1;

    /**
     * The period last loaded or saved. It is capped at MAX_NEWS_AGE when it is loaded.
     */
    private int period;
    /**
     * Assigned in initPreferences. Every listener in initGui uses it, so it must be set before
     * initGui runs.
     */
    private SharedPreferences preferences = null;

    public CleaningConfigurationFragment() {}

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cleaning_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initPreferences(view);
        initGui(view);
    }

    private void initGui(@NotNull View selfView){
        // The flag defaults to true when it has never been stored, so age-based cleaning starts
        // out enabled.
        boolean periodSelected = preferences.getBoolean(getString(R.string.by_time_period_selected_key), true);

        ((GeneralTextView)selfView.findViewById(R.id.cleaning_fragment_caption)).setText(getString(R.string.fragment_delete_oldest).toUpperCase());
        ((GeneralTextView)selfView.findViewById(R.id.cleaning_fragment_value)).setText(
                String.format(getString(R.string.fragment_value_text),
                preferences.getInt(getString(R.string.by_time_period_key), getResources().getInteger(R.integer.by_time_period_default))));
        // The label and the slider start enabled only when the stored flag is on. The switch
        // listener below keeps them in step with the flag.
        selfView.findViewById(R.id.cleaning_fragment_value).setEnabled(periodSelected);
        selfView.findViewById(R.id.slider).setEnabled(periodSelected);
        ((SwitchCompat)selfView.findViewById(R.id.cleaning_fragment_check)).setChecked(periodSelected);
        ((SwitchCompat)selfView.findViewById(R.id.cleaning_fragment_check)).setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // The flag is saved on every toggle, with no confirmation step.
            preferences.edit().putBoolean(getString(R.string.by_time_period_selected_key), isChecked).apply();
            selfView.findViewById(R.id.cleaning_fragment_value).setEnabled(isChecked);
            selfView.findViewById(R.id.slider).setEnabled(isChecked);
        });

        SeekBar seekBar = selfView.findViewById(R.id.slider);

        // With the bounds 1 and 7 the max is 6, so progress 0 to 6 maps to periods 1 to 7.
        seekBar.setMax(MAX_NEWS_AGE - MIN_NEWS_AGE);
        // For example, a period of 3 gives progress 2.
        seekBar.setProgress(period - MIN_NEWS_AGE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Fires for user drags and for setProgress calls alike. It only refreshes the label,
            // showing progress + MIN_NEWS_AGE, so progress 4 shows 5.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((GeneralTextView)selfView.findViewById(R.id.cleaning_fragment_value)).setText(
                        String.format(getString(R.string.fragment_value_text), progress + MIN_NEWS_AGE));
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The period is saved once, on release. For example, progress 4 stores 5.
                period = seekBar.getProgress() + MIN_NEWS_AGE;
                preferences.edit()
                        .putInt(selfView.getContext().getString(R.string.by_time_period_key), period)
                        .apply();
            }
        });
    }

    private void initPreferences(@NotNull View view){
        preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        period = preferences.getInt(getString(R.string.by_time_period_key), getResources().getInteger(R.integer.by_time_period_default));
        // Only the upper bound is capped, so a stored 10 becomes 7 here. The capped value is not
        // written back until the slider is released.
        if(period > MAX_NEWS_AGE) period = MAX_NEWS_AGE;
    }
}
