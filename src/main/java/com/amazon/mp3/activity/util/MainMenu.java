/*
 * Shared options-menu handling that activities delegate their menu callbacks to through static
 * methods. onCreateOptionsMenu inflates the common menu, and onPrepareOptionsMenu adjusts item
 * visibility each time the menu is prepared. onOptionsItemSelected maps item ids to navigation and
 * returns false for ids it does not own, so the caller can handle them.
 */
package com.amazon.mp3.activity.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DashboardActivity;
import com.amazon.mp3.activity.SettingsActivity;
import com.amazon.mp3.activity.download.DownloadActivity;
import com.amazon.mp3.amp.activity.LibraryActivityFactory;
import com.amazon.mp3.amp.activity.LibraryBaseActivity;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.store.activity.StoreBaseActivity;
import com.amazon.mp3.store.activity.StorefrontActivity;
import com.amazon.mp3.util.Log;

public class MainMenu
{
    private static final String LOGTAG = "MainMenu";

    public static boolean onCreateOptionsMenu(Activity context, Menu menu) 
    {
        MenuInflater inflater = context.getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    public static void onPrepareOptionsMenu(Activity context, Menu menu)
    {
        //  Hide NowPlaying menu if the playlist is empty
        MenuItem nowPlayingItem = menu.findItem(R.id.MenuShowNowPlaying);
        if (nowPlayingItem != null)
        {
            NowPlaying nowPlaying = NowPlaying.getInstance(context);
            // Shown only while the now-playing list has at least one entry, and re-checked each
            // time the menu is prepared.
            nowPlayingItem.setVisible(nowPlaying.size() > 0);
        }

        //  Hide "Clear" menu.
        MenuItem clearItem = menu.findItem(R.id.MenuClear);
        // Clear is hidden whenever the menu contains it.
        if( clearItem != null )
            clearItem.setVisible(false);
        
    }

    public static boolean onOptionsItemSelected(Activity context, MenuItem item) 
    {
        // Stays true for every recognised id; only the default branch reports the item as
        // unhandled.
        boolean result = true;
        
        switch (item.getItemId()) 
        {
        case R.id.MenuSearch:
            context.onSearchRequested();
            break;
        case R.id.MenuHome:
            // The Home item's destination depends on its current title. The store-home title opens
            // the storefront, the library-home title opens library home, and any other title goes
            // to the dashboard.
            String itemTitle = (String)(item.getTitle());
            if(itemTitle.equals(context.getString(R.string.dmusic_menu_main_store_home))) {
                StorefrontActivity.start(context);
            }
            else if(itemTitle.equals(context.getString(R.string.dmusic_menu_main_library_home))) {
                context.startActivity(LibraryHomeActivity.getStartIntent(context));
            }
            else{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(context, DashboardActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing dashboard in the task and finishes the
            // activities above it, rather than stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                                   Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            }
            break;
        case R.id.MenuHelp:
        {
            Uri helpUri = null;
            Configuration config = Configuration.getInstance();
            
            String helpUrl = null;
            // Store is tested before library, so an activity that is both gets the store help URL;
            // any other activity gets the generic one.
            if(context instanceof StoreBaseActivity){
            	helpUrl = config.getString("url_help_store");
            }
            else if (context instanceof LibraryBaseActivity){
            	helpUrl = config.getString("url_help_library");
            }
            else{
            	helpUrl = config.getString("url_help_generic");
            }
            
            // A missing or empty configured URL makes Help do nothing, without logging.
            if(helpUrl != null && helpUrl.length() > 0) {
                helpUri = Uri.parse(helpUrl);                
                if(helpUri == null)
                {
                    Log.warning( LOGTAG, "Could not parse HELP url" );
                }
                else
                {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, helpUri));
                }
            }
            break;
        }
        
        case R.id.MenuShowNowPlaying:
            // Opens the library screen that the factory chooses for the now-playing content URI.
            Intent playlistIntent = LibraryActivityFactory.getIntentForContentUri(context,MediaProvider.NowPlaying.CONTENT_URI);
            context.startActivity(playlistIntent);
            break;
        case R.id.MenuSettings:
        {
            SettingsActivity.start( context );
            break;
        }
        case R.id.MenuDownloads:
            DownloadActivity.start( context );
            break;
        
        default:
            result = false;
            break;
        }
        
        return result;
    }
}
