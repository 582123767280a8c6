package com.galtenor.game.collection.search.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galtenor.game.collection.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The earlier keywords, newest first; tapping one searches it again.
 */
public class SearchHistoryFragment extends Fragment {
    /**
     * At most this many keywords are kept; the oldest go first.
     */
    private static final int MAX_KEYWORDS = 10;
    private ArrayAdapter<String> adapter;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("collection_search_history", Context.MODE_PRIVATE);
    }

    public static List<String> getKeywords(Context context) {
        // The keywords are stored as one string joined with "\n", so a keyword that holds a
        // newline reads back as two.
        String saved = prefs(context).getString("keywords", "");
        return saved.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(saved.split("\n")));
    }

    public static void addKeyword(Context context, String keyword) {
        List<String> keywords = getKeywords(context);
        // Removing first makes a repeated keyword move to the front instead of appearing twice:
        // [b, a, c] plus a gives [a, b, c].
        keywords.remove(keyword);
        keywords.add(0, keyword);
        // Trimming from the end drops the oldest keywords.
        while (keywords.size() > MAX_KEYWORDS) {
            keywords.remove(keywords.size() - 1);
        }
        // apply writes in the background, but the in-memory preferences change at once, so the
        // next getKeywords already sees the change.
        prefs(context).edit().putString("keywords", TextUtils.join("\n", keywords)).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.collection_fragment_search_history, container, false);
        ListView list = root.findViewById(R.id.lv_history);
        list.setEmptyView(root.findViewById(R.id.tv_history_empty));
        // Starts empty and is filled in onResume.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Searches through the screen's own search box, as typing the keyword would.
                EditText input = requireActivity().findViewById(R.id.edt_input);
                input.setText(adapter.getItem(position));
                input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        showKeywords();
    }

    private void showKeywords() {
        // Clearing first makes each fill replace the list rather than add to it.
        adapter.clear();
        adapter.addAll(getKeywords(requireContext()));
    }

    /** Both pages stay resumed in the pager, so the list is filled again each time this page is shown. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onCreateView, while adapter is still null.
        if (isVisibleToUser && adapter != null) {
            showKeywords();
        }
    }
}
