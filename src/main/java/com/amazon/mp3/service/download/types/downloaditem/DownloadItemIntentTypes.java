package com.amazon.mp3.service.download.types.downloaditem;

import android.content.Intent;
import android.os.Parcelable;

/**
 * Builds and checks download broadcasts. They all share the INTENT_DOWNLOADITEM action, and the
 * event kind travels as the int extra ACTION.
 */
public class DownloadItemIntentTypes
{
    //  DOWNLOADITEM Intent extras keys
    public static final String INTENT_DOWNLOADITEM = "com.amazon.mp3.library.download.types.DOWNLOADITEM";

    public static final String ACTION = "DOWNLOADITEM_ACTION";
    /**
     * These numbers are read by receivers. A new value has to be added to the switches in
     * createNewIntent, getActionTypeString and validateIntentAction. Otherwise creation throws and
     * receivers reject the intent.
     */
    public static final int ACTION_STATECHANGED = 1;
    public static final int ACTION_STARTED = 2;
    public static final int ACTION_FINISHED = 3;
    public static final int ACTION_TRACK_STARTED = 4;
    public static final int ACTION_TRACK_FINISHED = 5;
    public static final int ACTION_PROGRESSCHANGED_FAST = 6;
    public static final int ACTION_PROGRESSCHANGED_SLOW = 7;
    public static final int ACTION_CANCEL = 8;

    /**
     * Holds Long.MIN_VALUE when the intent is not tied to an item.
     */
    public static final String EXTRA_ID = "DOWNLOADITEM_EXTRA_ID";
    public static final String EXTRA_OLDSTATE = "DOWNLOADITEM_EXTRA_OLDSTATE";
    public static final String EXTRA_NEWSTATE = "DOWNLOADITEM_EXTRA_NEWSTATE";
    public static final String EXTRA_FINALSTATE = "DOWNLOADITEM_EXTRA_FINALSTATE";
    public static final String EXTRA_CANCEL_TYPE = "DOWNLOADITEM_EXTRA_CANCELTYPE";
    public static final String EXTRA_PROGRESSPERCENT = "DOWNLOADITEM_EXTRA_PROGRESSPERCENT";
    public static final String EXTRA_DOWNLOAD_NOW_ID = "DOWNLOADITEM_EXTRA_DOWNLOAD_NOW_ID";
    public static final String EXTRA_STARTSTATE = "DOWNLOADITEM_EXTRA_STARTSTATE";
    /** Track specific */
    public static final String EXTRA_ACTIVE_TRACK_TITLE = "DOWNLOADITEM_EXTRA_ACTIVE_TRACK_TITLE";

    /**
     * Create a new intent for the download item.
     * @param actionType A specific action type, defined in DownloadItemIntentTypes.
     * @param objs A DownloadItemCancelType instance may be passed in for ACTION_CANCEL; REMOVE is used otherwise.
     * @return A new intent for the DownloadItem.
     * @throws IllegalArgumentException for an unknown action type.
     */
    public static Intent createNewIntent(int actionType, Object ...objs)
    {
        // Without an item the id extra is Long.MIN_VALUE.
        return createNewIntent(Long.MIN_VALUE, actionType, objs);
    }

    /**
     * Create a new intent for the download item.
     * @param id The download item id.
     * @param actionType A specific action type, defined in DownloadItemIntentTypes.
     * @param objs A DownloadItemCancelType instance may be passed in for ACTION_CANCEL; REMOVE is used otherwise.
     * @return A new intent for the DownloadItem.
     * @throws IllegalArgumentException for an unknown action type.
     */
    public static Intent createNewIntent(long id, int actionType, Object ...objs)
    {
        switch (actionType)
        {
            case ACTION_STATECHANGED:
            case ACTION_STARTED:
            case ACTION_FINISHED:
            case ACTION_TRACK_STARTED:
            case ACTION_TRACK_FINISHED:
            case ACTION_PROGRESSCHANGED_FAST:
            case ACTION_PROGRESSCHANGED_SLOW:
            case ACTION_CANCEL:
            {
                Intent intent = new Intent(INTENT_DOWNLOADITEM);
                intent.putExtra(ACTION, actionType);
                intent.putExtra(EXTRA_ID, id);
                // Only cancel intents carry a cancel type. For example, createNewIntent(5,
                // ACTION_CANCEL) carries REMOVE, and so does passing a String first.
                // createNewIntent(5, ACTION_CANCEL, STOP) carries STOP.
                if (actionType == DownloadItemIntentTypes.ACTION_CANCEL)
                {
                    if (objs == null || objs.length <= 0 || !(objs[0] instanceof DownloadItemCancelType))
                    {
                        intent.putExtra(DownloadItemIntentTypes.EXTRA_CANCEL_TYPE, (Parcelable) DownloadItemCancelType.REMOVE);
                    }
                    else
                    {
                        intent.putExtra(DownloadItemIntentTypes.EXTRA_CANCEL_TYPE, (Parcelable) objs[0]);
                    }
                }
                return intent;
            }
            default:
            {
                throw new IllegalArgumentException("DownloadItemIntentTypes - createNewIntent error: Unknown actionType.");
            }
        }
    }

