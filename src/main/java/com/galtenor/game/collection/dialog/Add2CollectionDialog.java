package com.galtenor.game.collection.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.game.collection.R;
import com.galtenor.game.collection.bean.CollectionInfo;
import com.galtenor.game.collection.bean.GameItem;
import com.galtenor.game.collection.net.CollectionApi;
import com.galtenor.game.collection.search.SearchCollectionPresenter;
import com.galtenor.game.collection.search.SearchContract;
import com.galtenor.game.collection.util.UserUtils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the signed-in user's collections; tapping one adds the game to it.
 */
public class Add2CollectionDialog extends Dialog implements SearchContract.SearchView {
    private final long gameId;
    private final List<CollectionInfo> collections = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Guests get a toast and no dialog. The constructor is private and only reached from here, so
     * the "uid" sent below always belongs to a signed-in user.
     */
    public static void show(Context context, long gameId) {
        if (!UserUtils.isLogin(context)) {
            Toast.makeText(context, R.string.collection_please_login, Toast.LENGTH_SHORT).show();
            return;
        }
        new Add2CollectionDialog(context, gameId).show();
    }

    /**
     * The collections are fetched as soon as the dialog is built, so the list starts empty and
     * fills in when the answer comes.
     */
    private Add2CollectionDialog(final Context context, long gameId) {
        super(context);
        this.gameId = gameId;
        setContentView(R.layout.collection_dialog_add2collection);
        RecyclerView list = findViewById(R.id.rv_collections);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final View row = LayoutInflater.from(context).inflate(R.layout.collection_item_add2collection, parent, false);
                final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
                };
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time rather than captured at creation, so a
                        // reused row adds to the collection it shows now.
                        addTo(collections.get(holder.getAdapterPosition()));
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.tv_collection_name)).setText(collections.get(position).name);
            }

            @Override
            public int getItemCount() {
                return collections.size();
            }
        };
        list.setAdapter(adapter);
        // CollectionApi answers on the main thread, so the list and adapter can be changed here
        // directly. On failure the toast shows, the list stays empty and the dialog stays open.
        CollectionApi.get(context, "/user/collections", new CollectionApi.Callback() {
            @Override
            public void onResult(boolean ok, int code, Object data) {
                if (!ok || !(data instanceof JSONArray)) {
                    Toast.makeText(getContext(), R.string.collection_detail_fetch_info_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONArray array = (JSONArray) data;
                for (int i = 0; i < array.length(); i++) {
                    collections.add(CollectionInfo.fromJson(array.optJSONObject(i)));
                }
                adapter.notifyDataSetChanged();
            }
        }, "uid", UserUtils.getUserId(context));
    }

    private void addTo(CollectionInfo collection) {
        GameItem game = new GameItem();
        // GameItem.id holds an int, so the long id is narrowed here. Only ids up to
        // Integer.MAX_VALUE arrive unchanged; larger ones keep just their low 32 bits.
        game.id = (int) gameId;
        // A presenter is made per tap with this dialog as its view. The answer comes back through
        // onAddGameResult or onGameAlreadyAdded.
        new SearchCollectionPresenter(getContext(), this).addGame(collection.id, game);
    }

    /**
     * addGame calls this before sending, but the dialog shows no progress of its own.
     */
    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void onAddGameResult(boolean ok, String title, long gid) {
        Toast.makeText(getContext(), ok ? R.string.collection_search_add_game_success : R.string.collection_search_add_game_failed,
                Toast.LENGTH_SHORT).show();
        // Only a successful add closes the dialog. After a failure it stays open so another
        // collection can be picked.
        if (ok) {
            dismiss();
        }
    }

    @Override
    public void onGameAlreadyAdded(long gid) {
        // A game the collection already holds only gets a toast, and the dialog stays open.
        Toast.makeText(getContext(), R.string.collection_search_add_game_already_added, Toast.LENGTH_SHORT).show();
    }
}
