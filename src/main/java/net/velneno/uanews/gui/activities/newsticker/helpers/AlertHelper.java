/*
 * Shows a database-error dialog whose OK action sends the user to the system application settings
 * and then ends the process.
 */
package net.velneno.uanews.gui.activities.newsticker.helpers;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.velneno.uanews.R;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.gui.activities.base.BaseActivity;
import net.velneno.uanews.gui.alert.AlertFragment;

public class AlertHelper {
    public static void showAlert(@NonNull BaseActivity context) {
        AlertFragment alertFragment = AlertFragment.newInstance(R.string.error,
                R.string.db_error,
                R.string.db_note,
                R.string.btn_ok,
                -1,
                () ->
                {
                        // A failure to open settings is ignored so that the disconnect and exit
                        // below still run.
                        try {
                            // open settings
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                            context.startActivity(intent);
                        }catch (Exception ignored)
                        {

                        }
                        // The data manager is disconnected before System.exit, because nothing
                        // after exit runs.
                        DataManager.getInstance().disconnect();

                        System.exit(0);
                }, null);
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        // Any dialog already shown under the "dialog" tag is removed in the same transaction, so
        // at most one such dialog is on screen; the back stack entry lets Back undo the
        // transaction.
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        alertFragment.show(ft, "dialog");
    }
}