    /**
     * Create a new intent for the download item.
     * @param downloadItem A download item.
     * @param actionType A specific action type, defined in DownloadItemIntentTypes.
     * @param objs A DownloadItemCancelType instance may be passed in for ACTION_CANCEL; REMOVE is used otherwise.
     * @return A new intent for the DownloadItem.
     * @throws IllegalArgumentException for an unknown action type.
     */
    public static Intent createNewIntent(DownloadItem downloadItem, int actionType, Object ...objs)
    {
        long id = Long.MIN_VALUE;
        // A null item gives the same Long.MIN_VALUE id as the overload without an item.
        if (downloadItem != null)
        {
            id = downloadItem.getDownloadItemId();
        }
        return createNewIntent(id, actionType, objs);
    }

    /**
     * Get the string representation of the specific action type.
     * @param actionType A specific action type, defined in DownloadItemIntentTypes.
     * @return The string representation of the specific action type.
     */
    public static String getActionTypeString(int actionType)
    {
        String s = null;
        switch (actionType)
        {
            case ACTION_STATECHANGED:
            {
                s = "ACTION_STATECHANGED";
                break;
            }
            case ACTION_STARTED:
            {
                s = "ACTION_STARTED";
                break;
            }
            case ACTION_FINISHED:
            {
                s = "ACTION_FINISHED";
                break;
            }
            case ACTION_TRACK_STARTED:
            {
                s = "ACTION_TRACK_STARTED";
                break;
            }
            case ACTION_TRACK_FINISHED:
            {
                s = "ACTION_TRACK_FINISHED";
                break;
            }
            case ACTION_PROGRESSCHANGED_FAST:
            {
                s = "ACTION_PROGRESSCHANGED_FAST";
                break;
            }
            case ACTION_PROGRESSCHANGED_SLOW:
            {
                s = "ACTION_PROGRESSCHANGED_SLOW";
                break;
            }
            case ACTION_CANCEL:
            {
                s = "ACTION_CANCEL";
                break;
            }
            default:
            {
                s = "UNKNOWN";
                break;
            }
        }
        return s;
    }

    /**
     * Get the string representation of the specific action type.
     * @param intent A specific intent.
     * @return The string representation of the specific action type.
     */
    public static String getActionTypeString(Intent intent)
    {
        if (intent.hasExtra(ACTION))
        {
            // Values outside the known actions come back as "UNKNOWN".
            return getActionTypeString(intent.getIntExtra(ACTION, Integer.MIN_VALUE));
        }
        return "UNKNOWN";
    }

    /**
     * Validate the intent action.
     * @return True for a valid action, and false otherwise.
     */
    public static boolean validateIntentAction(final Intent intent)
    {
        if (intent == null)
        {
            return false;
        }

        // The action string is checked first, so intents meant for other receivers are rejected
        // before any extra is read.
        if (!INTENT_DOWNLOADITEM.equals(intent.getAction()))
        {
            return false;
        }

        // A missing ACTION extra reads as Integer.MIN_VALUE, which matches no case and returns
        // false.
        switch (intent.getIntExtra(ACTION, Integer.MIN_VALUE))
        {
            case ACTION_STATECHANGED:
            case ACTION_STARTED:
            case ACTION_FINISHED:
            case ACTION_TRACK_STARTED:
            case ACTION_TRACK_FINISHED:
            case ACTION_PROGRESSCHANGED_FAST:
            case ACTION_PROGRESSCHANGED_SLOW:
            case ACTION_CANCEL:
            {
                return true;
            }
        }
        return false;
    }
}
