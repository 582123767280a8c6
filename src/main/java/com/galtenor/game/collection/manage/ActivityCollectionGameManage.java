package com.galtenor.game.collection.manage;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.game.collection.R;
import com.galtenor.game.collection.bean.CollectionInfo;
import com.galtenor.game.collection.bean.GameItem;
import com.galtenor.game.collection.edit.CollectionEditPresenter;
import com.galtenor.game.collection.edit.CollectionEditingActivity;
import com.galtenor.game.collection.widgets.DragRecyclerView;
import com.mibelor.glide.GlideRequestBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a collection's games in a new order: a long press drags a game, and saving sends the order.
 */
public class ActivityCollectionGameManage extends CollectionEditingActivity {
    private DragRecyclerView recyclerView;
    private final List<GameItem> games = new ArrayList<>();
    private final GamesAdapter adapter = new GamesAdapter();

    /**
     * Started for a result, so the caller can tell from RESULT_OK that a new order was saved.
     */
    public static void start(Activity activity, long collectionId, int requestCode) {
        Intent intent = new Intent(activity, ActivityCollectionGameManage.class);
        intent.putExtra("cid", collectionId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.collection_activity_game_manage;
    }

    @Override
    protected int getTitleId() {
        return R.string.collection_detail_manage;
    }

    @Override
    protected void initViews() {
        super.initViews();
        recyclerView = findViewById(R.id.rv_games);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setExchangeDataListener(new DragRecyclerView.OnExchangeDataListener() {
            @Override
            public void exchangeData(int fromPosition, int toPosition) {
                // Remove and insert move one game and shift those between. [A,B,C,D] from 0 to 2
                // becomes [B,C,D], then [B,C,A,D]. games must follow the screen's order because
                // save sends it as is.
                games.add(toPosition, games.remove(fromPosition));
            }
        });
    }

    /** Sends the games in their new order. */
    @Override
    protected void save() {
        // The ids go out in the list's current order. Before the load has filled games, this sends
        // an empty list.
        List<Integer> ids = new ArrayList<>();
        for (GameItem game : games) {
            ids.add(game.id);
        }
        ((CollectionEditPresenter) presenter).saveGames(collectionId, ids);
    }

    @Override
    public void onCollectionLoaded(boolean success, CollectionInfo info) {
        if (success) {
            // Clearing first makes a repeated load replace the list instead of adding to it.
            games.clear();
            games.addAll(info.games);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(context, R.string.collection_detail_fetch_info_error, Toast.LENGTH_SHORT).show();
        }
    }

    private class GamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View row = LayoutInflater.from(context).inflate(R.layout.collection_item_collection_game, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
            };
            // Returning true uses up the long press, so no click follows the start of a drag.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    recyclerView.startDrag(holder.getAdapterPosition());
                    return true;
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GameItem game = games.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tv_game_name)).setText(game.name);
            ((TextView) holder.itemView.findViewById(R.id.tv_game_state)).setText(R.string.collection_manage_drag_hint);
            GlideRequestBuilder.with(context).load(game.icon).roundCorner(8)
                    .placeholder(R.drawable.collection_icon_default).into((ImageView) holder.itemView.findViewById(R.id.iv_icon));
        }

        @Override
        public int getItemCount() {
            return games.size();
        }
    }
}
