/*
 * Lets the user choose the widget's normal text size with a slider between 14 and 25 and saves
 * both the normal size and a smaller derived size. The slider holds an offset from 14, so its
 * maximum is 11. When dragging stops, both sizes are written and reInitUi sets the new size as the
 * global GeneralTextView size and runs initGui again, which re-reads the preferences, resizes the
 * caption and value labels, and attaches a fresh slider listener. While dragging, only the number
 * in the label changes.
 */
package net.velneno.uanews.widget.settings.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.controls.GeneralTextView;

public class WidgetFontSizeConfigurationFragment extends Fragment {
    private SharedPreferences preferences = null;

    /**
     * The slider's zero point: progress 0 means size 14.
     */
    private static final float NORMAL_TEXT_SIZE_MIN = 14;
    /**
     * Largest size the slider can reach, at progress 11.
     */
    private static final float NORMAL_TEXT_SIZE_MAX = 25;

    private float textSize = NORMAL_TEXT_SIZE_MIN;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_font_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initGui(view);
    }

    private void reInitUi(@NonNull View fragmentView) {
        // Changed before initGui runs again, because initGui uses the global size as the fallback
        // when nothing is stored.
        GeneralTextView.setGlobalSize(textSize);

        initGui(fragmentView);
    }

    private void initGui(@NonNull View fragmentView) {
        preferences = PreferenceManager.getDefaultSharedPreferences(fragmentView.getContext());
        // With no stored value, the current global GeneralTextView size is used.
        textSize = preferences.getFloat(getString(R.string.widget_normal_font_size_key), GeneralTextView.getGlobalTextSize());

        // Set text views.
        TextView sizeCaption = fragmentView.findViewById(R.id.size_caption);
        sizeCaption.setTextSize(textSize);
        sizeCaption.setText(getString(R.string.settings_font_size));
        final GeneralTextView sizeValue = fragmentView.findViewById(R.id.size_value);
        sizeValue.setTextSize(textSize);
        // Reads the same preference again rather than using textSize, so the label shows the
        // stored value rounded, for example 17.6 shows "18".
        sizeValue.setText(String.valueOf(Math.round(preferences.getFloat(getString(R.string.widget_normal_font_size_key), GeneralTextView.getGlobalTextSize()))));

        SeekBar sizeSeek = fragmentView.findViewById(R.id.slider);

        // Gives a maximum of 11.
        sizeSeek.setMax(Math.round(NORMAL_TEXT_SIZE_MAX - NORMAL_TEXT_SIZE_MIN));
        // Example: size 18 gives progress 4; a stored size below 14 gives a negative value, which
        // SeekBar clamps to 0.
        sizeSeek.setProgress(Math.round(textSize - NORMAL_TEXT_SIZE_MIN));

        sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the size the current position stands for, for example progress 6 shows
                // "20".
                sizeValue.setText(String.valueOf((int) (NORMAL_TEXT_SIZE_MIN + progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The derived size is always a whole number from 14 to 25.
                textSize = NORMAL_TEXT_SIZE_MIN + seekBar.getProgress();

                float smallSizeDelta;
                // Examples: 22 gives a small size of 17, 18 gives 14, and 16 falls to the last
                // case and gives 13.
                if (textSize > 20) {
                    smallSizeDelta = 5;
                } else if (textSize > 16 && textSize <= 20) {
                    smallSizeDelta = 4;
                } else {
                    smallSizeDelta = 3;
                }

                preferences.edit()
                        .putFloat(getString(R.string.widget_normal_font_size_key), textSize)
                        .putFloat(getString(R.string.widget_small_font_size_key), textSize - smallSizeDelta)
                        .apply();
                // Rebuilds the labels with the new size; the stored values are re-read because
                // apply() has already updated the in-memory preferences.
                reInitUi(fragmentView);
            }
        });
    }
}
