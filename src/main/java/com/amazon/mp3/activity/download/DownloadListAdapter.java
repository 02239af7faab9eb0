package com.amazon.mp3.activity.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.amazon.mp3.R;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.util.Log;

/**
 * The cursor adapter for populating the download ListView.
 * Note that the view tag for a ListView is ItemTag.
 */
class DownloadListAdapter extends CursorAdapter {

    private static final String TAG = "DownloadListAdapter";

    private ColorStateList mErroneousItemText;
    private Context mContext;
    private DownloadActivityModel mModel;
    private ColorStateList mSecondaryItemText;
    private DownloadLibraryType.DownloadItems mTempDownloadItem;

    /**
     * Instantiates a new DownloadListAdapter.
     *
     * @param context the Context from which the adapter is being created
     * @param model the DownloadActivityModel to contain the resulting states
     * @param cursor the Cursor from which to get the data
     */
    public DownloadListAdapter(Context context, DownloadActivityModel model, Cursor cursor) {
        super(context, cursor);
        mContext = context;
        mModel = model;

        Resources resources = context.getResources();
        mSecondaryItemText = resources.getColorStateList(R.color.download_item_secondary_text);
        // Error text uses one fixed color in every view state, such as pressed or selected, while
        // the secondary text keeps its state list.
        mErroneousItemText = ColorStateList.valueOf(resources.getColor(R.color.download_item_erroneous_text));

        // The single scratch item passed to every getDownloadItemById call in bindView, so all
        // rows are bound through this one shared instance. dispose drops it, so bindView must not
        // run after dispose.
        mTempDownloadItem = new DownloadLibraryType.DownloadItems(mModel.getDownloadLibrary(), Integer.MIN_VALUE);
    }

    /** {@inheritDoc} **/
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Make sure that we have all of the necessary elements
        ItemTag itemTag = (ItemTag)view.getTag();
        // "_id" is the only column DownloadListControl projects. Everything else about the row is
        // looked up through the download library.
        long libraryID = cursor.getLong(cursor.getColumnIndex("_id"));
        DownloadLibraryType.DownloadItems downloadItem =
            mModel.getDownloadLibrary().getDownloadItemById(libraryID, mTempDownloadItem);
        if (downloadItem != null) {
            DownloadItemState downloadItemState = downloadItem.getDownloadItemState();
            if (downloadItemState != null) {
                String line2 = downloadItem.getRowDetailString(mContext);
                String line2FileSize = downloadItem.getRemainingFileSizeString();
                String line3 = DownloadItemState.getStateString(mContext, downloadItem);
                String line1 = downloadItem.getListItemText();
                int backgroundResource = R.drawable.listview_item_background;
                ColorStateList line3TextColor = mSecondaryItemText;
                boolean boldTypeface = false;

                // Active items get the highlighted background; WAITING and PAUSED keep the defaults
                switch (downloadItemState) {
                case DOWNLOADING:
                case RETRYING:
                    backgroundResource = R.drawable.listview_item_active_background;
                    break;
                case WAITING:
                case PAUSED:
                    break;
                // Every state other than the four listed above gets the error styling.
                default:
                    // Add the red bold secondary text to all of the error/expired states
                    line3TextColor = mErroneousItemText;
                    boldTypeface = true;
                }

                // Fill the row objects.
                itemTag.getLine1().setText(line1);
                itemTag.getLine2().setText(line2);
                itemTag.getLine2FileSize().setText(line2FileSize);
                itemTag.getLine3().setText(line3);
                itemTag.getLine3().setTypeface(boldTypeface 
                                               ? Typeface.DEFAULT_BOLD 
                                               : Typeface.DEFAULT);
                itemTag.getLine3().setTextColor(line3TextColor);
                // Stored so the context menu and click handlers can look the item up again from
                // the row view.
                itemTag.setItemID(libraryID);
                view.setBackgroundResource(backgroundResource);
                return;
            }
        }
        // Reached only when the item or its state is missing. The row's text is cleared and it
        // takes this row's id.
        itemTag.getLine1().setText("");
        itemTag.getLine2().setText("");
        itemTag.getLine2FileSize().setText("");
        itemTag.getLine3().setText("");
        itemTag.setItemID(libraryID);
        Log.debug(TAG, "DownloadListAdapter - bindView - downloadItem or state is null; itemId: " + libraryID);
    }

    /**
     * Perform cleanup at the Activity level.  This should be called before the Adapter is discarded.
     *
     * @return always true
     */
    public boolean dispose() {
        // After this the adapter holds no model or scratch item and its cursor is closed, so it
        // must not be bound or requeried again.
        mModel = null;
        mTempDownloadItem = null;
        Cursor cursor = getCursor();
        if (cursor != null) {
            cursor.close();
        }
        return true;
    }

    /** {@inheritDoc} **/
    @Override
    public int getCount() {
        return getCursor().getCount();
    }

    /** {@inheritDoc} **/
    @Override
    public Object getItem(int position) {
        return null;
    }

    /** {@inheritDoc} **/
    @Override
    public long getItemId(int position) {
        // Row IDs are list positions, not library IDs. Code that needs the library ID reads it
        // from the ItemTag instead.
        return position;
    }

    /** {@inheritDoc} **/
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Set most of the elements up so the "bind" call can just
        // fill them in with the data.
        View rowView = View.inflate(context, R.layout.download_item_row, null);

        ItemTag itemTag = new ItemTag(rowView);
        // bindView and the menu handlers cast this tag back, so every row view must be created
        // here.
        rowView.setTag(itemTag);

        return rowView;
    }

    /**
     * Performs a requery of the cursor to update its contents.
     */
    public void requery() {
        Cursor cursor = getCursor();
        cursor.requery();
    }
}
