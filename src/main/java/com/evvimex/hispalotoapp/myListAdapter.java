package com.evvimex.hispalotoapp;

import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class myListAdapter extends RecyclerView.Adapter<myListAdapter.ViewHolder> {
    private JSONArray items;
    private int layout;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Object data, int position);
    }

    public myListAdapter(int layout, JSONArray items, OnItemClickListener listener) {
        this.layout = layout;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(this.layout, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        try {
            viewHolder.bind((JSONObject) this.items.get(position), this.listener);
        } catch (Throwable th) {
            Log.e("HS/Err", "Error getting JSON element");
        }
    }

    @Override
    public int getItemCount() {
        return this.items.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView badge;
        public TextView icon;
        public TextView name;
        public TextView text;
        private RecyclerView.RecycledViewPool viewPool;
        View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            this.name = view.findViewById(R.id.title);
            this.icon = view.findViewById(R.id.icon);
            this.text = view.findViewById(R.id.text);
            this.badge = view.findViewById(R.id.badge);
        }

        public void bind(final JSONObject item, final OnItemClickListener listener) throws JSONException {
            this.name.setText(item.getString("text"));
            if (item.has("badge")) {
                if (this.badge != null) {
                    if (item.isNull("badge") || item.getString("badge").isEmpty()) {
                        this.badge.setVisibility(View.INVISIBLE);
                    } else {
                        this.badge.setVisibility(View.VISIBLE);
                        this.badge.setText(item.getString("badge"));
                        if (!item.isNull("badgeValue")) {
                            this.text.setText(item.getString("badgeValue"));
                        }
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                switch (item.getString("iconFont")) {
                    case "cg_games":
                        this.icon.setTextAppearance(R.style.cg_font);
                        break;
                    case "common-iconset":
                        this.icon.setTextAppearance(R.style.commonicon_font);
                        break;
                    case "icomoon-slim":
                        this.icon.setTextAppearance(R.style.icomoonslim_font);
                        break;
                }
                this.icon.setText(item.getString("icon"));
            }
            this.view.setVisibility(View.VISIBLE);
            this.viewPool = new RecyclerView.RecycledViewPool();
            if (!item.has("submenus") || item.getJSONArray("submenus").length() <= 0) {
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(item, ViewHolder.this.getAdapterPosition());
                    }
                });
                return;
            }
            // Items with submenus toggle their nested list instead of notifying the listener
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.view.findViewById(R.id.subMenuVC).getContext());
            RecyclerView recyclerView = this.view.findViewById(R.id.subMenuVC);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(new subMenuTableAdapter(item.getJSONArray("submenus")));
            recyclerView.setRecycledViewPool(this.viewPool);
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myListAdapter.toggleSubmenuAt(ViewHolder.this.getAdapterPosition(), view);
                }
            });
        }
    }

    public static void toggleSubmenuAt(int position, View view) {
        View submenu = view.findViewById(R.id.submenu_expandable);
        if (submenu.getVisibility() == View.VISIBLE) {
            submenu.setVisibility(View.GONE);
        } else {
            submenu.setVisibility(View.VISIBLE);
        }
        view.requestLayout();
    }
}
