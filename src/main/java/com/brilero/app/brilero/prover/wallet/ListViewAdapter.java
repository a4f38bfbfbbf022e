/*
 * Binds a list of ItemVo entries to rows of listview_prover_main_tab, showing each item's title,
 * address, date and amount. Rows are recycled: a new row is inflated only when the ListView passes
 * no convertView, and its text views are cached in a ViewHolder stored as the row's tag. The
 * amount is colored by item type, with one color for type 1 and another for every other type.
 */
package com.brilero.app.brilero.prover.wallet;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.common.vo.ItemVo;

import java.util.ArrayList;

public class ListViewAdapter extends BaseAdapter {
    private Context mContext = null;
    /**
     * The list is held by reference, not copied, so changes the caller makes appear after the
     * adapter is told its data changed.
     */
    private ArrayList<ItemVo> list;
    private LayoutInflater inflate = null;
    private ViewHolder viewHolder;

    public ListViewAdapter(Context c, ArrayList<ItemVo> _list) {
        mContext              = c;
        list                  = _list;
        inflate               = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);          //Layout Inflater 초기화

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
        // The position doubles as the id, so an item's id shifts when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflate.inflate(R.layout.listview_prover_main_tab, parent, false);

            viewHolder                 = new ViewHolder();
            viewHolder.item_title      = (TextView) convertView.findViewById(R.id.textTitle);
            viewHolder.item_address    = (TextView) convertView.findViewById(R.id.textAddress);
            viewHolder.item_date       = (TextView) convertView.findViewById(R.id.textDate);
            viewHolder.item_xsc          = (TextView) convertView.findViewById(R.id.textValue);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its ViewHolder, which saves the findViewById lookups.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.item_title.setText(list.get(position).getItem_title());

        viewHolder.item_address.setText(list.get(position).getItem_address());
        viewHolder.item_date.setText(list.get(position).getItem_date());
        viewHolder.item_xsc.setText(list.get(position).getItem_xsc());
        // Both branches set a color on every bind, because a recycled row may still carry the
        // other color.
        if(list.get(position).getItem_type() == 1) {
            viewHolder.item_xsc.setTextColor(Color.parseColor("#FF46af06"));
        } else {
            viewHolder.item_xsc.setTextColor(Color.parseColor("#FFf43223"));
        }


        return convertView;
    }

    /**
     * Caches the text views of one row so that rebinding needs no lookups.
     */
    class ViewHolder {
        public TextView item_title, item_address, item_date, item_curr, item_xsc;
        public int      item_type         = 1;

    }
}
