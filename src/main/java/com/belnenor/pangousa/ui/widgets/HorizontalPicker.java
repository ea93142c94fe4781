package com.belnenor.pangousa.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenor.pangousa.R;

/**
 * Horizontally scrolling row of values. The item under the centre of the view is the selected
 * one; it is reported to the listener while the user scrolls, and the row snaps to it when the
 * scroll ends.
 */
public class HorizontalPicker extends HorizontalScrollView {

    public interface onItemHoveredListener {
        void onItemHovered(int position);
    }

    private static final int VISIBLE_ITEMS = 5;
    private static final int SCROLL_CHECK_MS = 50;

    private final LinearLayout row;
    private onItemHoveredListener listener;
    private int selectedItem;
    private int itemWidth;
    private int lastScrollX;
    private boolean scrollPending;

    /**
     * Re-posts itself until the scroll stops moving, then centres the selected item.
     */
    private final Runnable snapWhenStopped = new Runnable() {
        @Override
        public void run() {
            if (getScrollX() == lastScrollX) {
                smoothScrollTo(selectedItem * itemWidth, 0);
            } else {
                lastScrollX = getScrollX();
                postDelayed(this, SCROLL_CHECK_MS);
            }
        }
    };

    public HorizontalPicker(Context context) {
        this(context, null);
    }

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setonItemHoveredListener(onItemHoveredListener listener) {
        this.listener = listener;
    }

    public void setValues(CharSequence[] values) {
        row.removeAllViews();
        for (int i = 0; i < values.length; i++) {
            final int position = i;
            TextView item = new TextView(getContext());
            item.setText(values[i]);
            item.setGravity(Gravity.CENTER);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    smoothScrollTo(position * itemWidth, 0);
                }
            });
            row.addView(item, new LinearLayout.LayoutParams(itemWidth, LayoutParams.MATCH_PARENT));
        }
        setSelectedItem(selectedItem);
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Selects the item without notifying the listener; the row scrolls to it on the next layout.
     */
    public void setSelectedItem(int index) {
        selectedItem = Math.max(0, Math.min(index, row.getChildCount() - 1));
        refreshItems();
        // The scroll is set after the next layout, when the items have their size.
        scrollPending = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width / VISIBLE_ITEMS != itemWidth) {
            itemWidth = width / VISIBLE_ITEMS;
            // Side padding lets the first and last items reach the centre.
            int side = (width - itemWidth) / 2;
            row.setPadding(side, 0, side, 0);
            for (int i = 0; i < row.getChildCount(); i++)
                row.getChildAt(i).getLayoutParams().width = itemWidth;
            scrollPending = true;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending) {
            scrollPending = false;
            scrollTo(selectedItem * itemWidth, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Scrolls made by layout before the pending selection is applied are not the user's.
        if (scrollPending || itemWidth == 0 || row.getChildCount() == 0)
            return;
        int index = Math.max(0, Math.min(Math.round((float) l / itemWidth), row.getChildCount() - 1));
        if (index != selectedItem) {
            selectedItem = index;
            refreshItems();
            if (listener != null)
                listener.onItemHovered(index);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(snapWhenStopped);
            lastScrollX = getScrollX();
            postDelayed(snapWhenStopped, SCROLL_CHECK_MS);
        }
        return handled;
    }

    private void refreshItems() {
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView item = (TextView) row.getChildAt(i);
            boolean selected = i == selectedItem;
            item.setTextColor(getResources().getColor(selected ? R.color.dark_blue : R.color.gray_pango));
            item.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
