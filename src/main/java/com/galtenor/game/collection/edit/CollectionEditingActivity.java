package com.galtenor.game.collection.edit;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.game.collection.R;
import com.galtenor.game.collection.base.BaseActivity;
import com.galtenor.game.collection.base.BasePresenter;

/**
 * A screen that changes the collection of its "cid" extra: a title bar with back, the collection
 * loaded on open, and a save button; a saved change closes it with RESULT_OK.
 */
public abstract class CollectionEditingActivity extends BaseActivity implements CollectionEditPresenter.EditView {
    protected long collectionId;

    /** The title bar's text. */
    protected abstract int getTitleId();

    /** Sends the change. */
    protected abstract void save();

    @Override
    public BasePresenter createPresenter() {
        return new CollectionEditPresenter(context, this);
    }

    @Override
    protected void initViews() {
        // The layout must hold iv_back, btn_save and tv_title. Subclasses call this first and then
        // find their own views.
        View back = findViewById(R.id.iv_back);
        View save = findViewById(R.id.btn_save);
        // The tags tell the two buttons apart in singleClick; these are the only views given this
        // listener.
        back.setTag(0);
        save.setTag(1);
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(getTitleId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields -1. Any id of 0 or less closes the screen before anything loads,
        // so save only ever runs with a positive id.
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
        // Tag 0 is back. Every other tag, here only the save button's 1, saves.
        if ((int) view.getTag() == 0) {
            finish();
        } else {
            save();
        }
    }

    @Override
    public void onSaveResult(boolean success) {
        if (success) {
            Toast.makeText(context, R.string.collection_edit_success, Toast.LENGTH_SHORT).show();
            // RESULT_OK is set only on a successful save. A failed save keeps the screen open to
            // try again.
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
