/*
 * Lists the available languages and applies the one the user picks. Display names from the
 * languages array are paired by index with preference values from lang_values. The adapter's
 * callback passes the chosen value to LanguageManager.setNewLocale with the view's context.
 */
package net.velneno.uanews.gui.activities.settings.fragments;

import android.os.Bundle;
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
import net.velneno.uanews.gui.activities.settings.adapters.LanguageListAdapter;
import net.velneno.uanews.gui.activities.settings.entity.language.LanguageDescriptor;
import net.velneno.uanews.gui.language.LanguageManager;

import org.jetbrains.annotations.NotNull;

public class LanguageConfigurationFragment extends Fragment {
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.language_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initGui(view);
    }

    /**
     * Builds the caption, the description and a descriptor list, then hands the descriptors and a
     * selection callback to LanguageListAdapter.
     */
    private void initGui(@NotNull View view) {
        ((TextView) view.
                findViewById(R.id.language)).
                setText(getString(R.string.settings_language).toUpperCase());

        String[] languagesNames = getResources().getStringArray(R.array.languages);
        // The two arrays are paired by index. If lang_values is shorter than languages, the loop
        // below throws ArrayIndexOutOfBoundsException; extra values are ignored.
        String[] languagesPrefValues = getResources().getStringArray(R.array.lang_values);

        ((TextView) view.
                findViewById(R.id.lang_description)).
                setText(R.string.lang_descriptor);

        // For example, names {A, B} and values {x, y} yield descriptors (A,x) and (B,y) in that
        // order.
        List<LanguageDescriptor> descriptors = new ArrayList<>();
        for (int i = 0; i < languagesNames.length; i++)
            descriptors.add(new LanguageDescriptor(languagesNames[i], languagesPrefValues[i]));

        ((NonScrollableListView)view.
                findViewById(R.id.languages)).
                setAdapter(
                        new LanguageListAdapter(
                                view.getContext(),
                                descriptors,
                                ld -> LanguageManager.setNewLocale(
                                        view.getContext(),
                                        ld.getPrefsValue())
                        )
                );
    }
}
