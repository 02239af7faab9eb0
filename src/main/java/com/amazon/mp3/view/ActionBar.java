/*
 * A header bar widget that lets the user move between the store and the library, pick the library
 * source ("cirrus" or "local"), show a title, and open a search box with suggestions. The host
 * configures it with setup or setNavigationMode (a MODE_* value), setLibrarySource and
 * setVisibilityFlags. The click listeners then read the shared mode, source and cirrus-support
 * fields to build intents for LibraryHomeActivity or StorefrontActivity. Several listeners cast
 * the view context to Activity, so the bar must live in an Activity. The search area starts as a
 * ViewStub and is inflated once, on demand. The host should call onActivityDestroyed so the
 * suggestion cursor is closed.
 */
package com.amazon.mp3.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.store.activity.StorefrontActivity;
import com.amazon.mp3.util.ActivityUtil;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.DialogUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.SearchSuggestion;

public class ActionBar extends RelativeLayout {
    private static final String LOGTAG = "ActionBar";
    /**
     * Default flags to show the action bar: every flag except FLAG_HIDE_TEXT_DIVIDER
     */
    public static final int DEFAULT_FLAGS = -33;
    /**
     * Flag to show the Logo ImageView
     */
    public static final int FLAG_SHOW_LOGO = 0x1;
    /**
     * Flag to show the Title TextView
     */
    public static final int FLAG_SHOW_TITLE = 0x2;
    /**
     * Flag to show the Store/Amazon Music button
     */
    public static final int FLAG_SHOW_BUTTON = 0x4;
    /**
     * Flag to show the action bar background
     */
    public static final int FLAG_SHOW_BACKGROUND = 0x8;
    /**
     * Flag to show the library source drop down
     */
    public static final int FLAG_SHOW_SOURCE_DROPDOWN = 0x10;
    /**
     * Flag to hide the text divider.
     */
    public static final int FLAG_HIDE_TEXT_DIVIDER = 0x20;
    /**
     * Navigation modes for the action bar
     */
    public static final int MODE_STORE = 0x0;
    /**
     * mCurrentMode holds one of these two values. MODE_STORE is in effect until setup or
     * setNavigationMode changes it.
     */
    public static final int MODE_LIBRARY = 0x1;
    /**
     * Switch modes for the action bar button
     */
    public static final int BUTTON_STORE = 0x0;
    /**
     * Codes accepted by the two setButton methods. Any other code makes the one-argument form
     * throw, while the two-argument form ignores it.
     */
    public static final int BUTTON_LIBRARY = 0x1;
    public static final int BUTTON_DONE = 0x2;
    /**
     * Invalid title resource
     */
    public static final int TITLE_INVALID = -1;
    /**
     * Codes kept in mLibrarySource. selectSource and the switch listener act only on LOCAL and
     * CIRRUS, and log any other value, NONE included, as invalid.
     */
    public static final int LIBRARY_SOURCE_NONE = 0;
    public static final int LIBRARY_SOURCE_LOCAL = 1;
    public static final int LIBRARY_SOURCE_CIRRUS = 2;
    /**
     * Handler() binds to the Looper of the thread that builds the view, so the delayed runnables
     * posted by startActivityDelayed run on that same UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the last flags given to setVisibilityFlags. DEFAULT_FLAGS is -33, which is ~0x20:
     * every bit is set except FLAG_HIDE_TEXT_DIVIDER. So with the default, the logo, title,
     * button, background and dropdown bits all test non-zero, and the divider stays visible.
     */
    public int mFlags = DEFAULT_FLAGS;
    /**
     * Read once in initialize. When false, setVisibilityFlags and hideSearchBar keep the source
     * group hidden, and the logo and library buttons open the "local" library explicitly.
     */
    private boolean mCirrusSupported;
    private int mCurrentMode = MODE_STORE;
    /**
     * Changed only by setLibrarySource. selectSource restyles the two source buttons but leaves
     * this field as it was.
     */
    private int mLibrarySource = LIBRARY_SOURCE_NONE;
    private ViewGroup mTitleGroup;
    private TextView mTitle;
    private View mTextDivider;
    private ImageView mLogo;
    /**
     * One view serves as both the store button and the library button. setButton swaps its
     * background and listener, and showButton keeps it and mDoneButton from being visible at the
     * same time.
     */
    private TextView mSwitchToButton;
    private Button mDoneButton;
    private ViewGroup mSwitchSourceGroup;
    /**
     * selectSource attaches this listener only to the source button that is not selected, so a
     * click means "switch to the other source". The target is derived from mLibrarySource, not
     * from the clicked view.
     */
    private View.OnClickListener mSwitchSourceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // get the library source parameter
            int source = mLibrarySource;
            if (source != LIBRARY_SOURCE_CIRRUS && source != LIBRARY_SOURCE_LOCAL) {
                Log.warning(LOGTAG, "Invalid library source parameter: %d", source);
                return;
            }
            Context context = getContext();

