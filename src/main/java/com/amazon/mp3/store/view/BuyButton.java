/*
 * A TextView styled as a store purchase button that shows a price, a free label, buy or get text,
 * or a restriction message. The public setters record purchase data and then call setState, which
 * sets the text and applies one of three looks: confirm for buy and get, plain unclickable for a
 * restriction, and price for price and free. updateResources reads strings, sizes, colours and the
 * split-price flag once during construction. mPurchasable decides whether touches are handled, and
 * mTouchPressed, updated from touch events, lets setPressed tell a finger press apart from pressed
 * state arriving another way.
 */
package com.amazon.mp3.store.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.config.Configuration;

public class BuyButton extends TextView {
    private final static int STATE_PRICE = 0;
    private final static int STATE_FREE = 1;
    private final static int STATE_BUY = 2;
    private final static int STATE_GET = 3;
    private final static int STATE_NO_BUY = 4;

    private Colors mColors;
    private String mBuyStr;
    private String mGetStr;
    /**
     * Set from the "split_buy_button_price" configuration flag. When true, setPrice turns every
     * space in the price into a line break.
     */
    private boolean mSplitPrice = false;
    private String mFreeStr;
    private String mPrice = "";
    /**
     * Only setDeliveryRestriction sets this to false, while setPrice and setFree set it back.
     * setBuy and setGet leave it unchanged.
     */
    private boolean mPurchasable = true;
    private boolean mTouchPressed = false; 
    private int mBuyButtonTextSize;
    private int mPriceButtonTextSize;
    private int mUnavailableButtonTextSize;
    private String mDeliveryRestriction = "";

    public BuyButton(Context context) {
        super(context);
        initialize(null);
    }
    
    public BuyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public BuyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        // Must run before the lines below, because setTextColor reads mColors, which
        // updateResources creates.
        updateResources();

        // LayoutParams sizes are in pixels, not density-independent units.
        setLayoutParams(new LayoutParams(64, 64));
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.price_button);
        setTextColor(mColors.mTextNormal);
        setTypeface(Typeface.DEFAULT_BOLD);
    }

    private void setState(int state) {
        switch (state) {
        case STATE_PRICE: setText(mPrice); break;
        // The free state goes through setPrice with the free text. That call sets mPrice,
        // mPurchasable and the split rule, and already applies price styling through a nested
        // setState(STATE_PRICE). The else branch below then applies the same styling again.
        case STATE_FREE: setPrice(mFreeStr); break;
        case STATE_BUY: setText(mBuyStr); break;
        case STATE_GET: setText(mGetStr); break;
        case STATE_NO_BUY: setText(mDeliveryRestriction); break;
        }

        if (state == STATE_BUY || state == STATE_GET) {
            // setTextSize with a single number uses scaled-pixel units, so the integer resource is
            // read as sp.
            setTextSize(mBuyButtonTextSize);
            setTextColor(mColors.mTextConfirmPurchase);
            setTypeface(Typeface.DEFAULT_BOLD);
            setBackgroundResource(R.drawable.buy_button);
            setDuplicateParentStateEnabled(false);
            setClickable(true);
            setFocusable(true);
        }
        else if(state == STATE_NO_BUY) {
            setTextSize(mUnavailableButtonTextSize);
            setTextColor(mColors.mTextNotPurchasable);
            // Drops the button background so the restriction reads as plain text. Duplicating
            // parent state lets the colour state list follow the parent's pressed or selected
            // state.
            setBackgroundDrawable(null);
            setTypeface(Typeface.DEFAULT);
            setDuplicateParentStateEnabled(true);
            setClickable(false);
            setFocusable(false);
        }
        else {
            setTextSize(mPriceButtonTextSize);
            setTextColor(mColors.mTextNormal);
            setTypeface(Typeface.DEFAULT_BOLD);
            setBackgroundResource(R.drawable.price_button);
            setDuplicateParentStateEnabled(false);
            setClickable(true);
            setFocusable(true);
        }
    }

    private void updateResources() {
        Context context = getContext();
        Resources resources = context.getResources();

        mBuyButtonTextSize = resources.getInteger(R.integer.buy_button_text_size);
        mPriceButtonTextSize = resources.getInteger(R.integer.price_button_text_size);
        mUnavailableButtonTextSize = resources.getInteger(R.integer.unavailable_button_text_size);
        mBuyStr = context.getString(R.string.dmusic_buy_buy);
        mGetStr = context.getString(R.string.dmusic_buy_get);
        mFreeStr = context.getString(R.string.dmusic_buy_free);

        mColors = new Colors();
        mColors.mTextNormal = context.getResources().getColor(R.color.buy_button_normal_text);
        mColors.mTextConfirmPurchase = context.getResources().getColor(R.color.buy_button_confirm_text);
        mColors.mTextNotPurchasable = context.getResources().getColorStateList(R.drawable.listview_item_secondary_text);
        mSplitPrice = Configuration.getInstance().getBoolean("split_buy_button_price", false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false leaves an unpurchasable button's touch events to its parent, and
        // mTouchPressed is not updated.
        if (!mPurchasable) return false;

        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mTouchPressed = true;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            mTouchPressed = false;
            break;
        }

        return super.onTouchEvent(e);
    }

    /**
     * Changes only the look. mPrice and mPurchasable stay as they were, so a later setPrice call
     * restores the price view.
     */
    public void setBuy() {
        setState(STATE_BUY);
    }

    public void setDeliveryRestriction(String deliveryRestriction) {
        mPurchasable = false;
        mDeliveryRestriction = deliveryRestriction;
        // Clearing the price keeps a later price-state redraw from showing a stale value.
        mPrice = "";
        setState(STATE_NO_BUY);
    }

    public void setFree() {
        mPurchasable = true;
        setState(STATE_FREE);
    }

    public void setGet() {
        setState(STATE_GET);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Taken together, the call is ignored only when pressed is true, no finger is down and the
        // view isn't focused. Unpressing always goes through. Example: pressed true with
        // mTouchPressed false and no focus is skipped, while pressed true during a touch is
        // applied.
        boolean physicallyPressed = pressed && !mTouchPressed;
        boolean visuallyFocused = pressed && !isFocused();

        if (physicallyPressed && visuallyFocused)
            return;

        super.setPressed(pressed);
    }

    public void setPrice(String price) {
        if (mSplitPrice) {
            // Example: a price written as "X Y" is shown as "X" above "Y".
            price = price.replace(" ", "\n");
        }
        mPurchasable = true;
        mPrice = price;
        mDeliveryRestriction = "";
        setState(STATE_PRICE);
    }

    /**
     * The not-purchasable colour is a ColorStateList so it can change with view state. The other
     * two are single colours.
     */
    private static class Colors {
        int mTextNormal;
        ColorStateList mTextNotPurchasable;
        int mTextConfirmPurchase;
    }
}
