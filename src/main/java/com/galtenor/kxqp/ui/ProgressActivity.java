/*
 * Shows a progress layout stretched to the full window and aligned to the bottom, and stays until
 * a local broadcast with action "assistant.action.finish.self" arrives through this process's
 * LocalBroadcastManager. The receiver is registered in onCreate and unregistered in onDestroy, so
 * it listens only while the activity exists.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mibelor.gspace.b32.R;

public class ProgressActivity extends Activity {

    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again, although the registered filter only lets that action
            // through.
            if ("assistant.action.finish.self".equals(intent.getAction())) {
                finish();
            }
        }
    };

    // region Activity onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ProgressActivity", String.format("ProgressActivity/onCreate:thread(%s)",
                Thread.currentThread().getName()));
        setContentView(R.layout.progress_activity);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.BOTTOM);

        IntentFilter intentFilter = new IntentFilter("assistant.action.finish.self");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, intentFilter);
    }
    // endregion Activity onCreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ProgressActivity", String.format("ProgressActivity/onDestroy:thread(%s)",
                Thread.currentThread().getName()));
        // Unregisters the same receiver instance registered in onCreate, so the manager no longer
        // holds a reference to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }
}
