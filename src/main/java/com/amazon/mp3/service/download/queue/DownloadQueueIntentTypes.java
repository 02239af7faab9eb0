/*
 * Builds and checks Intents that carry download-queue events, each with the fixed action string,
 * an int event code, an item id and a user-action flag. Every createNewIntent overload funnels
 * into the (long, int, boolean) form. That form is filled with Long.MIN_VALUE when no item id is
 * given and false when no flag is given. validateIntentAction accepts an Intent only if its action
 * string matches and its code is one of the seven constants. getActionString turns a code back
 * into its constant name.
 */
package com.amazon.mp3.service.download.queue;

import android.content.Intent;

import com.amazon.mp3.service.download.types.downloaditem.DownloadItem;

public class DownloadQueueIntentTypes
{
    /**
     * Intent action string; validateIntentAction rejects any Intent whose action differs from it.
     */
    public static final String INTENT_DOWNLOADQUEUE = "com.amazon.mp3.service.download.queue.DOWNLOADQUEUE";
    public static final String ACTION = "DOWNLOADQUEUE_ACTION";

    public static final String EXTRA_ITEM_ID = "DOWNLOADQUEUE_EXTRA_ITEM_LIBRARYID";
    public static final String EXTRA_USER_ACTION = "DOWNLOADQUEUE_EXTRA_USER_PAUSE";
    private static final boolean DEFAULT_USER_ACTION = false;

    /**
     * Event codes stored under ACTION. A new code must be added to the switches in
     * createNewIntent, getActionString and validateIntentAction, or creation throws and validation
     * returns false for it.
     */
    public static final int ACTION_ITEMS_ADDED = 1;
    public static final int ACTION_DOWNLOADQUEUE_FINISHED = 2;
    public static final int ACTION_DOWNLOADQUEUE_PAUSE = 3;
    public static final int ACTION_DOWNLOADQUEUE_PAUSED = 4;
    public static final int ACTION_DOWNLOADQUEUE_START = 5;
    public static final int ACTION_DOWNLOADQUEUE_STARTED = 6;
    public static final int ACTION_DOWNLOADQUEUE_ACTIVEDOWNLOAD = 7;

    public static Intent createNewIntent(final int actionType) {
        return createNewIntent(Long.MIN_VALUE, actionType, DEFAULT_USER_ACTION);
    }

    public static Intent createNewIntent(final int actionType, final boolean userAction) {
        return createNewIntent(Long.MIN_VALUE, actionType, userAction);
    }

    public static Intent createNewIntent(final long itemId, final int actionType) {
        return createNewIntent(itemId, actionType, DEFAULT_USER_ACTION);
    }
    
    /**
     * Unknown codes throw IllegalArgumentException instead of producing an Intent, so every Intent
     * built here passes validateIntentAction. All three extras are always written, so readers
     * never hit a missing key.
     */
    public static Intent createNewIntent(final long itemId, final int actionType, final boolean userAction) {
        switch (actionType) {
            case ACTION_ITEMS_ADDED:
            case ACTION_DOWNLOADQUEUE_FINISHED:
            case ACTION_DOWNLOADQUEUE_PAUSE:
            case ACTION_DOWNLOADQUEUE_PAUSED:
            case ACTION_DOWNLOADQUEUE_START:
            case ACTION_DOWNLOADQUEUE_STARTED:
            case ACTION_DOWNLOADQUEUE_ACTIVEDOWNLOAD:
                final Intent i = new Intent(INTENT_DOWNLOADQUEUE);
                i.putExtra(ACTION, actionType);
                i.putExtra(EXTRA_ITEM_ID, itemId);
                i.putExtra(EXTRA_USER_ACTION, userAction);
                return i;
            default:
                throw new IllegalArgumentException("DownloadQueueIntentTypes - createNewIntent error: Unknown actionType.");
        }
    }

    /**
     * The id is taken from the item, so a null downloadItem fails with NullPointerException before
     * the code is checked.
     */
    public static Intent createNewIntent(final DownloadItem downloadItem, final int actionType) {
        return createNewIntent(downloadItem.getDownloadItemId(), actionType, DEFAULT_USER_ACTION);
    }

    public static Intent createNewIntent(final DownloadItem downloadItem, final int actionType, final boolean userAction) {
        return createNewIntent(downloadItem.getDownloadItemId(), actionType, userAction);
    }

    /**
     * Any code outside the seven constants, e.g. 0 or 8, maps to "UNKNOWN" rather than throwing.
     */
    public static String getActionString(final int action) {
        switch (action) {
            case ACTION_DOWNLOADQUEUE_ACTIVEDOWNLOAD: return "ACTION_DOWNLOADQUEUE_ACTIVEDOWNLOAD";
            case ACTION_DOWNLOADQUEUE_FINISHED: return "ACTION_DOWNLOADQUEUE_FINISHED";
            case ACTION_DOWNLOADQUEUE_PAUSE: return "ACTION_DOWNLOADQUEUE_PAUSE";
            case ACTION_DOWNLOADQUEUE_PAUSED: return "ACTION_DOWNLOADQUEUE_PAUSED";
            case ACTION_DOWNLOADQUEUE_START: return "ACTION_DOWNLOADQUEUE_START";
            case ACTION_DOWNLOADQUEUE_STARTED: return "ACTION_DOWNLOADQUEUE_STARTED";
            case ACTION_ITEMS_ADDED: return "ACTION_ITEMS_ADDED";
            default: return "UNKNOWN";
        }
    }

    public static boolean validateIntentAction(final Intent intent) {
        if (intent == null) {
            return false;
        }

        if (!INTENT_DOWNLOADQUEUE.equals(intent.getAction())) {
            return false;
        }

        // A missing ACTION extra yields Integer.MIN_VALUE, which matches no case and so gives
        // false.
        final int actionType = intent.getIntExtra(ACTION, Integer.MIN_VALUE);

        switch (actionType) {
            case ACTION_ITEMS_ADDED:
            case ACTION_DOWNLOADQUEUE_FINISHED:
            case ACTION_DOWNLOADQUEUE_PAUSE:
            case ACTION_DOWNLOADQUEUE_PAUSED:
            case ACTION_DOWNLOADQUEUE_START:
            case ACTION_DOWNLOADQUEUE_STARTED:
            case ACTION_DOWNLOADQUEUE_ACTIVEDOWNLOAD:
                return true;
        default:
            return false;
        }
    }
}
