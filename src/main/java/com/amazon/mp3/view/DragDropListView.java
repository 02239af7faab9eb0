package com.amazon.mp3.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.amazon.mp3.util.Log;

/**
 * A ListView whose rows can be reordered by dragging them by a grip view.
 *
 * A touch that starts on the grip view of a row (the view with the id given to
 * {@link #initDragDrop}) drags that row: the row is highlighted with the drag colour, the list
 * scrolls when the finger nears its top or bottom edge, and a line marks where the row will
 * land. Lifting the finger reports the move to the {@link DropListener}; a cancelled gesture
 * reports nothing. All other touches are handled as in a normal ListView.
 *
 * Positions passed to the listener are list positions, so they include any header views.
 * Header and footer rows can neither be dragged nor be dropped on.
 */
public class DragDropListView extends ListView {
    private static final String TAG = "DragDropListView";

    /**
     * Row height used when the dimension passed to initDragDrop cannot be resolved.
     */
    private static final int DEFAULT_ITEM_HEIGHT_DIP = 48;

    /**
     * Drag colour used when the colour passed to initDragDrop cannot be resolved.
     */
    private static final int DEFAULT_DRAG_COLOR = Color.LTGRAY;

    /**
     * Height of the line that marks the drop target.
     */
    private static final int DROP_LINE_HEIGHT_DIP = 2;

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
    private int mDragColor = DEFAULT_DRAG_COLOR;
    private int mGripperId;

    /**
     * The list position of the dragged row, or INVALID_POSITION when no drag is in progress.
     */
    private int mDragPosition = INVALID_POSITION;

    /**
     * The list position of the row under the finger during a drag.
     */
    private int mTargetPosition = INVALID_POSITION;

    /**
     * The row view currently showing the drag colour, and its background before that.
     */
    private View mHighlightedView;
    private Drawable mHighlightedBackground;

    private final Rect mTempRect = new Rect();
    private final Paint mDropLinePaint = new Paint();
    private final int mDropLineHeight;

    /**
     * Creates a new DragDropListView for a given context.
     * @param context The context.
     * @param attributes The attributes of the XML tag that is inflating the view.
     */
    public DragDropListView(Context context, AttributeSet attributes) {
        super(context, attributes);
        final float density = getResources().getDisplayMetrics().density;
        mItemHeight = (int) (DEFAULT_ITEM_HEIGHT_DIP * density + 0.5f);
        mDropLineHeight = Math.max(1, (int) (DROP_LINE_HEIGHT_DIP * density + 0.5f));
        mDropLinePaint.setColor(mDragColor);
    }

