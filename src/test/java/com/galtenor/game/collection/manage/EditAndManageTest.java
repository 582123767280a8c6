package com.galtenor.game.collection.manage;

import static com.galtenor.game.collection.CollectionTestSupport.await;
import static com.galtenor.game.collection.CollectionTestSupport.awaitToast;
import static com.galtenor.game.collection.CollectionTestSupport.row;
import static com.galtenor.game.collection.CollectionTestSupport.signIn;
import static com.galtenor.game.collection.CollectionTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.collectionserver.CollectionServer;
import com.galtenor.game.collection.CollectionTestSupport;
import com.galtenor.game.collection.R;
import com.galtenor.game.collection.detail.ActivityCollectionDetail;
import com.galtenor.game.collection.edit.ActivityCollectionEdit;
import com.galtenor.game.collection.widgets.DragRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Edit and manage, each started from the detail screen's options menu by the collection's owner. */
@RunWith(RobolectricTestRunner.class)
public class EditAndManageTest {
    private Application app;
    private CollectionServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = CollectionTestSupport.startServer(app);
        signIn(app, 1001);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits for more than five rows, since later checks read rows 1 and 2 of this list.
     */
    private ActivityCollectionDetail openDetail() throws Exception {
        final ActivityCollectionDetail detail = Robolectric.buildActivity(ActivityCollectionDetail.class,
                new Intent(app, ActivityCollectionDetail.class).putExtra("cid", 1L)).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) detail.findViewById(R.id.rv_collection)).getAdapter().getItemCount() > 5;
            }
        });
        return detail;
    }

    /**
     * The popup entry is found by its label. The intent it starts is returned, not launched,
     * because Robolectric only records started activities.
     */
    private Intent fromOptions(Activity detail, int item) {
        detail.findViewById(R.id.iv_options).performClick();
        withText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(item)).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void editRenamesTheCollectionAndRefusesAnEmptyName() throws Exception {
        Intent intent = fromOptions(openDetail(), R.string.collection_detail_edit);
        final ActivityCollectionEdit edit = Robolectric.buildActivity(ActivityCollectionEdit.class, intent).setup().get();
        final TextView name = edit.findViewById(R.id.edt_name);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Weekend Picks".equals(name.getText().toString());
            }
        });

        // A name of only spaces counts as empty. The save is refused and the screen stays open.
        name.setText("  ");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.collection_edit_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        name.setText("Rainy Day Picks");
        edit.findViewById(R.id.btn_save).performClick();
        awaitToast(app.getString(R.string.collection_edit_success));
        assertTrue(edit.isFinishing());
        // A fresh detail screen reads the collection again, so the new name shows it was saved.
        assertEquals("Rainy Day Picks", ((TextView) openDetail().findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void manageDragsTheFirstGameBehindTheSecondAndSavesTheOrder() throws Exception {
        Intent intent = fromOptions(openDetail(), R.string.collection_detail_manage);
        final ActivityCollectionGameManage manage = Robolectric.buildActivity(ActivityCollectionGameManage.class, intent).setup().get();
        final DragRecyclerView games = manage.findViewById(R.id.rv_games);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return games.getAdapter().getItemCount() == 3;
            }
        });
        // Runs pending main-thread work so the rows at positions 0 and 1 exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View first = games.getLayoutManager().findViewByPosition(0);
        View second = games.getLayoutManager().findViewByPosition(1);
        // Must return true, meaning the long press was taken as the start of a drag.
        assertTrue(first.performLongClick());
        long now = SystemClock.uptimeMillis();
        // The drop point is the centre of the second row.
        float x = second.getLeft() + second.getWidth() / 2f;
        float y = second.getTop() + second.getHeight() / 2f;
        // Events go straight to the list's onTouchEvent. They share the down time, and the release
        // is stamped 600ms later to match the idle between them.
        games.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        games.onTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Dropping the first game on the second swaps them.
        assertEquals("Puzzle Garden", ((TextView) row(games, 0).findViewById(R.id.tv_game_name)).getText().toString());
        assertEquals("Street Racing", ((TextView) row(games, 1).findViewById(R.id.tv_game_name)).getText().toString());

        // A drag that the system cancels takes its image away, as a release does.
        org.robolectric.shadows.ShadowWindowManagerImpl windows =
                org.robolectric.shadow.api.Shadow.extract(manage.getSystemService(android.content.Context.WINDOW_SERVICE));
        // Counts the windows first rather than assuming none, so only the drag image's own window
        // is measured.
        int shown = windows.getViews().size();
        assertTrue(games.getLayoutManager().findViewByPosition(0).performLongClick());
        assertEquals(shown + 1, windows.getViews().size());
        games.onTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_CANCEL, x, y, 0));
        assertEquals(shown, windows.getViews().size());

        // Saved after the cancelled drag, which must leave the swapped order as it was.
        manage.findViewById(R.id.btn_save).performClick();
        awaitToast(app.getString(R.string.collection_edit_success));
        // RESULT_OK tells the detail screen that the order changed.
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        RecyclerView detailList = openDetail().findViewById(R.id.rv_collection);
        // In the detail list the games start at row 1, so the swapped pair sits at rows 1 and 2.
        assertEquals("Puzzle Garden", ((TextView) row(detailList, 1).findViewById(R.id.tv_game_name)).getText().toString());
        assertEquals("Street Racing", ((TextView) row(detailList, 2).findViewById(R.id.tv_game_name)).getText().toString());
    }
}
