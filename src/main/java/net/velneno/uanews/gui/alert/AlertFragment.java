package net.velneno.uanews.gui.alert;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message dialog built from string resources: title, message, an optional note below the
 * message, a positive button and an optional negative one. An id of -1 leaves that part out.
 * Each button runs its callback, if any, and closes the dialog.
 */
public class AlertFragment extends DialogFragment
{
    private static final String TITLE_KEY    = "title";
    private static final String MESSAGE_KEY  = "message";
    private static final String NOTE_KEY     = "note";
    private static final String POSITIVE_KEY = "positive";
    private static final String NEGATIVE_KEY = "negative";

    /**
     * Callbacks cannot go into the arguments bundle, so they live only as long as this instance.
     */
    @Nullable
    private OnAlertButtonClickListener onPositiveClick;
    @Nullable
    private OnAlertButtonClickListener onNegativeClick;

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
        args.putInt(NEGATIVE_KEY, negativeId);
        fragment.setArguments(args);
        fragment.onPositiveClick = onPositiveClick;
        fragment.onNegativeClick = onNegativeClick;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        if (args.getInt(TITLE_KEY) != -1)
            builder.setTitle(args.getInt(TITLE_KEY));

        String message = args.getInt(MESSAGE_KEY) != -1 ? getString(args.getInt(MESSAGE_KEY)) : "";
        if (args.getInt(NOTE_KEY) != -1)
            message = message + "\n\n" + getString(args.getInt(NOTE_KEY));
        builder.setMessage(message);

        if (args.getInt(POSITIVE_KEY) != -1)
            builder.setPositiveButton(args.getInt(POSITIVE_KEY), (dialog, which) -> {
                if (onPositiveClick != null)
                    onPositiveClick.onClick();
            });

        if (args.getInt(NEGATIVE_KEY) != -1)
            builder.setNegativeButton(args.getInt(NEGATIVE_KEY), (dialog, which) -> {
                if (onNegativeClick != null)
                    onNegativeClick.onClick();
            });

        return builder.create();
    }

    public interface OnAlertButtonClickListener
    {
        void onClick();
    }
}
