package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.mibelor.dialog.CommonDialog;
import com.mibelor.gspace.b32.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launch64ActivityTest {
    private static final String BASE = "com.mibelor.gspace";
    private Application app;
    private File external;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        external = ShadowEnvironment.addExternalDir("sdcard");
        // Each test starts with no obb entry; deleteQuietly does not fail when the path is absent.
        org.apache.commons.io.FileUtils.deleteQuietly(new File(external, "Android/obb"));
    }

    /** A plain file where the obb folder should be lists as null, as an unreadable folder does. */
    private void blockObb() throws Exception {
        File obb = new File(external, "Android/obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
    }

    private Launch64Activity launch(Intent intent) {
        Launch64Activity activity = Robolectric.buildActivity(Launch64Activity.class, intent).setup().get();
        // Runs work posted to the main thread, such as dialogs and launches, before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Gives BASE a launcher activity; tests that skip this see no base app.
     */
    private void installBaseApp() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(BASE, BASE + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void unreadableObbShowsDialogWhoseLeftButtonLaunches() throws Exception {
        blockObb();
        installBaseApp();

        Launch64Activity activity = launch(launcherIntent());
        // The obb dialog is found by its fragment tag "ObbPermissionDialog".
        CommonDialog dialog = (CommonDialog) activity.getSupportFragmentManager().findFragmentByTag("ObbPermissionDialog");
        assertTrue(dialog.getDialog().isShowing());
        // Nothing may launch while the obb dialog is up.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // The left button continues: BASE starts and the activity finishes.
        dialog.getView().findViewById(R.id.btn_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BASE, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOnTheObbDialogWithoutBaseAppKeepsTheDownloadNoticeUp() throws Exception {
        blockObb();

        Launch64Activity activity = launch(launcherIntent());
        CommonDialog dialog = (CommonDialog) activity.getSupportFragmentManager().findFragmentByTag("ObbPermissionDialog");
        // The same left button, with no base app, leads to the download notice instead of a
        // launch.
        dialog.getView().findViewById(R.id.btn_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // The notice is identified by its right button's text.
        assertEquals(app.getString(R.string.b64_download), ((android.widget.TextView) notice.findViewById(R.id.tv_right)).getText().toString());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void readableObbWithBaseAppStartsItAtOnce() {
        installBaseApp();
        Launch64Activity activity = launch(launcherIntent());
        assertEquals(BASE, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBaseAppTheDownloadNoticeOpensTheMarket() {
        Launch64Activity activity = launch(launcherIntent());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.tv_right).performClick();
        // The right button of the notice first tries the market link for BASE.
        assertEquals(Uri.parse("market://details?id=" + BASE), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void withoutMarketTheNoticeOpensTheWebsite() {
        Uri website = Uri.parse("https://www.appsite.example/");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // The browser is registered only for the website, so the market intent resolves to
        // nothing.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, website), browser);
        // With checked activities, starting an unresolvable intent throws, which makes the notice
        // fall back to the website.
        shadowOf(app).checkActivities(true);

        Launch64Activity activity = launch(launcherIntent());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        assertEquals(website, shadowOf(activity).getNextStartedActivity().getData());

        // From the application's context, as the collection module may call it, it opens in a new task.
        com.galtenor.kxqp.dialog.AppMarketUtil.openMarket(app, BASE);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(website, opened.getData());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void lauchFalseFinishesAtOnce() {
        // With "lauch" false the activity finishes without any dialog.
        Launch64Activity activity = launch(launcherIntent().putExtra("lauch", false));
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
