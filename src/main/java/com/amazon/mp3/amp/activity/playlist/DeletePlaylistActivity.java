/*
 * Asks the user to confirm deleting a named playlist and reports the answer as the activity
 * result. getStartIntent packs the name and id, and onCreate reads them back and presets a
 * cancelled result. Only the Yes button replaces that with RESULT_OK and the id, while either
 * button finishes the activity.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DialogActivity;
import com.amazon.mp3.activity.util.UniqueCodeUtil;

public class DeletePlaylistActivity extends DialogActivity
{
    public final static int REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();
    public final static String EXTRA_PLAYLIST_NAME = "com.amazon.mp3.amp.activity.playlist.EXTRA_PLAYLIST_NAME";
    public final static String EXTRA_PLAYLIST_ID   = "com.amazon.mp3.amp.activity.playlist.EXTRA_PLAYLIST_ID";
    
    private String mName;
    private long   mId;
    
    private final DialogInterface.OnClickListener mButtonClickListener =
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    Intent result = new Intent();
                    // Only the id goes back; the name serves just for the confirmation message.
                    result.putExtra(EXTRA_PLAYLIST_ID, mId);
                    setResult(Activity.RESULT_OK, result);
                }
                
                // No resets the result, so it stays RESULT_CANCELED from onCreate.
                finish();
            }
        };
    
    public static Intent getStartIntent(Context context, String name, long id)
    {
        Intent intent = new Intent(context, DeletePlaylistActivity.class);
        intent.putExtra(EXTRA_PLAYLIST_NAME, name);
        intent.putExtra(EXTRA_PLAYLIST_ID,   id);
        return intent;
    }

    @Override
    protected Dialog createDialog()
    {
        AlertDialog.Builder builder = newAlertDialogBuilder();
        
        builder.setPositiveButton(R.string.dmusic_button_yes, mButtonClickListener);
        builder.setNegativeButton(R.string.dmusic_button_no, mButtonClickListener);
        builder.setTitle(R.string.dmusic_playlist_confirm_delete_title);
        // The playlist name is formatted into the message; it is null if the start intent had no
        // name.
        builder.setMessage(getString(R.string.dmusic_playlist_confirm_delete_msg, mName));
        
        return builder.create();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // read intent extras
        Intent intent = getIntent();
        mName = intent.getStringExtra(EXTRA_PLAYLIST_NAME);
        // Defaults to -1 when the extra is missing, and that value is still returned on Yes.
        mId   = intent.getLongExtra(EXTRA_PLAYLIST_ID, -1l);
        
        // default to no delete
        setResult(Activity.RESULT_CANCELED);
    }
}
