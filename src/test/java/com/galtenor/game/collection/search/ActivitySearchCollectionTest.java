package com.galtenor.game.collection.search;

import static com.galtenor.game.collection.CollectionTestSupport.await;
import static com.galtenor.game.collection.CollectionTestSupport.awaitToast;
import static com.galtenor.game.collection.CollectionTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galtenor.collectionserver.CollectionServer;
import com.galtenor.game.collection.CollectionTestSupport;
import com.galtenor.game.collection.R;
import com.galtenor.game.collection.bus.EventBusHelper;
import com.galtenor.game.collection.event.AddGameEvent;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ActivitySearchCollectionTest {
    private Application app;
    private CollectionServer server;
    private ActivitySearchCollection activity;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<AddGameEvent> added = new ArrayList<>();

    @Subscribe
    public void onAddGame(AddGameEvent event) {
        added.add(event);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = CollectionTestSupport.startServer(app);
        signIn(app, 1001);
        // Registered on the shared bus after the server is up. It is unregistered first in
        // tearDown so old instances stop collecting events.
        EventBusHelper.getInstance().register(this);
    }

    @After
    public void tearDown() {
        EventBusHelper.getInstance().unregister(this);
        server.stop();
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(ActivitySearchCollection.class, intent).setup().get();
    }

    /**
     * Waits for exactly expected results. A keyword matching a different number of games keeps
     * this waiting.
     */
    private ListView search(String keyword, final int expected) throws Exception {
        ((TextView) activity.findViewById(R.id.edt_input)).setText(keyword);
        activity.findViewById(R.id.iv_search).performClick();
        final ListView results = activity.findViewById(R.id.lv_result);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getCount() == expected;
            }
        });
        return results;
    }

    /**
     * getView with no recycled view builds a row for item i, so clicking its button runs the
     * adapter's add handler. Throws if no result has that name.
     */
    private void add(ListView results, String name) {
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            android.view.View row = results.getAdapter().getView(i, null, results);
            if (name.contentEquals(((TextView) row.findViewById(R.id.tv_game_name)).getText())) {
                row.findViewById(R.id.btn_add).performClick();
                return;
            }
        }
        throw new AssertionError("no result " + name);
    }

    @Test
    public void addsAMatchingGameOnceAndSetsResultOk() throws Exception {
        open(new Intent(app, ActivitySearchCollection.class).putExtra("cid", 1L));
        // Upper-case "RACING" finds both racing games, so matching ignores case.
        ListView results = search("RACING", 2);

        add(results, "Kart Racing");
        awaitToast(app.getString(R.string.collection_search_add_game_success));
        assertEquals(1, added.size());
        // Only the newly added game, 14, raises an event.
        assertEquals(14L, added.get(0).gameId);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // This game is already in collection 1. It gets the "already added" toast and raises no
        // event, so the count stays 1.
        add(results, "Street Racing");
        awaitToast(app.getString(R.string.collection_search_add_game_already_added));
        assertEquals(1, added.size());
    }

    @Test
    public void historyListsEarlierKeywordsAndSearchesThemAgain() throws Exception {
        open(new Intent(app, ActivitySearchCollection.class).putExtra("cid", 1L));
        search("chess", 1);
        search("puzzle", 1);
        ((ViewPager) activity.findViewById(R.id.vp_content)).setCurrentItem(0);
        ListView history = activity.findViewById(R.id.lv_history);
        assertEquals(2, history.getAdapter().getCount());
        // The newest keyword comes first.
        assertEquals("puzzle", history.getAdapter().getItem(0));

        // Leaving and reopening builds a new activity. The history must still list both keywords,
        // so it outlives the screen.
        activity.findViewById(R.id.iv_back).performClick();
        open(new Intent(app, ActivitySearchCollection.class).putExtra("cid", 1L));
        history = activity.findViewById(R.id.lv_history);
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("puzzle", history.getAdapter().getItem(0));

        // Position 1 is the older keyword, "chess". Tapping it refills the input and searches
        // again.
        history.performItemClick(null, 1, 1);
        final ListView results = activity.findViewById(R.id.lv_result);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getCount() == 1;
            }
        });
        assertEquals("chess", ((TextView) activity.findViewById(R.id.edt_input)).getText().toString());
        assertEquals("Chess Master", ((com.galtenor.game.collection.bean.GameItem) results.getAdapter().getItem(0)).name);
    }

    @Test
    public void emptyKeywordAndMissingCollectionAreRefused() {
        open(new Intent(app, ActivitySearchCollection.class).putExtra("cid", 1L));
        activity.findViewById(R.id.iv_search).performClick();
        // The empty-keyword toast is a fixed string, not a resource, so it is compared as written.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

        // Without a cid extra the screen shows the "not exists" toast and finishes.
        open(new Intent(app, ActivitySearchCollection.class));
        assertEquals(app.getString(R.string.collection_search_collection_not_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
