package com.example.mircius.fingerprintauth;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/*
 * Custom subclass of ListView that sets its own height to fit all of the loaded accounts.
 */
public class AccountListView extends ListView {
    /**
     * Item count at the last resize. It starts at 0, so an empty list is never resized until items
     * appear.
     */
    private int lastCount = 0;
    private ViewGroup.LayoutParams layoutParams;

    public AccountListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //get height of a list item
        View childView = this.getChildAt(0);

        //if account count changes, once a row is laid out to measure
        if (this.getCount() != lastCount && childView != null){
            //store count of list
            lastCount = this.getCount();

            // Row height in pixels plus one pixel per row.
            int listItemHeight = childView.getHeight() + 1;

            //set list layout to exact size
            layoutParams = this.getLayoutParams();
            // For example, 5 items with 48-pixel rows gives 5 × 49 = 245. setLayoutParams requests
            // a new layout, so resizing only on a count change avoids doing it on every draw.
            layoutParams.height = lastCount * listItemHeight;

            this.setLayoutParams(layoutParams);
        }
        super.onDraw(canvas);
    }
}
