/*
 * Shows the widget's image loading setting: a caption, a list of modes driven by
 * ImageLoadingAdapter, and a text explaining the chosen mode. The adapter passes the starting mode
 * to descriptionChange when it is constructed and again after each new choice, so the description
 * stays in step with the selection. The description view must be found before the adapter is
 * created, or the first call finds it null and the text stays empty until the user chooses a mode.
 */
package net.velneno.uanews.widget.settings.fragments;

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
import net.velneno.uanews.gui.activities.settings.thesaurus.ImageLoadingConfigThesaurus;
import net.velneno.uanews.widget.settings.adapters.ImageLoadingAdapter;

import org.jetbrains.annotations.NotNull;

public class WidgetImagesConfigurationFragment extends Fragment {
    private TextView description;

    /**
     * Does nothing if the mode is null, the view is not yet found, or the fragment is no longer
     * attached to an activity.
     */
    private void descriptionChange(@Nullable String newMode) {
        if (newMode != null && description != null && isAdded()) {
            // Matching is exact and case-sensitive; any other code, "never" included, gets the
            // never-load text.
            switch (newMode) {
                case "always": {
                    description.setText(R.string.img_loading_config_always);
                    break;
                }
                case "wifi_only": {
                    description.setText(R.string.img_loading_config_wifi_only);
                    break;
                }
                default: {
                    description.setText(R.string.img_loading_config_never);
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_image_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initGui(view);
    }

    private void initGui(@NotNull View fragmentView) {
        TextView captionView = fragmentView.findViewById(R.id.w_load_caption);
        // toUpperCase() follows the device's default locale.
        captionView.setText(getString(R.string.load_images).toUpperCase());

        // Assigned before the adapter below is built, because the adapter's constructor calls
        // descriptionChange at once.
        description = fragmentView.findViewById(R.id.w_load_description);

        ListView modes = fragmentView.findViewById(R.id.w_load_values);
        Context context = fragmentView.getContext();
        // The adapter reads the stored mode and saves new choices itself; this fragment only
        // reacts to them through the callback.
        modes.setAdapter(new ImageLoadingAdapter(context, (new ImageLoadingConfigThesaurus(context)).getValues(),
                this::descriptionChange));
    }
}
