package com.galtenor.game.collection.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.galtenor.game.collection.utils.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagLinearLayoutTest {

    @Test
    public void showsTheTagsThatFitInOrderAndDropsTheRest() {
        TagLinearLayout layout = new TagLinearLayout(RuntimeEnvironment.getApplication());
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            tags.add("Tag number " + i);
        }
        layout.setTags(tags);
        // 400px wide and 100px high, both exact, so the row can hold only some of the twenty tags.
        int width = 400;
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, width, 100);

        int shown = layout.getChildCount();
        // At least one tag fits, and not all twenty.
        assertTrue(shown > 0 && shown < tags.size());
        int used = 0;
        for (int i = 0; i < shown; i++) {
            TextView label = (TextView) layout.getChildAt(i);
            assertEquals(tags.get(i), label.getText().toString());
            // Each shown tag is counted as its own width plus a 12dp gap.
            used += label.getMeasuredWidth() + DisplayUtils.dp2px(layout.getContext(), 12);
        }
        // The next tag, as wide as the others, would not have fitted.
        int next = layout.getChildAt(shown - 1).getMeasuredWidth();
        assertTrue(used + next > width);
    }
}
