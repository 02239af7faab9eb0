/*
 * Hosts an action bar, a tab bar and a content frame, where each tab's content is the decor view
 * of an activity started by tag through a LocalActivityManager. Callers add tabs with addTab, then
 * call setup, which throws if no tab was added, picks the starting tab and shows it through
 * displayCurrentTab. Later switches go through setCurrentTab, which TabWidget clicks reach via
 * onTabClicked. A switch hides the old tab's view, starts or resumes the new activity and adds its
 * view to the frame if it has no parent yet. It then selects the tab button and notifies a hosting
 * TabActivity. Key and touch-mode handling move focus between the content and the tab buttons.
 */
package com.amazon.mp3.view;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnTouchModeChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.TabActivity;
import com.amazon.mp3.store.activity.TrackActivity;

import java.util.ArrayList;

/**
 * Container for our own TabBar and ActionBar that also holds the content views of all tabs.
 * Each tab's content is the window of an activity started through a LocalActivityManager.
 */
public class TabHost extends RelativeLayout implements OnTouchModeChangeListener, TabWidget.OnTabClickListener
{
    /**
     * Index shared by mIntents and the tab bar's buttons; both stay in step because addTab appends
     * to each in the same call.
     */
    private int mCurrentTab;
    private View mCurrentView;
    /**
     * One entry per tab in addTab order, so a tab's position in this list is its index.
     */
    private ArrayList<IntentContent> mIntents;
    private TabWidget mTabBar;
    private FrameLayout mTabContent;
    private ActionBar mActionBar;

    /**
     * Null until setViewStub inflates the detail stub.
     */
    private View mInflatedViewStub;

    /**
     * Set by addTab so setup can refuse to run on a host with no tabs.
     */
    private boolean mAddTabCalled;

    /**
     * Taken from the context in initTabHost when it is an ActivityGroup; otherwise it must be
     * supplied through setLocalActivityManager before any tab is shown, or getContentView throws
     * IllegalStateException.
     */
    protected LocalActivityManager mLocalActivityManager = null;

    private OnKeyListener mTabKeyListener;

    public TabHost(Activity context)
    {
        super(context);
        initTabHost();
    }

    public static int getInflatedViewStubId() {
        return R.id.DetailViewStub;
    }

