package com.galtenor.game.collection.complain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.galtenor.game.collection.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The complaint reasons, one of which may be selected.
 */
public class ComplainAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> reasons = new ArrayList<>();
    /**
     * -1 means no reason is selected.
     */
    private int selectedPosition = -1;

    public ComplainAdapter(Context context, List<String> reasons) {
        this.context = context;
        // The reasons are copied, so later changes to the caller's list do not show here.
        this.reasons.addAll(reasons);
    }

    /**
     * The selection is kept as an index, so after new data it points at whatever reason now sits
     * there.
     */
    public void setData(List<String> list) {
        reasons.clear();
        reasons.addAll(list);
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return reasons.size();
    }

    @Override
    public Object getItem(int position) {
        return reasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; the layout's root must be a CheckedTextView.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.collection_item_complain_reason, parent, false));
        row.setText(reasons.get(position));
        // Set on every bind, since a recycled row still carries its old checked state.
        row.setChecked(position == selectedPosition);
        return row;
    }
}
