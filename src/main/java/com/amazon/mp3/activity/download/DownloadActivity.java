/*
 * Hosts the download queue screen and wires together its collaborators: model, views, dialogs,
 * activity control, list control and download-service control. onCreate builds them in that order,
 * each given this activity, and ends with postInitialize, while onDestroy disposes all but the
 * views. The model's paused flag gates pause and resume, so the service is unbound once on pause;
 * on resume the list adapter is rebuilt, the service rebound and all elements refreshed. Menu
 * choices, search requests and sign-in results are passed on to the list control, the library
 * search screen and the download service.
 */
package com.amazon.mp3.activity.download;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.BaseActivity;
import com.amazon.mp3.activity.util.MainMenu;
import com.amazon.mp3.amp.activity.LibraryActivityFactory;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.service.download.DownloadService;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.view.PersistentPlayerWrapper;

public class DownloadActivity extends BaseActivity
{
    private DownloadActivityControl mActivityControl;
    private Dialogs                 mDialogs;
    private DownloadListControl     mListControl;
    private DownloadActivityModel   mModel;
    private DownloadServiceControl  mServiceControl;
    private Views                   mViews;
    
    public DownloadActivity()
    {
    }
    
    /**
     * NEW_TASK lets a non-activity context start it, and CLEAR_TOP brings an existing instance
     * forward, removing any activities above it.
     */
    static public void start(Context context)
    {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setClass(context, DownloadActivity.class);

        // A null context is skipped without error.
        if (context != null) {
            context.startActivity(i);
        }
    }

    DownloadActivityControl getActivityControl()
    {
        return(mActivityControl);
    }

    Dialogs getDialogs()
    {
        return(mDialogs);
    }

    DownloadListControl getListControl()
    {
        return(mListControl);
    }
    
    DownloadActivityModel getModel()
    {
        return(mModel);
    }
    
    /**
     * Reads straight through to the model, so it expects onCreate to have run.
     */
    public boolean getQueuePaused()
    {
        return(mModel.getQueuePaused());
    }

    DownloadServiceControl getServiceControl()
    {
        return(mServiceControl);
    }

    Views getViews()
    {
        return(mViews);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs for any result code, including a cancelled sign-in.
        if (requestCode == Dialogs.SIGN_IN_REQUEST_CODE) {
             // Send a message to the download service to retry
            if (mModel != null) {
                // Resets retry counts through the download library before asking the download
                // service to queue pending downloads again.
                mModel.getDownloadLibrary().resetRetryCountNot(DownloadItemState.EXPIRED);
                startService(DownloadServiceIntentTypes.createNewIntent(
                        DownloadServiceIntentTypes.ACTION_QUEUE_PENDING_DOWNLOADS));
            }
        }
    }
    
    public void onClickSeeDownloads(View view)
    {
        Application application = this.getApplication();
        // Opens the library's track list for the local source with id 0 through the activity
        // factory.
        Uri tracksUri = MediaProvider.SmartPlaylists.Tracks.getContentUri("local", 0L);
        Intent seeDownloadsIntent = LibraryActivityFactory.getIntentForContentUri(application, tracksUri);
        this.startActivity(seeDownloadsIntent);
    }
    
    /**
     * Handles context menu item selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu handling is delegated wholly to the list control.
        return(mListControl.onContextItemSelected(item));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Opening this screen clears the download-completed notification.
            mNotificationManager.cancel(DownloadService.sNOTIFICATION_COMPLETED_ID);
        }

        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // typing on the keyboard starts a local search
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

        setContentView(R.layout.download_activity);

        // The player wrapper is attached inside DownloadsViewContainer and handed to the model.
        mPersistentPlayerWrapper = new PersistentPlayerWrapper(this, R.id.DownloadsViewContainer);

        // Order matters because collaborators read earlier ones from this activity; Dialogs, for
        // example, fetches the model in its constructor.
        mModel           = new DownloadActivityModel(this, mPersistentPlayerWrapper);
        mViews           = new Views(this);
        mDialogs         = new Dialogs(this);
        mActivityControl = new DownloadActivityControl(this);
        mListControl     = new DownloadListControl(this);
        mServiceControl  = new DownloadServiceControl(this);

        // Called only after all six collaborators exist.
        mActivityControl.postInitialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.download_queue, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        mModel.dispose();
        mActivityControl.dispose();
        mListControl.dispose();
        mServiceControl.dispose();
        mDialogs.dispose();

        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // The base class gets the first chance, then the list control, then the main menu.
        if (!super.onMenuItemSelected(featureId, item)) {
            if(mListControl.onMenuItemSelected(featureId, item)) {
                return(true);
            } else {
                return(MainMenu.onOptionsItemSelected(this, item));
            }
        } else {
            return(true);
        }
    }

    @Override
    public void onPause()
    {
        // The paused flag keeps the service from being unbound twice if onPause repeats without a
        // resume in between.
        if (!mModel.getActivityPaused()) {
            mServiceControl.unbindDownloadService();
            mModel.setActivityPaused(true);
        }
        super.onPause();
    }

    // called before the options menu is shown
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MainMenu.onPrepareOptionsMenu(this, menu);
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // This work runs only when the model's paused flag is set, and the flag is cleared at the
        // end.
        if (mModel.getActivityPaused()) {
            mListControl.createAndSetListAdapter();
            mServiceControl.bindDownloadService();
            mActivityControl.updateAllElements();
            mModel.setActivityPaused(false);
        }
    }

    @Override
    protected void onRetryConnection()
    {
        super.onRetryConnection();

        // After the base retry, the download service is asked to queue pending downloads.
        startService(DownloadServiceIntentTypes.createNewIntent(
                DownloadServiceIntentTypes.ACTION_QUEUE_PENDING_DOWNLOADS));
    }

    @Override
    public boolean onSearchRequested()
    {
        Application application = this.getApplication();
        
        Intent sourceLocalIntent = LibraryHomeActivity.getStartIntent(application);

        // Sends search to the library home screen on the local source with the on-search-requested
        // extra and activity group 0, and always returns true.
        sourceLocalIntent.putExtra("com.amazon.mp3.amp.activity.EXTRA_SOURCE_ID", "local");
        sourceLocalIntent.putExtra("com.amazon.mp3.activity.EXTRA_ON_SEARCH_REQUESTED", true);
        sourceLocalIntent.putExtra("com.amazon.mp3.amp.EXTRA_ACTIVITY_GROUP_ID", 0);

        startActivity(sourceLocalIntent);

        return true;
    }

    /**
     * Package-level bridge that lets Dialogs reach the protected dismissConnectionErrorDialog
     * inherited from the base class.
     */
    void protectedDismissConnectionErrorDialog()
    {
        dismissConnectionErrorDialog();
    }
}
