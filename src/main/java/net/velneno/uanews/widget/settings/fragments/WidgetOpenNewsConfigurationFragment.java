/*
 * Shows the widget setting for how a news item is opened: a caption, a list of modes driven by
 * OpenNewsAdapter, and a description of the chosen mode. The adapter calls descriptionChange with
 * the stored mode while it is being constructed and again after each new choice. The description
 * view is looked up first so that the first call already has somewhere to write.
 */
package net.velneno.uanews.widget.settings.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.velneno.uanews.R;
import net.velneno.uanews.widget.settings.adapters.OpenNewsAdapter;
import net.velneno.uanews.widget.settings.thesaurus.OpenNewsThesaurus;

import org.jetbrains.annotations.NotNull;

public class WidgetOpenNewsConfigurationFragment extends Fragment {
    private TextView description;

    private void descriptionChange(@Nullable String newMode) {
        // Skips a null mode, a view not yet found, or a fragment that has left its activity.
        if (newMode != null && description != null && isAdded()) {
            // Only the exact code "app" gets its own text; every other mode shares the second
            // description.
            if (newMode.equals("app")) {
                description.setText(R.string.ticker_description_cats);
            } else {
                description.setText(R.string.ticker_description_solid);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_open_news_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initGui(view);
    }

    private void initGui(@NotNull View fragmentView) {
        TextView captionView = fragmentView.findViewById(R.id.on_caption);
        // Uppercasing uses the device's default locale.
        captionView.setText(getString(R.string.widget_open_news).toUpperCase());

        // Must be set before the adapter is created, because its constructor reports the starting
        // mode right away.
        description = fragmentView.findViewById(R.id.on_description);

        // Load list of open news modes.
        ListView modes = fragmentView.findViewById(R.id.on_values);
        Context context = fragmentView.getContext();
        // The adapter keeps the saved mode itself; this callback only updates the description.
        modes.setAdapter(new OpenNewsAdapter(context, (new OpenNewsThesaurus(context)).getValues(),
                this::descriptionChange));
    }
}
