/*
 * Shows the caching settings: a caption, a description text and a list of caching values that
 * CachingThesaurus supplies to CachingListAdapter. The adapter calls descriptionChange with a
 * code, and the fragment swaps the description text to match it. Views are looked up in
 * onViewCreated, so the description field is null until then.
 */
package net.velneno.uanews.gui.activities.settings.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.settings.adapters.CachingListAdapter;
import net.velneno.uanews.gui.activities.settings.thesaurus.CachingThesaurus;

import org.jetbrains.annotations.NotNull;

public class CachingConfigurationFragment extends Fragment {

    /**
     * Set in initGui. It stays null until the view is created, and descriptionChange checks for
     * that.
     */
    private TextView description;

    public CachingConfigurationFragment() {}

    /**
     * Runs as the adapter's callback, possibly before the description view is set or after the
     * fragment is detached; the checks skip the update then. "all" and "selected" each get their
     * own text, and any other non-null code shows the "none" description.
     */
    private void descriptionChange(String code){

        if(code != null && description != null && isAdded())

            switch (code){
                case "all": description.setText(R.string.caching_description_all); break;
                case "selected": description.setText(R.string.caching_description_selected); break;
                default: description.setText(R.string.caching_description_none); break;
            }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.caching_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initGui(view);
    }

    /**
     * toUpperCase() uses the default locale to uppercase the caption.
     */
    private void initGui(@NotNull View view){
        ((TextView) view.findViewById(R.id.cache_caption)).setText(getString(R.string.caching_caption).toUpperCase());

        description = view.findViewById(R.id.cache_description);

        // The list adapter receives descriptionChange as its callback, which lets it update the
        // description below the list.
        Context context = view.getContext();

        ((ListView)view.findViewById(R.id.cache_values)).setAdapter(new CachingListAdapter(view.getContext(), new CachingThesaurus(context).getValues(), this::descriptionChange));
    }
}
