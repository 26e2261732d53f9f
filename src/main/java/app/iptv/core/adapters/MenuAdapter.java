/*
 * Shows the profile menu in a RecyclerView. onCreateViewHolder inflates item_menu rows, and
 * onBindViewHolder fills each row from the MenuItemModel at that position. A row click passes the
 * model's id to OnMenuItemClickListener.onItemClick. The adapter keeps the caller's list itself
 * rather than a copy, so later changes to that list appear only after the caller notifies the
 * adapter.
 */
package app.iptv.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.company.nvtvtriploxplus.R;
import com.zenvizo.xtreamproiptv.models.MenuItemModel;

import app.iptv.core.interfaces.listeners.OnMenuItemClickListener;

import java.util.ArrayList;

/**
 * One row per menu item, icon and title; a click reports the item's id.
 */
public final class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {
    private final Context context;
    /**
     * getItemCount and onBindViewHolder both read this one list, so every bound position is a
     * valid index while the list stays unchanged.
     */
    private final ArrayList<MenuItemModel> items;
    private final OnMenuItemClickListener listener;

    public MenuAdapter(Context context, ArrayList<MenuItemModel> items, OnMenuItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to parent itself. parent is
        // still passed so that the row's layout params are built for it.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final MenuItemModel item = items.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.title.setText(item.getTitle());
        // The listener is set again on every bind, so a recycled row reports the id of the item
        // now bound to it and not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(item.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_menu_icon);
            title = itemView.findViewById(R.id.tv_menu_title);
        }
    }
}
