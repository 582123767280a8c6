package com.galtenor.game.collection.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.game.collection.R;
import com.galtenor.game.collection.base.BaseRecyclerAdapter;
import com.galtenor.game.collection.bean.CommentInfo;
import com.galtenor.game.collection.bean.GameItem;
import com.mibelor.glide.GlideRequestBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Position 0 is the header view, then the games, then the comments, then a footer that loads more
 * comments or reloads a page that failed.
 */
public class CollectionDetailAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {
    /**
     * Each view type matches one holder class in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_GAME = 2;
    private static final int TYPE_COMMENT = 3;
    private static final int TYPE_FOOTER = 4;
    /**
     * Footer states: MORE asks for the next page, END shows no more, FAILED offers a reload.
     */
    private static final int FOOTER_MORE = 0;
    private static final int FOOTER_END = 1;
    private static final int FOOTER_FAILED = 2;

    public interface CollectionDetailCallback {
        void onLoadMore();

        void onReload();
    }

    private final View headerView;
    private final List<GameItem> games = new ArrayList<>();
    private final List<CommentInfo> comments = new ArrayList<>();
    private CollectionDetailCallback callback;
    /**
     * Until comments arrive, the footer shows that there are no more.
     */
    private int footerState = FOOTER_END;

    /**
     * Both lists are copied; a null list counts as empty.
     */
    public CollectionDetailAdapter(Context context, List<GameItem> games, List<CommentInfo> comments, View headerView) {
        super(context);
        this.headerView = headerView;
        if (games != null) {
            this.games.addAll(games);
        }
        if (comments != null) {
            this.comments.addAll(comments);
        }
    }

    public void setCallback(CollectionDetailCallback callback) {
        this.callback = callback;
    }

    /**
     * This is the live list: changes to it show only after a notify call.
     */
    public List<GameItem> getGames() {
        return games;
    }

    public List<CommentInfo> getComments() {
        return comments;
    }

