package com.galtenor.game.collection.complain;

import static com.galtenor.game.collection.CollectionTestSupport.await;
import static com.galtenor.game.collection.CollectionTestSupport.awaitToast;
import static com.galtenor.game.collection.CollectionTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.collectionserver.CollectionServer;
import com.galtenor.game.collection.CollectionTestSupport;
import com.galtenor.game.collection.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ActivityComplainTest {
    private Application app;
    private CollectionServer server;
    private ActivityComplain activity;
    private ListView reasons;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = CollectionTestSupport.startServer(app);
        // User 1003 is the one who complains, and that id appears in the stored complaint.
        signIn(app, 1003);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(long cid) throws Exception {
        Intent intent = new Intent(app, ActivityComplain.class);
        // A cid of 0 leaves the extra out, so the screen has no collection.
        if (cid > 0) {
            intent.putExtra("KEY_CID", cid);
        }
        activity = Robolectric.buildActivity(ActivityComplain.class, intent).setup().get();
        reasons = activity.findViewById(R.id.lv_complain_type);
    }

    private void awaitServerReasons() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server's first reason replaces the built-in list, so seeing it means the
                // reasons have loaded.
                return "Spam or advertising".equals(reasons.getAdapter().getItem(0));
            }
        });
    }

    @Test
    public void theServersReasonsShowAndAChosenOneIsStored() throws Exception {
        open(1);
        awaitServerReasons();

        // With no reason chosen, submitting only shows a toast; nothing is sent.
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.collection_complaint_select_reason), ShadowToast.getTextOfLatestToast());

        // Position 1 is the second server reason, "Offensive content".
        reasons.performItemClick(null, 1, 1);
        ((TextView) activity.findViewById(R.id.edt_extra)).setText("rude words");
        activity.findViewById(R.id.btn_submit).performClick();
        awaitToast(app.getString(R.string.collection_complaint_success));
        // The stored entry holds collection 1, user 1003, the chosen reason and the extra text.
        assertEquals("[1/-1/1003/Offensive content/rude words]", server.complaints().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheServerDefaultsStayAndAFailureKeepsTheScreenOpen() throws Exception {
        // Stopped before opening, so the request for reasons fails.
        server.stop();
        open(1);
        // Gives the failing request time to answer before the looper runs.
        Thread.sleep(300);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The three built-in reasons are still there.
        assertEquals(3, reasons.getAdapter().getCount());
        assertEquals(app.getString(R.string.collection_complaint_reason_default_1), reasons.getAdapter().getItem(0));
        reasons.performItemClick(null, 0, 0);
        activity.findViewById(R.id.btn_submit).performClick();
        awaitToast(app.getString(R.string.collection_complaint_failed));
        assertFalse(activity.isFinishing());
        // Started again so that tearDown has a running server to stop.
        server = CollectionTestSupport.startServer(app);
    }

    @Test
    public void missingCollectionToastsAndCloses() throws Exception {
        // No request is made, so the toast is already there without waiting.
        open(0);
        assertEquals("cannot find collection nbox", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
