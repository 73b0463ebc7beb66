/*
 * Shows the image loading options from ImageLoadingConfigThesaurus in a list. When the list
 * adapter reports a chosen preference value, descriptionChange is called back and rewrites the
 * explanatory text for that value.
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
import net.velneno.uanews.gui.activities.settings.adapters.ImageLoadConfigListAdapter;
import net.velneno.uanews.gui.activities.settings.thesaurus.ImageLoadingConfigThesaurus;

import org.jetbrains.annotations.NotNull;

public class ImageLoadingConfigurationFragment extends Fragment {

    /**
     * Null until initGui finds the view; descriptionChange checks for that.
     */
    private TextView description;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_loading_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initGui(view);
    }

    private void initGui(@NotNull View view) {
        ((TextView) view.
                findViewById(R.id.load_caption)).
                setText(getString(R.string.load_images).toUpperCase());

        // Assigned before the adapter is attached, so a callback from the adapter normally finds
        // the view ready.
        description = view.findViewById(R.id.load_description);

        ((ListView) view.
                findViewById(R.id.load_values)).
                setAdapter(
                        new ImageLoadConfigListAdapter(
                                view.getContext(),
                                (new ImageLoadingConfigThesaurus(view.getContext())).getValues(),
                                this::descriptionChange
                        )
                );
    }

    /**
     * Maps "always" and "wifi_only" to their texts. Any other non-null value, such as "never" or
     * an unknown string, gets the never text. A null value, a missing view or a detached fragment
     * leaves the text as it is.
     */
    private void descriptionChange(String preferenceValue) {
        if (preferenceValue != null && description != null && isAdded()) {
            switch (preferenceValue) {
                case "always":
                    description.setText(R.string.img_loading_config_always);
                    break;
                case "wifi_only":
                    description.setText(R.string.img_loading_config_wifi_only);
                    break;
                default:
                    description.setText(R.string.img_loading_config_never);
                    break;
            }
        }
    }
}
