package com.galtenor.game.collection.dialog;

import static com.galtenor.game.collection.CollectionTestSupport.await;
import static com.galtenor.game.collection.CollectionTestSupport.awaitToast;
import static com.galtenor.game.collection.CollectionTestSupport.row;
import static com.galtenor.game.collection.CollectionTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.collectionserver.CollectionServer;
import com.galtenor.game.collection.CollectionTestSupport;
import com.galtenor.game.collection.R;
import com.galtenor.game.collection.router.impl.ICollectionRouterImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Each test starts its own collection server and stops it afterwards, so one test's additions
 * never reach the next.
 */
@RunWith(RobolectricTestRunner.class)
public class Add2CollectionDialogTest {
    private Application app;
    private CollectionServer server;
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = CollectionTestSupport.startServer(app);
        caller = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the dialog for gameId through the router and taps the user's collection named name. */
    private Dialog addTo(long gameId, String name) throws Exception {
        // The router builds and shows the dialog, so the shadow's latest dialog is the one it just
        // opened.
        new ICollectionRouterImpl().invokeAdd2CollectionDialog(caller, gameId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        final RecyclerView list = dialog.findViewById(R.id.rv_collections);
        // Waits for exactly two rows, the count the loop below walks.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        for (int i = 0; i < 2; i++) {
            TextView collection = (TextView) row(list, i);
            // If no row carries the name, nothing is clicked and the dialog comes back untouched.
            if (name.contentEquals(collection.getText())) {
                collection.performClick();
            }
        }
        return dialog;
    }

    @Test
    public void addsAGameTheCollectionLacksThenSaysAHeldOneIsThere() throws Exception {
        signIn(app, 1001);
        Dialog dialog = addTo(15, "Weekend Picks");
        awaitToast(app.getString(R.string.collection_search_add_game_success));
        assertFalse(dialog.isShowing());

        // Game 12 is already in the collection, so this opens a fresh dialog that must answer
        // "already added".
        Dialog held = addTo(12, "Weekend Picks");
        awaitToast(app.getString(R.string.collection_search_add_game_already_added));
        // Offered less than its 300dp, as with the keyboard up, the list keeps within that height.
        RecyclerView list = held.findViewById(R.id.rv_collections);
        // The list is offered 20px at most, well under its 300dp cap, and must take no more.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.AT_MOST));
        assertEquals(20, list.getMeasuredHeight());
    }

    @Test
    public void signedOutAsksForLoginAndShowsNoDialog() {
        new ICollectionRouterImpl().invokeAdd2CollectionDialog(caller, 15);
        assertEquals(app.getString(R.string.collection_please_login), ShadowToast.getTextOfLatestToast());
        // Signed out, the router stops at the login toast before building any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