    /**
     * Enables dragging.
     * @param itemHeightDimenId Dimension resource id of the row height; the list scrolls during
     *                          a drag while the finger is this close to its top or bottom edge.
     * @param dragBackgroundColorId Color resource id of the background of the dragged row.
     * @param gripperViewId The id of the view inside a row that starts a drag when touched.
     */
    public void initDragDrop(int itemHeightDimenId, int dragBackgroundColorId, int gripperViewId) {
        final Resources res = getResources();
        try {
            mItemHeight = res.getDimensionPixelSize(itemHeightDimenId);
        } catch (Resources.NotFoundException e) {
            Log.warning(TAG, "Row height not found, using the default", e);
        }

        try {
            mDragColor = getContext().getColor(dragBackgroundColorId);
        } catch (Resources.NotFoundException e) {
            Log.warning(TAG, "Drag colour not found, using the default", e);
        }
        mDropLinePaint.setColor(mDragColor);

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
     * @return true if the list position holds an adapter row rather than a header or footer.
     */
    private boolean isDataPosition(int position) {
        return position >= getHeaderViewsCount()
                && position < getCount() - getFooterViewsCount();
    }

    /**
     * @return The visible row view at a list position, or null if it is not visible.
     */
    private View getRowView(int position) {
        final int index = position - getFirstVisiblePosition();
        return (index >= 0 && index < getChildCount()) ? getChildAt(index) : null;
    }

    /**
     * Starts a drag if the event lies on the grip view of a data row.
     * @return true if a drag was started.
     */
    private boolean startDrag(MotionEvent event) {
        if (mGripperId == 0 || getAdapter() == null) {
            return false;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || !isDataPosition(position)) {
            return false;
        }

        final View row = getRowView(position);
        final View gripper = (row != null) ? row.findViewById(mGripperId) : null;
        if (gripper == null || !gripper.isShown()) {
            return false;
        }

        // The grip view may sit deep inside the row, so map its bounds up to this list.
        mTempRect.set(0, 0, gripper.getWidth(), gripper.getHeight());
        offsetDescendantRectToMyCoords(gripper, mTempRect);
        if (!mTempRect.contains(x, y)) {
            return false;
        }

        Log.debug(TAG, "Starting drag at position %d", position);
        mDragPosition = position;
        mTargetPosition = position;
        updateHighlight();

        // Keep enclosing scrolling views from taking over the gesture.
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /**
     * Ends the drag in progress, if any, without telling the listener.
     */
    private void stopDrag() {
        mDragPosition = INVALID_POSITION;
        mTargetPosition = INVALID_POSITION;
        updateHighlight();
        invalidate();
    }

    /**
     * Puts the drag colour on the view currently showing the dragged row, and restores the
     * background of a view that showed it before. Rows are recycled while the list scrolls, so
     * this runs again after every scroll.
     */
    private void updateHighlight() {
        final View row = (mDragPosition != INVALID_POSITION) ? getRowView(mDragPosition) : null;
        if (row == mHighlightedView) {
            return;
        }

        if (mHighlightedView != null) {
            mHighlightedView.setBackground(mHighlightedBackground);
        }

        mHighlightedView = row;
        mHighlightedBackground = null;
        if (row != null) {
            mHighlightedBackground = row.getBackground();
            // A new drawable, because setBackgroundColor would recolour a shared ColorDrawable.
            row.setBackground(new ColorDrawable(mDragColor));
        }
    }

    /**
     * Finds the data row at a height in the list. A height between rows maps to the row below,
     * above all rows to the first visible one and below all rows to the last visible one.
     * @return The list position, or the dragged position if the list shows no rows.
     */
    private int findTargetPosition(int y) {
        final int count = getChildCount();
        if (count == 0) {
            return mDragPosition;
        }

        final int first = getFirstVisiblePosition();
        int position = first + count - 1;
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom()) {
                position = first + i;
                break;
            }
        }

        final int minPosition = getHeaderViewsCount();
        final int maxPosition = getCount() - getFooterViewsCount() - 1;
        return Math.max(minPosition, Math.min(maxPosition, position));
    }

    /**
     * Scrolls the list a little while the finger is near its top or bottom edge.
     */
    private void autoScroll(int y) {
        final int band = Math.min(mItemHeight, getHeight() / 4);
        final int step = Math.max(1, mItemHeight / 4);
        if (y < band) {
            scrollListBy(-step);
        } else if (y > getHeight() - band) {
            scrollListBy(step);
        }
    }

    /**
     * Starts a drag when a touch lands on a grip view; the rest of that gesture then goes to
     * {@link #onTouchEvent}.
     * @see android.view.ViewGroup#onInterceptTouchEvent
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Handles the gesture of a drag in progress; any other touch is handled by the superclass.
     * @see android.view.View#onTouchEvent
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }

        final int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                autoScroll(y);
                updateHighlight();
                final int target = findTargetPosition(y);
                if (target != mTargetPosition) {
                    mTargetPosition = target;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                final int from = mDragPosition;
                final int to = findTargetPosition(y);
                stopDrag();
                Log.debug(TAG, "Dropped %d on %d", from, to);
                if (mDropListener != null && from != to) {
                    mDropListener.drop(from, to);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                Log.debug(TAG, "Drag cancelled");
                stopDrag();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Draws the line that marks where the dragged row will land: below the target row when
     * moving down, above it when moving up.
     * @see android.view.View#dispatchDraw
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mDragPosition == INVALID_POSITION || mTargetPosition == mDragPosition) {
            return;
        }

        final View target = getRowView(mTargetPosition);
        if (target != null) {
            final int edge = (mTargetPosition > mDragPosition) ? target.getBottom() : target.getTop();
            final int top = Math.max(0, edge - mDropLineHeight / 2);
            canvas.drawRect(0, top, getWidth(), top + mDropLineHeight, mDropLinePaint);
        }
    }

    /**
     * Abandons a drag in progress when the list leaves its window.
     * @see android.view.View#onDetachedFromWindow
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mDragPosition != INVALID_POSITION) {
            stopDrag();
        }
        super.onDetachedFromWindow();
    }
}
