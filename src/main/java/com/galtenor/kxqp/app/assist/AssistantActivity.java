package com.galtenor.kxqp.app.assist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AssistantActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("AssistantActivity", "onCreate");
		finishActivity();
	}

	private void finishActivity() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("AssistantActivity", "onResume");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("AssistantActivity", "onNewIntent");
		finishActivity();
	}
}
