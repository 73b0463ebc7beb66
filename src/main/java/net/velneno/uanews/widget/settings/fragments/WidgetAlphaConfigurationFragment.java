/*
 * Lets the user pick the widget's transparency with a slider and stores it as a fraction from 0 to
 * 1 under the widget alpha key. The slider runs from 0 to 100 percent and updates the label and a
 * sample view's background while it moves, but the value is saved only when the finger is
 * released. The stored value is how transparent the background is, so the sample's background
 * alpha is the inverse: 0.3 is shown as "30%" and gives an alpha of round(0.7 × 255) = 179.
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

public class WidgetAlphaConfigurationFragment extends Fragment {
    /**
     * Upper end of the stored fraction; the slider maximum is derived from it.
     */
    private static final float ALPHA_MAX = 1.0f;

    private SharedPreferences preferences = null;
    /**
     * Holds the saved fraction; it is updated only when dragging ends.
     */
    private float alpha = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_alpha_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initGui(view);
    }

    private void initGui(@NonNull View fragmentView) {
        preferences = PreferenceManager.getDefaultSharedPreferences(fragmentView.getContext());
        // With nothing stored, the fraction is 0, which gives a fully opaque sample background.
        alpha = preferences.getFloat(getString(R.string.widget_alpha_key), 0);

        // Set text views.
        TextView alphaCaption = fragmentView.findViewById(R.id.alpha_caption);
        alphaCaption.setText(getString(R.string.widget_alpha));
        final GeneralTextView alphaValue = fragmentView.findViewById(R.id.alpha_value);
        // Rounding the percentage keeps the label whole, for example 0.256 shows "26%".
        alphaValue.setText(Math.round(alpha * 100) + "%");

        // Show example.
        final View example = fragmentView.findViewById(R.id.example);
        //noinspection ConstantConditions
        example.getBackground().setAlpha(Math.round((ALPHA_MAX - alpha) * 255));
        TextView exampleLabel = fragmentView.findViewById(R.id.example_label);
        exampleLabel.setText(R.string.app_name);

        SeekBar alphaSeek = fragmentView.findViewById(R.id.slider);
        {
            // Gives a slider range of 0 to 100, one step per percent.
            alphaSeek.setMax(Math.round(ALPHA_MAX * 100));
            alphaSeek.setProgress(Math.round(alpha * 100));

            alphaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    alphaValue.setText(progress + "%");

                    //noinspection ConstantConditions
                    example.getBackground().setAlpha(Math.round((100 - progress) / 100f * 255f));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Converts back to a fraction, for example progress 45 saves 0.45.
                    alpha = seekBar.getProgress() / 100f;
                    preferences.edit().putFloat(getString(R.string.widget_alpha_key), alpha).apply();
                }
            });
        }
    }
}
