/*
 * Binds the shared board list to rows of a title button and a date, reading each row map by the
 * keys "uid", "title" and "date". Rows are recycled through a ViewHolder kept in the view's tag,
 * and tapping a title opens that post through FragmentBoard's static boardViewData.
 */
package com.brilero.app.brilero.prover.board;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.common.Util;

import java.util.ArrayList;
import java.util.Map;

public class ListViewAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Map<String, Object>> list;

    private LayoutInflater inflate;
    private ViewHolder viewHolder;

    private int level;

    public ListViewAdapter(Context context, ArrayList<Map<String, Object>> data) {
        mContext = context;
        // The same list object FragmentBoard fills, not a copy, so its add and clear calls
        // followed by notifyDataSetChanged show up here.
        list = data;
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
        // The row position serves as the id; the post uid stays in the map.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A row is inflated only when there is no view to reuse; a reused row gets its holder back
        // from the tag.
        if (convertView == null) {
            convertView = inflate.inflate(R.layout.fragment_board_listview, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.item_title = (Button) convertView.findViewById(R.id.btnBoardTitle);
            viewHolder.item_date = (TextView) convertView.findViewById(R.id.textBoardDate);
            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();

        }

        viewHolder.item_uid = Util.nvl(list.get(position).get("uid"), 0);
        viewHolder.item_title.setText(Util.nvl(list.get(position).get("title")));
        viewHolder.item_date.setText(Util.nvl(list.get(position).get("date")));

        viewHolder.item_title.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {
                                                         // Read from the map at click time, defaulting to 1
                                                         // here where the bound item_uid above defaults to 0.
                                                         int uid = Util.nvl(list.get(position).get("uid"), 1);
                                                         // A new instance is enough because boardViewData is
                                                         // static and writes to the static views of the shown
                                                         // fragment.
                                                         FragmentBoard boardView = new FragmentBoard();
                                                         boardView.boardViewData(uid);
                                                     }
                                                 }
        );

        return convertView;
    }

    class ViewHolder {
        public Button item_title;
        public TextView item_date;
        public int item_uid;
    }
}
