package com.evvimex.hispalotoapp;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class subMenuTableAdapter extends RecyclerView.Adapter<subMenuTableAdapter.MyViewHolder> {

    private JSONArray obj;
    public static List<IListenerJavascriptInterface> listeners = new ArrayList<IListenerJavascriptInterface>();

    /**
    * Provide a reference to the types of views that we are using 
    * (custom ViewHolder).*/
    public static class MyViewHolder extends RecyclerView.ViewHolder
    {
        public View vistaSubmenu;
        public MyViewHolder(View v)
        {
            super(v);
            vistaSubmenu = v;
        }
    }

    /* obj is the JSON array of submenu entries passed in.*/
    public subMenuTableAdapter(JSONArray ob)
    {
        obj = ob;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        View vistaSubmenu = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_submenu, parent, false);

        MyViewHolder vh = new MyViewHolder(vistaSubmenu);
        return vh;
    }

    /* Replace the contents of a view (invoked by the layout manager)
    * Get references to the text and icon fields*/
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        TextView txtSumbmenu = holder.vistaSubmenu.findViewById(R.id.text);
        TextView txtIcon = holder.vistaSubmenu.findViewById(R.id.icon);

        try {
            txtSumbmenu.setText(obj.getJSONObject(position).getString("text"));
        } catch (JSONException e) {
        }

        // setTextAppearance(int) used to set the icon font needs API level 23.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                switch (obj.getJSONObject(position).getString("iconFont")) {
                    case "cg_games":
                        txtIcon.setTextAppearance(R.style.cg_font);
                        break;
                    case "icomoon-slim":
                        txtIcon.setTextAppearance(R.style.icomoonslim_font);
                        break;
                    case "common-iconset":
                        txtIcon.setTextAppearance(R.style.commonicon_font);
                }
                txtIcon.setText(obj.getJSONObject(position).getString("icon"));
            } catch (JSONException e) {
                txtIcon.setText("");
            }
        }
        
        // Set a listener for when the row is clicked. Notify the listeners with the entry URL
        holder.vistaSubmenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (IListenerJavascriptInterface listener : listeners) {
                    try {
                        listener.goTo(obj.getJSONObject(position).getString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

    }

    // Return the number of submenu entries
    @Override
    public int getItemCount()
    {
        return obj.length();
    }

}
