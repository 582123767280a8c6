package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galtenor.kxqp.app.assist.AssistantActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensCloseTest {

    @Test
    public void progressClosesOnLocalFinishBroadcast() {
        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        // An unrelated action must leave the screen open, so the receiver's filter is being
        // tested.
        manager.sendBroadcast(new Intent("assistant.action.other"));
        // LocalBroadcastManager delivers through a main-thread handler; nothing arrives until the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        manager.sendBroadcast(new Intent("assistant.action.finish.self"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void assistantFinishesAsSoonAsItOpens() {
        // Only create() runs, so the activity must already be finishing in onCreate.
        assertTrue(Robolectric.buildActivity(AssistantActivity.class).create().get().isFinishing());
    }
}