            // create new library intent
            Intent intent;
            // Example: with mLibrarySource == LIBRARY_SOURCE_CIRRUS, the local library intent is
            // built and the local button is highlighted at once, before the activity opens after
            // the delay.
            if (source == LIBRARY_SOURCE_CIRRUS) {
                intent = LibraryHomeActivity.getStartIntent(context, "local");
                selectSource(LIBRARY_SOURCE_LOCAL);
            } else {
                intent = LibraryHomeActivity.getStartIntent(context, "cirrus");
                selectSource(LIBRARY_SOURCE_CIRRUS);
            }
            // Carries any active search text over, so the new library screen reopens the same
            // search.
            addSearchExtrasToLibraryIntentIfSearchActive(intent);

            // delay to allow animation for selected source to finish
            startActivityDelayed(intent, SOURCE_SWITCH_DELAY_MILLIS);
        }
    };
    private Button mCirrusButton;
    private Button mLocalButton;
    /**
     * Holds the ViewStub until ensureSearchViewInflated replaces it with the inflated layout.
     * Visibility checks made before that read the stub.
     */
    private View mSearchView;
    /**
     * Assigned in showSearchBar only when suggestions are requested.
     */
    private SearchSuggestion mSuggestionDb;
    /**
     * Wired by ensureSearchViewInflated to the LibraryFilterSourceSelector view, and only when the
     * region supports cirrus. It opens a single-choice dialog listing the sources from the string
     * array.
     */
    private View.OnClickListener mSourcesDropDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // create adapter using library sources
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_list_item_single_choice, getLibrarySources());

            // create dialog for source selection
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // The preselected row comes from getSelectedSourceIndex: 0 for cirrus and 1 otherwise.
            // mSourceSelectedListener reads rows with the same indices, so the array's order must
            // be cirrus first, then local.
            builder.setSingleChoiceItems(adapter, getSelectedSourceIndex(),
                                         mSourceSelectedListener);

            // The dialog title changes while the search bar is visible, because picking a source
            // then also carries the search term.
            if (isSearchBarVisible())
                builder.setTitle(R.string.dmusic_action_bar_source_selector_search_title);
            else
                builder.setTitle(R.string.dmusic_action_bar_source_selector_title);

            // show dialog
            AlertDialog dialog = builder.create();
            DialogUtil.installDefaultKeyListener(dialog);
            dialog.show();

        }
    };
    /**
     * Row 0 means cirrus and row 1 means local. The dialog is dismissed first in every case. If
     * the bar is already in library mode showing the chosen source, it returns without restarting;
     * for example, mode LIBRARY with source LOCAL and which == 1 does nothing. In store mode,
     * either row starts the library.
     */
    private DialogInterface.OnClickListener mSourceSelectedListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // dismiss the dialog
            ((Dialog)dialog).dismiss();

            // get activity context
            Activity context = (Activity) ActionBar.this.getContext();

            // check selected index
            Intent intent = null;
            if (which == 0) {
                if (mCurrentMode == MODE_LIBRARY && mLibrarySource == LIBRARY_SOURCE_CIRRUS)
                    return;

                // switch to cirrus library
                intent = LibraryHomeActivity.getStartIntent(context, "cirrus");
                selectSource(LIBRARY_SOURCE_CIRRUS);
            }

            else if (which == 1) {
                if (mCurrentMode == MODE_LIBRARY && mLibrarySource == LIBRARY_SOURCE_LOCAL)
                    return;

                // switch to local library
                intent = LibraryHomeActivity.getStartIntent(context, "local");
                selectSource(LIBRARY_SOURCE_LOCAL);
            }
            // The intent built above receives the search extras before it is started.
            addSearchExtrasToLibraryIntentIfSearchActive(intent);

            // start the new activity and disable transition animations
            context.startActivity(intent);
            // Passing 0 for both animations turns off the transition; this must come right after
            // startActivity to apply to it.
            ActivityUtil.overridePendingTransition(context, 0, 0);
        }

    };
    /**
     * Lets the pressed source button show its selected state before the next activity covers the
     * screen.
     */
    private static final int SOURCE_SWITCH_DELAY_MILLIS = 150;

    /**
     * Adds a boolean request flag and the current text to the intent. It does so only when the
     * search area is VISIBLE and the search field can be found in it; otherwise the intent is left
     * unchanged.
     */
    private void addSearchExtrasToLibraryIntentIfSearchActive(Intent intent) {
        final ErasableEditText searchEditTextView = (ErasableEditText) mSearchView.findViewById(R.id.ActionBarSearchView);

        if (mSearchView.getVisibility() == View.VISIBLE && searchEditTextView != null) {
            String term = searchEditTextView.getText().toString();
            intent.putExtra("com.amazon.mp3.activity.EXTRA_ON_SEARCH_REQUESTED", true);
            intent.putExtra("com.amazon.mp3.activity.EXTRA_SEARCH_TERM", term);
        }
    }

    /**
     * Store mode returns to the storefront. Library mode returns to library home, using the
     * default entry when cirrus is supported and "local" otherwise. CLEAR_TOP with SINGLE_TOP
     * reuses an existing instance and removes the activities stacked above it.
     */
    private View.OnClickListener mLogoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // return to the store or library home
            Intent intent;
            if (mCurrentMode == MODE_STORE) {
                intent = new Intent(getContext(), StorefrontActivity.class);
            } else {
                if (mCirrusSupported) {
                    intent = LibraryHomeActivity.getStartIntent(getContext());
                } else {
                    intent = LibraryHomeActivity.getStartIntent(getContext(), "local");
                }
            }
            // use clear top flag to bring it back to library or store
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
        }
    };

    /**
     * REORDER_TO_FRONT brings an existing storefront instance forward instead of stacking a new
     * one. The click is then logged with a null argument.
     */
    private View.OnClickListener mStoreOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), StorefrontActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);

            // log user action in metrics
            MetricsLogger.clickedOnStoreLink(null);
        }
    };

    /**
     * Picks the library entry the same way the logo listener does, but reorders the existing
     * instance to the front instead of clearing the stack above it.
     */
    private View.OnClickListener mLibraryOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            if (mCirrusSupported) {
                intent = LibraryHomeActivity.getStartIntent(getContext());
            } else {
                intent = LibraryHomeActivity.getStartIntent(getContext(), "local");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
        }
    };

    /**
     * Used by setButton(BUTTON_DONE); it closes the host Activity.
     */
    private View.OnClickListener mDoneOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity context = (Activity)ActionBar.this.getContext();
            context.finish();
        }
    };

    /**
     * The code and XML constructors both end in initialize, so every view field is set once
     * construction returns.
     */
    public ActionBar(Context context) {
        super(context);
        initialize();
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    /**
     * Hides the search bar
     */
    public void hideSearchBar() {
        // Restores the switch button that the search bar's layout replaces. Store mode shows the
        // library button; library mode shows the store button, plus the source group when cirrus
        // is supported.
        mSearchView.setVisibility(GONE);

        if (mCurrentMode == MODE_STORE) {
            // show the library button
            setButton(BUTTON_LIBRARY);
        } else {
            setButton(BUTTON_STORE);
            if (mCirrusSupported) {
                mSwitchSourceGroup.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Hides the text divider.
     */
    public void hideTextDivier() {
        // Hides the divider directly. A later setVisibilityFlags call resets it from
        // FLAG_HIDE_TEXT_DIVIDER.
        mTextDivider.setVisibility(GONE);
    }

    private String[] getLibrarySources() {
        return getResources().getStringArray(R.array.action_bar_library_sources);
    }

    /**
     * LOCAL and NONE both map to row 1, so a source that was never set preselects the local row.
     */
    private int getSelectedSourceIndex() {
        if (mLibrarySource == LIBRARY_SOURCE_CIRRUS) {
            return 0;
        }
        return 1;
    }

    /**
     * The order matters here: every view must be looked up before setVisibilityFlags runs, because
     * that method dereferences them all.
     */
    private void initialize() {
        // inflate layout
        View view = inflate(getContext(), R.layout.common_action_bar, null);

        // add inflated view to relative layout
        addView(view, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // check if cirrus is supported on this platform
        mCirrusSupported = Configuration.getRegion().isCirrusSupportedLocaleDetected();

        // logo button
        mLogo = (ImageView) findViewById(R.id.ActionBarLogo);
        mLogo.setFocusable(true);
        mLogo.setOnClickListener(mLogoOnClickListener);

        // title bar section
        mTitleGroup = (ViewGroup) findViewById(R.id.ActionBarTitleLayout);
        mTitle = (TextView)findViewById(R.id.ActionBarText);
        // Hidden here, but setVisibilityFlags(DEFAULT_FLAGS) shows it again right away, since -33
        // & 0x2 = 2 is non-zero.
        mTitleGroup.setVisibility(GONE);

        // title divider
        mTextDivider = findViewById(R.id.ActionBarTextDivider);
        mDoneButton = (Button)findViewById(R.id.ActionBarDoneButton);
        mSwitchToButton = (TextView) findViewById(R.id.ActionBarSwitchButton);
        mSwitchToButton.setBackgroundResource(R.drawable.action_bar_button_store);

        // source selector buttons
        mSwitchSourceGroup = (ViewGroup) findViewById(R.id.ActionBarSwitchSourceGroup);
        mCirrusButton = (Button) findViewById(R.id.ActionBarSourceButtonCirrus);
        mLocalButton = (Button) findViewById(R.id.ActionBarSourceButtonLocal);

        // search view for library home activity
        mSearchView = (ViewStub) findViewById(R.id.ActionBarSearchViewStub);

        // set up visibility flags for action bar
        setVisibilityFlags(mFlags);
    }

    /**
     * Any value other than CIRRUS or LOCAL is logged and ignored, leaving both buttons as they
     * were. Otherwise, the chosen button turns white and selected, and the other turns black and
     * unselected.
     */
    private void selectSource(int source) {
        if (source != LIBRARY_SOURCE_CIRRUS && source != LIBRARY_SOURCE_LOCAL) {
            Log.warning(LOGTAG, "Invalid library source parameter: %d", source);
            return;
        }
        Button selectedButton, otherButton;

        if (source == LIBRARY_SOURCE_CIRRUS) {
            selectedButton = mCirrusButton;
            otherButton = mLocalButton;
        } else {
            selectedButton = mLocalButton;
            otherButton = mCirrusButton;
        }

        // selected
        selectedButton.setTextColor(Color.WHITE);
        selectedButton.setSelected(true);
        // Removing the listener makes a click on the already selected source do nothing; only the
        // other button can start a switch.
        selectedButton.setOnClickListener(null);

        // other
        otherButton.setTextColor(Color.BLACK);
        otherButton.setSelected(false);
        otherButton.setOnClickListener(mSwitchSourceListener);
    }

    /**
     * Sets up the source selector.
     */
    private void setupSourceSelector() {
        // Depends on mLibrarySource already being set. With LIBRARY_SOURCE_NONE, selectSource only
        // logs a warning, so setLibrarySource must come before setup(MODE_LIBRARY).
        selectSource(mLibrarySource);
    }

    /**
     * Exactly one of the two buttons ends up VISIBLE. Any other view throws
     * IllegalArgumentException.
     */
    private void showButton(View button) {
        if (button == mSwitchToButton) {
            mSwitchToButton.setVisibility(View.VISIBLE);
            mDoneButton.setVisibility(View.GONE);
        } else if (button == mDoneButton) {
            mSwitchToButton.setVisibility(View.GONE);
            mDoneButton.setVisibility(View.VISIBLE);
        } else {
            throw new IllegalArgumentException("Invalid button specified");
        }
    }

    /**
     * The Activity is read from the context only when the runnable fires, and the transition
     * animation is turned off just as it is in the dialog path.
     */
    private void startActivityDelayed(final Intent intent, final int delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity context = (Activity) ActionBar.this.getContext();
                context.startActivity(intent);
                ActivityUtil.overridePendingTransition(context, 0, 0);
            }
        }, delayMillis);
    }

    /**
     * Calling this alone inflates the search layout, picked by the current mode, if the stub is
     * still in place.
     */
    public ErasableEditText getSearchBox() {
        ensureSearchViewInflated();
        return (ErasableEditText) mSearchView.findViewById(R.id.ActionBarSearchView);
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as not visible.
     */
    public boolean isSearchBarVisible() {
        boolean isMenuVisible;
        if (mSearchView.getVisibility() == View.VISIBLE) {
            isMenuVisible = true;
        } else {
            isMenuVisible = false;
        }
        return isMenuVisible;
    }

    /**
     * Returns true whenever the title group is not VISIBLE, that is, when it is either GONE or
     * INVISIBLE.
     */
    public boolean isTitleBarHidden() {
        boolean isTitleBarVisible;
        if (mTitleGroup.getVisibility() != View.VISIBLE) {
            isTitleBarVisible = true;
        } else {
            isTitleBarVisible = false;
        }
        return isTitleBarVisible;
    }

    /**
     * Cleans up anything that needs cleanup when the associated Activity is destroyed.
     */
    public void onActivityDestroyed() {
        // This goes through getSearchBox, so it also inflates the search layout if that has not
        // yet happened.
        checkCloseEditTextAdapter();
    }

    /**
     * BUTTON_DONE attaches the listener that finishes the Activity, while the store and library
     * codes reuse mSwitchToButton with new artwork and listener.
     */
    void setButton(int mode) {
        switch (mode) {
            case BUTTON_LIBRARY:
                mSwitchToButton.setBackgroundResource(R.drawable.action_bar_button_player);
                mSwitchToButton.setOnClickListener(mLibraryOnClickListener);
                showButton(mSwitchToButton);
                break;
            case BUTTON_STORE:
                mSwitchToButton.setBackgroundResource(R.drawable.action_bar_button_store);
                mSwitchToButton.setOnClickListener(mStoreOnClickListener);
                showButton(mSwitchToButton);
                break;
            case BUTTON_DONE:
                mDoneButton.setOnClickListener(mDoneOnClickListener);
                showButton(mDoneButton);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Only BUTTON_DONE takes a caller-supplied listener. The store and library codes throw, and
     * unknown codes are silently ignored.
     */
    public void setButton(int mode, View.OnClickListener listener) {
        switch (mode) {
            case BUTTON_LIBRARY:
            case BUTTON_STORE:
                throw new IllegalArgumentException("setButton(buttonType, actionListener) cannot be used"
                           + " with BUTTON_LIBRARY or BUTTON_STORE");
            case BUTTON_DONE:
                mDoneButton.setOnClickListener(listener);
                showButton(mDoneButton);
                break;
            default:
                break;
        }
    }

    /**
     * No validation is done here. The value is later read by the switch listener, the dialog, the
     * search hint and selectSource.
     */
    void setLibrarySource(int librarySource) {
        mLibrarySource = librarySource;
    }

    /**
     * Allows logo footprint to be clickable.
     * @param isClickable whether the logo reacts to clicks
     */
    void setLogoClickable(boolean isClickable) {
        // The null check allows calls at any time. Disabling clears both the listener and the
        // clickable state, and enabling restores the logo listener.
        if (mLogo != null) {
            mLogo.setOnClickListener(isClickable ? mLogoOnClickListener : null);
            mLogo.setClickable(isClickable);
        }
    }

    /**
     * The switch button shows the opposite destination: library mode gets the store artwork, and
     * store mode gets the player artwork. Unlike setup, this neither sets up the source buttons
     * nor forces the switch button visible.
     */
    void setNavigationMode(int mode) {
        mCurrentMode = mode;
        if (mCurrentMode == MODE_LIBRARY) {
            mSwitchToButton.setBackgroundResource(R.drawable.action_bar_button_store);
            mLogo.setImageResource(R.drawable.action_bar_logo_player);
        } else {
            mSwitchToButton.setBackgroundResource(R.drawable.action_bar_button_player);
            mSwitchSourceGroup.setVisibility(GONE);
            mLogo.setImageResource(R.drawable.action_bar_logo_store);
        }
    }


    /**
     * Set a title on the action bar. When a title has been
     * set it is shown by setting the TextView visibility and
     * removing the space.
     *
     * @param text The text to be shown.
     */
    public void setTitleBar(String text) {
        // Null hides the whole title group; any other text, including an empty string, shows it.
        if (text == null) {
            mTitleGroup.setVisibility(GONE);
        } else {
            mTitle.setText(text);
            mTitleGroup.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Set a title on the action bar. When a title has been
     * set it is shown by setting the TextView visibility and
     * removing the space.
     *
     * @param resourceId string resource id to be shown.
     */
    public void setTitleBar(int resourceId) {
        // TITLE_INVALID (-1) hides the title. Any other value is looked up as a string resource.
        if (resourceId == TITLE_INVALID) {
            mTitleGroup.setVisibility(GONE);
        } else {
            mTitle.setText(getContext().getString(resourceId));
            mTitleGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Individual action bar elements can be hidden
     * by passing specific flags to this method. Warning: This method will
     * override previous action bar configurations.
     *
     * @param flags The options with which to configure the action bar
     */
    void setVisibilityFlags(int flags) {
        // Each bit is tested on its own. For example, flags = FLAG_SHOW_LOGO | FLAG_SHOW_TITLE = 3
        // shows the logo and title, hides both buttons and the source group, keeps the divider
        // (0x20 clear) and gives a transparent background (0x8 clear).
        mFlags = flags;
        if (mLogo != null) {
            mLogo.setVisibility((flags & FLAG_SHOW_LOGO) != 0 ? VISIBLE : GONE);
            mSwitchToButton.setVisibility((flags & FLAG_SHOW_BUTTON) != 0 ? VISIBLE : GONE);
            // Both buttons share one bit, so a later showButton call is what narrows the display
            // to one of them.
            mDoneButton.setVisibility((flags & FLAG_SHOW_BUTTON) != 0 ? VISIBLE : GONE);

            mTitleGroup.setVisibility((flags & FLAG_SHOW_TITLE) != 0 ? VISIBLE : GONE);
            mSwitchSourceGroup.setVisibility((flags & FLAG_SHOW_SOURCE_DROPDOWN) != 0 ? VISIBLE : GONE);

            mTextDivider.setVisibility((flags & FLAG_HIDE_TEXT_DIVIDER) != 0 ? GONE : VISIBLE);


            if ((flags & FLAG_SHOW_BACKGROUND) != 0)
                setBackgroundColor(Color.WHITE);
            else
                setBackgroundColor(Color.TRANSPARENT);

            // Applied after the flag checks, so a missing cirrus region hides the source group
            // even when FLAG_SHOW_SOURCE_DROPDOWN is set.
            if (!mCirrusSupported) {
                mSwitchSourceGroup.setVisibility(GONE);
            }
        }
    }

    /**
     * Compared with setNavigationMode, this also sets up the source buttons in library mode and
     * shows the switch button even if FLAG_SHOW_BUTTON was cleared. An unknown mode skips the
     * switch and only runs showButton.
     */
    void setup(int mode) {
        // set the navigation mode
        mCurrentMode = mode;

        // set up action bar by navigation mode
        switch (mCurrentMode) {
            case MODE_LIBRARY:
                // setup library
                mLogo.setImageResource(R.drawable.action_bar_logo_player);
                mSwitchToButton.setBackgroundResource(R.drawable.action_bar_button_store);
                setupSourceSelector();
                break;
            case MODE_STORE:
                // setup store
                mLogo.setImageResource(R.drawable.action_bar_logo_store);
                mSwitchToButton.setBackgroundResource(R.drawable.action_bar_button_player);
                mSwitchSourceGroup.setVisibility(GONE);
                break;
        }

        // show the original button
        showButton(mSwitchToButton);
    }

    /**
     * Inflates the search layout if needed and makes it visible. It optionally attaches a
     * suggestion adapter and restores text, then wires selectionListener to the mode's search
     * button.
     */
    public void showSearchBar(boolean bAddSuggestions, String text, OnClickListener selectionListener) {
        ensureSearchViewInflated();

        // reset the search box and get the text
        mSearchView.setVisibility(VISIBLE);

        if (bAddSuggestions) {
            // Suggestions are filtered by where the user is: store mode gets store suggestions,
            // and every other mode gets library suggestions.
            int searchType = (mCurrentMode == MODE_STORE) ? SearchSuggestion.TYPE_STORE : SearchSuggestion.TYPE_LIBRARY;

            // get the cursor adapter from the suggestion database
            mSuggestionDb = SearchSuggestion.getInstance(getContext());
            SearchSuggestion.SearchSuggestionAdapter adapter = mSuggestionDb.getCursorAdapter(searchType);

            final ErasableEditText searchEditTextView = (ErasableEditText) mSearchView.findViewById(R.id.ActionBarSearchView);
            if (searchEditTextView != null) {
                // The cursor behind any previous adapter is closed before it is replaced, so
                // repeated calls don't leave cursors open.
                checkCloseEditTextAdapter();
                searchEditTextView.setAdapter(adapter);

                // restore search text
                if (text != null) {
                    searchEditTextView.setText(text);
                }
            }
        }

        // In library mode, the source buttons give way to the search box. The search button comes
        // from the library layout, and the hint names the cirrus source for CIRRUS and the local
        // source for anything else.
        if (mCurrentMode == MODE_LIBRARY) {
            mSwitchSourceGroup.setVisibility(GONE);
            View searchView = mSearchView.findViewById(R.id.LibraryFilterSearchButton);
            searchView.setOnClickListener(selectionListener);

            final EditText searchEditText =  (EditText) mSearchView.findViewById(R.id.ActionBarSearchView);
            int resid = mLibrarySource == LIBRARY_SOURCE_CIRRUS ? R.string.dmusic_library_filter_cirrus
                    : R.string.dmusic_library_filter_local;
            searchEditText.setHint(resid);
        } else if (mCurrentMode == MODE_STORE) {
            View searchView = mSearchView.findViewById(R.id.StoreActionBarSearchButton);
            searchView.setOnClickListener(selectionListener);
        }
    }

    /**
     * Only a CursorAdapter has its cursor closed; other adapters are left as they are.
     */
    private void checkCloseEditTextAdapter() {
        final ErasableEditText searchEditTextView = getSearchBox();
        ListAdapter adapter = searchEditTextView.getAdapter();
        if (adapter != null && adapter instanceof CursorAdapter) {
            CursorAdapter cursorAdapter = (CursorAdapter) adapter;
            DbUtil.closeCursor(cursorAdapter.getCursor());
        }
    }

    /**
     * Ensures that mSearchView is inflated.
     */
    private void ensureSearchViewInflated() {
        // check if we need to inflate the search view
        if (mSearchView instanceof ViewStub) {
            // After the first inflation, mSearchView is no longer a ViewStub, so this block runs
            // once. The layout picked at that moment is kept even if the mode changes later.
            ViewStub stub = (ViewStub) mSearchView;

            // set the resource for inflation using the current mode
            int layoutResource;
            if (mCurrentMode == MODE_STORE) {
                layoutResource = R.layout.common_action_bar_store_search;
            } else {
                layoutResource = R.layout.common_action_bar_library_search;
            }
            stub.setLayoutResource(layoutResource);

            // inflate search bar for action bar
            mSearchView = stub.inflate();

            // check if library sources is supported
            View selectorButton = findViewById(R.id.LibraryFilterSourceSelector);
            // This view is looked up across the whole bar and may be missing, for example in the
            // store layout. Region support is read again here, not taken from mCirrusSupported.
            if (selectorButton != null) {
                if (!Configuration.getRegion().isCirrusSupportedLocaleDetected()) {
                    // only make clickable if cirrus supported in this region
                    selectorButton.setVisibility(GONE);
                } else {
                    // set click event to show sources drop down
                    selectorButton.setOnClickListener(mSourcesDropDownClickListener);
                }
            }
        }
    }

}
