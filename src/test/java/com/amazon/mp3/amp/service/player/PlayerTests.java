package com.amazon.mp3.amp.service.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.CloudLibrary;
import com.amazon.mp3.client.activity.LauncherActivity;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/**
 * Set-up shared by the player tests: songs on the device, played from the library as the user
 * does, and the controls of the Now Playing screens.
 */
public final class PlayerTests {
    /** Bytes a second of the songs: 128 kbit/s, as the host's decoder reads them. */
    private static final int BYTES_PER_SECOND = 16000;

    private PlayerTests() {
    }

    /** Puts a song of the given length in the device's music folder and media store. */
    public static File deviceSong(String artist, String album, int number, String title,
            int seconds) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "amazonmp3/" + artist + "/" + album);
        dir.mkdirs();
        File file = new File(dir, String.format("%02d_-_%s.mp3", number, title));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[seconds * BYTES_PER_SECOND]);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("track", number);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** Starts the app, opens the device library's songs and taps one: Now Playing opens. */
    public static void playDeviceSong(String title) {
        Context app = RuntimeEnvironment.getApplication();
        Host.start(new Intent(app, LauncherActivity.class));
        CloudLibrary.click("Listen");
        CloudLibrary.click("Songs");
        CloudLibrary.clickRow(title);
    }

    /** The running playback service. */
    public static PlaybackService service() {
        return Host.service(PlaybackService.class);
    }

    /** Presses and releases a key of the headset or of a media remote, a second apart. */
    public static void mediaButton(int keyCode) {
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The device sends media keys ordered, and delivers one before it sends the next.
            RuntimeEnvironment.getApplication().sendOrderedBroadcast(
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(time, time, action, keyCode, 0)), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Host.advance(1000);
    }

    /** Clicks a view of the top screen, found by its id, and settles. */
    public static void click(int id) {
        Host.click(Host.top().findViewById(id));
    }

    /** Drags the seek bar of the cover screen to a share of its width, and settles. */
    public static void dragSeekBar(float share) {
        SeekBar bar = (SeekBar) Host.top().findViewById(R.id.PlayerCoverViewSeekBar);
        float x = bar.getPaddingLeft()
                + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        }
        Host.settle();
    }

    /** The visible texts under a view, depth first, joined by " | ". */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collectTexts(view, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** True if the view of the top screen with the id is shown. */
    public static boolean shown(int id) {
        View view = Host.top().findViewById(id);
        return view != null && view.isShown();
    }
}
