package com.galtenor.game.collection.edit;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.galtenor.game.collection.R;
import com.galtenor.game.collection.bean.CollectionInfo;

/**
 * Edits a collection's name and introduction.
 */
public class ActivityCollectionEdit extends CollectionEditingActivity {
    private EditText nameEdit;
    private EditText introductionEdit;

    /**
     * Started without a request code, so the RESULT_OK set after a save reaches no caller.
     */
    public static void start(Activity activity, long collectionId) {
        Intent intent = new Intent(activity, ActivityCollectionEdit.class);
        intent.putExtra("cid", collectionId);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.collection_activity_collection_edit;
    }

    @Override
    protected int getTitleId() {
        return R.string.collection_detail_edit;
    }

    @Override
    protected void initViews() {
        super.initViews();
        nameEdit = findViewById(R.id.edt_name);
        introductionEdit = findViewById(R.id.edt_introduction);
    }

    /** An empty name is refused and nothing is sent. */
    @Override
    protected void save() {
        // The name is trimmed, so a name of only spaces counts as empty. The introduction goes out
        // as typed and may be empty.
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(context, R.string.collection_edit_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        ((CollectionEditPresenter) presenter).save(collectionId, name, introductionEdit.getText().toString());
    }

    @Override
    public void onCollectionLoaded(boolean success, CollectionInfo info) {
        // On a failed load the fields keep what they had, and save still sends them.
        if (success) {
            nameEdit.setText(info.name);
            introductionEdit.setText(info.introduction);
        } else {
            Toast.makeText(context, R.string.collection_detail_fetch_info_error, Toast.LENGTH_SHORT).show();
        }
    }
}
