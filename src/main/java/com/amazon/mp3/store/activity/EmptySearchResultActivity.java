/*
 * Shows the empty-search-result layout. When the screen is embedded in a parent activity, a search
 * request goes to the parent; otherwise the default handling runs.
 */
package com.amazon.mp3.store.activity;

import android.os.Bundle;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.BaseActivity;

public class EmptySearchResultActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_empty_search_activity);
    }

    @Override
    public boolean onSearchRequested() {
        if (getParent() != null) {
            return getParent().onSearchRequested();
        }
        return super.onSearchRequested();
    }
}
