/*
 * Sizes this list to show every row at once: whenever a draw sees the adapter's item count differ
 * from the last count, it sets the layout height to count times one row's height plus one pixel,
 * then draws normally.
 */
package com.example.mircius.fingerprintauth;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/*
 * Custom subclass of ListView that sets its own height to fit all of the loaded paired BT devices.
 */
public class BTPairedDevicesListView extends ListView {
    /**
     * The item count the current height was computed for; zero until the first resize.
     */
    private int lastCount = 0;
    private ViewGroup.LayoutParams layoutParams;

    public BTPairedDevicesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.getCount() != lastCount){
            lastCount = this.getCount();

            View childView = this.getChildAt(0);
            // The first laid-out row's height stands in for every row; with no row laid out it
            // becomes 0, and because lastCount is already updated, the height is not recomputed
            // until the count changes.
            int listItemHeight = childView != null ? childView.getHeight() + 1 : 0;

            layoutParams = this.getLayoutParams();
            // For example, 5 rows of 48 px give 5 × 49 = 245 px.
            layoutParams.height = lastCount * listItemHeight;

            this.setLayoutParams(layoutParams);
        }
        super.onDraw(canvas);
    }
}
