/*
 * Hosts the game search for one collection. It reads the collection id from the launching intent
 * and builds a two-page pager, with search history first and results second. Typed keywords go to
 * the result page from the search button or the keyboard's search action. requestSearch shows a
 * progress dialog and asks the presenter to search within the collection. The presenter reports
 * back through onAddGameResult and onGameAlreadyAdded. These close the dialog and show a toast. On
 * success they also post an AddGameEvent and set RESULT_OK for the activity that called start.
 */
package com.galtenor.game.collection.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galtenor.game.collection.R;
import com.galtenor.game.collection.base.BaseActivity;
import com.galtenor.game.collection.base.BasePresenter;
import com.galtenor.game.collection.bus.EventBusHelper;
import com.galtenor.game.collection.event.AddGameEvent;
import com.galtenor.game.collection.search.history.SearchHistoryFragment;
import com.galtenor.game.collection.search.result.SearchResultFragment;

import java.util.ArrayList;
import java.util.List;

public class ActivitySearchCollection extends BaseActivity implements SearchContract.SearchView {

    /**
     * Collection being searched; -1 when the intent carries no "cid" extra.
     */
    private long collectionId;

    private ImageView backButton;
    private EditText inputView;
    private ImageView searchButton;

    private ViewPager viewPager;

    /**
     * 搜索历史
     */
    private Fragment historyFragment;
    /**
     * 搜索结果
     */
    private Fragment resultFragment;

    /**
     * Set only by markResultOk, once a game has been added.
     */
    private boolean resultChanged = false;

    @Override
    public BasePresenter createPresenter() {
        return createSearchPresenter();
    }

    /**
     * 发起收藏单游戏搜索页面
     *
     * @param activity     调起activity 对象
     * @param collectionId 收藏单id
     * @param requestCode  请求码
     */
    public static void start(Activity activity, long collectionId, int requestCode) {
        Intent intent = new Intent(activity, ActivitySearchCollection.class);
        // The "cid" key must match the one onCreate reads back.
        intent.putExtra("cid", collectionId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default of -1 marks a missing id. Any negative id shows a toast and finishes before
        // initViewPager, so the pager and its fragments are never created.
        this.collectionId = getIntent().getLongExtra("cid", -1);
        if (collectionId < 0) {
            Toast.makeText(context, R.string.collection_search_collection_not_exists, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        backButton = findViewById(R.id.iv_back);
        inputView = findViewById(R.id.edt_input);
        searchButton = findViewById(R.id.iv_search);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed; returning false for other actions leaves
                // them to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    protected boolean isTitleBarEnabled() {
        return true;
    }

    @Override
    protected boolean isStatusBarTinted() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.collection_activity_search;
    }

    public SearchCollectionPresenter createSearchPresenter() {
        return new SearchCollectionPresenter(context, this);
    }

    @Override
    public void singleClick(View v) {
        if (v.getId() == searchButton.getId()) {
            performSearch();
        } else if (v.getId() == backButton.getId()) {
            // The keyboard is hidden before finishing so it does not stay on screen over the
            // previous activity.
            hideSoftInput(inputView);
            finish();
        }
    }

    /**
     * Empty input only shows a toast. Otherwise the pager switches to the result page at index 1
     * and the keyboard is hidden. The keyword then goes to the result fragment, and the cast holds
     * because initViewPager creates a SearchResultFragment.
     */
    private void performSearch() {
        String kw = inputView.getText().toString();
        if (TextUtils.isEmpty(kw)) {
            Toast.makeText(context, "请输入搜索内容", Toast.LENGTH_SHORT).show();
        } else {
            viewPager.setCurrentItem(1);
            hideSoftInput(inputView);
            ((SearchResultFragment) resultFragment).search(kw);
        }
    }

    /**
     * Shows the progress dialog first, then passes the keyword and page number unchanged to the
     * presenter, together with this screen's collection id.
     */
    public void requestSearch(String kw, int page) {
        showLoading();
        ((SearchCollectionPresenter) presenter).search(collectionId, kw, page);
    }

    public void showLoading() {
        super.showProgressDialog("请稍候...");
    }

    public void hideLoading() {
        super.dismissProgressDialog();
    }

    /**
     * The order in which fragments are added fixes the page indexes: 0 is history and 1 is
     * results, which performSearch depends on.
     */
    private void initViewPager() {
        viewPager = findViewById(R.id.vp_content);

        historyFragment = new SearchHistoryFragment();

        resultFragment = new SearchResultFragment();

        final List<Fragment> fragments = new ArrayList<Fragment>() {
            {
                add(historyFragment);
                add(resultFragment);
            }
        };

        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            // POSITION_NONE: pages are always recreated
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };

        viewPager.setAdapter(adapter);

        // A limit of 1 keeps one page on each side alive, so with only two pages both fragments
        // stay attached while the user switches between them.
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    public void onAddGameResult(boolean ok, String title, long gid) {
        // The progress dialog shown by requestSearch is closed before the outcome is reported.
        dismissProgressDialog();
        if (ok) {
            Toast.makeText(context, R.string.collection_search_add_game_success, Toast.LENGTH_SHORT).show();
            // 通知添加了一个游戏
            EventBusHelper.getInstance().post(new AddGameEvent(collectionId, title, gid));
            markResultOk();
        } else {
            Toast.makeText(context, R.string.collection_search_add_game_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGameAlreadyAdded(long gid) {
        dismissProgressDialog();
        Toast.makeText(context, R.string.collection_search_add_game_already_added, Toast.LENGTH_SHORT).show();
    }

    /**
     * Once set, RESULT_OK is never reset here, so the caller sees a change even if later adds
     * fail.
     */
    private void markResultOk() {
        resultChanged = true;
        setResult(Activity.RESULT_OK);
    }
}
