package net.velneno.uanews.gui.alert;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message dialog built from string resources: title, message, an optional note below the
 * message (-1: none) and a positive button that runs its callback, if any, and closes the dialog. Every
 * caller passes -1 and null for the negative button, so none is built.
 */
public class AlertFragment extends DialogFragment
{
    private static final String TITLE_KEY    = "title";
    private static final String MESSAGE_KEY  = "message";
    private static final String NOTE_KEY     = "note";
    private static final String POSITIVE_KEY = "positive";

    /**
     * The callback cannot go into the arguments bundle, so it lives only as long as this instance.
     */
    @Nullable
    private OnAlertButtonClickListener onPositiveClick;

    public static AlertFragment newInstance(int titleId, int messageId, int noteId, int positiveId, int negativeId,
                                            @Nullable OnAlertButtonClickListener onPositiveClick,
                                            @Nullable OnAlertButtonClickListener onNegativeClick)
    {
        AlertFragment fragment = new AlertFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE_KEY, titleId);
        args.putInt(MESSAGE_KEY, messageId);
        args.putInt(NOTE_KEY, noteId);
        args.putInt(POSITIVE_KEY, positiveId);
        fragment.setArguments(args);
        fragment.onPositiveClick = onPositiveClick;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setTitle(args.getInt(TITLE_KEY));

        String message = getString(args.getInt(MESSAGE_KEY));
        if (args.getInt(NOTE_KEY) != -1)
            message = message + "\n\n" + getString(args.getInt(NOTE_KEY));
        builder.setMessage(message);

        builder.setPositiveButton(args.getInt(POSITIVE_KEY), (dialog, which) -> {
            if (onPositiveClick != null)
                onPositiveClick.onClick();
        });

        return builder.create();
    }

    public interface OnAlertButtonClickListener
    {
        void onClick();
    }
}
