package com.brilero.app.brilero.prover.donation;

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

/**
 * description : 기부 현황 Adapter
 */
public class ListViewAdapter extends BaseAdapter {
  private Context mContext;
  private LayoutInflater inflate;
  private ArrayList<Map<String, Object>> list;
  /**
   * One holder field is shared by all calls. It is only meaningful for the row currently being
   * bound in getView.
   */
  private ViewHolder viewHolder;

  private int level;

  public ListViewAdapter(
      Context context, ArrayList<Map<String, Object>> itemArr) {
    // Cache the LayoutInflate to avoid asking for a new one each time.
    mContext = context;
    // The list is kept by reference. Rows appended to it by the caller appear after
    // notifyDataSetChanged.
    list = itemArr;

    inflate = (LayoutInflater)
        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * description : list Size의 크기 리턴
   *
   * @return the number of items in the Adapter
   */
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
    // The id is the position, so ids are not stable when the list changes.
    return position;
  }

  /**
   * description : 현재 position에 해당하는 List 항목과 adapter와 연동되어 있는 listView를
   * 매개변수로 받는 메소드
   *
   * @param position 현재 항목의 위치
   * @param convertView 현재 항목의 View
   * @param parent 이 뷰가 포함될 부모 뷰그룹
   * @return 현재 View
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // 리스트가 길어지면서 현재 화면에 보이지 않는 아이템은 converView가 null인 상태로
    // 들어 옵니다.
    if (convertView == null) {
      // view가 null일 경우 커스텀 레이아웃을 얻어 옴
      convertView = inflate.inflate(R.layout.fragment_donation_status_listview,
          parent, false);

      // Child views are looked up once per inflated row and cached in its tag; recycled rows reuse
      // them.
      viewHolder = new ViewHolder();
      viewHolder.item_org =
          (TextView) convertView.findViewById(R.id.textDonationStatusOrg);
      viewHolder.item_position = (TextView) convertView.findViewById(
          R.id.textDonationStatusPosition);
      viewHolder.item_name =
          (TextView) convertView.findViewById(R.id.textDonationStatusName);
      viewHolder.item_msg =
          (TextView) convertView.findViewById(R.id.textDonationStatusMsg);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    // Rows whose item_isAgree resolves to 0 show "비공개" in place of org, position and name. All
    // three fields are reset because the row may be recycled from a public entry. The message is
    // shown either way.
    if (Util.nvl(list.get(position).get("item_isAgree"), 0) == 0) {
      viewHolder.item_org.setText("비공개");
      viewHolder.item_position.setText("");
      viewHolder.item_name.setText("");
    } else {
      viewHolder.item_org.setText(
          Util.nvl(list.get(position).get("item_org")));
      viewHolder.item_position.setText(
          Util.nvl(list.get(position).get("item_position")));
      viewHolder.item_name.setText(
          Util.nvl(list.get(position).get("item_name")));
    }

    viewHolder.item_msg.setText(Util.nvl(list.get(position).get("item_msg")));

    return convertView;
  }

  /**
   * description : Class ViewHolder
   */
  class ViewHolder {
    public TextView item_org;
    public TextView item_position;
    public TextView item_name;
    public TextView item_msg;
    public int item_agree;
  }
}
