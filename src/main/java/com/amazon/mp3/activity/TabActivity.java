package com.amazon.mp3.activity;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.MainMenu;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.PersistentPlayerWrapper;
import com.amazon.mp3.view.TabHost;

/**
 * Base of the screens whose content is a set of tabs, each the window of a child activity. The
 * TabHost exists once onCreate has run, so subclasses add their tabs in their onCreate; it is set
 * up on the selected tab in onPostCreate. The group owns the persistent player of its tabs.
 */
public abstract class TabActivity extends ActivityGroup {
    private TabHost mTabHost;
    private PersistentPlayerWrapper mPersistentPlayerWrapper;

    /** The tab shown last, kept through onTabChanged. */
    private int mCurrentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTabHost = new TabHost(this);
        setContentView(mTabHost);
        mPersistentPlayerWrapper = new PersistentPlayerWrapper(this, R.id.TabLayout);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A subclass may add no tabs (for example without extras); setup throws then.
        if (mTabHost.tabIdToTag(0) != null) {
            mTabHost.setup(mCurrentTab);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPersistentPlayerWrapper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPersistentPlayerWrapper.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mPersistentPlayerWrapper.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        mPersistentPlayerWrapper.onDestroy();
        getCustomActionBar().onActivityDestroyed();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MainMenu.onCreateOptionsMenu(this, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MainMenu.onPrepareOptionsMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MainMenu.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    public TabHost getTabHost() {
        return mTabHost;
    }

    /**
     * @return the action bar at the top of the tab host
     */
    public ActionBar getCustomActionBar() {
        return mTabHost.getActionBar();
    }

    /**
     * @return the persistent player shared by the child activities of the tabs
     */
    public PersistentPlayerWrapper getPersistentPlayerWrapper() {
        return mPersistentPlayerWrapper;
    }

    /**
     * Asked by a child activity before it handles BACK.
     *
     * @return true if the child may finish, false if this activity consumed the request
     */
    public boolean onChildActivityFinishRequested() {
        return true;
    }

    /**
     * Called by the TabHost after every tab switch.
     */
    public void onTabChanged(int index) {
        mCurrentTab = index;
    }
}
