package com.amazon.mp3.service.download;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Factory class for creating new intents
 * for the DownloadService class
 */
public class DownloadServiceIntentTypes {
    // send an intent with this value
    public static final String INTENT_DOWNLOADSERVICE = "com.amazon.mp3.service.download.DOWNLOADSERVICE";
    // this extra refers to what action should be taken by the download service
    public static final String ACTION = "DOWNLOADSERVICE_ACTION";
    // use this action type to queue a list of pending items to the download queue
    public static final int ACTION_QUEUE_PENDING_DOWNLOADS = 3;
    // use this action type to notify the download services that network connection status has changed
    public static final int ACTION_NETWORK_CONNECTIVITY_CHANGED = 4;
    // use this action type to notify the download service that the media storage has been mounted
    public static final int ACTION_MEDIA_MOUNTED = 5;
    // use this action type when generating a download now action
    public static final int ACTION_DOWNLOAD_NOW = 6;
    // use this action type to reset all downloads and queue the pending ones
    public static final int ACTION_RESET_ALL_AND_QUEUE_PENDING_DOWNLOADS = 7;
    // use this action type to indicate the download service should perform an enqueue
    // on the list of content URI's flagged as an extra in the intent
    public static final int ACTION_QUEUE_URI = 8;
    // a list of Uri items to be enqueued
    public static final String EXTRA_QUEUE_URI = "DOWNLOADSERVICE_EXTRA_QUEUE_URI";
    // an ID that will be downloaded immediately
    public static final String EXTRA_DOWNLOAD_NOW_ID = "DOWNLOADSERVICE_EXTRA_DOWNLOAD_NOW";
    // set this to true to enqueue silently
    public static final String EXTRA_QUEUE_SILENT = "DOWNLOADSERVICE_EXTRA_QUEUE_SILENT";
    // the default behavior
    private static boolean sDEFAULT_SILENT_ENQUEUE;
    
    /**
     * Action codes 1 to 8 must stay distinct. A new code has to be added to both switches below,
     * or createNewIntent throws and validateIntentAction rejects it.
     */
    public static final int ACTION_REFRESHEXPIRED_FINISHED = 1;
    public static final int ACTION_REFRESHEXPIRED_STARTED = 2;
    
    /**
     * Creates a new intent to take the given action.
     * 
     * @return Intent to send to the DownloadService
     */
    public static Intent createNewIntent(int actionType) {
        // The cast picks the list overload. A null list means the intent carries no
        // EXTRA_QUEUE_URI extra at all.
        return createNewIntent(actionType, (ArrayList<Uri>)null);
    }

    /**
     * Creates a new intent to take the given action.
     * Pass a URI to pass a specified resource to
     * the DownloadService to take action on.
     * 
     * @return Intent to send to the DownloadService
     */
    public static Intent createNewIntent(int actionType, Uri uri) {
        // Single-URI intents are not silent unless the caller asks.
        return createNewIntent(actionType, uri, false);
    }

    /**
     * Creates a new intent to take the given action.
     * Pass a URI to pass a specified resource to
     * the DownloadService to take action on.
     * 
     * @return Intent to send to the DownloadService
     */
    public static Intent createNewIntent(int actionType, Uri uri, boolean isSilent) {
        // A null uri gives an empty list. Unlike the null-list path, the extra is still present,
        // just empty.
        final ArrayList<Uri> list = new ArrayList<Uri>();
        if (null != uri) {
            list.add(uri);
        }
        return createNewIntent(actionType, list, isSilent);
    }
    
    /**
     * Creates a new intent to take the given action.
     * Pass a list of URIs to pass a list of specified resources
     * to the DownloadService to take action on
     * 
     * @return Intent to send to the DownloadService
     */
    public static Intent createNewIntent(int actionType, ArrayList<Uri> uris) {
        return createNewIntent(actionType, uris, false);
    }

    /**
     * Creates a new intent to take the given action.
     * Pass a list of URIs to pass a list of specified resources
     * to the DownloadService to take action on
     * 
     * @return Intent to send to the DownloadService
     */
    public static Intent createNewIntent(int actionType, ArrayList<Uri> uris, boolean isSilent) {
        Intent intent;
        switch(actionType) {
            case ACTION_REFRESHEXPIRED_STARTED:
            case ACTION_REFRESHEXPIRED_FINISHED:
            case ACTION_QUEUE_PENDING_DOWNLOADS:
            case ACTION_NETWORK_CONNECTIVITY_CHANGED:
            case ACTION_MEDIA_MOUNTED:
            case ACTION_DOWNLOAD_NOW:
            case ACTION_RESET_ALL_AND_QUEUE_PENDING_DOWNLOADS:
            case ACTION_QUEUE_URI:
                intent = new Intent(INTENT_DOWNLOADSERVICE);
                intent.setClassName("com.amazon.mp3", DownloadService.class.getName());
                intent.putExtra(ACTION, actionType);
                // The following are allowed to be null
                if (null != uris) {
                    intent.putExtra(EXTRA_QUEUE_URI, uris);
                }
                // Written for every action, so the flag is always present, false by default.
                intent.putExtra(EXTRA_QUEUE_SILENT, isSilent);
                break; 
            default: 
                // Unknown codes throw here rather than produce an intent that validateIntentAction
                // would reject.
                throw new IllegalArgumentException(
                    "DownloadServiceIntentTypes - createNewIntent error: Unknown actionType.");
        }
        return intent;
    }
    
    /*
     * Determine if the intent is a valid DownloadService intent
     */
    public static boolean validateIntentAction(Intent intent) {
        boolean valid = false;

        // A null intent is never valid.
        if (intent == null) return valid;
        
        if (!INTENT_DOWNLOADSERVICE.equals(intent.getAction())) return valid;
        
        // MIN_VALUE matches no action code, so a missing extra reads as invalid.
        int action  = intent.getIntExtra(ACTION, Integer.MIN_VALUE);
        switch(action) {
            case  ACTION_REFRESHEXPIRED_STARTED:
            case  ACTION_REFRESHEXPIRED_FINISHED:
            case  ACTION_QUEUE_PENDING_DOWNLOADS:
            case  ACTION_NETWORK_CONNECTIVITY_CHANGED:
            case  ACTION_MEDIA_MOUNTED:
            case  ACTION_DOWNLOAD_NOW:
            case  ACTION_RESET_ALL_AND_QUEUE_PENDING_DOWNLOADS:
            case  ACTION_QUEUE_URI:
                // Falls through to the default break. Only the listed codes set valid.
                valid = true;
            default:
                break;
        }

        return valid;
    }
}
