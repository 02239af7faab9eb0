/*
 * Maps an exception raised during playback to user-facing messages and shows them.
 * getErrorInformation picks a set of string resources by the exception's type and resolves them
 * through PlaybackErrorInformation. handleNotification then always shows the toast, and either
 * posts a status-bar notification that opens PlaybackErrorDialogActivity or cancels the earlier
 * one. The order of the type checks decides which branch an exception matching several tests
 * takes. Every call shares one fixed notification id, so each posted error replaces the previous
 * one.
 */
package com.amazon.mp3.amp.service.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.SimpleNotification;

import org.json.JSONException;

class PlaybackErrorHandler
{
    private static final String LOGTAG = "PlaybackErrorHandler";
    /**
     * Passed for any message or button slot an error does not use. PlaybackErrorInformation turns
     * any id of zero or less into null, so -1 leaves that field null and the runnable id stays -1.
     */
    private static final int NO_ID = -1;
    /**
     * Computed once when the class loads. Because handleNotification uses this same id for both
     * notify and cancel, a new error notification replaces the previous one, and a header-less
     * error clears it.
     */
    private static final int NOTIFICATION_PLAYBACK_ERROR = UniqueCodeUtil.nextUniqueCode();

    /**
     * Walks an if/else chain of instanceof tests where the first match wins, and returns the
     * toast, notification header and detail, dialog header and body, button text and button
     * runnable id for that type. Any type no test matches falls through to the last branch, which
     * sets only a toast. For example, a JSONException skips every earlier test and lands in the
     * invalid-parameter branch with runnable id 3.
     */
    private static PlaybackErrorInformation getErrorInformation(Context context, Exception e)
    {
        // Logs every handled exception at debug level before any branch is chosen, so unmatched
        // types are also recorded.
        Log.debug(LOGTAG, "Handling %s: %s", e.getClass(), e.getMessage());

        // HttpClientException and the NetworkErrorException below resolve to identical
        // network-error strings with no dialog button.
        if (e instanceof AbstractHttpClient.HttpClientException) {
            return new PlaybackErrorInformation(context,
                    R.string.dmusic_playback_error_network_error_toast,
                    R.string.dmusic_playback_error_network_error_notification_header,
                    R.string.dmusic_playback_error_network_error_notification_detail,
                    R.string.dmusic_playback_error_network_error_dialog_header,
                    R.string.dmusic_playback_error_network_error_dialog_detail,
                    NO_ID,
                    NO_ID);
        } else if (e instanceof PlaybackService.NetworkErrorException) {
            return new PlaybackErrorInformation(context,
                    R.string.dmusic_playback_error_network_error_toast,
                    R.string.dmusic_playback_error_network_error_notification_header,
                    R.string.dmusic_playback_error_network_error_notification_detail,
                    R.string.dmusic_playback_error_network_error_dialog_header,
                    R.string.dmusic_playback_error_network_error_dialog_detail,
                    NO_ID,
                    NO_ID);
        } else if (e instanceof CirrusExceptions.MetadataNotFoundException) {
            // One of the branches with a dialog button; its runnable id 1 is passed unchanged to
            // the dialog activity through the notification intent.
            return new PlaybackErrorInformation(context,
                    R.string.dmusic_playback_error_file_not_found_toast,
                    R.string.dmusic_playback_error_file_not_found_notification_header,
                    R.string.dmusic_playback_error_file_not_found_notification_detail,
                    R.string.dmusic_playback_error_file_not_found_dialog_header,
                    R.string.dmusic_playback_error_file_not_found_dialog_detail,
                    R.string.dmusic_playback_error_file_not_found_button_text,
                    1);
            } else if (e instanceof CirrusExceptions.FileBinaryDataNotFoundException) {
                return new PlaybackErrorInformation(context,
                        R.string.dmusic_playback_error_processing_file_toast,
                        R.string.dmusic_playback_error_processing_file_notification_header,
                        R.string.dmusic_playback_error_processing_file_notification_detail,
                        R.string.dmusic_playback_error_processing_file_dialog_header,
                        R.string.dmusic_playback_error_processing_file_dialog_detail,
                        NO_ID,
                        NO_ID);
            } else if (e instanceof CirrusExceptions.InvalidCustomerException ||
                       e instanceof CirrusExceptions.AccountNotFoundException ||
                       e instanceof CirrusExceptions.AuthenticationException) {
                // These three account-related types share one message set and runnable id 2.
                return new PlaybackErrorInformation(context,
                        R.string.dmusic_playback_error_signed_out_toast,
                        R.string.dmusic_playback_error_signed_out_notification_header,
                        R.string.dmusic_playback_error_signed_out_notification_detail,
                        R.string.dmusic_playback_error_signed_out_dialog_header,
                        R.string.dmusic_playback_error_signed_out_dialog_detail,
                        R.string.dmusic_playback_error_signed_out_button_text,
                        2);
            } else if (e instanceof CirrusExceptions.StorageLimitException) {
                return new PlaybackErrorInformation(context,
                        R.string.dmusic_playback_error_over_quota_toast,
                        R.string.dmusic_playback_error_over_quota_notification_header,
                        R.string.dmusic_playback_error_over_quota_notification_detail,
                        R.string.dmusic_playback_error_over_quota_dialog_header,
                        R.string.dmusic_playback_error_over_quota_dialog_detail,
                        NO_ID,
                        NO_ID);
            } else if (e instanceof CirrusExceptions.InvalidTermsOfServiceException ||
                       e instanceof CirrusExceptions.AccountLockedException) {
                // Terms-of-service and locked-account errors share one message set; runnable id 3
                // is also used by the server and invalid-parameter branches.
                return new PlaybackErrorInformation(context,
                        R.string.dmusic_playback_error_tou_vcac_toast,
                        R.string.dmusic_playback_error_tou_vcac_notification_header,
                        R.string.dmusic_playback_error_tou_vcac_notification_detail,
                        R.string.dmusic_playback_error_tou_vcac_dialog_header,
                        R.string.dmusic_playback_error_tou_vcac_dialog_detail,
                        R.string.dmusic_playback_error_tou_vcac_button_text,
                        3);
            } else if (e instanceof CirrusExceptions.DownloadLimitationBreachException) {
                return new PlaybackErrorInformation(context,
                        R.string.dmusic_playback_error_connection_limit_toast,
                        R.string.dmusic_playback_error_connection_limit_notification_header,
                        R.string.dmusic_playback_error_connection_limit_notification_detail,
                        R.string.dmusic_playback_error_connection_limit_dialog_header,
                        R.string.dmusic_playback_error_connection_limit_dialog_detail,
                        NO_ID,
                        NO_ID);
            } else if (e instanceof CirrusExceptions.StorageException ||
                       e instanceof CirrusExceptions.CirrusException) {

                // Only this general branch logs at error level. It sits after the specific
                // CirrusExceptions tests, so an exception that matches one of those earlier tests
                // never reaches it.
                Log.error(LOGTAG, "GENERAL CIRRUS ERROR: %s - %s",
                        e.getClass().toString(), e.getMessage());

                return new PlaybackErrorInformation(context,
                        R.string.dmusic_playback_error_server_toast,
                        R.string.dmusic_playback_error_server_notification_header,
                        R.string.dmusic_playback_error_server_notification_detail,
                        R.string.dmusic_playback_error_server_dialog_header,
                        R.string.dmusic_playback_error_server_dialog_detail,
                        R.string.dmusic_playback_error_server_button_text,
                        3);
            } else if (e instanceof JSONException ||
                       e instanceof CirrusExceptions.InvalidParameterException) {
                return new PlaybackErrorInformation(context,
                        R.string.dmusic_playback_error_invalid_parameter_toast,
                        R.string.dmusic_playback_error_invalid_parameter_notification_header,
                        R.string.dmusic_playback_error_invalid_parameter_notification_detail,
                        R.string.dmusic_playback_error_invalid_parameter_dialog_header,
                        R.string.dmusic_playback_error_invalid_parameter_dialog_detail,
                        R.string.dmusic_playback_error_invalid_parameter_button_text,
                        3);
            } else if (e instanceof PlaybackService.StreamingPlaybackException) {
                return new PlaybackErrorInformation(context,
                        R.string.dmusic_playback_error_media_player_toast,
                        R.string.dmusic_playback_error_media_player_notification_header,
                        R.string.dmusic_playback_error_media_player_notification_detail,
                        R.string.dmusic_playback_error_media_player_dialog_header,
                        R.string.dmusic_playback_error_media_player_dialog_detail,
                        NO_ID,
                        NO_ID);
            } else if (e instanceof PlaybackService.LocalPlaybackFileNotFoundException) {
                // Sets only a toast, so the notification header is null and handleNotification
                // cancels any existing error notification instead of posting one.
                return new PlaybackErrorInformation(context,
                        R.string.dmusic_playback_error_local_file_toast,
                        NO_ID,
                        NO_ID,
                        NO_ID,
                        NO_ID,
                        NO_ID,
                        NO_ID);
            } else if (e instanceof PlaybackService.StreamingNetworkRestrictionException) {
                // The only branch using runnable id 4; it also sets a button label for the dialog.
                return new PlaybackErrorInformation(context,
                        R.string.dmusic_playback_error_streaming_network_toast,
                        R.string.dmusic_playback_error_streaming_network_notification_header,
                        R.string.dmusic_playback_error_streaming_network_notification_detail,
                        R.string.dmusic_playback_error_streaming_network_dialog_header,
                        R.string.dmusic_playback_error_streaming_network_dialog_detail,
                        R.string.dmusic_playback_error_streaming_network_button_text,
                        4);
            } else {
                // Fallback for any exception type not matched above, including a null-free but
                // unrecognised type; like the local-file case it yields a toast only.
                return new PlaybackErrorInformation(context,
                        R.string.dmusic_playback_error_could_not_stream_track,
                        NO_ID,
                        NO_ID,
                        NO_ID,
                        NO_ID,
                        NO_ID,
                        NO_ID);
            }
    }

