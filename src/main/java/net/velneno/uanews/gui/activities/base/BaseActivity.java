/*
 * Gives every activity that extends it a base context with the locale from LanguageManager,
 * applied in attachBaseContext before onCreate runs.
 */
package net.velneno.uanews.gui.activities.base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import net.velneno.uanews.gui.language.LanguageManager;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LanguageManager.setLocale(context));
    }
}
