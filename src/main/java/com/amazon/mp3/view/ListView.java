package com.amazon.mp3.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.amazon.mp3.util.Log;

/**
 * An implementation of ListView that protects against the possibility of
 * setFocus()/requestFocus() being called on it without an attached
 * adapter.
 *
 * When focus is gained while no adapter is attached, the call to the
 * superclass's implementation of onFocusChanged() is short-circuited.
 */
public class ListView extends android.widget.ListView {
    private static final String TAG = "ListView";

    /**
     * Creates a new ListView for a given context.
     * @param context The context.
     */
    public ListView(Context context) {
        super(context);
    }

    /**
     * Creates a new ListView for a given context.
     * @param context The context.
     * @param attribtues The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style for this ListView
     */
    public ListView(Context context, AttributeSet attribtues, int defStyle) {
        super(context, attribtues, defStyle);
    }

    /**
     * Creates a new ListView for a given context.
     * @param context The context.
     * @param attribtues The attributes of the XML tag that is inflating the view.
     */
    public ListView(Context context, AttributeSet attribtues) {
        super(context, attribtues);
    }

    /**
     * @see android.view.View#onFocusChanged
     */
    @Override
    protected void onFocusChanged(boolean gainFocus,
                                  int direction,
                                  Rect previouslyFocusedRect)
    {
        //Short-circuit the call to the superclass if no adapter is attached
        //but the view has gained focus.
        if ( gainFocus && (getAdapter() == null) ) {
            Log.debug( TAG,
                       "onFocusChanged: null adapter, " +
                       "reverting to hack" );
            // Returning here skips all of the superclass's focus handling for this gain. Once an
            // adapter is set, later gains go through unchanged.
            return;
        }

        super.onFocusChanged( gainFocus,
                              direction,
                              previouslyFocusedRect );
    }
}
