package com.hd.fashion.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Common part of the list adapters. The adapter shows the caller's own list object: callers
 * refill that list (also on a background thread) and pass the same object again, so it is never
 * copied and never cleared here. Every clickable view of a row carries the row's item as its tag
 * and is handed to the listener itself, so callers can switch on its id.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseListAdapter.Holder> {

    /** Gets the row position and the clicked view, whose tag holds the row's item. */
    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    protected ArrayList<T> items = new ArrayList<>();
    private OnItemClickListener listener;
    private final int layoutId;

    protected BaseListAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    /** Shows the given list (kept, not copied); an empty list clears the rows. */
    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setData(ArrayList<T> items) {
        setItems(items);
    }

    /** Lets go of the caller's list without touching it (ShayariListFragment keeps its list). */
    public void clear() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void clearItems() {
        clear();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        bind(holder.itemView, items.get(position), position);
    }

    /** Fills the row view for the item. */
    protected abstract void bind(View row, T item, int position);

    /** Tags each view with the item and makes its click reach the listener. */
    protected void clickable(T item, int position, View... views) {
        for (View view : views) {
            view.setTag(item);
            view.setOnClickListener(v -> onRowClick(position, v));
        }
    }

    protected void onRowClick(int position, View view) {
        if (listener != null) {
            listener.onItemClick(position, view);
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
