package com.amazon.mp3.view;

import android.view.View.OnClickListener;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.download.DownloadActivity;
import com.amazon.mp3.activity.signin.LibrarySignInActivity;
import com.amazon.mp3.activity.signin.StoreSignInActivity;
import com.amazon.mp3.amp.activity.EmptyLibraryActivity;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.activity.nowplaying.NowPlayingActivity;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.store.activity.AlbumDetailActivity;
import com.amazon.mp3.store.activity.ArtistBrowseTabActivity;
import com.amazon.mp3.store.activity.BestSellingTabActivity;
import com.amazon.mp3.store.activity.ClaimCodeActivity;
import com.amazon.mp3.store.activity.GenreBrowseActivity;
import com.amazon.mp3.store.activity.GenreBrowseTabActivity;
import com.amazon.mp3.store.activity.NewReleaseTabActivity;
import com.amazon.mp3.store.activity.SearchResultTabActivity;
import com.amazon.mp3.store.activity.StorefrontActivity;
import com.amazon.mp3.store.activity.purchase.PurchaseBaseActivity;

/**
 * This class serves the UI Layer to configure the Nav bar
 *
 */
public final class ActionBarUtil {
    /**
     * Utility method used to check whether a class is the same as, or a subclass of, another
     * @param superClass
     * @param object
     * @return boolean true if is it
     */
    private static boolean isSuper(Class<?> superClass, Class<?> object){
        // True when object is superClass itself or extends or implements it.
        return superClass.isAssignableFrom(object);
    }

    /**
     * public method to setup the navigation bar depending of the context
     * @param aActionBar the action bar itself
     * @param aContext context of the call to distinct the tab to select
     */
    public static void setupActionBar(ActionBar aActionBar, Class<?> aContext) {
        // The first matching branch wins, and subclasses match their parent's branch, so order
        // decides for classes under two listed types. A class that matches no branch leaves the
        // bar unchanged.
        if (isSuper(GenreBrowseActivity.class, aContext)) {
            setupActionBarForStore(aActionBar, ActionBar.TITLE_INVALID);
        } else if (isSuper(BestSellingTabActivity.class, aContext)) {
            setupActionBarForStore(aActionBar, R.string.dmusic_home_bestsellers);
        } else if (isSuper(NewReleaseTabActivity.class, aContext)) {
            setupActionBarForStore(aActionBar, R.string.dmusic_home_newreleases);
        } else if (isSuper(AlbumDetailActivity.class, aContext)) {
            setupActionBarForStore(aActionBar, ActionBar.TITLE_INVALID);
        } else if (isSuper(StoreSignInActivity.class, aContext)) {
            // The sign-in, claim-code and purchase screens make the logo non-clickable.
            aActionBar.setNavigationMode(ActionBar.MODE_STORE);
            aActionBar.setVisibilityFlags(ActionBar.FLAG_SHOW_LOGO | ActionBar.FLAG_SHOW_BACKGROUND);
            aActionBar.setTitleBar(R.string.dmusic_credentials_title);
            aActionBar.setLogoClickable(false);
        } else if (isSuper(LibrarySignInActivity.class, aContext)) {
            aActionBar.setNavigationMode(ActionBar.MODE_LIBRARY);
            aActionBar.setVisibilityFlags(ActionBar.FLAG_SHOW_LOGO | ActionBar.FLAG_SHOW_BACKGROUND);
            aActionBar.setTitleBar(R.string.dmusic_credentials_title);       
            aActionBar.setLogoClickable(false);
        } else if (isSuper(ClaimCodeActivity.class, aContext)) {
            aActionBar.setNavigationMode(ActionBar.MODE_STORE);
            aActionBar.setVisibilityFlags(ActionBar.FLAG_SHOW_LOGO | ActionBar.FLAG_SHOW_BACKGROUND);
            aActionBar.setTitleBar(R.string.dmusic_claim_code_entry_title);
            aActionBar.setLogoClickable(false);
        } else if (isSuper(StorefrontActivity.class, aContext)) { 
            aActionBar.setNavigationMode(ActionBar.MODE_STORE);
            aActionBar.setVisibilityFlags(~(ActionBar.FLAG_SHOW_TITLE | ActionBar.FLAG_SHOW_SOURCE_DROPDOWN));
            aActionBar.setTitleBar(ActionBar.TITLE_INVALID);
            aActionBar.setButton(ActionBar.BUTTON_LIBRARY);
        } else if (isSuper(GenreBrowseTabActivity.class, aContext)) {
            setupActionBarForStore(aActionBar, ActionBar.TITLE_INVALID);
        } else if (isSuper(GenreBrowseActivity.class, aContext)) {
            setupActionBarForStore(aActionBar, ActionBar.TITLE_INVALID);
        } else if (isSuper(PurchaseBaseActivity.class, aContext)) {
            aActionBar.setNavigationMode(ActionBar.MODE_STORE);
            aActionBar.setVisibilityFlags(ActionBar.FLAG_SHOW_LOGO | ActionBar.FLAG_SHOW_BACKGROUND);
            aActionBar.setLogoClickable(false);
        } else if (isSuper(DownloadActivity.class, aContext)) {
            aActionBar.setNavigationMode(ActionBar.MODE_LIBRARY);
            aActionBar.setVisibilityFlags(ActionBar.FLAG_SHOW_LOGO | ActionBar.FLAG_SHOW_BUTTON | ActionBar.FLAG_SHOW_BACKGROUND);
            aActionBar.setButton(ActionBar.BUTTON_STORE);
        } else if (isSuper(ArtistBrowseTabActivity.class, aContext)) {
            setupActionBarForStore(aActionBar, ActionBar.TITLE_INVALID);
        } else if (isSuper(NowPlayingActivity.class, aContext)) {
            aActionBar.setNavigationMode(ActionBar.MODE_LIBRARY);
            aActionBar.setVisibilityFlags(~(ActionBar.FLAG_SHOW_TITLE | ActionBar.FLAG_SHOW_SOURCE_DROPDOWN | ActionBar.FLAG_HIDE_TEXT_DIVIDER));
            aActionBar.setButton(ActionBar.BUTTON_STORE);
        }
    }

