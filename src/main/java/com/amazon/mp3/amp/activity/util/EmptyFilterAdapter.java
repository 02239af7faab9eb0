/*
 * Cursor adapter that stands in for a list whose filter matched nothing. It gives the list a
 * one-row cursor so exactly one item is drawn, and newView hands back a single view built in the
 * constructor. That view holds the chosen message and, when showLink is true, a store search link
 * for the filter text.
 */
package com.amazon.mp3.amp.activity.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.store.activity.StoreActivityFactory;

public class EmptyFilterAdapter extends CursorAdapter {

    private MatrixCursor mCursor;
    private View mView;

    public EmptyFilterAdapter(final Context context, String filter) {
        this(context, filter, true);
    }

    public EmptyFilterAdapter(final Context context, final String filter, boolean showLink) {
        this(context, filter, R.string.dmusic_library_empty_filter_no_music_found, showLink);
    }

    public EmptyFilterAdapter(final Context context, final String filter, int stringResId){
        this(context, filter, stringResId, true);
    }

    public EmptyFilterAdapter(final Context context, final String filter, int stringResId, boolean showLink) {
        super(context, null);
        // One row with id -1 makes the adapter's count one, so the list draws the prebuilt view
        // once instead of looking empty.
        mCursor = new MatrixCursor(new String[] {"_id"});
        mCursor.addRow(new Object[] {-1L});

        // The link text is the format string with the filter substituted in; it is built even when
        // showLink is false and then goes unused.
        final String link = context.getString(R.string.dmusic_library_empty_filter_shop_store, filter);

        mView = View.inflate(context, R.layout.amp_list_activity_no_results, null);
        TextView textView = (TextView) mView.findViewById(R.id.EmptySearchNoResultsError);
        textView.setText(stringResId);

        TextView linkTextView = (TextView) mView.findViewById(R.id.EmptySearchShopStore);
        linkTextView.setVisibility((showLink ? View.VISIBLE : View.GONE));

        // If we're showing a store link
        if(showLink){
            linkTextView.setText(link);
    
           // The listener sits on the whole view, not just the link text, so a tap anywhere opens
           // a store search for the filter and logs a store link click.
           mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(StoreActivityFactory.intentForSearchString(context, filter, 0));
                    MetricsLogger.clickedOnStoreLink(MetricsLogger.StoreLinkType.Any);
                }
            });
        }
        changeCursor(mCursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //No-Op
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The same view instance is returned each time; bindView does nothing because the view's
        // content is fixed at construction.
        return mView;
    }
}
