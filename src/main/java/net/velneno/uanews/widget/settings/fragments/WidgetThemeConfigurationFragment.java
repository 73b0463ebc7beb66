/*
 * Builds the list of widget themes from two parallel resource arrays, one of names and one of
 * style ids, and shows them with ThemeListAdapter. When the user checks a different theme, the
 * handler saves that theme's style id under the widget theme key, and the adapter compares later
 * choices with the saved value. If the two arrays differ in length, no adapter is set and the list
 * stays empty.
 */
package net.velneno.uanews.widget.settings.fragments;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.newsticker.controls.NonScrollableListView;
import net.velneno.uanews.gui.activities.settings.entity.theme.ThemeDescriptor;
import net.velneno.uanews.widget.settings.adapters.ThemeListAdapter;

import org.jetbrains.annotations.NotNull;

public class WidgetThemeConfigurationFragment extends Fragment {
    private SharedPreferences preferences = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.theme_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initGui(view);
    }

    private void initGui(@NotNull View view) {
        preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        TextView captionView = view.findViewById(R.id.theme);
        captionView.setText(getString(R.string.settings_theme).toUpperCase());

        NonScrollableListView themesList = view.findViewById(R.id.themes);
        // Names and style ids are paired by index, so both arrays must list themes in the same
        // order.
        String[] themes = getResources().getStringArray(R.array.widget_themes);
        TypedArray themeValues = getResources().obtainTypedArray(R.array.widget_theme_values);
        List<ThemeDescriptor> descriptors = new ArrayList<>();
        if (themes.length == themeValues.length()) {
            for (int i = 0; i < themes.length; i++) {
                // An entry that is not a resource reference falls back to AppTheme.
                descriptors.add(new ThemeDescriptor(themes[i], themeValues.getResourceId(i, R.style.AppTheme)));
            }
            // The handler only writes the preference; the adapter moves the check itself.
            themesList.setAdapter(new ThemeListAdapter(getActivity(), descriptors, descriptor ->
                    WidgetThemeConfigurationFragment.this.preferences.edit().putInt(getResources().getString(R.string.widget_theme_key), descriptor.getThemeId()).apply()));
        }
        // The TypedArray is released in both cases, including when the lengths differ and no list
        // is built.
        themeValues.recycle();
    }
}
