package com.amazon.mp3.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import com.amazon.mp3.R;
import com.amazon.mp3.util.Log;

/**
 * An AutoCompleteTextView with an erase button at its right end.
 *
 * The button is the drawable named by the eraseDrawableId attribute. It is shown as the right
 * compound drawable while the field holds text, and a tap on it clears the text.
 */
public class ErasableEditText extends AutoCompleteTextView {
    private static final String TAG = "ErasableEditText";

    /**
     * The erase drawable, or null while the constructor of the superclass is still running.
     */
    private Drawable mEraseDrawable;

    /**
     * Whether the current gesture started on the erase drawable.
     */
    private boolean mErasePressed;

    /**
     * Creates a new ErasableEditText for a given context.
     * @param context The context.
     * @param attributes The attributes of the XML tag that is inflating the view.
     */
    public ErasableEditText(Context context, AttributeSet attributes) {
        this(context, attributes, android.R.attr.autoCompleteTextViewStyle);
    }

    /**
     * Creates a new ErasableEditText for a given context.
     * @param context The context.
     * @param attributes The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style for this ErasableEditText
     */
    public ErasableEditText(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        init(context, attributes, defStyle);
    }

    /**
     * Loads the erase drawable and shows it if the field already holds text.
     */
    private void init(Context context, AttributeSet attributes, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.ErasableEditText, defStyle, 0);
        Drawable erase = a.getDrawable(R.styleable.ErasableEditText_eraseDrawableId);
        a.recycle();

        if (erase != null) {
            erase.setBounds(0, 0, erase.getIntrinsicWidth(), erase.getIntrinsicHeight());
        }
        mEraseDrawable = erase;
        updateEraseDrawable();
    }

    /**
     * Shows the erase drawable while there is text to erase, and hides it otherwise.
     */
    private void updateEraseDrawable() {
        // Called from onTextChanged, which the superclass constructor may trigger before init.
        if (mEraseDrawable == null) {
            return;
        }

        final Drawable[] drawables = getCompoundDrawables();
        final Drawable right = (length() > 0) ? mEraseDrawable : null;
        // Only touch the drawables on a change, since setting them requests a new layout.
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }

    /**
     * @return true if the field is enabled, the erase drawable is showing and the point lies in
     *         its area at the right.
     */
    private boolean isOnEraseDrawable(float x, float y) {
        if (!isEnabled() || mEraseDrawable == null || getCompoundDrawables()[2] != mEraseDrawable) {
            return false;
        }
        // The right compound padding covers the drawable, its padding and the right padding.
        return x >= getWidth() - getCompoundPaddingRight() && x <= getWidth()
                && y >= 0 && y <= getHeight();
    }

    /**
     * @see android.widget.TextView#onTextChanged
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateEraseDrawable();
    }

    /**
     * Clears the text when a tap starts and ends on the erase drawable; any other touch is
     * handled by the superclass.
     * @see android.view.View#onTouchEvent
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mErasePressed = isOnEraseDrawable(event.getX(), event.getY());
                if (mErasePressed) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mErasePressed) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mErasePressed) {
                    mErasePressed = false;
                    if (isOnEraseDrawable(event.getX(), event.getY())) {
                        Log.debug(TAG, "Erasing the text");
                        setText("");
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mErasePressed) {
                    mErasePressed = false;
                    return true;
                }
                break;

            default:
                break;
        }

        return super.onTouchEvent(event);
    }
}
