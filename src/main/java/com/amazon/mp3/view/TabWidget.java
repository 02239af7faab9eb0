/*
 * Builds a horizontal row of equally weighted buttons, one per addTab call, kept in a list whose
 * index is the tab position. A click reports its button's position to the single
 * OnTabClickListener set on the widget. selectTab marks one button selected with white text and
 * restores the previously selected one to unselected with black text. Positions come from the host
 * and are not range-checked here, so an invalid position throws from the list.
 */
package com.amazon.mp3.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.amazon.mp3.R;

import java.util.ArrayList;

/**
 * A horizontal row of equally wide tab buttons
 */
public class TabWidget extends LinearLayout
{
    /**
     * A button's index here equals the position passed to addTab when tabs are added in order.
     */
    private ArrayList<Button> mTabViewList;
    private OnTabClickListener mListener;
    /**
     * -1 until the first selectTab, meaning no button to unselect.
     */
    private int mSelectedId = -1;
    
    public TabWidget(Context context)
    {
        super(context);
        initialize();
    }
    
    public TabWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }
    
    private void initialize()
    {
        mTabViewList = new ArrayList<Button>();
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.HORIZONTAL);
    }
    
    void addTab(String title, final int position)
    {
        // This is a compressed version of the LayoutParams object that
        // will set the nav widgets as equally wide as possible
        int height = getResources().getDimensionPixelSize(R.dimen.action_bar_tab_widget_height);
        // FILL_PARENT width with weight 1 on every button splits the row evenly; e.g. three tabs
        // each get a third of the width.
        LinearLayout.LayoutParams params = 
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
        params.weight = 1;
        final Button b = new Button(getContext());
        b.setBackgroundResource(R.drawable.tab_button_middle);
        b.setText(title);
        b.setTextColor(Color.BLACK);
        b.setFocusable(true);
        b.setLayoutParams(params);
        b.setSelected(false);
        b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The position captured at addTab time is reported; setOnTabClickListener must
                    // have been called before the first click.
                    mListener.onTabClicked(position);
                }
            });
        mTabViewList.add(b);
        addView(b);
    }
    
    public void defocusAllTabs()
    {
        for (Button b : mTabViewList)
        {
            if (b.isPressed())
            {
                // Resets only the background drawable's state to plain enabled; the button's own
                // pressed flag is left as it is.
                b.getBackground().setState(View.ENABLED_STATE_SET);
            }
        }
    }

    View getChildTabViewAt(int position)
    {
        return mTabViewList.get(position);
    }
    
    public Button getChildTabViewByTag(String tag)
    {
        Button b = null;
        for (int index=0; index < mTabViewList.size(); index ++)
        {
            b = mTabViewList.get(index);
            // Matches on the button's visible text; the first match wins and null is returned when
            // none matches.
            if ((null != b) && (b.getText().toString().equals(tag)))
            {
                return b;
            }
        }
        
        return null;
    }
    
    void selectTab(int position)
    {
        // The previous button is unselected first, so at most one button is selected at a time.
        if (mSelectedId != -1)
        {
            Button old = mTabViewList.get(mSelectedId);
            old.setSelected(false);
            old.setTextColor(Color.BLACK);
        }
        mSelectedId = position;
        Button current = mTabViewList.get(position);
        current.setSelected(true);
        current.setTextColor(Color.WHITE);
    }
    
    void setOnTabClickListener(OnTabClickListener listener)
    {
        mListener = listener;
    }
    
    interface OnTabClickListener
    {
        public void onTabClicked(int id);
    }
    
    /**
     * A listener for when the user performs a long click on a tab.
     */
    public interface OnTabLongClickListener
    {
        public boolean onTabLongClick(int id);
    }
}
