/*
 * Shows one game collection: it loads the collection's details, then loads its comments in pages,
 * and lets the user like, favourite, share, comment on, edit or prune it. Requests go out through
 * a CollectionDetailPresenter, and answers come back through the CollectionDetailView result
 * methods, which update the header views and the CollectionDetailAdapter list. Header and toolbar
 * views carry integer tags that singleClick switches on, and their listeners are bound only after
 * the detail first loads, so the handlers can read collectionInfo. The fields page and refreshing
 * carry the comment paging state between the load, reload and result methods. A package-change
 * receiver and the event bus are registered in onCreate and released in onDestroy.
 */
package com.galtenor.game.collection.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mibelor.glide.GlideRequestBuilder;
import com.galtenor.game.collection.R;
import com.galtenor.game.collection.base.BaseActivity;
import com.galtenor.game.collection.base.BasePresenter;
import com.galtenor.game.collection.base.BaseRecyclerAdapter.OnGameClickListener;
import com.galtenor.game.collection.base.BaseRecyclerAdapter.OnItemClickListener;
import com.galtenor.game.collection.base.BaseRecyclerAdapter.OnItemLongClickListener;
import com.galtenor.game.collection.base.BaseRecyclerAdapter.OnLikeClickListener;
import com.galtenor.game.collection.bean.CollectionInfo;
import com.galtenor.game.collection.bean.CommentInfo;
import com.galtenor.game.collection.bean.GameItem;
import com.galtenor.game.collection.bus.EventBusHelper;
import com.galtenor.game.collection.complain.ActivityComplain;
import com.galtenor.game.collection.config.ShareUrls;
import com.galtenor.game.collection.edit.ActivityCollectionEdit;
import com.galtenor.game.collection.event.FavouriteChangedEvent;
import com.galtenor.game.collection.event.GamesDeletedEvent;
import com.galtenor.game.collection.manage.ActivityCollectionGameManage;
import com.galtenor.game.collection.router.api.RouterApi;
import com.galtenor.game.collection.search.ActivitySearchCollection;
import com.galtenor.game.collection.util.UserUtils;
import com.galtenor.game.collection.widget.CommentPopup;
import com.galtenor.game.collection.widget.PopupMenu;
import com.galtenor.game.collection.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

public class ActivityCollectionDetail extends BaseActivity implements CollectionDetailAdapter.CollectionDetailCallback, CollectionDetailContract.CollectionDetailView {
    /**
     * Id of the shown collection, read from the "cid" extra in loadCollection; every presenter
     * call in this class passes it.
     */
    private long collectionId;
    private RecyclerView recyclerView;
    private CollectionDetailAdapter adapter;
    private ImageView backView;
    private ImageView optionsView;
    private ViewGroup topLayout;
    private View headerView;
    private ImageView coverView;
    private ImageView blurView;
    private TextView nameView;
    private ImageView portraitView;
    private TextView nicknameView;
    private TextView introductionView;
    private TextView shareText;
    private TextView favouriteText;
    private TextView commentText;
    private TextView likeText;
    private Button submitButton;
    private EditText commentEdit;
    private PopupMenu popupMenu;
    private ShareDialog shareDialog;
    private CommentPopup commentPopup;
    /**
     * Last detail returned by the presenter. It is null until the first successful load, and the
     * like and favourite results change its state and counts in place.
     */
    private CollectionInfo collectionInfo;

    /**
     * 启动游戏单详情页
     *
     * @param context  上下文
     * @param cid 游戏单id
     */
    public static void start(Context context, long cid) {
        Intent starter = new Intent(context, ActivityCollectionDetail.class);
        starter.putExtra("cid", cid);
        context.startActivity(starter);
    }

    /**
     * 获取布局文件
     *
     * @return 布局文件
     */
    @Override
    protected int getLayoutId() {
        return R.layout.collection_activity_collection_detail;
    }

