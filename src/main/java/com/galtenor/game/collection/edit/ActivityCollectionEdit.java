package com.galtenor.game.collection.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.game.collection.R;
import com.galtenor.game.collection.base.BaseActivity;
import com.galtenor.game.collection.base.BasePresenter;
import com.galtenor.game.collection.bean.CollectionInfo;

/**
 * Edits a collection's name and introduction.
 */
public class ActivityCollectionEdit extends BaseActivity implements CollectionEditPresenter.EditView {
    private long collectionId;
    private EditText nameEdit;
    private EditText introductionEdit;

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
    public BasePresenter createPresenter() {
        return new CollectionEditPresenter(context, this);
    }

    @Override
    protected void initViews() {
        View back = findViewById(R.id.iv_back);
        View save = findViewById(R.id.btn_save);
        back.setTag(0);
        save.setTag(1);
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.collection_detail_edit);
        nameEdit = findViewById(R.id.edt_name);
        introductionEdit = findViewById(R.id.edt_introduction);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        collectionId = getIntent().getLongExtra("cid", -1L);
        if (collectionId <= 0) {
            Toast.makeText(context, R.string.collection_detail_cannot_find, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((CollectionEditPresenter) presenter).loadCollection(collectionId);
    }

    @Override
    public void singleClick(View view) {
        if ((int) view.getTag() == 0) {
            finish();
            return;
        }
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(context, R.string.collection_edit_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        ((CollectionEditPresenter) presenter).save(collectionId, name, introductionEdit.getText().toString());
    }

    @Override
    public void onCollectionLoaded(boolean success, CollectionInfo info) {
        if (success) {
            nameEdit.setText(info.name);
            introductionEdit.setText(info.introduction);
        } else {
            Toast.makeText(context, R.string.collection_detail_fetch_info_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSaveResult(boolean success) {
        if (success) {
            Toast.makeText(context, R.string.collection_edit_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(context, R.string.collection_edit_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected boolean isTitleBarEnabled() {
        return true;
    }
}
