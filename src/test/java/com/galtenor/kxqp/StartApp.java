package com.galtenor.kxqp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.game.collection.CollectionTestSupport;
import com.galtenor.game.collection.R;
import com.galtenor.game.collection.detail.ActivityCollectionDetail;
import com.galtenor.game.collection.router.impl.ICollectionRouterImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The host's part of starting the app (README): Robolectric creates the manifest's application,
 * the launcher intent brings up its activity, and what shows is saved as a PNG and its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted, with an sdcard directory, before the app starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity is loaded by name. asSubclass throws if it is not an Activity, and
        // a package with no launcher intent fails here.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Runs work posted during startup so the capture shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        show("launch", activity);

        // -Dcollection=ID: the base app opens that collection through the module's router; the
        // collection server (stubs/collection-server) must be running.
        String collection = System.getProperty("collection");
        if (collection != null) {
            // A non-numeric -Dcollection throws NumberFormatException.
            new ICollectionRouterImpl().invokeCollectionDetail(activity, Integer.parseInt(collection));
            // The router only starts an intent, so the detail activity is built here from it.
            final Activity detail = Robolectric.buildActivity(ActivityCollectionDetail.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            CollectionTestSupport.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ((TextView) detail.findViewById(R.id.tv_name)).getText().length() > 0;
                }
            });
            // 40 rounds of 50ms give about two seconds of real time for the images to arrive.
            for (int i = 0; i < 40; i++) {
                // lets the images that Glide fetches from the server arrive
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            show("collection", detail);
        }
    }

    /** Saves target/start/NAME.png of the activity with any dialog on top, and prints the texts shown. */
    public static void show(String name, Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Fixed 720x1280 capture, whatever the device configuration.
        int width = 720;
        int height = 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new bitmap is transparent, so it gets a white background under the window.
        canvas.drawColor(Color.WHITE);
        draw(decor, canvas, width, height);
        System.out.println("== " + name + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, and only one still showing is drawn.
        if (dialog != null && dialog.isShowing()) {
            // Black at alpha 0x99, about 60%, dims the activity behind the dialog.
            canvas.drawColor(0x99000000);
            View dialogDecor = dialog.getWindow().getDecorView();
            // The dialog is 90% of the width, 648px, and at most the full height. Shifting it by
            // width/20, 36px, centres it: (720 - 648) / 2.
            dialogDecor.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            dialogDecor.layout(0, 0, dialogDecor.getMeasuredWidth(), dialogDecor.getMeasuredHeight());
            // save and restore keep the translation from reaching later drawing.
            canvas.save();
            canvas.translate(width / 20f, (height - dialogDecor.getMeasuredHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
            System.out.println("-- dialog:");
            printTexts(dialogDecor);
        }
        File out = new File("target/start/" + name + ".png");
        // The folder is relative to the working directory and is created if missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + out.getAbsolutePath());
    }

    private static void draw(View view, Canvas canvas, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