    /**
     * Shows a toast for the given playback exception and, if the error has a
     * notification, posts one that opens the error dialog; otherwise cancels
     * the playback error notification.
     *
     * @param e the exception that was raised during playback
     */
    public static void handleNotification(Context context, Exception e)
    {
        // The application context is the one used for the notification service, the string
        // lookups, the toast and the dialog intent below.
        context = context.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Resolves every string before anything is shown, so the toast and the notification come
        // from the same PlaybackErrorInformation.
        PlaybackErrorInformation information = getErrorInformation(context, e);
        String toastText = information.getToastMessage();
        String statusBarNotice = information.getNotificationHeader();

        // The toast is shown for every error, before deciding whether a notification is needed.
        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();

        // A null header means the chosen branch passed NO_ID for it, as the local-file and
        // fallback branches do. Cancelling here removes a notification left by an earlier error,
        // which would otherwise keep showing that error's text.
        if (statusBarNotice == null) {
            notificationManager.cancel(NOTIFICATION_PLAYBACK_ERROR);
            return;
        }

        // create regular notification
        SimpleNotification notification = new SimpleNotification(context,
                R.drawable.icon_notification_warning,
                statusBarNotice,
                information.getNotificationDetail(),
                PlaybackErrorDialogActivity.getStartIntent(context,
                        information.getDialogHeader(),
                        information.getDialogBody(),
                        information.getButtonText(),
                        information.getButtonRunnableId()));

        // dismiss the notification once the user taps it
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting under the shared id replaces any error notification already shown rather than
        // adding a second one.
        notificationManager.notify(NOTIFICATION_PLAYBACK_ERROR, notification);
    }
}
