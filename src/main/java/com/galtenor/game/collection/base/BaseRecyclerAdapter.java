package com.galtenor.game.collection.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list adapter that reports taps, long presses, like taps and game taps with the item's position.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        /**
         * Unlike the click listeners, position comes first and the view second.
         */
        void onItemLongClick(int position, View longClickView);
    }

    public interface OnLikeClickListener {
        void onLikeClick(int position, View likeView);
    }

    public interface OnGameClickListener {
        void onGameClick(View view, int position);
    }

    protected final Context context;
    /**
     * Each listener may be null; every caller checks before calling.
     */
    protected OnItemClickListener onItemClickListener;
    protected OnItemLongClickListener onItemLongClickListener;
    protected OnLikeClickListener onLikeClickListener;
    protected OnGameClickListener onGameClickListener;

    protected BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void setOnLikeClickListener(OnLikeClickListener listener) {
        onLikeClickListener = listener;
    }

    public void setOnGameClickListener(OnGameClickListener listener) {
        onGameClickListener = listener;
    }

    /** Taps on view reach onItemClick with the holder's position. */
    protected void bindItemClick(View view, final RecyclerView.ViewHolder holder) {
        // The position is read at tap time, not at bind time, so moves since binding count.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // This can be RecyclerView.NO_POSITION (-1) when the item is being removed or
                    // the data just changed.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }
}
