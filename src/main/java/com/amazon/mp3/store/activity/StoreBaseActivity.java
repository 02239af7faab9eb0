package com.amazon.mp3.store.activity;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.BaseActivity;
import com.amazon.mp3.activity.util.MainMenu;

/**
 * Base of the store's screens. The main menu tells store screens from library screens by this
 * type.
 */
public abstract class StoreBaseActivity extends BaseActivity {

    /**
     * Records the store as the last mode, so the next start opens the storefront.
     */
    private void storeLastViewedPrefs() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(getString(R.string.setting_key_last_mode),
                getString(R.string.setting_value_last_viewed_store));
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MainMenu.onCreateOptionsMenu(this, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MainMenu.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MainMenu.onPrepareOptionsMenu(this, menu);
        return true;
    }

    @Override
    protected void onResume() {
        storeLastViewedPrefs();
        super.onResume();
    }
}