    /**
     * A null list clears the games.
     */
    public void setGames(List<GameItem> list) {
        games.clear();
        if (list != null) {
            games.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** Replaces the comments; result false marks the page as failed, to be reloaded. */
    public void setComments(boolean result, List<CommentInfo> list, boolean hasMore) {
        // On failure the old comments stay shown; only the footer changes to failed.
        if (result) {
            comments.clear();
        }
        addComments(result, list, hasMore);
    }

    public void addComments(boolean result, List<CommentInfo> list, boolean hasMore) {
        // A failed page adds nothing, even when a list is passed.
        if (result && list != null) {
            comments.addAll(list);
        }
        // result false gives FAILED whatever hasMore is; otherwise hasMore picks MORE or END.
        footerState = !result ? FOOTER_FAILED : hasMore ? FOOTER_MORE : FOOTER_END;
        notifyDataSetChanged();
    }

    public void notifyCommentChanged(int commentIndex) {
        // Adapter position is header + games + index: with 3 games, comment 0 sits at position 4.
        notifyItemChanged(1 + games.size() + commentIndex);
    }

    public void notifyCommentRemoved(int commentIndex) {
        // Only notifies; the caller removes the comment from getComments() first, so the count
        // already matches.
        notifyItemRemoved(1 + games.size() + commentIndex);
    }

    /** The game at this adapter position, or null. */
    public GameItem getGame(int position) {
        // Position 1 is the first game, as position 0 is the header.
        int index = position - 1;
        return index >= 0 && index < games.size() ? games.get(index) : null;
    }

    /** The comment at this adapter position, or null. */
    public CommentInfo getComment(int position) {
        // With 2 games, position 3 is comment 0; the footer and header give null.
        int index = position - 1 - games.size();
        return index >= 0 && index < comments.size() ? comments.get(index) : null;
    }

    public void onPackageChanged(String packageName, boolean install, boolean needObb) {
        for (int i = 0; i < games.size(); i++) {
            // Every game with this package is updated, so duplicates change together.
            if (TextUtils.equals(packageName, games.get(i).packageName)) {
                games.get(i).installed = install;
                notifyItemChanged(1 + i);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Header and footer are always counted, so the count is at least 2 even with no data.
        return 1 + games.size() + comments.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        // Games are checked before comments; any position that is neither is the footer.
        if (getGame(position) != null) {
            return TYPE_GAME;
        }
        return getComment(position) != null ? TYPE_COMMENT : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_HEADER:
                // The one header view can have only one parent, so it is taken out of any earlier
                // one before being reused.
                if (headerView.getParent() != null) {
                    ((ViewGroup) headerView.getParent()).removeView(headerView);
                }
                return new RecyclerView.ViewHolder(headerView) {
                };
            case TYPE_GAME:
                return new GameHolder(inflater.inflate(R.layout.collection_item_collection_game, parent, false));
            case TYPE_COMMENT:
                return new CommentHolder(inflater.inflate(R.layout.collection_item_collection_comment, parent, false));
            default:
                return new FooterHolder(inflater.inflate(R.layout.collection_item_collection_footer, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header holder binds nothing; its view is filled elsewhere.
        if (holder instanceof GameHolder) {
            GameHolder h = (GameHolder) holder;
            GameItem game = getGame(position);
            h.name.setText(game.name);
            h.state.setText(game.installed ? R.string.collection_game_installed : R.string.collection_game_not_installed);
            GlideRequestBuilder.with(context).load(game.icon).roundCorner(8)
                    .placeholder(R.drawable.collection_icon_default).into(h.icon);
        } else if (holder instanceof CommentHolder) {
            CommentHolder h = (CommentHolder) holder;
            CommentInfo comment = getComment(position);
            h.name.setText(comment.userName);
            h.content.setText(comment.content);
            h.like.setText(String.valueOf(comment.likeCount));
            h.like.setSelected(comment.liked);
            GlideRequestBuilder.with(context).load(comment.avatarUrl).circleCrop()
                    .placeholder(R.drawable.collection_icon_head).into(h.portrait);
        } else if (holder instanceof FooterHolder) {
            ((FooterHolder) holder).text.setText(footerState == FOOTER_MORE ? R.string.collection_detail_load_more
                    : footerState == FOOTER_FAILED ? R.string.collection_detail_load_failed : R.string.collection_detail_no_more);
        }
    }

    private class GameHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView state;

        GameHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            name = itemView.findViewById(R.id.tv_game_name);
            state = itemView.findViewById(R.id.tv_game_state);
            // A tap on the icon goes to the game listener, not to the item listener, because the
            // icon takes its own clicks.
            bindItemClick(itemView, this);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onItemLongClickListener != null) {
                        onItemLongClickListener.onItemLongClick(getAdapterPosition(), v);
                    }
                    // true consumes the long press, so no tap follows, even when no listener is
                    // set.
                    return true;
                }
            });
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onGameClickListener != null) {
                        onGameClickListener.onGameClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    private class CommentHolder extends RecyclerView.ViewHolder {
        final ImageView portrait;
        final TextView name;
        final TextView content;
        final TextView like;

        CommentHolder(View itemView) {
            super(itemView);
            portrait = itemView.findViewById(R.id.iv_portrait);
            name = itemView.findViewById(R.id.tv_name);
            content = itemView.findViewById(R.id.tv_content);
            like = itemView.findViewById(R.id.tv_like);
            bindItemClick(itemView, this);
            // Taps on the like view reach the like listener, not the item listener.
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onLikeClickListener != null) {
                        onLikeClickListener.onLikeClick(getAdapterPosition(), v);
                    }
                }
            });
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder {
        final TextView text;

        FooterHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.tv_footer);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With FOOTER_END, or with no callback, a tap does nothing.
                    if (callback == null) {
                        return;
                    }
                    if (footerState == FOOTER_MORE) {
                        callback.onLoadMore();
                    } else if (footerState == FOOTER_FAILED) {
                        callback.onReload();
                    }
                }
            });
        }
    }
}
