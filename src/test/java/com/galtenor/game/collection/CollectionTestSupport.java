package com.galtenor.game.collection;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.collectionserver.CollectionServer;

import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

/** Test helpers: the collection server stand-in on the app's setting, sign-in, and waiting for answers. */
public final class CollectionTestSupport {

    private CollectionTestSupport() {
    }

    /**
     * Each call builds a new server from the seed, so every test starts from the same data.
     */
    public static CollectionServer startServer(Context context) throws Exception {
        // Listens on the port of the app's configured server URL, so the app reaches it without
        // any change.
        int port = Uri.parse(context.getString(R.string.collection_server_url)).getPort();
        // The path is relative to the working directory of the test run.
        return new CollectionServer(Paths.get("stubs/collection-server/seed.txt")).start(port);
    }

    /** What the base app's sign-in leaves behind. */
    public static void signIn(Context context, long userId) {
        // commit() writes synchronously, so the next screen sees the user straight away.
        context.getSharedPreferences("collection_user", Context.MODE_PRIVATE).edit().putLong("user_id", userId).commit();
    }

    /** Runs the main looper until condition holds (server answers arrive there). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 10ms each, about five seconds plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            // Posted answers only run when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    public static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Lays a list out tall enough for every row to have its view. */
    public static View row(RecyclerView list, int position) {
        // 20000px high, so every row in these lists is laid out and has a holder. A row past that
        // gives null, and this call fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first view under root whose text is text. */
    public static View withText(View root, String text) {
        // contentEquals, because getText returns a CharSequence that may be spanned.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Searches depth first, in child order.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
