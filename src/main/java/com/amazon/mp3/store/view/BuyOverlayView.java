/*
 * Shows a full-screen overlay that puts its own buy button exactly over a button the caller passes
 * in. It then runs a click on that button through storage, Wi-Fi, over-the-air and roaming checks
 * before opening the purchase activity. Three confirmation flags are shared across these steps:
 * `show` resets them, and each dialog's "yes" callback sets one and calls `startPurchase` again.
 * Tapping outside the button, pressing a D-pad arrow, the button losing focus after it first
 * gained it, or cancelling a dialog hides the overlay.
 */
package com.amazon.mp3.store.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.mp3.R;
import com.amazon.mp3.store.account.purchase.Purchasable;
import com.amazon.mp3.store.activity.purchase.PurchaseBaseActivity;
import com.amazon.mp3.store.dialog.NoStorageDialog;
import com.amazon.mp3.store.dialog.RoamingDialog;
import com.amazon.mp3.store.dialog.WifiRequiredDialog;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.OtaUtil;
import com.amazon.mp3.util.StorageInfo;

public class BuyOverlayView extends RelativeLayout {
    /**
     * Fixed id given to the internal button in `initialize`.
     */
    public static final int BUY_BUTTON_ID = 0x7FF00000;

    private BuyButton mBuyButton;
    private Purchasable mPurchasable;

    private OnClickListener mOnClickListener;

    /**
     * Each flag records a "yes" from one dialog so the next pass through `startPurchase` skips
     * that check; `show` clears all three, so every new showing asks again.
     */
    private boolean mConfirmOtaOk = false;
    private boolean mConfirmNoSd = false;
    private boolean mConfirmRoaming = false;
    /**
     * Armed only once the button has gained focus after `show`, so hide-on-blur cannot fire before
     * the button was ever focused.
     */
    private boolean mBuyButtonWasFocused;
    private Context mContext;

    public BuyOverlayView(Context context) {
        super(context);
        initialize();
    }

    public BuyOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BuyOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        mContext = getContext();
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        RelativeLayout.LayoutParams buyLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setFocusable(true);
        setClickable(true);
        setBackgroundColor(mContext.getResources().getColor(R.color.buy_overlay_background));
        setLayoutParams(layout);

        //create the buy button
        mBuyButton = new BuyButton(mContext);
        mBuyButton.setId(BUY_BUTTON_ID);
        mBuyButton.setFocusable(true);
        mBuyButton.setOnClickListener(mBuyButtonOnClickListener);
        mBuyButton.setOnFocusChangeListener(mBuyButtonFocusChangeListener);
        mBuyButton.setFocusableInTouchMode(true);
        mBuyButton.setBackgroundDrawable(null);
        addView(mBuyButton,buyLayout);

