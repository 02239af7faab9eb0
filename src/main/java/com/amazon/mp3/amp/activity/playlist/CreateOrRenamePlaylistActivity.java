/*
 * Shows a dialog for naming a new playlist or renaming an existing one, and hands the chosen name
 * back as the activity result. A caller builds the start intent with one of the two static
 * factories. onCreate reads mode, name and id from that intent and presets a cancelled result.
 * createDialog builds the dialog whose listeners keep Save disabled while the field is empty.
 * Either button finishes the activity, and only an accepted Save replaces the cancelled result.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DialogActivity;
import com.amazon.mp3.activity.util.UniqueCodeUtil;

public class CreateOrRenamePlaylistActivity extends DialogActivity
{
    public final static int REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();
    /**
     * These keys serve both the start intent and the result intent; for a rename the name extra
     * carries the old name in and the new name out.
     */
    public final static String EXTRA_PLAYLIST_MODE = "com.amazon.mp3.amp.activity.playlist.EXTRA_PLAYLIST_MODE";
    public final static String EXTRA_PLAYLIST_NAME = "com.amazon.mp3.amp.activity.playlist.EXTRA_PLAYLIST_NAME";
    public final static String EXTRA_PLAYLIST_ID   = "com.amazon.mp3.amp.activity.playlist.EXTRA_PLAYLIST_ID";
    public static final int MODE_CREATE_PLAYLIST = 0;
    public static final int MODE_RENAME_PLAYLIST = 1;
    
    private int mMode;
    private String mName;
    /**
     * Stays -1 when the start intent has no id, as in create mode.
     */
    private long mId;
    
    private AlertDialog mDialog;
    private EditText mEditText;
    
    /**
     * Runs once the dialog is on screen, so mEditText and mDialog have already been set by
     * createDialog.
     */
    private final DialogInterface.OnShowListener mOnDialogShowListener =
        new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // the dialog has been loaded, set it's state
                if (mName != null && mName.length() > 0)
                {
                    // setText fires afterTextChanged with a non-empty string, which enables Save
                    // for the prefilled name.
                    mEditText.setText(mName);
                    // Selecting the old name lets the first keystroke replace it.
                    mEditText.selectAll();
                }
                else if (mEditText.getText().toString().length() == 0)
                {
                    // disable the positive button if the string is empty
                    mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        };
    
    private final DialogInterface.OnClickListener mOnButtonClickListener =
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The negative button skips this block, leaving the RESULT_CANCELED preset in
                // onCreate.
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    String newName = mEditText.getText().toString();

                    if (mMode == MODE_RENAME_PLAYLIST)
                    {
                        // send result back to activity only if the name is different
                        if (!newName.equals(mName))
                        {
                            Intent result = new Intent();
                            result.putExtra(EXTRA_PLAYLIST_MODE, mMode);
                            result.putExtra(EXTRA_PLAYLIST_NAME, newName);
                            // Only a rename returns the id, which tells the caller which playlist
                            // to change.
                            result.putExtra(EXTRA_PLAYLIST_ID, mId);
                            setResult(Activity.RESULT_OK, result);
                        }
                    }
                    else if (mMode == MODE_CREATE_PLAYLIST)
                    {
                        // send result back to activity
                        Intent result = new Intent();
                        result.putExtra(EXTRA_PLAYLIST_MODE, mMode);
                        result.putExtra(EXTRA_PLAYLIST_NAME, newName);
                        setResult(Activity.RESULT_OK, result);
                    }
                }
                // Both buttons end the activity; the result is whatever was last set.
                finish();
            }
        };
        
    private final TextWatcher mOnEditTextChangeListener =
        new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // enable positive button if the playlist name is not empty
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 0);
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}
        };
    
    public static Intent getStartIntentForCreate(Context context)
    {
        Intent intent = new Intent(context, CreateOrRenamePlaylistActivity.class);
        intent.putExtra(EXTRA_PLAYLIST_MODE, MODE_CREATE_PLAYLIST);
        return intent;
    }
    
    /**
     * The name is used to prefill the field and to detect an unchanged rename; the id is returned
     * untouched.
     */
    public static Intent getStartIntentForRename(Context context, String name, long id)
    {
        Intent intent = new Intent(context, CreateOrRenamePlaylistActivity.class);
        intent.putExtra(EXTRA_PLAYLIST_MODE, MODE_RENAME_PLAYLIST);
        intent.putExtra(EXTRA_PLAYLIST_NAME, name);
        intent.putExtra(EXTRA_PLAYLIST_ID,   id);
        return intent;
    }

    @Override
    protected Dialog createDialog()
    {
        // build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the which argument.
        builder.setPositiveButton(R.string.dmusic_button_save, mOnButtonClickListener);
        builder.setNegativeButton(R.string.dmusic_button_cancel, mOnButtonClickListener);
        
        // add the title (based on dialog mode)
        builder.setTitle(
            (mMode == MODE_CREATE_PLAYLIST) ? 
                R.string.dmusic_playlist_create_playlist :
                R.string.dmusic_playlist_rename_playlist);
        
        // inflate the dialog view
        final View view = View.inflate(this, R.layout.amp_library_name_playlist, null);
        
        // associate the view with the builder and create the dialog
        builder.setView(view);
        mDialog = builder.create();
    
        // directly manipulate the view wrt OnShowListener
        mDialog.setOnShowListener(mOnDialogShowListener);
        
        // setup the edit text
        mEditText = (EditText)view.findViewById(R.id.PlaylistName);
        // The watcher needs mDialog, which is assigned above.
        mEditText.addTextChangedListener(mOnEditTextChangeListener);
        mEditText.setHint(R.string.dmusic_playlist_create_edit_hint);
        
        return mDialog;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
     
        // read intent information
        final Intent intent = getIntent();
        // A missing mode falls back to create, so a bare intent opens the create dialog.
        mMode = intent.getIntExtra(EXTRA_PLAYLIST_MODE, MODE_CREATE_PLAYLIST);
        mName = intent.getStringExtra(EXTRA_PLAYLIST_NAME);
        mId   = intent.getLongExtra(EXTRA_PLAYLIST_ID, -1l);

        // set the result to cancelled by default
        setResult(Activity.RESULT_CANCELED);
    }  
}
