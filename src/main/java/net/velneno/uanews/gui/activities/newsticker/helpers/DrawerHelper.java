/*
 * Sets up the activity's toolbar, navigation drawer and the drawer header's three contact actions.
 * It also lets the activity switch the drawer into a locked up-arrow mode, or close it and reopen
 * it later. init must run before every other public method, since it creates the drawer and toggle
 * fields they dereference. The toggle forwards drawer open and close events and toolbar clicks to
 * the three listener interfaces at the end; any listener may be null.
 */
package net.velneno.uanews.gui.activities.newsticker.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.base.BaseActivity;

public class DrawerHelper {
    private final BaseActivity context;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;

    /**
     * Set only when closeDrawer closes an open drawer with a reopen request; tryOpenDrawer clears
     * it after opening the drawer once.
     */
    private boolean needOpenDrawer = false;

    public DrawerHelper(@NonNull BaseActivity context) {
        this.context = context;
    }

    /**
     * Builds a VIEW intent for the URL; if the package named here is installed and enabled, the
     * URL is wrapped in that app's own URI scheme, otherwise the plain web URI is kept.
     */
    private static Intent newFacebookIntent(PackageManager pm, String url) {
        Uri uri = Uri.parse(url);
        try {
            if (pm.getApplicationInfo("com.facebook.katana", 0).enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private void showNavigatorToolbar() {
        final View placeholder = context.findViewById(R.id.header_toolbar);
        final View actionWeb = context.findViewById(R.id.action_web);
        final View actionFb = context.findViewById(R.id.action_facebook);
        final View actionEmail = context.findViewById(R.id.action_email);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(500).playTogether(
                ObjectAnimator.ofFloat(actionWeb, View.ALPHA, 0.1f, 1),
                ObjectAnimator.ofFloat(actionFb, View.ALPHA, 0.1f, 1),
                ObjectAnimator.ofFloat(actionEmail, View.ALPHA, 0.1f, 1));
        // The views turn visible only as the 500 ms fade starts at 0.1 alpha; the placeholder
        // draws on a hardware layer during the animation and is set back to no layer when it ends.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                placeholder.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                placeholder.setVisibility(View.VISIBLE);
                actionWeb.setVisibility(View.VISIBLE);
                actionFb.setVisibility(View.VISIBLE);
                actionEmail.setVisibility(View.VISIBLE);
                placeholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        });
        set.start();
    }

    private void setupNavigationDrawer()
    {
        // If nothing handles ACTION_VIEW, the failure is only logged.
        context.findViewById(R.id.action_web).setOnClickListener(v -> {
            Intent siteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news-site.example/?lang=ru"));
            try {
                context.startActivity(siteIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });

        context.findViewById(R.id.action_facebook).setOnClickListener(v -> {
            try {
                // First tries the intent from newFacebookIntent; if no activity handles it, the
                // same URL is opened as a plain web link, and a second failure is only printed.
                Intent facebookIntent = DrawerHelper.newFacebookIntent(context.getPackageManager(), context.getString(R.string.facebook_url));
                context.startActivity(facebookIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                try {
                    Intent siteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.facebook_url)));
                    context.startActivity(siteIntent);
                }catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        });

        context.findViewById(R.id.action_email).setOnClickListener(v -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type asks for apps that handle mail messages, and the chooser
            // lets the user pick one; the recipient comes from the email string resource.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.email)});
            try {
                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.email_action)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });

        context.findViewById(R.id.expand_navigation_header).setOnClickListener(v -> {
            // The header toolbar's visibility is the toggle state: if it is visible, the actions
            // become invisible, the toolbar gone and the arrow points down; otherwise the fade-in
            // runs and the arrow points up.
            if (context.findViewById(R.id.header_toolbar).getVisibility() == View.VISIBLE) {
                context.findViewById(R.id.action_web).setVisibility(View.INVISIBLE);
                context.findViewById(R.id.action_email).setVisibility(View.INVISIBLE);
                context.findViewById(R.id.action_facebook).setVisibility(View.INVISIBLE);

                context.findViewById(R.id.header_toolbar).setVisibility(View.GONE);

                ((ImageView) context.findViewById(R.id.expand_navigation_header)).setImageResource(R
                        .drawable.ic_action_arrow_drop_down);
            } else {
                showNavigatorToolbar();
                ((ImageView) context.findViewById(R.id.expand_navigation_header)).setImageResource(R
                        .drawable.ic_action_drop_up);
            }
        });
    }

    /**
     * true shows the drawer indicator and lets the drawer be swiped; false locks the drawer closed
     * and shows the up arrow, whose clicks then go to the home listener. syncState redraws the
     * indicator for the new state.
     */
    public void setDrawerEnabled(boolean enabled) {
        ActionBar actionBar = context.getSupportActionBar();
        if (enabled) {
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            toggle.setDrawerIndicatorEnabled(true);
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            toggle.setDrawerIndicatorEnabled(false);
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        toggle.syncState();
    }

    /**
     * The toolbar becomes the support action bar before the toggle is built with it; both
     * accessibility strings given to the toggle use the same resource.
     */
    private void setupDrawerComponent(OnDrawerOpenListener openListener, OnDrawerClosedListener closedListener, OnHomeClickedListener homeListener)
    {
        Toolbar toolbar = context.findViewById(R.id.toolbar);
        context.setSupportActionBar(toolbar);
        drawer = context.findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(
                context, drawer, toolbar, R.string.tag_cats_id, R.string.tag_cats_id) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if(closedListener != null)
                {
                    closedListener.onDrawerClosed();
                }
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if(openListener != null)
                {
                    openListener.onDrawerOpen();
                }
            }
        };
        // With the drawer indicator on, a navigation click opens or closes the drawer at the start
        // edge; with it off, as after setDrawerEnabled(false), the click goes to homeListener
        // instead.
        toggle.setToolbarNavigationClickListener(v -> {
            if(toggle.isDrawerIndicatorEnabled())
            {
                if(drawer.isDrawerOpen(GravityCompat.START))
                {
                    drawer.closeDrawer(GravityCompat.START);
                }
                else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
            else
            {
                if(homeListener != null)
                {
                    homeListener.onHomeClicked();
                }
            }
        });
        // Registering the toggle as a drawer listener is what makes the overridden open and close
        // callbacks fire; syncState then matches the icon to the drawer's current state.
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * setupDrawerComponent runs first because it sets the action bar and the drawer fields;
     * setupNavigationDrawer only binds click handlers to header views.
     */
    public void init(OnDrawerOpenListener openListener, OnDrawerClosedListener closedListener, OnHomeClickedListener homeListener)
    {
        setupDrawerComponent(openListener, closedListener, homeListener);
        setupNavigationDrawer();
    }

    /**
     * The flag is recorded only when the drawer was open; on a closed drawer the call does nothing
     * and the old flag stays. For example, closeDrawer(true) on an open drawer followed by
     * tryOpenDrawer() reopens it once, and a second tryOpenDrawer() does nothing.
     */
    public void closeDrawer(boolean needReopenDrawer) {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            this.needOpenDrawer = needReopenDrawer;
        }
    }

    public void tryOpenDrawer() {
        if (needOpenDrawer) {
            drawer.openDrawer(GravityCompat.START);
            needOpenDrawer = false;
        }
    }

    /**
     * Returns true if it closed an open drawer and false if the drawer was already closed, so the
     * caller can tell whether the call had an effect.
     */
    public boolean tryCloseDrawer()
    {
        if(drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }
        else
        {
            return false;
        }
    }

    public interface OnDrawerOpenListener
    {
        public void onDrawerOpen();
    }

    public interface OnDrawerClosedListener
    {
        public void onDrawerClosed();
    }

    public interface OnHomeClickedListener
    {
        public void onHomeClicked();
    }
}
