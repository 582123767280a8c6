/*
 * A RecyclerView whose height can be capped through the collection_max_height attribute. The cap
 * is read once from XML. onMeasure then turns the parent's height spec into an AT_MOST spec no
 * larger than that cap. When created from code, or when the attribute is missing, the cap stays 0
 * and measuring is left as the parent asked.
 */
package com.galtenor.game.collection.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.game.collection.R;

public class Collection_MaxHeightRecyclerView extends RecyclerView {

    /**
     * Cap in pixels; any value of 0 or less means no cap.
     */
    private int maxHeight;

    public Collection_MaxHeightRecyclerView(Context context) {
        super(context);
    }

    public Collection_MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public Collection_MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{R.attr.collection_max_height});
        // getLayoutDimension gives pixels, or 0 when the attribute is absent; match_parent and
        // wrap_content come back as negative constants, which the positive check in onMeasure
        // ignores.
        maxHeight = a.getLayoutDimension(0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (maxHeight > 0) {
            // AT_MOST lets the list be shorter than maxHeight but never taller, nor taller than
            // the height its parent offers.
            int height = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED
                    ? maxHeight : Math.min(maxHeight, View.MeasureSpec.getSize(heightSpec));
            // With maxHeight 400: a parent spec of EXACTLY 600 becomes AT_MOST 400, AT_MOST 300
            // stays AT_MOST 300, and UNSPECIFIED becomes AT_MOST 400.
            heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