        // Calls `super` because this class overrides `setOnClickListener` to store the caller's
        // listener instead; the internal listener hides first and then forwards the click.
        super.setOnClickListener(mInternalOnClickListener);
        // D-pad arrows are handled here so moving off the button dismisses the overlay.
        mBuyButton.setOnKeyListener(mDpadKeyListener);
    }

    protected OnFocusChangeListener mBuyButtonFocusChangeListener = new OnFocusChangeListener(){
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // For example, `show` focuses the button (arm), then focus moves elsewhere (hide); a
            // blur before any gain does nothing.
            if (hasFocus && !mBuyButtonWasFocused){
                mBuyButtonWasFocused = true;
            }
            if (!hasFocus && mBuyButtonWasFocused){
                hide();
            }
        }};

    public void show(BuyButton buyButton,Purchasable purchasable) {
        mBuyButton.setEnabled(true);
        mConfirmOtaOk = false;
        mConfirmNoSd = false;
        mConfirmRoaming = false;

        // The button is re-enabled and the flags are cleared before this check, so they change
        // even when it throws.
        if(purchasable == null || (purchasable.getASIN().length() == 0)) {
            throw new RuntimeException("BuyOverlayView.show(): Invalid ASIN");
        }

        mPurchasable = purchasable;

        if (mPurchasable.isFree()) {
            mBuyButton.setGet();
        }else {
            mBuyButton.setBuy();
        }
        setVisibility(View.VISIBLE);
        // The parent must be a `View`; its global offset turns the window location of the passed
        // button into a margin within the overlay's parent.
        View content = (View) getParent();

        Point globalOffset = new Point();
        Rect rect = new Rect();
        content.getGlobalVisibleRect(rect, globalOffset);

        mBuyButton.setHeight(buyButton.getHeight());
        mBuyButton.setWidth(buyButton.getWidth());

        int[] location = new int[2];
        buyButton.getLocationInWindow(location);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // For example, a button at window (40, 300) with a parent offset of (0, 75) gives left and
        // top margins of 40 and 225; the bottom margin is the visible rect's bottom.
        params.setMargins(location[0] - globalOffset.x, location[1] - globalOffset.y, 0, rect.bottom);
        mBuyButton.setLayoutParams(params);
        // Reset just before `requestFocus`, so the focus gained here is what arms hide-on-blur.
        mBuyButtonWasFocused = false;
        mBuyButton.requestFocus();
    }

    @Override
    public void setOnClickListener(OnClickListener listener){
        mOnClickListener = listener;
    }

    private OnClickListener mBuyButtonOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (v == mBuyButton) {
                if(mPurchasable != null)
                    startPurchase();
            }
        }
    };

    private OnClickListener mInternalOnClickListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            hide();
            if (mOnClickListener != null){
                mOnClickListener.onClick(v);
            }
        }
    };

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus){
            hide();
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    private void hide() {
        setVisibility(View.GONE);
    }

    private OnKeyListener mDpadKeyListener = new OnKeyListener(){
        public boolean onKey(View view, int keycode, KeyEvent event) {
            switch (keycode){
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
                hide();
                // Arrows are consumed; every other key returns false so the default handling, such
                // as a center-key click, still runs.
                return true;
            default:
                return false;
            }
        }
    };

    private NoStorageDialog.OnConfirmPurchaseListener mConfirmNoStorageListener = new NoStorageDialog.OnConfirmPurchaseListener() {
        @Override
        public void onYes() {
            mConfirmNoSd = true;
            startPurchase();
        }
        @Override
        public void onNo() {
            hide();
        };
    };

    private RoamingDialog.OnConfirmPurchaseListener mConfirmRoamingPurchaseListener = new RoamingDialog.OnConfirmPurchaseListener() {
        @Override
        public void onYes() {
            mConfirmRoaming = true;
            startPurchase();
        }
        @Override
        public void onCancel() {
            hide();
        };
    };

    /**
     * The button stays disabled until the next `show`, which blocks repeated taps while dialogs or
     * the purchase are pending. Checks run in order: storage, then Wi-Fi, then over-the-air.
     */
    private void startPurchase() {
        mBuyButton.setEnabled(false);

        String fulfillmentPreference = 
        SettingsUtility.getFulfillmentPreference(mContext.getApplicationContext());
        // Only the "NO" fulfillment preference without available storage prompts, and only until
        // the user has said yes once.
        if (("NO".equals(fulfillmentPreference))
                && (!StorageInfo.getInstance().isStorageAvailable()) && !mConfirmNoSd) {
            new NoStorageDialog().showConfirmPurchase(mContext, mConfirmNoStorageListener);
        } else if (ConnectivityUtil.isWifiConnected()) {
            completePurchase();
        } else if (OtaUtil.isEnabled()) {
            // Roaming needs its own confirmation; a yes in the Wi-Fi dialog does not skip it.
            if (ConnectivityUtil.isDataRoaming()) {
                if (mConfirmRoaming) {
                    completePurchase();
                } else {
                    new RoamingDialog().showConfirmPurchase(mContext, mConfirmRoamingPurchaseListener);
                }
            } else if (ConnectivityUtil.hasValidInternetConnection() || mConfirmOtaOk) {
                completePurchase();
            } else {
                new WifiRequiredDialog().showConfirmPurchase(mContext, mWifiRequiredPurchaseListener);
            }
        } else {
            // With over-the-air disabled and no Wi-Fi, only a prior yes in the Wi-Fi dialog lets
            // the purchase go ahead.
            if (mConfirmOtaOk) {
                completePurchase();
            } else {
                new WifiRequiredDialog().showConfirmPurchase(mContext, mWifiRequiredPurchaseListener);
            }
        }
    }

    private WifiRequiredDialog.OnConfirmPurchaseListener mWifiRequiredPurchaseListener = new WifiRequiredDialog.OnConfirmPurchaseListener() {
        @Override
        public void onYes() {
            mConfirmOtaOk = true;
            startPurchase();
        }
        @Override
        public void onCancel() {
            hide();
        };
    };

    private void completePurchase() {
        // The cast requires the view's context to be an `Activity`; any other context throws
        // `ClassCastException`.
        PurchaseBaseActivity.start((Activity)mContext, mPurchasable);
    }
}
