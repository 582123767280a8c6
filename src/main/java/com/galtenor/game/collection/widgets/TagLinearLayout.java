/*
 * Shows as many tags as fit in one row. Each tag becomes a TextView from the caller's factory, or
 * from a default grey 10sp single-line label. Each label is measured at its natural width and
 * added only while the remaining width stays non-negative. The row is rebuilt from scratch on
 * setTags, setTextViewFactory and every size change. It is skipped until the view has a measured
 * width.
 */
package com.galtenor.game.collection.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.game.collection.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class TagLinearLayout extends LinearLayout {

    /**
     * index is the number of tags already added before this one, starting at 0.
     */
    public interface TextViewFactory {
        /**
         * 创建一个TextView
         *
         * @param text  文本内容
         * @param index 索引
         * @return TextView
         */
        TextView createTextView(String text, int index);
    }

    public TagLinearLayout(Context context) {
        this(context, null);
    }

    public TagLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // defaultFactory reads this field only when a label is built, so it is set before any
        // label is created.
        this.context = context;
    }

    private Context context;

    /**
     * Private copy; setTags copies the caller's list, so later changes to that list show up only
     * after another setTags call.
     */
    private List<String> tags = new ArrayList<>();

    private TextViewFactory factory;

    private final TextViewFactory defaultFactory = new TextViewFactory() {
        @Override
        public TextView createTextView(String text, int index) {
            TextView label = new TextView(context);
            int padding = DisplayUtils.dp2px(context, 4);
            int paddingV = DisplayUtils.dp2px(context, 2);
            label.setPadding(padding, paddingV, padding, paddingV);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            label.setLayoutParams(params);
            label.setText(text);
            int grey = Color.rgb(153, 153, 153);
            label.setTextColor(grey);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            label.setSingleLine();
            label.setMaxLines(1);
            return label;
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutTags();
    }

    /**
     * 设置标签
     *
     * @param tags 标签内容
     */
    public void setTags(List<String> tags) {
        this.tags.clear();
        // A null list clears the tags, and the next layout removes every label.
        if (tags != null) {
            this.tags.addAll(tags);
        }
        layoutTags();
    }

    /**
     * 设置工厂
     *
     * @param factory 输出的TextView属性
     */
    public void setTextViewFactory(TextViewFactory factory) {
        this.factory = factory;
        layoutTags();
    }

    /**
     * 摆放标签
     */
    private void layoutTags() {
        // Before the first measure the width is 0 and the current children are left alone;
        // onSizeChanged lays the tags out once a width exists.
        int layoutRemain = getMeasuredWidth();
        if (layoutRemain <= 0) {
            return;
        }
        // Labels are rebuilt on every call, so the factory is asked for new views each time.
        removeAllViews();
        int i = 0;
        for (String tagText : tags) {
            TextViewFactory used = this.factory != null ? factory : defaultFactory;
            TextView label = used.createTextView(tagText, i);
            // Integer.MAX_VALUE >> 2 fits in a measure spec's size bits and, with AT_MOST, leaves
            // each label room for its full single-line width.
            label.measure(MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));

            // Example: with 200 px available, a 36 px gap and labels of 80 and 90 px, 200 − 80 =
            // 120 keeps the first label. The gap leaves 84, then 84 − 90 = −6 stops before the
            // second.
            layoutRemain -= label.getMeasuredWidth();
            if (layoutRemain >= 0) {
                // 宽度够
                addView(label);
                // The 12dp gap is reserved in the width budget after every added label, including
                // the last.
                layoutRemain -= DisplayUtils.dp2px(context, 12);
                i++;
            } else {
                // 宽度不够
                break;
            }
        }
    }

}
