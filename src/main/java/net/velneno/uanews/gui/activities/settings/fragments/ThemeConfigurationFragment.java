/*
 * Lists the app themes and saves the one the user picks. Names from the themes array are paired by
 * index with style ids from theme_values. A selection stores that style id under theme_key in the
 * default shared preferences, the key GeneralSettingsFragment reads back to label its theme row.
 */
package net.velneno.uanews.gui.activities.settings.fragments;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.newsticker.controls.NonScrollableListView;
import net.velneno.uanews.gui.activities.settings.adapters.ThemeListAdapter;
import net.velneno.uanews.gui.activities.settings.entity.theme.ThemeDescriptor;

import org.jetbrains.annotations.NotNull;

public class ThemeConfigurationFragment extends Fragment {

    /**
     * Set in onViewCreated before initGui; the selection lambda reads it at click time.
     */
    private SharedPreferences preferences = null;

    private void initPreferences(@NotNull View view) {
        preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.theme_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Preferences must exist before initGui, since the adapter callback captures this field.
        initPreferences(view);
        initGui(view);
    }

    private void initGui(@NotNull View view) {
        ((TextView) view.
                findViewById(R.id.theme)).
                setText(getString(R.string.settings_theme).toUpperCase());

        String[] themeNames = getResources().getStringArray(R.array.themes);
        TypedArray themeValues = getResources().obtainTypedArray(R.array.theme_values);

        List<ThemeDescriptor> descriptors = new ArrayList<>();
        // If the two arrays differ in length, no adapter is set and the list stays empty, instead
        // of pairing names with the wrong styles.
        if (themeNames.length == themeValues.length()) {
            for (int i = 0; i < themeNames.length; i++)
                descriptors.add(new ThemeDescriptor(themeNames[i], themeValues.getResourceId(i, R.style.AppTheme)));

            ((NonScrollableListView)view.
                    findViewById(R.id.themes)).
                    setAdapter(
                            new ThemeListAdapter(
                                    getActivity(),
                                    descriptors,
                                    themeDescriptor ->
                                            preferences.edit().
                                                    putInt(getResources().getString(R.string.theme_key), themeDescriptor.getThemeId()).
                                                    apply()
                            )
                    );
        }

        // Recycling is done after the loop, because each descriptor already holds a plain int id
        // and no longer reads the TypedArray.
        themeValues.recycle();
    }
}
