/*
 * Renders each map in the shared row list as one row showing its "supernode" and "prod" values.
 * The row layout is inflated only when no recycled view is offered, and its two TextViews are
 * cached in a ViewHolder stored as the view's tag.
 */
package com.brilero.app.brilero.prover.supernode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.common.Util;

import java.util.ArrayList;
import java.util.Map;

public class ListViewAdapter  extends BaseAdapter{

    private Context mContext;
    private ArrayList<Map<String, Object>> list;
    private LayoutInflater inflate;
    private ViewHolder viewHolder;

    public ListViewAdapter(Context context, ArrayList<Map<String, Object>> list) {
        mContext = context;
        // Stores the reference, not a copy, so rows the owner adds are counted by getCount once
        // notifyDataSetChanged is called.
        this.list = list;
        inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids shift whenever rows are inserted before a
        // given row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflate.inflate(R.layout.listview_supernode, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.item_supernode = (TextView) convertView.findViewById(R.id.textSuperNode);
            viewHolder.item_prod = (TextView) convertView.findViewById(R.id.textProd);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view already carries its ViewHolder, so the findViewById lookups are
            // skipped.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.item_supernode.setText(Util.nvl(list.get(position).get("supernode")));
        viewHolder.item_prod.setText(Util.nvl(list.get(position).get("prod")));

        return convertView;
    }

    class ViewHolder {
        public TextView item_supernode;
        public TextView item_prod;
    }
}
