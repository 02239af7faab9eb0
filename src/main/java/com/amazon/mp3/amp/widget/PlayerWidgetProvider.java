/*
 * Draws the home-screen player widget as RemoteViews and pushes it to AppWidgetManager. onUpdate
 * first pushes a default view built with no playback service, so the widget is not blank. It then
 * broadcasts a command carrying the widget ids, asking the player to answer through updateWidget.
 * updateWidget fills in the track text, banner, button states and click links from a live
 * PlaybackService. Both paths build the view with the same helpers and send it through
 * pushWidgetUpdate.
 */
package com.amazon.mp3.amp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.LibraryActivityFactory;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;
import com.amazon.mp3.amp.service.player.PlaybackService;
import com.amazon.mp3.util.Log;

public class PlayerWidgetProvider extends AppWidgetProvider {
    public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";

    private static final String LOGTAG = "PlayerWidgetProvider";

    /**
     * Lazily created shared instance returned by getInstance; receiver objects the system creates
     * to call onUpdate are separate objects.
     */
    private static PlayerWidgetProvider sInstance;

    /**
     * Builds the idle view: the banner is shown, there is no track text, and button states come
     * from a null service.
     */
    private void createWidget(Context context, int[] widgetIds) {
        Log.verbose(LOGTAG, "Creating widget");

        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.amp_player_widget);
        updateBannerViews(context, remoteView, true);
        // A null service hides the spinner and shows the play icon; trackCount stays 0, so the
        // next button keeps the image set in the layout.
        updateButtons(null, remoteView);
        linkButtons(context, remoteView);

