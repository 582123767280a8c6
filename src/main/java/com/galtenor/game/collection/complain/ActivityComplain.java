/*
 * Shows a screen for filing a complaint about a collection, and optionally about one comment in
 * it. The user picks a reason from a list, may add extra text, and submits; the presenter sends
 * the complaint and reports back. The start method packs the collection id and the comment into an
 * Intent, and initData reads them back under the same keys. Clicks are routed by integer view
 * tags, and the presenter answers through showReasons and onComplainResult.
 */
package com.galtenor.game.collection.complain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelor.glide.GlideRequestBuilder;
import com.galtenor.game.collection.R;
import com.galtenor.game.collection.base.BasePresenter;
import com.galtenor.game.collection.bean.CommentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 投诉界面
 */
public class ActivityComplain extends com.galtenor.game.collection.base.BaseActivity implements ComplainContract.ComplainView {
    private ImageView ivBack;
    private TextView tvTitle;
    private ViewGroup layoutComment;
    private ImageView ivPortrait;
    private TextView tvName;
    private TextView tvContent;
    private ListView lvComplainType;
    private ViewGroup layoutTypes;
    private EditText edtExtra;
    private Button btnSubmit;
    /**
     * Read from the Intent in initData; a value of zero or less closes the screen at once.
     */
    private long collectionId;
    /**
     * May be null; the comment preview is then hidden and submitComplaint sends -1 as the comment
     * id.
     */
    private CommentInfo comment;
    private ComplainAdapter adapter;

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.collection_activity_comment_complaint;
    }

    @Override
    public void singleClick(View v) {
        // Tags are set in initViews: 0 for the back icon and 1 for the submit button. Any other
        // tag falls through the switch and does nothing.
        int tag = (Integer) v.getTag();
        switch (tag) {
            case 0:
                finish();
                break;
            case 1:
                submitComplaint();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs after super.onCreate and assumes the views and adapter are already
        // assigned, because it fills the preview and triggers showReasons.
        initData();
    }

    /**
     * 跳转此页
     * @param collectionId 集合号
     * @param comment 评论信息
     */
    public static void start(Context context, long collectionId, CommentInfo comment) {
        Intent intent = new Intent(context, ActivityComplain.class);
        // These keys must match the ones initData reads, or the id falls back to 0 and the screen
        // closes.
        intent.putExtra("KEY_CID", collectionId);
        intent.putExtra("KEY_COMMENT", comment);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        layoutComment = findViewById(R.id.layout_comment_content);
        ivPortrait = findViewById(R.id.iv_portrait);
        tvName = findViewById(R.id.tv_name);
        tvContent = findViewById(R.id.tv_content);
        lvComplainType = findViewById(R.id.lv_complain_type);
        layoutTypes = findViewById(R.id.layout_types);
        edtExtra = findViewById(R.id.edt_extra);
        btnSubmit = findViewById(R.id.btn_submit);
        // These tags are what singleClick switches on, so they must stay in step with its cases.
        ivBack.setTag(0);
        btnSubmit.setTag(1);
        ivBack.setOnClickListener(this);
        tvTitle.setText(R.string.collection_complaint_title);
        btnSubmit.setOnClickListener(this);

        // The list starts with three default reasons from resources, so there is a choice even
        // before the presenter's reasons arrive through showReasons.
        adapter = new ComplainAdapter(context, new ArrayList<String>() {
            {
                add(getString(R.string.collection_complaint_reason_default_1));
                add(getString(R.string.collection_complaint_reason_default_2));
                add(getString(R.string.collection_complaint_reason_default_3));
            }
        });
        lvComplainType.setAdapter(adapter);
        lvComplainType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen row is kept only in the adapter; submitComplaint reads it back from
                // there.
                adapter.setSelectedPosition(position);
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // A missing extra yields 0, which fails the check below.
        collectionId = getIntent().getLongExtra("KEY_CID", 0L);
        comment = getIntent().getParcelableExtra("KEY_COMMENT");
        if (collectionId <= 0) {
            Toast.makeText(context, "cannot find collection nbox", Toast.LENGTH_SHORT).show();
            finish();
            // Returning here keeps loadReasons from running on a screen that is already finishing.
            return;
        }

        if (comment != null) {
            GlideRequestBuilder.with(context)
                    .load(comment.avatarUrl)
                    .circleCrop()
                    .into(ivPortrait);

            tvName.setText(comment.userName);
            tvContent.setText(comment.content);
        } else {
            // With no comment, the whole preview block is removed from the layout.
            layoutComment.setVisibility(View.GONE);
        }

        ((ComplainContract.Presenter) presenter).loadReasons();
    }

    public ComplainPresenter newPresenter() {
        return new ComplainPresenter(context, this);
    }

    /**
     * 提交投诉
     */
    private void submitComplaint() {
        // An index below zero, or at or past getCount (for example 3 with only the three default
        // reasons), counts as no choice. Otherwise the reason text at that index is sent along
        // with the collection id, the comment id or -1, and the extra text.
        if (adapter.getSelectedPosition() < 0 || adapter.getSelectedPosition() >= adapter.getCount()) {
            Toast.makeText(context, R.string.collection_complaint_select_reason, Toast.LENGTH_SHORT).show();
            return;
        }

        ((ComplainContract.Presenter) presenter).complain(collectionId, comment == null ? -1 : comment.id, (String) adapter.getItem(adapter.getSelectedPosition()), edtExtra.getText().toString());
    }

    @Override
    public void showReasons(List<String> reasons) {
        // Replaces whatever rows the adapter held, including the defaults.
        adapter.setData(reasons);
    }

    @Override
    public void onComplainResult(boolean success) {
        // On success the screen closes; on failure it stays open, so the chosen reason and typed
        // text remain for another try.
        if (success) {
            Toast.makeText(context, R.string.collection_complaint_success, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // 如果失败，则弹出一个提示框。
            Toast.makeText(context, R.string.collection_complaint_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // Activity 配置

    @Override
    public boolean isTitleVisible() {
        // Keeps the title bar visible, since it shows the title text set in initViews.
        return true;
    }

    @Override
    public boolean isLoginRequired() {
        // The screen can be opened without a signed-in user.
        return false;
    }
}
