package com.galtenor.game.collection.search.result;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galtenor.game.collection.R;
import com.galtenor.game.collection.bean.GameItem;
import com.galtenor.game.collection.bus.EventBusHelper;
import com.galtenor.game.collection.event.SearchResultEvent;
import com.galtenor.game.collection.search.ActivitySearchCollection;
import com.galtenor.game.collection.search.SearchCollectionPresenter;
import com.galtenor.game.collection.search.SearchContract;
import com.galtenor.game.collection.search.history.SearchHistoryFragment;
import com.mibelor.glide.GlideRequestBuilder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The games that a search found, each with a button that adds it to the collection.
 */
public class SearchResultFragment extends Fragment {
    private final List<GameItem> games = new ArrayList<>();
    private final ResultAdapter adapter = new ResultAdapter();
    private TextView emptyView;
    /**
     * The keyword of the latest search. Answers for other keywords are dropped, so a late older
     * answer cannot replace newer results.
     */
    private String keyword;

    /** Searches keyword from its first page and keeps it in the history. */
    public void search(String kw) {
        // Set before sending, so the matching answer is accepted.
        keyword = kw;
        // The keyword enters the history on every search, even one that later fails. The host must
        // be ActivitySearchCollection; the search always starts at page 1.
        SearchHistoryFragment.addKeyword(requireContext(), kw);
        ((ActivitySearchCollection) requireActivity()).requestSearch(kw, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.collection_fragment_search_result, container, false);
        ListView list = root.findViewById(R.id.lv_result);
        emptyView = root.findViewById(R.id.tv_result_empty);
        list.setEmptyView(emptyView);
        list.setAdapter(adapter);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment life, not just the view's, so events can arrive while
        // no view exists.
        EventBusHelper.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        EventBusHelper.getInstance().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchResult(SearchResultEvent event) {
        // Before the first search, keyword is null and every event is dropped.
        if (!event.keyword.equals(keyword)) {
            return;
        }
        games.clear();
        games.addAll(event.games);
        adapter.notifyDataSetChanged();
        // emptyView is null until the first onCreateView.
        if (emptyView != null) {
            // The text shows only when the list is empty, and says whether the search failed or
            // found nothing.
            emptyView.setText(event.success ? R.string.collection_search_no_result : R.string.collection_search_failed);
        }
    }

    private void addGame(GameItem game) {
        // The collection comes from the host's "cid" extra, and -1 is sent when it is missing.
        long collectionId = requireActivity().getIntent().getLongExtra("cid", -1);
        // The host activity must implement SearchView, or this cast throws.
        new SearchCollectionPresenter(requireContext(), (SearchContract.SearchView) requireActivity()).addGame(collectionId, game);
    }

    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return games.size();
        }

        @Override
        public GameItem getItem(int position) {
            return games.get(position);
        }

        @Override
        public long getItemId(int position) {
            return games.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so the button's listener is set again on every call to add the game
            // the row shows now.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_item_search_game, parent, false);
            final GameItem game = getItem(position);
            ((TextView) row.findViewById(R.id.tv_game_name)).setText(game.name);
            GlideRequestBuilder.with(parent.getContext()).load(game.icon).roundCorner(8)
                    .placeholder(R.drawable.collection_icon_default).into((ImageView) row.findViewById(R.id.iv_icon));
            row.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addGame(game);
                }
            });
            return row;
        }
    }
}