        pushWidgetUpdate(context, widgetIds, remoteView);
    }

    public static PlayerWidgetProvider getInstance() {
        synchronized (PlayerWidgetProvider.class) {
            if (sInstance == null) {
                sInstance = new PlayerWidgetProvider();
            }
            return sInstance;
        }
    }

    /**
     * Points the play, previous and next buttons at PlaybackService commands. The three
     * PendingIntents share request code 0 and FLAG_UPDATE_CURRENT, but their differing actions
     * keep them distinct.
     */
    private void linkButtons(Context context, RemoteViews remoteView) {
        ComponentName componentName = new ComponentName(context, PlaybackService.class);

        // Link player play button
        String action = "com.amazon.mp3.playerservicecommand.togglepause";
        Intent pauseIntent = new Intent(action);
        pauseIntent.setClass(context, PlaybackService.class);
        pauseIntent.setComponent(componentName);
        PendingIntent pendingPlayIntent = PendingIntent.getService(context, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.WidgetPlayerPlayButton, pendingPlayIntent);

        action = "com.amazon.mp3.playerservicecommand.previous";
        Intent previousIntent = new Intent(action);
        previousIntent.setClass(context, PlaybackService.class);
        previousIntent.setComponent(componentName);
        PendingIntent pendingPreviousIntent = PendingIntent.getService(context, 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.WidgetPlayerPrevButton, pendingPreviousIntent);

        action = "com.amazon.mp3.playerservicecommand.next";
        Intent nextIntent = new Intent(action);
        nextIntent.setClass(context, PlaybackService.class);
        nextIntent.setComponent(componentName);
        PendingIntent pendingNextIntent = PendingIntent.getService(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.WidgetPlayerNextButton, pendingNextIntent);
    }

    /**
     * A null id array updates every widget instance of this provider, found by its ComponentName;
     * otherwise only the listed ids are updated.
     */
    private void pushWidgetUpdate(Context context, int[] widgetIds, RemoteViews remoteView) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (widgetIds == null) {
            manager.updateAppWidget(new ComponentName(context, getClass()), remoteView);
        } else {
            manager.updateAppWidget(widgetIds, remoteView);
        }
    }

    /**
     * Opens library home when the now-playing list is empty (size 0), and otherwise the activity
     * for the now-playing content URI. showBanner picks whether the banner or the text group is
     * visible, and only that view gets the click intent.
     */
    private void updateBannerViews(Context context, RemoteViews remoteView, boolean showBanner) {
        int nowPlayingSize = NowPlaying.getInstance(context).size();

        Intent intent;
        if (nowPlayingSize == 0) {
            // Open the library home
            intent = new Intent(context, LibraryHomeActivity.class);
        } else {
            intent = LibraryActivityFactory.getIntentForContentUri(context, MediaProvider.NowPlaying.CONTENT_URI);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // contents on each refresh.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (showBanner) {
            remoteView.setViewVisibility(R.id.WidgetBanner, View.VISIBLE);
            remoteView.setViewVisibility(R.id.WidgetTextViewGroup, View.GONE);
            remoteView.setOnClickPendingIntent(R.id.WidgetBanner, pendingIntent);
        } else {
            remoteView.setViewVisibility(R.id.WidgetBanner, View.GONE);
            remoteView.setViewVisibility(R.id.WidgetTextViewGroup, View.VISIBLE);
            remoteView.setOnClickPendingIntent(R.id.WidgetTextViewGroup, pendingIntent);
        }
    }

    /**
     * While the service is loading, a spinner takes the play button's place; otherwise the button
     * shows pause while playing and play in every other case.
     */
    private void updateButtons(PlaybackService playerService, RemoteViews remoteView) {
        // Progress spinner / play button
        if (playerService != null && playerService.isLoading()) {
            remoteView.setViewVisibility(R.id.WidgetPlayerProgressWrapper, View.VISIBLE);
            remoteView.setViewVisibility(R.id.WidgetPlayerPlayButton, View.GONE);
        } else {
            remoteView.setViewVisibility(R.id.WidgetPlayerProgressWrapper, View.GONE);
            if (playerService != null && playerService.isPlaying()) {
                remoteView.setImageViewResource(R.id.WidgetPlayerPlayButton, R.drawable.widget_pause_button);
            } else {
                remoteView.setImageViewResource(R.id.WidgetPlayerPlayButton, R.drawable.widget_play_button);
            }
            remoteView.setViewVisibility(R.id.WidgetPlayerPlayButton, View.VISIBLE);
        }

        // Next button
        int trackPosition = 0;
        int trackCount = 0;
        boolean isRepeatAll = false;
        if (playerService != null) {
            trackPosition = playerService.getTrackPosition();
            trackCount = playerService.getTrackCount();
            isRepeatAll = playerService.getRepeatMode() == PlaybackService.REPEAT_ALL;
        }
        // A negative position or an empty queue leaves the next button image untouched.
        if (trackPosition < 0 || trackCount < 1) {
            return;
        }
        // Example: position 4 of 5 tracks gives 4 >= 4, so without REPEAT_ALL the disabled image
        // is used; with REPEAT_ALL the normal image stays at every position.
        if (trackPosition >= trackCount - 1 && !isRepeatAll) {
            remoteView.setImageViewResource(R.id.WidgetPlayerNextButton, R.drawable.widget_next_button_disabled);
        } else {
            remoteView.setImageViewResource(R.id.WidgetPlayerNextButton, R.drawable.widget_next_button);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        Log.verbose(LOGTAG, "onUpdate()");

        // Pushes the default view before asking the player, so the widget has content even if no
        // receiver answers.
        createWidget(context, widgetIds);

        // Ask the player to refresh the given widgets
        Intent intent = new Intent("com.amazon.mp3.playerservicecommand");
        intent.putExtra("command", CMDAPPWIDGETUPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        // Only dynamically registered receivers get this broadcast, so a reply comes only from a
        // running process that registered for it.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
    }

    /**
     * playerService must be non-null because it is dereferenced at once; null widgetIds refreshes
     * all instances.
     */
    public void updateWidget(PlaybackService playerService, int[] widgetIds) {
        Log.verbose(LOGTAG, "Updating all widget items");

        RemoteViews remoteView = new RemoteViews(playerService.getPackageName(), R.layout.amp_player_widget);
        Context applicationContext = playerService.getApplicationContext();

        remoteView.setTextViewText(R.id.WidgetPlayerTextLine1, playerService.getTrackName());
        remoteView.setTextViewText(R.id.WidgetPlayerTextLine2, playerService.getArtistName());

        // The banner replaces the track text only when now-playing has no songs.
        boolean showBanner = !playerService.nowPlayingHasSongs();
        updateBannerViews(applicationContext, remoteView, showBanner);
        updateButtons(playerService, remoteView);
        linkButtons(applicationContext, remoteView);

        pushWidgetUpdate(applicationContext, widgetIds, remoteView);
    }

}
