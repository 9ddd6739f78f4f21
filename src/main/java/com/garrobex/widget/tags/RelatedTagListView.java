/*
 * Shows the items of an Adapter as a single row of child views and lays out only as many as fit
 * across the width. setAdapter moves the DataSetObserver to the new adapter and rebuilds every
 * child from it, and each later change or invalidation rebuilds them all again. onMeasure places
 * the children from left to right, stores each position in the custom LayoutParams and records how
 * many fit in visibleCount. onLayout then lays out only that many children at the stored
 * positions, so it depends on a measure pass having run first.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public class RelatedTagListView extends ViewGroup {

    ItemClickListener clickListener = new ItemClickListener();     // Click listener for tags
    TagClickListener itemClickListener;            // Listener to report tag clicks

    private Adapter adapter = null;                               // Adapter for the list model
    private AdapterObserver observer = new AdapterObserver();      // Observer for the adapter

    /**
     * Written by onMeasure and read by onLayout; children at this index or later are not laid out.
     */
    private int visibleCount = 0;                                  // Number of visible tag views
    private int spacing = 0;                                       // Spacing between tag views

    public RelatedTagListView(Context context) {
        this(context, null);
    }

    public RelatedTagListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        // The old adapter is unregistered first so that its changes no longer rebuild this view.
        if( this.adapter != null ) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if( this.adapter != null ) {
            this.adapter.registerDataSetObserver(observer);
        }

        populateViews();
    }


    private void populateViews() {
        // Children are rebuilt from scratch without a convertView, so no earlier view is reused.
        removeAllViews();

        View item;
        if( adapter != null ) {
            for( int i = 0; i < adapter.getCount(); i++ ) {
                item = adapter.getView(i, null, this);
                item.setOnClickListener(clickListener);
                addView(item);
            }
        }
    }

    public void setOnItemClickListener(TagClickListener l) {
        itemClickListener = l;
    }

    private class ItemClickListener implements View.OnClickListener {

        public void onClick(View v) {
            if( itemClickListener != null ) {
                // The child index equals the adapter position because populateViews adds one child
                // per item in adapter order.
                int position = RelatedTagListView.this.indexOfChild(v);
                TagClickListener.TagClickEvent event =
                        new TagClickListener.TagClickEvent(position, adapter.getItem(position));
            }
        }
    }

    /**
     * The cast holds because checkLayoutParams and the generate methods give every child this
     * class's LayoutParams.
     */
    private static int getMeasuredWidthWithMargins(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private static int getMeasuredHeightWithMargins(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int desiredWidth = 0;

        int maxWidth = widthSize - getPaddingRight();
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        int desiredHeight = childTop;

        visibleCount = getChildCount();
        for( int i = 0; i < getChildCount(); i++ ) {
            View child = getChildAt(i);

            if( child.getVisibility() != View.GONE ) {
                // Passing childLeft as the used width limits each child to the space left in the
                // row.
                measureChildWithMargins(child, widthMeasureSpec, childLeft, heightMeasureSpec, 0);

                desiredWidth = childLeft + getMeasuredWidthWithMargins(child);
                desiredHeight =
                       Math.max(desiredHeight, (childTop + getMeasuredHeightWithMargins(child)));
                // Example: a width of 300 with 10 px padding on each side gives maxWidth 290, and
                // three children 100 px wide with margins and no spacing end at 110, 210 and 310,
                // so the third one stops the loop and visibleCount becomes 2.
                if( desiredWidth >= maxWidth ) {
                    visibleCount = i;
                    break;
                }

                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                lp.x = childLeft;
                lp.y = getPaddingTop();
                childLeft = desiredWidth + spacing;
            }
        }

        // The view always takes the full width it was offered, however much the children use.
        desiredWidth = widthSize;
        desiredHeight += getPaddingBottom();

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child;
        LayoutParams lp;

        // Keeps the loop in range when children were removed after the last measure pass and
        // visibleCount is larger than the child count.
        int visible = Math.min(visibleCount, getChildCount());

        for( int i = 0; i < visible; i++ ) {
            child = getChildAt(i);

            if( child.getVisibility() != View.GONE ) {
                lp = (LayoutParams)child.getLayoutParams();
                child.layout(lp.x,
                             lp.y,
                             lp.x + child.getMeasuredWidth(),
                             lp.y + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public static class LayoutParams extends MarginLayoutParams {

        /**
         * Left and top of the child within this view, written by onMeasure and read by onLayout.
         */
        public int x;
        public int y;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private class AdapterObserver extends DataSetObserver {

        /**
         * Both a data change and an invalidation throw away and recreate every child view.
         */
        @Override
        public void onChanged() {
            populateViews();
        }

        @Override
        public void onInvalidated() {
            populateViews();
        }
    }
}