    /**
     * Dispatches on the integer tag: initViews sets 1 and 2 on the back and options icons and 3 to
     * 6 on the header's share, comment, favourite and like texts, and initCommentPopup sets 7 on
     * the submit button. Any other tag does nothing.
     */
    @Override
    public void singleClick(View view) {
        int tag = (int) view.getTag();
        switch (tag) {
            case 1:
                finish();
                break;
            case 2:
                showOptionsMenu();
                break;
            case 3:
                shareCollection();
                break;
            case 4:
                scrollToCommentInput();
                break;
            case 5:
                favouriteCollection();
                break;
            case 6:
                likeCollection();
                break;
            case 7:
                submitComment();
                break;
            default:
                break;
        }
    }

    /**
     * Only a like is ever sent, with the cancel flag false; when likeState is already 1 the tap is
     * ignored, so this path never unlikes. It reads collectionInfo, which is set before the header
     * listeners are bound.
     */
    private void likeCollection() {
        if(!UserUtils.isLogin(this)) {
            Toast.makeText(this, R.string.collection_please_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (collectionInfo.likeState == 1) {
            return;
        }
        ((CollectionDetailPresenter) presenter).likeCollection(collectionId, false);
    }

    /**
     * Toggles the favourite: the cancel flag is true exactly when favouriteState is 1. Logged-out
     * users, and the owner matched by user id, get a toast instead.
     */
    private void favouriteCollection() {
        if(!UserUtils.isLogin(this)) {
            Toast.makeText(this, R.string.collection_please_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (collectionInfo.userId == UserUtils.getUserId(context)) {
            Toast.makeText(context, R.string.collection_detail_cannot_favourite_self_collection, Toast.LENGTH_SHORT).show();
            return;
        }
        ((CollectionDetailPresenter) presenter).favouriteCollection(collectionId, collectionInfo.favouriteState == 1);
    }

    /**
     * TextUtils.isEmpty checks the raw text, so a string of spaces is sent, while the
     * editor-action path trims first. The -1L last argument goes to the presenter unchanged.
     */
    private void submitComment() {
        String content = commentEdit.getText().toString();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(context, R.string.collection_detail_comment_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        ((CollectionDetailPresenter) presenter).submitComment(collectionId, content, -1L);
    }

    /**
     * loadCollection may call finish when the id is missing, yet the popup setup, receiver and bus
     * registration still run after it; onDestroy releases the receiver and the bus registration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadCollection();
        initCommentPopup();
        registerInstallReceiver();
        EventBusHelper.getInstance().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unregisters the same receiver instance that registerInstallReceiver registered, and removes
     * this activity from the event bus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(collectionReceiver);
        EventBusHelper.getInstance().unregister(this);
    }

    /**
     * An id missing or not positive shows a toast and calls finish(), and nothing is loaded.
     */
    private void loadCollection() {
        collectionId = getIntent().getLongExtra("cid", -1L);
        if (collectionId <= 0) {
            Toast.makeText(context, R.string.collection_detail_cannot_find, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The loading indicator is hidden in onCollectionDetailResult on success and failure
        // alike.
        showLoading("加载中...");
        ((CollectionDetailPresenter) presenter).loadCollectionDetail(collectionId);
    }

    /**
     * Comment paging state: page is the last page number asked for at 5 per page, and refreshing
     * decides whether the next result replaces the list or is appended to it.
     */
    private int page = 1;
    private boolean refreshing = true;
    /**
     * Switches to append mode and asks for the next 5-item page. After a detail load page is 2, so
     * the first call asks for page 3, which is items 11 to 15.
     */
    @Override
    public void onLoadMore() {
        refreshing = false;
        page++;
        ((CollectionDetailPresenter) presenter).loadComments(collectionId, page, 5);
    }

    /**
     * Asks again for the current page without moving it. This retries the load that failed; a
     * failed first load asks for the first page of 10 again.
     */
    @Override
    public void onReload() {
        // Refreshing with page 2 is the state right after a detail load, when the 10-item first
        // page was the request.
        if (refreshing && page == 2) {
            ((CollectionDetailPresenter) presenter).loadComments(collectionId, 1, 10);
            return;
        }
        // Any other case reloads the current page at size 5 in append mode. This includes the
        // state right after a new comment, when page is 1 and refreshing was true.
        refreshing = false;
        ((CollectionDetailPresenter) presenter).loadComments(collectionId, page, 5);
    }

    /**
     * Offers only the delete action for the given game, and shows nothing until detail has loaded.
     * The PopupMenu is created once and shared by all three menu builders.
     */
    private void showGameMenu(GameItem game) {
        if(collectionInfo == null) {
            return;
        }
        if (popupMenu == null) {
            popupMenu = new PopupMenu(this);
        }
        List<PopupMenu.PopupMenuItem> list = new ArrayList<>();
        // 删除
        list.add(createDeleteGameItem(game));
        popupMenu.showItems(list);
    }

    /**
     * The collection's owner, matched by user id, gets the edit, manage and add-game actions in
     * that order; anyone else gets only the complain action.
     */
    private void showOptionsMenu() {
        if(collectionInfo == null) {
            return;
        }
        if (popupMenu == null) {
            popupMenu = new PopupMenu(this);
        }
        List<PopupMenu.PopupMenuItem> list = new ArrayList<>();
        if (collectionInfo.userId == UserUtils.getUserId(context)) {
            list.add(createEditItem());
            list.add(createManageItem());
            list.add(createAddGameItem());
        } else {
            list.add(createComplainItem());
        }

        popupMenu.showItems(list);
    }

    /**
     * Only the comment's author gets a delete action. For anyone else the list stays empty and no
     * menu is shown.
     */
    private void showCommentMenu(CommentInfo comment) {
        if(collectionInfo == null) {
            return;
        }
        if (popupMenu == null) {
            popupMenu = new PopupMenu(this);
        }
        List<PopupMenu.PopupMenuItem> list = new ArrayList<>();
        if (comment.userId == UserUtils.getUserId(context)) {
            list.add(createDeleteCommentItem(comment));
        }
        if (list.size() == 0) {
            return;
        }
        popupMenu.showItems(list);
    }

    private PopupMenu.PopupMenuItem createDeleteGameItem(final GameItem game) {
        return new PopupMenu.PopupMenuItem(
                context.getString(R.string.collection_detail_delete_game),
                context.getResources().getColor(R.color.collection_red_color),
                16,
                new Runnable() {
                    @Override
                    public void run() {
                        // Each item's Runnable first checks that the menu is still showing, so a
                        // tap that arrives after dismissal does nothing.
                        if (popupMenu == null || !popupMenu.isShowing()) {
                            return;
                        }
                        // Builds the full id list minus the chosen game and sends it as the new
                        // game set, not as a single delete: with games 3, 7 and 9, deleting 7
                        // sends [3, 9]. Every entry with the same id is dropped.
                        List<Integer> list = new ArrayList<>();
                        for (GameItem item : adapter.getGames()) {
                            if (item.id == game.id) {
                                continue;
                            }
                            list.add(item.id);
                        }
                        ((CollectionDetailPresenter) presenter).updateGames(collectionId, list);
                        popupMenu.dismiss();
                    }
                }, true);
    }

    private PopupMenu.PopupMenuItem createEditItem() {
        return new PopupMenu.PopupMenuItem(
                context.getString(R.string.collection_detail_edit),
                context.getResources().getColor(R.color.collection_main_color),
                16,
                new Runnable() {
                    @Override
                    public void run() {
                        if (popupMenu == null || !popupMenu.isShowing()) {
                            return;
                        }
                        ActivityCollectionEdit.start(ActivityCollectionDetail.this, collectionId);
                        popupMenu.dismiss();
                    }
                }, true);
    }

    private PopupMenu.PopupMenuItem createManageItem() {
        return new PopupMenu.PopupMenuItem(
                context.getString(R.string.collection_detail_manage),
                context.getResources().getColor(R.color.collection_main_color),
                16,
                new Runnable() {
                    @Override
                    public void run() {
                        if (popupMenu == null || !popupMenu.isShowing()) {
                            return;
                        }
                        // onActivityResult handles only request code 8821, so a result from this
                        // screen does not reload the collection.
                        ActivityCollectionGameManage.start(ActivityCollectionDetail.this, collectionId, 7123);
                        popupMenu.dismiss();
                    }
                }, true);
    }

    private PopupMenu.PopupMenuItem createAddGameItem() {
        return new PopupMenu.PopupMenuItem(
                context.getString(R.string.collection_detail_add_game),
                context.getResources().getColor(R.color.collection_main_color),
                16,
                new Runnable() {
                    @Override
                    public void run() {
                        if (popupMenu == null || !popupMenu.isShowing()) {
                            return;
                        }
                        // Request code 8821 is the one onActivityResult checks, so an OK result
                        // reloads the collection with any added games.
                        ActivitySearchCollection.start(ActivityCollectionDetail.this, collectionId, 8821);
                        popupMenu.dismiss();
                    }
                }, true);
    }

    private PopupMenu.PopupMenuItem createComplainItem() {
        return new PopupMenu.PopupMenuItem(
                context.getString(R.string.collection_detail_complain),
                context.getResources().getColor(R.color.collection_red_color),
                16,
                new Runnable() {
                    @Override
                    public void run() {
                        // Login is checked before the menu state, so a logged-out tap leaves the
                        // menu open and shows a toast.
                        if (!UserUtils.isLogin(context)) {
                            Toast.makeText(context, R.string.collection_please_login, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (popupMenu == null || !popupMenu.isShowing()) {
                            return;
                        }
                        ActivityComplain.start(context, collectionId, null);
                        popupMenu.dismiss();
                    }
                }, true);
    }

    /**
     * Deletion is by comment id; the list itself changes only in onDeleteCommentResult.
     */
    private PopupMenu.PopupMenuItem createDeleteCommentItem(final CommentInfo comment) {
        return new PopupMenu.PopupMenuItem(
                context.getString(R.string.collection_detail_delete_comment),
                context.getResources().getColor(R.color.collection_red_color),
                16,
                new Runnable() {
                    @Override
                    public void run() {
                        if (popupMenu == null || !popupMenu.isShowing()) {
                            return;
                        }
                        ((CollectionDetailPresenter) presenter).deleteComment(comment.id);
                        popupMenu.dismiss();
                    }
                }, true);
    }

    /**
     * Success replaces collectionInfo, redraws the whole header, fills the game list, binds header
     * clicks and restarts comments from the first page. Failure only shows a toast, and on a first
     * load the header listeners then stay unbound.
     */
    @Override
    public void onCollectionDetailResult(boolean success, CollectionInfo info) {
        hideLoading();
        if (success) {
            collectionInfo = info;
            // The same cover is loaded twice: rounded into the header cover and blurred into the
            // background view.
            GlideRequestBuilder.with(this).load(info.cover)
                    .roundCorner(12)
                    .placeholder(R.drawable.collection_icon_default)
                    .into(coverView);
            GlideRequestBuilder.with(this).load(info.cover)
                    .blur(25)
                    .placeholder(R.drawable.collection_icon_default)
                    .into(blurView);

            nameView.setText(info.name);
            // Without an author, the avatar and nickname keep whatever they showed before.
            if (info.author != null) {
                GlideRequestBuilder.with(this).load(info.author.avatar)
                        .circleCrop()
                        .placeholder(R.drawable.collection_icon_head)
                        .into(portraitView);
                nicknameView.setText(info.author.nickname);
            }
            if (!TextUtils.isEmpty(info.introduction)) {
                introductionView.setText(info.introduction);
            } else {
                introductionView.setText(R.string.collection_detail_introduction_empty);
            }
            // Each count shows as a number only when above zero; zero or less shows the label
            // string instead. Selection marks the user's own favourite and like state.
            commentText.setText(info.commentCount > 0 ? String.valueOf(info.commentCount) : getString(R.string.collection_detail_comment));
            favouriteText.setText(info.favouriteCount > 0 ? String.valueOf(info.favouriteCount) : getString(R.string.collection_detail_favourite));
            favouriteText.setSelected(info.favouriteState == 1);
            likeText.setText(info.likeCount > 0 ? String.valueOf(info.likeCount) : getString(R.string.collection_detail_like));
            likeText.setSelected(info.likeState == 1);
            adapter.setGames(info.games);
            // Bound here rather than in initViews, so the share, favourite and like handlers never
            // run before collectionInfo exists.
            bindClickListeners();
            // The first page of 10 replaces the list and holds pages 1 and 2 of 5, so more starts at 3.
            refreshing = true;
            page = 2;
            ((CollectionDetailPresenter) presenter).loadComments(collectionId, 1, 10);
        } else {
            Toast.makeText(context, R.string.collection_detail_fetch_info_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates the local state and count by one without reloading. With cancelLike true the state
     * becomes 0 and the count drops, so a count of 1 becomes 0 and the label shows again.
     */
    @Override
    public void onLikeCollectionResult(boolean success, boolean cancelLike) {
        if (success) {
            Toast.makeText(context, cancelLike ? R.string.collection_detail_cancel_like_success : R.string.collection_detail_like_success, Toast.LENGTH_SHORT).show();
            collectionInfo.likeState = cancelLike ? 0 : 1;
            collectionInfo.likeCount = collectionInfo.likeCount + (cancelLike ? -1 : 1);
            likeText.setSelected(!cancelLike);
            likeText.setText(collectionInfo.likeCount > 0 ? String.valueOf(collectionInfo.likeCount) : getString(R.string.collection_detail_like));
        } else {
            Toast.makeText(context, cancelLike ? R.string.collection_detail_cancel_like_failed : R.string.collection_detail_like_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The state and count change locally after a success, with no reload, and the event tells
     * other screens.
     */
    @Override
    public void onFavouriteCollectionResult(boolean success, boolean cancelFavourite) {
        if (success) {
            Toast.makeText(context, cancelFavourite ? R.string.collection_detail_cancel_favourite_success : R.string.collection_detail_favourite_success, Toast.LENGTH_SHORT).show();
            collectionInfo.favouriteState = cancelFavourite ? 0 : 1;
            collectionInfo.favouriteCount += cancelFavourite ? -1 : 1;
            favouriteText.setSelected(!cancelFavourite);
            favouriteText.setText(collectionInfo.favouriteCount > 0 ? String.valueOf(collectionInfo.favouriteCount) : getString(R.string.collection_detail_favourite));
            EventBusHelper.getInstance().post(new FavouriteChangedEvent(cancelFavourite, collectionId));
        } else {
            Toast.makeText(context, cancelFavourite ? R.string.collection_detail_cancel_favourite_failed : R.string.collection_detail_favourite_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The third argument tells the adapter whether more may follow, meaning the reply held at
     * least 5 items. A 10-item first page counts as full, 4 items mark the end, and a null list
     * means no more.
     */
    @Override
    public void onCommentsResult(boolean result, List<CommentInfo> list) {
        if (refreshing)
            adapter.setComments(result, list, list != null && list.size() >= 5);
        else
            adapter.addComments(result, list, list != null && list.size() >= 5);
    }

    /**
     * Clears the list and resets paging, then fetches page 1 at size 5, so the new comment shows
     * in a fresh list. The popup is dismissed and the input cleared.
     */
    @Override
    public void onSubmitCommentResult(boolean result) {
        if (result) {
            Toast.makeText(context, R.string.collection_detail_comment_success, Toast.LENGTH_SHORT).show();
            commentPopup.dismiss();
            commentEdit.setText("");
            adapter.setComments(true, null, false);
            refreshing = true;
            page = 1;
            ((CollectionDetailPresenter) presenter).loadComments(collectionId, page, 5);
        } else {
            Toast.makeText(context, R.string.collection_detail_comment_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the remaining ids for other screens, then reloads the whole collection through
     * loadCollection, which shows loading again and rereads the id from the intent.
     */
    @Override
    public void onUpdateGamesResult(boolean result, List<Integer> newIds) {
        if (result) {
            Toast.makeText(context, R.string.collection_detail_delete_game_success, Toast.LENGTH_SHORT).show();
            EventBusHelper.getInstance().post(new GamesDeletedEvent(collectionId, newIds));
            loadCollection();
        } else {
            Toast.makeText(context, R.string.collection_detail_delete_game_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the first comment with the id and updates it locally. needAbort true means an unlike,
     * so liked becomes false and the count drops by one but never below zero: an unlike at 0 stays
     * 0. Failure or no match changes nothing.
     */
    @Override
    public void onLikeCommentResult(long commentId, boolean result, boolean needAbort) {
        if (result) {
            // position starts at -1 and is bumped before the id check, so on a match it equals the
            // comment's index in getComments.
            int position = -1;
            for (CommentInfo item : adapter.getComments()) {
                position++;
                if (item.id != commentId) {
                    continue;
                }
                item.liked = !needAbort;
                int like = item.likeCount;
                if (needAbort) {
                    like--;
                } else {
                    like++;
                }
                item.likeCount = Math.max(0, like);
                adapter.notifyCommentChanged(position);
                return;
            }
        }
    }

    /**
     * Removes the first comment with that id by index and notifies the adapter at the same index.
     * A success with no match shows no toast.
     */
    @Override
    public void onDeleteCommentResult(long commentId, boolean result) {
        if (result) {
            int position = -1;
            for (CommentInfo item : adapter.getComments()) {
                position++;
                if (item.id != commentId) {
                    continue;
                }
                adapter.getComments().remove(position);
                adapter.notifyCommentRemoved(position);
                Toast.makeText(this, R.string.collection_detail_delete_comment_success, Toast.LENGTH_SHORT).show();
                // Returning right after remove keeps the loop from stepping on through a list it
                // has just changed.
                return;
            }
        } else {
            Toast.makeText(this, R.string.collection_detail_delete_comment_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A tap at position 0 is ignored. Otherwise a game row opens the game menu only for the
     * collection's owner, and a comment row opens the comment menu only for its author.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (position == 0) {
                return;
            }
            if (adapter.getGame(position) != null && collectionInfo.userId == UserUtils.getUserId(context)) {
                showGameMenu(adapter.getGame(position));
            } else if (adapter.getComment(position) != null && adapter.getComment(position).userId == UserUtils.getUserId(context)) {
                showCommentMenu(adapter.getComment(position));
            }
        }
    };

    /**
     * Position 0 with the game item layout opens that game's detail by package name, and a view
     * with the like id likes the comment at that position. The two checks are separate, so a view
     * that matches neither does nothing.
     */
    private OnLikeClickListener likeClickListener = new OnLikeClickListener() {
        @Override
        public void onLikeClick(int position, View likeView) {
            if (position == 0 && R.id.layout_game_item == likeView.getId()) {
                GameItem game = adapter.getGame(position);
                if (game != null) {
                    RouterApi.CollectionRouter.startGameDetail(context, game.packageName);
                }
            }
            if (likeView.getId() == R.id.tv_like) {
                CommentInfo comment = adapter.getComment(position);
                likeComment(comment);
            }
        }
    };

    /**
     * Only position 0 with the game item layout can open the game menu, and only for the
     * collection's owner.
     */
    private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position, View longClickView) {
            if (position == 0 && R.id.layout_game_item == longClickView.getId()) {
                if (adapter.getGame(position) != null && collectionInfo.userId == UserUtils.getUserId(context)) {
                    showGameMenu(adapter.getGame(position));
                }
            }
        }
    };

    /**
     * Opens game detail by package name for any position other than 0 where the adapter returns a
     * game.
     */
    private OnGameClickListener gameClickListener = new OnGameClickListener() {
        @Override
        public void onGameClick(View view, int position) {
            if (position == 0) {
                return;
            }
            GameItem game = adapter.getGame(position);
            if (game != null) {
                RouterApi.CollectionRouter.startGameDetail(context, game.packageName);
            }
        }
    };

    /**
     * The header is inflated with the RecyclerView as parent but not attached, and is handed to
     * the adapter. The blur view is looked up in the activity layout, not in the header. The tags
     * set here feed singleClick, but the click listeners wait for bindClickListeners.
     */
    @Override
    protected void initViews() {
        topLayout = findViewById(R.id.layout_top);

        recyclerView = findViewById(R.id.rv_collection);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        backView = findViewById(R.id.iv_back);
        optionsView = findViewById(R.id.iv_options);
        backView.setTag(1);
        optionsView.setTag(2);

        headerView = LayoutInflater.from(context).inflate(R.layout.collection_layout_collection_detail_header, recyclerView, false);
        blurView = findViewById(R.id.iv_blur);
        coverView = headerView.findViewById(R.id.iv_cover);
        nameView = headerView.findViewById(R.id.tv_name);
        portraitView = headerView.findViewById(R.id.iv_portrait);
        nicknameView = headerView.findViewById(R.id.tv_nickname);
        introductionView = headerView.findViewById(R.id.tv_introduction);
        shareText = headerView.findViewById(R.id.tv_share);
        commentText = headerView.findViewById(R.id.tv_comment);
        favouriteText = headerView.findViewById(R.id.tv_favourite);
        likeText = headerView.findViewById(R.id.tv_like);
        shareText.setTag(3);
        commentText.setTag(4);
        favouriteText.setTag(5);
        likeText.setTag(6);

        adapter = new CollectionDetailAdapter(this, null, null, headerView);
        adapter.setCallback(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(itemClickListener);
        adapter.setOnItemLongClickListener(itemLongClickListener);
        adapter.setOnLikeClickListener(likeClickListener);
        adapter.setOnGameClickListener(gameClickListener);
    }

    /**
     * Each view uses this activity as its listener; a later reload calls this again and sets the
     * same listener again.
     */
    private void bindClickListeners() {
        backView.setOnClickListener(this);
        optionsView.setOnClickListener(this);
        shareText.setOnClickListener(this);
        commentText.setOnClickListener(this);
        favouriteText.setOnClickListener(this);
        likeText.setOnClickListener(this);
    }

    /**
     * Builds the comment input once, with its view inflated without a parent for CommentPopup to
     * host. The submit button is bound at once because submitComment does not need collectionInfo.
     */
    private void initCommentPopup() {
        View commentPopupView = LayoutInflater.from(this).inflate(R.layout.collection_popup_layout_comment, null);
        submitButton = commentPopupView.findViewById(R.id.btn_submit);
        submitButton.setTag(7);
        submitButton.setOnClickListener(this);
        commentEdit = commentPopupView.findViewById(R.id.edt_comment);
        commentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // All three watcher methods are empty, so typing triggers nothing.
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // A send action, or any key event whose code is Enter, is consumed. The text is trimmed
        // before the empty check, and blank input sends nothing while the key is still consumed.
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
                    if (!TextUtils.isEmpty(commentEdit.getText().toString().trim())) {
                        submitComment();
                        // The popup closes right away here, before the presenter answers.
                        commentPopup.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        commentPopup = new CommentPopup(this, commentPopupView);
        commentPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Focusable, with the input method needed, so the keyboard can open for the edit text
        // while the window resizes around it.
        commentPopup.setFocusable(true);
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Handles the broadcast registered in registerInstallReceiver and passes the package, its
     * direction and the needObb flag to the adapter.
     */
    private BroadcastReceiver collectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Log.i("nbox_intent", "action:" + intent.getAction() + "    bundles:" + intent.getExtras());
                String action = intent.getAction();
                String packageName = context.getPackageName();
                if (TextUtils.equals(action, packageName + "88")) {
                    // 应用安装或卸载
                    Log.d(tag, "onReceive: 88");
                    String installPkg = intent.getStringExtra("installingPackageName");
                    String uninstallPkg = intent.getStringExtra("uninstallPackageName");
                    boolean needObb = intent.getBooleanExtra("needObb", true);
                    if (TextUtils.isEmpty(installPkg) && TextUtils.isEmpty(uninstallPkg)) {
                        // 啥都没有
                        Log.d(tag, "onReceive: pkg is empty");
                        return;
                    }
                    // A non-empty uninstall name wins, since install is true only when
                    // uninstallPkg is empty. With install name a.b and no uninstall name, a.b is
                    // reported installed; with both set, the uninstall name is used. needObb
                    // defaults to true when absent.
                    boolean install = TextUtils.isEmpty(uninstallPkg);
                    String realPkg = install ? installPkg : uninstallPkg;
                    adapter.onPackageChanged(realPkg, install, needObb);
                }
            }
        }
    };

    @Override
    public boolean isTitleBarEnabled() {
        return true;
    }

    /**
     * The action is this app's package name plus the suffix that the receiver matches.
     * Registration is on this activity and is undone in onDestroy.
     */
    private void registerInstallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(context.getPackageName() + "88");
        context.registerReceiver(collectionReceiver, filter);
    }

    @Override
    public boolean isStatusBarTinted() {
        return false;
    }

    public CollectionDetailPresenter buildPresenter() {
        return new CollectionDetailPresenter(context, this);
    }

    /**
     * Returns the CollectionDetailPresenter that the casts of presenter throughout this class rely
     * on.
     */
    @Override
    public BasePresenter createPresenter() {
        return buildPresenter();
    }

    /**
     * Only the add-game result with RESULT_OK triggers a reload; super is called for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (8821 == requestCode && RESULT_OK == resultCode) {
            loadCollection();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The share dialog is created once and reused. The link appends the collection id as an id
     * query parameter to the shared base URL, and the cover, the name and a fixed description fill
     * in the rest.
     */
    private void shareCollection() {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
        }
        ShareDialog.ShareContent content = new ShareDialog.ShareContent();
        content.url = ShareUrls.COLLECTION_SHARE_URL + "?id=" + collectionInfo.id;
        content.imageUrl = collectionInfo.cover;
        content.title = "#游戏单#" + collectionInfo.name;
        content.description = "来PlayBox创作游戏单，玩转全球好游戏及好应用~";
        shareDialog.show(content);
    }

    /**
     * Scrolls so the row whose index equals the game count sits at the top, then opens the comment
     * popup over the window; with 4 games the list moves to position 4. The plain scroll is
     * followed by an offset scroll that pins that row at offset 0.
     */
    private void scrollToCommentInput() {
        if(!UserUtils.isLogin(this)) {
            Toast.makeText(this, R.string.collection_please_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (collectionInfo == null) {
            return;
        }
        int commentPosition = adapter.getGames().size();
        recyclerView.scrollToPosition(commentPosition);
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager != null) {
            linearLayoutManager.scrollToPositionWithOffset(commentPosition, 0);
        }
        commentPopup.show(getWindow().getDecorView());
    }

    /**
     * Like only: an already-liked comment is ignored, and the cancel flag passed is false. The
     * result comes back through onLikeCommentResult.
     */
    private void likeComment(CommentInfo comment) {
        if(!UserUtils.isLogin(this)) {
            Toast.makeText(this, R.string.collection_please_login, Toast.LENGTH_SHORT).show();
            return;
        }
        if (comment.liked) {
            return;
        }
        ((CollectionDetailPresenter) presenter).likeComment(comment.id, false);
    }
}