    /**
     * setup of the actionbar specific for the store
     * @param aActionBar the actionbar itself
     * @param aResId resource id for the title
     */
    private static void setupActionBarForStore(ActionBar aActionBar, int aResId) {
        // Visibility flags are not touched here, so they keep whatever value they already had.
        aActionBar.setNavigationMode(ActionBar.MODE_STORE);
        aActionBar.setTitleBar(aResId);      
        aActionBar.setButton(ActionBar.BUTTON_LIBRARY);
    }

    /**
     * public method to setup the action bar for the search bar
     * @param aActionBar actionbar reference
     * @param aContext context that define the behavior
     * @param aSearchHint hint in the search bar
     * @param aSearchListener listener for the search action
     */
    public static void setupActionBar(ActionBar aActionBar, Class<?> aContext, String aSearchHint, OnClickListener aSearchListener) {
        // Only search result activities are configured. Any other class leaves the bar unchanged.
        if (isSuper(SearchResultTabActivity.class, aContext)) {
            aActionBar.setup(ActionBar.MODE_STORE);
            aActionBar.showSearchBar(true, aSearchHint, aSearchListener);
            aActionBar.setTitleBar(ActionBar.TITLE_INVALID);
            aActionBar.setButton(ActionBar.BUTTON_LIBRARY);     
            aActionBar.hideTextDivier();
        }
    }

    /**
     * setup the actionbar
     * @param aActionBar reference to the action bar
     * @param aLibrarySrc src of the library
     * @param aContext the context of the call
     */
    public static void setupActionBar(ActionBar aActionBar, String aLibrarySrc, Class<?> aContext) {
        setupActionBarForLibrary(aActionBar, aLibrarySrc, aContext);
    }

    /**
     * the library context recover the src
     * @param aActionBar reference to the action bar
     * @param aLibrarySrc type of library
     * @param aContext context for the action place
     */
    private static void setupActionBarForLibrary(ActionBar aActionBar, String aLibrarySrc, Class<?> aContext) {
        // Only the exact, case-sensitive value "local" selects the local source, and anything
        // else selects the cloud source. aLibrarySrc must not be null.
        int source = aLibrarySrc.equals("local") ? ActionBar.LIBRARY_SOURCE_LOCAL : ActionBar.LIBRARY_SOURCE_CIRRUS;
        aActionBar.setLibrarySource(source);
        aActionBar.setup(ActionBar.MODE_LIBRARY);

        //Extra visibility flag for the library home, and for the empty library in supported locales
        boolean hasPurchaseAvailable = aContext == LibraryHomeActivity.class;
        // These checks use exact class equality, unlike isSuper, so subclasses of the library
        // screens never get the extra flag. The locale check applies only to the empty-library
        // screen.
        if (!hasPurchaseAvailable && aContext == EmptyLibraryActivity.class) {
            hasPurchaseAvailable = Configuration.getRegion().isCirrusSupportedLocaleDetected();
        }
        int sourceDropdownFlag = hasPurchaseAvailable ? ActionBar.FLAG_SHOW_SOURCE_DROPDOWN : 0;
        aActionBar.setVisibilityFlags(sourceDropdownFlag | ActionBar.FLAG_SHOW_LOGO | ActionBar.FLAG_SHOW_BACKGROUND | ActionBar.FLAG_SHOW_BUTTON);
        aActionBar.setButton(ActionBar.BUTTON_STORE);
    }
}