    /**
     * Sets every launched tab view except the current one to GONE; tabs whose activity was never
     * started have a null view and are skipped. It reads mCurrentTab, so callers update that index
     * first.
     */
    private void hideAllInactiveActivities() {
        int numTabs = mIntents.size();
        for (int i = 0; i < numTabs; i++)
        {
            if (i != mCurrentTab)
            {
                View intentView = mIntents.get(i).mLaunchedView;
                if (intentView != null) {
                    intentView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Inflates the shared layout and looks up the action bar, tab bar and content frame inside it;
     * the constructor takes an Activity so the casts of getContext here succeed.
     */
    private void initTabHost() {
        mCurrentTab = 0;
        mCurrentView = null;

        mAddTabCalled = false;

        mInflatedViewStub = null;

        mIntents = new ArrayList<IntentContent>();

        if (getContext() instanceof ActivityGroup) {
            mLocalActivityManager = ((ActivityGroup)getContext()).getLocalActivityManager();
        }

        View tabActivityView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.amp_tab_activity, null);
        addView(tabActivityView);

        mActionBar = (ActionBar) findViewById(R.id.ActionBar);
        mActionBar.setVisibility(View.VISIBLE);

        mTabBar = (TabWidget) findViewById(R.id.TabLayoutTabWidget);

        mTabContent = (FrameLayout) findViewById(R.id.TabContentView);
    }

    private void invokeOnTabChangeListener() {
        Context ctx = getContext();
        // Only a TabActivity context is told about tab changes; any other context gets no
        // callback.
        if (ctx instanceof TabActivity ) {
            ((TabActivity)ctx).onTabChanged(mCurrentTab);
        }
    }

    /**
     * Appends the tab and its button at the same index, e.g. the third call returns 2. The
     * activity is not started here, only when the tab is first displayed, and the bar becomes
     * visible once a second tab exists.
     */
    public int addTab(String tag, Intent content) {
        IntentContent toAdd = new IntentContent(tag, content);

        mIntents.add(toAdd);
        mTabBar.addTab(toAdd.mTag, Math.max(0, mIntents.size() - 1));

        if (mIntents.size() > 1) {
            mTabBar.setVisibility(View.VISIBLE);
        }

        mAddTabCalled = true;
        return mIntents.size()-1;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Super runs first so the focused content gets the key; only an unhandled DPAD_UP from the
        // top edge of the current content jumps focus to that tab's button.
        boolean handled = super.dispatchKeyEvent(event);

        if (!handled
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                && mCurrentView != null
                && mCurrentView.hasFocus()
                && mCurrentView.findFocus().focusSearch(View.FOCUS_UP) == null) {

            // Nothing above the focused view in the content, so move focus up to the current tab
            mTabBar.getChildTabViewAt(mCurrentTab).requestFocus();
            playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
            handled = true;
        }

        return handled;
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        // Super is not called, so only the current tab's view gets window focus changes; hidden
        // tabs, the tab bar and the action bar are not notified here.
        if (mCurrentView != null) {
            // Propagate window focus changes to the current tab's view
            mCurrentView.dispatchWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Shows mCurrentTab without the bounds check or same-index return of setCurrentTab and without
     * calling tabClosed. setup uses it for the first display: after setup(0), mCurrentTab is
     * already 0, so setCurrentTab(0) would return without showing anything.
     */
    public void displayCurrentTab()
    {
        int numTabs = mIntents.size();
        if (numTabs >= 1)
        {
            hideAllInactiveActivities();
            // getContentView asks the manager to start the activity on every call, and may replace
            // the stored view.
            mCurrentView = mIntents.get(mCurrentTab).getContentView();
            mCurrentView.setVisibility(View.VISIBLE);
            // A view is added to the frame only once; later displays just toggle its visibility.
            if (mCurrentView.getParent() == null)
            {
                mTabContent.addView(mCurrentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
            }
            if (!mTabBar.hasFocus())
            {
                // if the tab widget didn't take focus (likely it was touched)
                // put focus in the content.
                mCurrentView.requestFocus();
            }
            mTabBar.selectTab(mCurrentTab);
            invokeOnTabChangeListener();
        }
    }

    /**
     * Utility function that finds and returns a View with this resource id in the current LocalActivityManager activity
     * @param resId the id of the view to find
     * @return the view, or null if the current activity has none with this id
     */
    public View findViewInCurrentActivity(int resId)
    {
        // Depends on mLocalActivityManager being set and reporting a current activity; otherwise
        // this throws NullPointerException.
        Activity currentActivity = mLocalActivityManager.getCurrentActivity();
        return currentActivity.findViewById(resId);
    }

    public void focusCurrentTab()
    {
        mTabBar.getChildTabViewAt(mCurrentTab).requestFocus();
    }

    public void focusCurrentTabContentView()
    {
        // Bounds check keeps a host with no tabs from throwing; a null content view is skipped.
        if (mCurrentTab >= 0 && mCurrentTab < mIntents.size())
        {
            View v = mIntents.get(mCurrentTab).getContentView();
            if (null != v)
            {
                v.requestFocus();
            }
        }
    }

    public ActionBar getActionBar()
    {
        return mActionBar;
    }

    public String getCurrentActivity()
    {
        // Returns the simple class name of the manager's current activity, not a tab tag.
        return mLocalActivityManager.getCurrentActivity().getClass().getSimpleName();
    }

    public String getCurrentTabTag()
    {
        if ((mCurrentTab >= 0) && (mCurrentTab < mIntents.size()))
        {
            return mIntents.get(mCurrentTab).mTag;
        }

        return null;
    }

    public View getCurrentTabView()
    {
        if ((mCurrentTab >= 0) && (mCurrentTab < mIntents.size()))
        {
            return mTabBar.getChildTabViewAt(mCurrentTab);
        }

        return null;
    }

    public int getPlaybackState() {
        Activity current = mLocalActivityManager.getCurrentActivity();
        // -1 is returned whenever the current activity is not a TrackActivity.
        int res = -1;
        if (current instanceof TrackActivity) {
            res = ((TrackActivity)current).getPlaybackState();
        }
        return res;
    }

    public FrameLayout getTabContentView()
    {
        return mTabContent;
    }

    public TabWidget getTabWidget()
    {
        return mTabBar;
    }

    public View getViewStub()
    {
        return mInflatedViewStub;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The touch-mode listener is registered only while attached and removed in
        // onDetachedFromWindow, so a detached host stops getting callbacks.
        ViewTreeObserver vto = getViewTreeObserver();
        if (null != vto) {
            vto.addOnTouchModeChangeListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ViewTreeObserver vto = getViewTreeObserver();
        if (null != vto) {
            vto.removeOnTouchModeChangeListener(this);
        }
    }

    public void onTabClicked(int index) {
        setCurrentTab(index);
    }

    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
        // On leaving touch mode, focus goes to the current tab button unless an EditText holds
        // focus or a descendant inside the current content already has it.
        if (!isInTouchMode) {
            if (!hasFocus() || !(findFocus() instanceof EditText)) {
                if (null != mCurrentView) {
                    if (mCurrentView.hasFocus() && !mCurrentView.isFocused()) {
                        // A descendant of the current view holds focus; leave it there
                    } else {
                        // Move focus back to the current tab
                        focusCurrentTab();
                    }
                }
            }
        }
    }

    public void setCurrentTab(int index)
    {
        // Out-of-range indexes throw; picking the tab already shown returns without re-selecting
        // or notifying.
        if (index < 0 || index >= mIntents.size())
        {
            throw new IndexOutOfBoundsException();
        }

        // don't do anything if we are already on this tab
        if (index == mCurrentTab)
        {
            return;
        }

        // The previous tab's view is hidden through tabClosed before the index changes; its
        // activity stays in the manager.
        if (-1 != mCurrentTab)
        {
            mIntents.get(mCurrentTab).tabClosed();
        }

        mCurrentTab = index;

        // The button is selected before the content is shown, the reverse of the order in
        // displayCurrentTab.
        mTabBar.selectTab(mCurrentTab);

        hideAllInactiveActivities();

        mCurrentView = mIntents.get(mCurrentTab).getContentView();
        mCurrentView.setVisibility(View.VISIBLE);

        if (mCurrentView.getParent() == null)
        {
            mTabContent.addView(mCurrentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        }

        if (!mTabBar.hasFocus())
        {
            // if the tab widget didn't take focus (likely it was touched)
            // put focus in the content.
            mCurrentView.requestFocus();
        }

        invokeOnTabChangeListener();
    }

    public void setLocalActivityManager(LocalActivityManager localActivityManager) {
        mLocalActivityManager = localActivityManager;
    }

    /**
     * Sets the view stub to be inflated
     * @param resource The layout to inflate
     * @return The inflated view stub
     */
    public View setViewStub(int resource)
    {
        // Searches the activity's whole window for the stub by its fixed id; ViewStub.inflate
        // replaces the stub in its parent with the inflated layout and returns that layout.
        ViewStub viewStub = (ViewStub) ((Activity)getContext()).findViewById(getInflatedViewStubId());
        viewStub.setLayoutResource(resource);
        mInflatedViewStub = viewStub.inflate();
        return mInflatedViewStub;
    }

    public void setup()
    {
        // Starts on the first tab.
        setup(0);
    }

    public void setup(int currentTab)
    {
        // The checked AddTabNotCalledException is wrapped so setup need not declare it.
        if (!mAddTabCalled)
        {
            throw new RuntimeException(
                    new AddTabNotCalledException("setup() or setup(defaultTab) must be called after addTab() is called"));
        }

        setFocusable(true);
        setFocusableInTouchMode(true);

        // Setup our focus relaying key listener
        mTabKeyListener = new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode)
                {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Just let the view handle these keys
                    return false;
                default:
                    // propagate key events to the views
                    mTabContent.requestFocus(ViewGroup.FOCUS_FORWARD);
                    return mTabContent.dispatchKeyEvent(event);
                }
            }
        };

        // create tab bar
        if (mIntents.size() < 2)
        {
            mTabBar.setVisibility(View.GONE);
        }
        else
        {
            mTabBar.setOnTabClickListener(this);
        }

        setOnKeyListener(mTabKeyListener);

        // Looked up again so a layout without the content frame fails here with an explicit
        // message.
        mTabContent = (FrameLayout) findViewById(R.id.TabContentView);
        if (mTabContent == null)
        {
            throw new RuntimeException("Your TabHost must have a FrameLayout whose id " +
                    "attribute is 'R.id.TabContentView'");
        }

        // Not range-checked here; an out-of-range value throws from mIntents.get inside
        // displayCurrentTab.
        mCurrentTab = currentTab;

        displayCurrentTab();
    }

    public String tabIdToTag(int tabId)
    {
        // Ids past the last tab give null, e.g. with 3 tabs an id of 3 returns null.
        if (tabId > (mIntents.size() - 1))
        {
            return null;
        }

        return mIntents.get(tabId).mTag;
    }

    public static class AddTabNotCalledException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public AddTabNotCalledException(String str)
        {
            super(str);
        }
    }

    /**
     * Pairs a tab's tag and intent with the decor view last returned for them.
     */
    private class IntentContent
    {
        private View mLaunchedView;
        private final Intent mIntent;
        private final String mTag;

        public IntentContent(String tag, Intent content)
        {
            mTag = tag;
            mIntent = content;
        }

        public View getContentView() {
            if (mLocalActivityManager == null) {
                throw new IllegalStateException(
                        "Did you forget to call 'public void setup(LocalActivityManager activityGroup)'?");
            }
            // The tag serves as the manager's id for this tab's activity.
            final Window w = mLocalActivityManager.startActivity(mTag, mIntent);
            final View wd = w != null ? w.getDecorView() : null;
            // When the manager returns a different window, the old decor view is removed from the
            // frame so it does not stay beside the new one.
            if (mLaunchedView != wd && mLaunchedView != null) {
                if (mLaunchedView.getParent() != null) {
                    mTabContent.removeView(mLaunchedView);
                }
            }
            mLaunchedView = wd;

            if (null != mLaunchedView) {
                mLaunchedView.setVisibility(View.VISIBLE);
                // Focusable in touch mode so requestFocus works after a touch;
                // FOCUS_AFTER_DESCENDANTS lets the decor view take focus only when none of its
                // children will.
                mLaunchedView.setFocusableInTouchMode(true);
                ((ViewGroup) mLaunchedView).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            return mLaunchedView;
        }

        /**
         * Only hides the view; the activity and its view are kept for the next display.
         */
        public void tabClosed() {
            if (mLaunchedView != null) {
                mLaunchedView.setVisibility(View.GONE);
            }
        }
    }
}
