package com.galtenor.game.collection.detail;

import static com.galtenor.game.collection.CollectionTestSupport.await;
import static com.galtenor.game.collection.CollectionTestSupport.awaitToast;
import static com.galtenor.game.collection.CollectionTestSupport.row;
import static com.galtenor.game.collection.CollectionTestSupport.signIn;
import static com.galtenor.game.collection.CollectionTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.collectionserver.CollectionServer;
import com.galtenor.game.collection.CollectionTestSupport;
import com.galtenor.game.collection.R;
import com.galtenor.game.collection.router.impl.ICollectionRouterImpl;
import com.galtenor.kxqp.threadpool.SerialThreadPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CollectionDetailTest {
    private Application app;
    private CollectionServer server;
    private ActivityCollectionDetail activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a new server built from the seed.
        server = CollectionTestSupport.startServer(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // Glide is one per process; the next test's app gets its own.
        com.bumptech.glide.Glide.tearDown();
    }

    /** Opens collection cid as the base app's screen does, through the router, and waits for its comments. */
    private void open(int cid) throws Exception {
        start(cid);
        // Only collection 1 has comments. More than 5 items means the first page has arrived,
        // since the header, 3 games and footer make 5.
        if (cid == 1) {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getAdapter().getItemCount() > 5;
                }
            });
        }
    }

    private void start(int cid) {
        // The router is given a bare activity; the intent it starts is taken from it and launched
        // here.
        Activity caller = Robolectric.setupActivity(Activity.class);
        new ICollectionRouterImpl().invokeCollectionDetail(caller, cid);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        activity = Robolectric.buildActivity(ActivityCollectionDetail.class, intent).setup().get();
        list = activity.findViewById(R.id.rv_collection);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void awaitCount(final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        });
    }

    @Test
    public void routerOpensHeaderGamesAndPagedComments() throws Exception {
        open(1);
        assertEquals("Weekend Picks", text(R.id.tv_name));
        assertEquals("Alice", text(R.id.tv_nickname));
        assertEquals("Games for a slow weekend", text(R.id.tv_introduction));
        // tv_comment shows the number of comments, 12 in the seed.
        assertEquals("12", text(R.id.tv_comment));
        // With no likes, the label shows the word instead of 0.
        assertEquals(app.getString(R.string.collection_detail_like), text(R.id.tv_like));
        // header, 3 games, the first 10 comments (newest first), footer
        assertEquals(15, list.getAdapter().getItemCount());
        // Row 1 is the first game, just below the header.
        assertEquals("Street Racing", ((TextView) row(list, 1).findViewById(R.id.tv_game_name)).getText().toString());
        // Row 4 is the first comment, after the header and 3 games.
        assertEquals("Comment number 12", ((TextView) row(list, 4).findViewById(R.id.tv_content)).getText().toString());

        // Tapping the footer asks for the next page.
        row(list, 14).performClick();
        // 12 comments come as 10 and then 2, so 15 items become 17.
        awaitCount(17);
        assertEquals("Love the puzzle one", ((TextView) row(list, 14).findViewById(R.id.tv_content)).getText().toString());
        // Once all 12 are shown, the footer says there are no more.
        assertEquals(app.getString(R.string.collection_detail_no_more),
                ((TextView) row(list, 16).findViewById(R.id.tv_footer)).getText().toString());
        // The blurred header image arrives through Glide.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((android.widget.ImageView) activity.findViewById(R.id.iv_blur)).getDrawable() != null;
            }
        });
        // Glide runs with the app's GlideConfig: its disk cache lives under the files folder.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new java.io.File(app.getFilesDir(), "image_manager_disk_cache").isDirectory();
            }
        });
    }

    @Test
    public void retryAfterAFailedFirstPageOfCommentsAsksForTheFirstPage() throws Exception {
        // Requests run one by one on the serial worker: held until the details are asked for, the
        // server then goes down after the details and before the comments.
        final CountDownLatch held = new CountDownLatch(1);
        // Holds the serial worker, so whatever start queues waits behind this task.
        SerialThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        start(1);
        // Queued after what start has asked for.
        SerialThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        });
        // Frees the worker; the queued tasks now run in order.
        held.countDown();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 5 items are the header, 3 games and a footer with no comments.
                View footer = list.getAdapter().getItemCount() == 5 ? row(list, 4) : null;
                return footer != null && app.getString(R.string.collection_detail_load_failed)
                        .equals(((TextView) footer.findViewById(R.id.tv_footer)).getText().toString());
            }
        });
        // Back up again for the retry.
        server = CollectionTestSupport.startServer(app);

        // Tapping the failed footer retries. 15 items means the first page came back, not the
        // second.
        row(list, 4).performClick();
        awaitCount(15);
        assertEquals("Comment number 12", ((TextView) row(list, 4).findViewById(R.id.tv_content)).getText().toString());
        row(list, 14).performClick();
        awaitCount(17);
        assertEquals("Love the puzzle one", ((TextView) row(list, 14).findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void emptyIntroductionShowsItsTextAndAMissingIdToastsAndCloses() throws Exception {
        open(2);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.collection_detail_introduction_empty).equals(text(R.id.tv_introduction));
            }
        });
        // Opens again with id 0 in the same test.
        open(0);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.collection_detail_cannot_find)));
        assertTrue(activity.isFinishing());
        // Nothing is asked for: once the serial worker is idle, no answer has come back.
        final CountDownLatch idle = new CountDownLatch(1);
        // Queued last, so by the time it runs every earlier request has finished.
        SerialThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                idle.countDown();
            }
        });
        idle.await();
        // Delivers any answers those requests posted before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!ShadowToast.showedToast(app.getString(R.string.collection_detail_fetch_info_error)));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps the row of the popup menu that is showing. */
    private void menu(int text) {
        // The latest popup is the menu that was just opened.
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        withText(popup.getContentView(), app.getString(text)).performClick();
    }

    @Test
    public void signedInReaderLikesOnceFavouritesAndUnfavourites() throws Exception {
        // User 1002 reads collection 1 without owning it; user 1001 is the owner.
        signIn(app, 1002);
        open(1);
        click(R.id.tv_like);
        awaitToast(app.getString(R.string.collection_detail_like_success));
        // The label changes from the word to 1.
        assertEquals("1", text(R.id.tv_like));
        ShadowToast.reset();
        // A second like sends nothing: no toast appears and the count stays at 1.
        click(R.id.tv_like);
        // Leaves time for any answer to arrive before checking that none did.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals("1", text(R.id.tv_like));

        click(R.id.tv_favourite);
        awaitToast(app.getString(R.string.collection_detail_favourite_success));
        assertTrue(activity.findViewById(R.id.tv_favourite).isSelected());
        assertEquals("1", text(R.id.tv_favourite));
        // Tapping again unfavourites, and the label goes back to the word.
        click(R.id.tv_favourite);
        awaitToast(app.getString(R.string.collection_detail_cancel_favourite_success));
        assertTrue(!activity.findViewById(R.id.tv_favourite).isSelected());
        assertEquals(app.getString(R.string.collection_detail_favourite), text(R.id.tv_favourite));
    }

    @Test
    public void commentsAreSentLikedAndDeletedByTheirAuthor() throws Exception {
        signIn(app, 1002);
        open(1);
        click(R.id.tv_comment);
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Empty text is turned down before anything is sent.
        popup.getContentView().findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.collection_detail_comment_content_empty), ShadowToast.getTextOfLatestToast());

        ((TextView) popup.getContentView().findViewById(R.id.edt_comment)).setText("My new comment");
        popup.getContentView().findViewById(R.id.btn_submit).performClick();
        awaitToast(app.getString(R.string.collection_detail_comment_success));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Until the reload answers, row 4 may be the footer, which has no tv_content.
                TextView content = row(list, 4).findViewById(R.id.tv_content);
                return content != null && "My new comment".equals(content.getText().toString());
            }
        });

        // Row 5 is the newest seeded comment, pushed down by the new one.
        final TextView like = row(list, 5).findViewById(R.id.tv_like);
        like.performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(((TextView) row(list, 5).findViewById(R.id.tv_like)).getText().toString());
            }
        });

        // Tapping your own comment offers to delete it.
        row(list, 4).performClick();
        menu(R.string.collection_detail_delete_comment);
        awaitToast(app.getString(R.string.collection_detail_delete_comment_success));
        assertEquals("Comment number 12", ((TextView) row(list, 4).findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void ownerDeletesAGameAndCannotFavouriteOwnCollection() throws Exception {
        signIn(app, 1001);
        open(1);
        // The owner is refused on the spot with a toast, so no waiting is needed.
        click(R.id.tv_favourite);
        assertEquals(app.getString(R.string.collection_detail_cannot_favourite_self_collection), ShadowToast.getTextOfLatestToast());

        click(R.id.iv_options);
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        assertNotNull(withText(menu, app.getString(R.string.collection_detail_edit)));
        assertNotNull(withText(menu, app.getString(R.string.collection_detail_manage)));
        assertNotNull(withText(menu, app.getString(R.string.collection_detail_add_game)));
        // Complain is only offered to someone who is not the owner.
        assertNull(withText(menu, app.getString(R.string.collection_detail_complain)));
        // Dismissed, so the next popup found is the game row's menu.
        shadowOf(app).getLatestPopupWindow().dismiss();
        // More comments are loaded first; the reload after the deletion starts the comments afresh.
        row(list, 14).performClick();
        awaitCount(17);

        // Row 1 is the first game; tapping it opens that game's menu.
        row(list, 1).performClick();
        menu(R.string.collection_detail_delete_game);
        awaitToast(app.getString(R.string.collection_detail_delete_game_success));
        // One game fewer, and comments start again from the first page: 1 + 2 + 10 + 1 = 14.
        awaitCount(14);
        // The second game moves up into row 1.
        assertEquals("Puzzle Garden", ((TextView) row(list, 1).findViewById(R.id.tv_game_name)).getText().toString());
    }

    @Test
    public void shareOpensTheDialogWithTheLinkAndOthersMayComplain() throws Exception {
        signIn(app, 1003);
        open(1);
        click(R.id.tv_share);
        android.app.Dialog share = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        // The link is the share URL with the collection id as its query.
        assertEquals(com.galtenor.game.collection.config.ShareUrls.COLLECTION_SHARE_URL + "?id=1",
                ((TextView) share.findViewById(R.id.tv_share_url)).getText().toString());
        share.dismiss();

        click(R.id.iv_options);
        // Edit is only offered to the owner.
        assertNull(withText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.collection_detail_edit)));
        menu(R.string.collection_detail_complain);
        Intent complain = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.galtenor.game.collection.complain.ActivityComplain", complain.getComponent().getClassName());
        // The id is sent as a long under KEY_CID.
        assertEquals(1L, complain.getLongExtra("KEY_CID", 0));
    }

    @Test
    public void signedOutActionsAskForLogin() throws Exception {
        // No signIn here, so no user is stored.
        open(1);
        String login = app.getString(R.string.collection_please_login);
        click(R.id.tv_like);
        assertEquals(login, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.tv_comment);
        assertEquals(login, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.tv_favourite);
        assertEquals(login, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.iv_options);
        menu(R.string.collection_detail_complain);
        assertEquals(login, ShadowToast.getTextOfLatestToast());
        // Complain needs a login, so no screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installBroadcastMarksAGameAndAddGameResultReloads() throws Exception {
        signIn(app, 1001);
        open(1);
        // The action is the package name with "88" appended; the extra names the package being
        // installed.
        app.sendBroadcast(new Intent(app.getPackageName() + "88").putExtra("installingPackageName", "com.example.puzzle"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Row 2 is the game with that package, while row 1 stays not installed.
        assertEquals(app.getString(R.string.collection_game_installed),
                ((TextView) row(list, 2).findViewById(R.id.tv_game_state)).getText().toString());
        assertEquals(app.getString(R.string.collection_game_not_installed),
                ((TextView) row(list, 1).findViewById(R.id.tv_game_state)).getText().toString());

        click(R.id.iv_options);
        menu(R.string.collection_detail_add_game);
        // Add game opens the search screen, and its intent is used again for the result.
        Intent search = shadowOf(activity).getNextStartedActivity();
        com.galtenor.game.collection.search.ActivitySearchCollection searchScreen =
                Robolectric.buildActivity(com.galtenor.game.collection.search.ActivitySearchCollection.class, search).setup().get();
        ((TextView) searchScreen.findViewById(R.id.edt_input)).setText("farm");
        searchScreen.findViewById(R.id.iv_search).performClick();
        final android.widget.ListView results = searchScreen.findViewById(R.id.lv_result);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getCount() == 1;
            }
        });
        // The row's view is built straight from the adapter, because the list is not laid out.
        results.getAdapter().getView(0, null, results).findViewById(R.id.btn_add).performClick();
        awaitToast(app.getString(R.string.collection_search_add_game_success));

        // RESULT_OK makes the detail screen reload.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, null);
        // One more game, so 15 items become 16.
        awaitCount(16);
        // The new game comes last among the games, in row 4 after the three seeded ones.
        assertEquals("Happy Farm", ((TextView) row(list, 4).findViewById(R.id.tv_game_name)).getText().toString());
    }
}
