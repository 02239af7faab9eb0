package com.amazon.mp3.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging them by a grip view.
 *
 * A touch that starts on the grip view of a row (the view with the id given to
 * {@link #initDragDrop}) drags that row: the row shows the drag colour, and the list scrolls
 * while the finger is within a row's height of its top or bottom edge. Lifting the finger over
 * another row reports the move to the {@link DropListener}. All other touches are handled as in
 * a normal ListView.
 */
public class DragDropListView extends ListView {
    /**
     * Receives the result of a drag.
     */
    public interface DropListener {
        /**
         * Called when a dragged row is dropped on a different row.
         * @param from The list position of the dragged row.
         * @param to The list position of the row it was dropped on.
         */
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private int mItemHeight;
    private int mDragColor;
    private int mGripperId;

    /**
     * The list position of the dragged row, or INVALID_POSITION when no drag is in progress.
     */
    private int mDragPosition = INVALID_POSITION;

    /**
     * The dragged row's view and its background before the drag.
     */
    private View mDragView;
    private Drawable mDragViewBackground;

    /**
     * Creates a new DragDropListView; dragging starts working once {@link #initDragDrop} ran.
     * @param context The context.
     * @param attributes The attributes of the XML tag that is inflating the view.
     */
    public DragDropListView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * Enables dragging.
     * @param itemHeightDimenId Dimension resource id of the row height.
     * @param dragBackgroundColorId Color resource id of the background of the dragged row.
     * @param gripperViewId The id of the view inside a row that starts a drag when touched.
     */
    public void initDragDrop(int itemHeightDimenId, int dragBackgroundColorId, int gripperViewId) {
        mItemHeight = getResources().getDimensionPixelSize(itemHeightDimenId);
        mDragColor = getResources().getColor(dragBackgroundColorId);
        mGripperId = gripperViewId;
    }

    /**
     * Sets the listener told about drops.
     * @param listener The listener, or null for none.
     */
    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    /**
     * Starts a drag if the touch is on the grip view of a row.
     * @see android.view.ViewGroup#onInterceptTouchEvent
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mGripperId != 0) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final int position = pointToPosition(x, y);
            final View row = (position == INVALID_POSITION) ? null
                    : getChildAt(position - getFirstVisiblePosition());
            final View gripper = (row == null) ? null : row.findViewById(mGripperId);
            if (gripper != null) {
                final Rect bounds = new Rect();
                gripper.getDrawingRect(bounds);
                offsetDescendantRectToMyCoords(gripper, bounds);
                if (bounds.contains(x, y)) {
                    mDragPosition = position;
                    mDragView = row;
                    mDragViewBackground = row.getBackground();
                    row.setBackgroundDrawable(new ColorDrawable(mDragColor));
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Follows a drag in progress and reports its drop; any other touch is handled by the
     * superclass.
     * @see android.view.View#onTouchEvent
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }

        final int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (y < mItemHeight) {
                    smoothScrollBy(-mItemHeight, 0);
                } else if (y > getHeight() - mItemHeight) {
                    smoothScrollBy(mItemHeight, 0);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                final int from = mDragPosition;
                final int to = pointToPosition((int) event.getX(), y);
                mDragPosition = INVALID_POSITION;
                mDragView.setBackgroundDrawable(mDragViewBackground);
                mDragView = null;
                if (event.getAction() == MotionEvent.ACTION_UP && mDropListener != null
                        && to != INVALID_POSITION && to != from) {
                    mDropListener.drop(from, to);
                }
                break;

            default:
                break;
        }
        return true;
    }
}
