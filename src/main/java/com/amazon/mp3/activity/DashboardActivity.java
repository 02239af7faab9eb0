/*
 * Home screen that starts a time-checked sync on creation and attaches a persistent player to the
 * dashboard's main view group. BaseActivity forwards lifecycle calls to that player. The Listen
 * and Shop handlers open the library or the storefront, and the library opens with a "local"
 * source when the region has no Cirrus support detected. Menu creation, preparation and selection
 * are handed to MainMenu, and the search key opens SearchResultTabActivity.
 */
package com.amazon.mp3.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.MainMenu;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.service.sync.SyncService;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.store.activity.SearchResultTabActivity;
import com.amazon.mp3.store.activity.StorefrontActivity;
import com.amazon.mp3.view.PersistentPlayerWrapper;

public class DashboardActivity extends BaseActivity
{
    protected static final String LOGTAG = "DashboardActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.amp_dashboard);

        SyncService.startTimeCheckedSync(this);

        // Assigned in onCreate; BaseActivity's onResume, onPause, onDestroy and focus handlers
        // call it only when it is non-null.
        mPersistentPlayerWrapper = new PersistentPlayerWrapper(this, R.id.DashboardMainViewGroup);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return MainMenu.onCreateOptionsMenu(this, menu);
    }

    public void onListenClickListener(View v) {
        // Without Cirrus support detected, the library is opened with the "local" source argument.
        if (Configuration.getRegion().isCirrusSupportedLocaleDetected()) {
            startActivity(LibraryHomeActivity.getStartIntent(this));
        } else {
            startActivity(LibraryHomeActivity.getStartIntent(this,
                    "local"));
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// Items the superclass handles are consumed first; only the rest go to MainMenu.
    	if (super.onMenuItemSelected(featureId, item))
    		return true;

        // If options item wasn't handled here, send off to MainMenu util
        return MainMenu.onOptionsItemSelected(this, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MainMenu.onPrepareOptionsMenu(this, menu);
        // Returns true regardless of what MainMenu does, so the menu is always shown.
        return true;
    }

    @Override
    public boolean onSearchRequested()
    {
    	// Opens in-app search with browse type 0; returning true marks the search request as
    	// handled.
    	Intent searchIntent = new Intent(this, SearchResultTabActivity.class);
    	searchIntent.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", 
    			0);
    	startActivity(searchIntent);
    	
    	return true;
    }

    public void onShopClickListener(View v)
    {
        StorefrontActivity.start(this);
    }
}
