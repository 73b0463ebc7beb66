/*
 * Shows the ticker display options from TickerThesaurus in a list. When the adapter reports a
 * chosen preference value through descriptionChange, the description text is switched to match it.
 */
package net.velneno.uanews.gui.activities.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.settings.adapters.TickerListAdapter;
import net.velneno.uanews.gui.activities.settings.thesaurus.TickerThesaurus;

import org.jetbrains.annotations.NotNull;

public class TickerConfigurationFragment extends Fragment {

    /**
     * Null until initGui looks it up; descriptionChange checks for that.
     */
    private TextView description;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ticker_configuration_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initGui(view);
    }

    private void initGui(@NotNull View view) {
        ((TextView) view.
                findViewById(R.id.tc_caption)).
                setText(getString(R.string.settings_ticker).toUpperCase());

        // Found before the adapter is attached, so callbacks from the adapter can update it.
        description = view.findViewById(R.id.tc_description);

        ((ListView) view.
                findViewById(R.id.tc_values)).
                setAdapter(
                        new TickerListAdapter(
                                view.getContext(),
                                (new TickerThesaurus(view.getContext())).getValues(),
                                this::descriptionChange
                        )
                );
    }

    /**
     * "cats" shows the cats description. Any other non-null value falls through to the solid
     * description. The text is left unchanged when the value is null, the view is missing or the
     * fragment is detached.
     */
    private void descriptionChange(String preferenceValue) {
        if (preferenceValue != null && description != null && isAdded()) {
            if ("cats".equals(preferenceValue)) description.setText(R.string.ticker_description_cats);
            else description.setText(R.string.ticker_description_solid);
        }
    }
}
