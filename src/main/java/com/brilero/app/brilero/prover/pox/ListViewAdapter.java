/*
 * Draws each map in the fragment's prover list as a row and turns taps into actions. The id button
 * asks FragmentPox.reciveListData to load that member's level. For members with openInfo 1, three
 * buttons open an SMS app, an e-mail chooser or a details dialog with copy buttons. The list is
 * the same object FragmentPox fills, so changes appear once the fragment calls
 * notifyDataSetChanged. Rows are recycled through a ViewHolder kept as the view tag, so each bind
 * resets visibility and listeners for the current position.
 */
package com.brilero.app.brilero.prover.pox;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.common.Util;

import java.util.ArrayList;
import java.util.Map;

public class ListViewAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Map<String, Object>> poxlist;
    private LayoutInflater inflate;
    private ViewHolder viewHolder;

    private int level;

    /**
     * Keeps the caller's list itself, so getCount and getView always read its current contents.
     * mContext must be able to start activities and show dialogs, as the fragment's Activity can.
     */
    public ListViewAdapter(Context mContext, ArrayList<Map<String, Object>> poxlist) {
        super();
        this.mContext = mContext;
        this.poxlist = poxlist;
        inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return poxlist.size();
    }

    @Override
    public Object getItem(int position) {
        return poxlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the fragment rebuilds the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row inflates listview_pox and caches its views in a ViewHolder tag; a recycled row
        // reads that tag back.
        if (convertView == null) {
            convertView = inflate.inflate(R.layout.listview_pox, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.item_memid = (Button) convertView.findViewById(R.id.textProverid);
            viewHolder.item_count = (TextView) convertView.findViewById(R.id.textProverCount);
            viewHolder.item_sms = (ImageButton) convertView.findViewById(R.id.btnProverSms);
            viewHolder.item_mail = (ImageButton) convertView.findViewById(R.id.btnProverMail);
            viewHolder.item_info = (ImageButton) convertView.findViewById(R.id.btnProverInfo);
            viewHolder.item_info_close = (TextView) convertView.findViewById(R.id.tvPoxInfo_close);
            viewHolder.item_isAddress = (TextView) convertView.findViewById(R.id.textProverIsAddress);
            convertView.setTag(viewHolder);
        }

        // set Item
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String proverCount = Util.nvl(poxlist.get(position).get("proverCount"));

        viewHolder.item_memid.setText(Util.nvl(poxlist.get(position).get("proverMemid")));
        viewHolder.item_count.setText(proverCount);

        int openInfo = Util.nvl(poxlist.get(position).get("openInfo"), 0);
        // The three contact buttons are hidden and the closed-info text is shown first, then this
        // is reversed for openInfo 1. This way a recycled row never keeps buttons left over from a
        // member who shared contact data.
        viewHolder.item_sms.setVisibility(View.GONE);
        viewHolder.item_mail.setVisibility(View.GONE);
        viewHolder.item_info.setVisibility(View.GONE);
        viewHolder.item_info_close.setVisibility(View.VISIBLE);

        int isAddress = Util.nvl(poxlist.get(position).get("isAddress"), 0);
        // Rows with isAddress above 0 get the first symbol; all others get the second, including a
        // missing value, which Util.nvl reads as 0.
        viewHolder.item_isAddress.setText(isAddress > 0 ? "\u25cb" : "\u2169");

        if (openInfo == 1) {
            viewHolder.item_info_close.setVisibility(View.GONE);
            viewHolder.item_sms.setVisibility(View.VISIBLE);
            viewHolder.item_mail.setVisibility(View.VISIBLE);
            viewHolder.item_info.setVisibility(View.VISIBLE);
        }

        // Listeners are set on every bind with the final position and replace the recycled row's
        // old ones, so each tap acts on the member currently shown.
        viewHolder.item_memid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String list_id = Util.nvl(poxlist.get(position).get("mem_id"));     // 다음 조회할 id
                // level falls back to 1 only if the map lacks it, since processHandler always
                // stores one. reciveListData encrypts the id itself.
                int list_level = Util.nvl(poxlist.get(position).get("level"), 1);   // 해당 id의 level

                // 화면 갱신
                FragmentPox fragment = FragmentPox.newInstance();
                fragment.reciveListData(list_id, list_level);

            }
        });

        viewHolder.item_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The number is the nation code followed directly by the phone; for example,
                // nation "1" and phone "5550100" give 15550100.
                String phoneStr = String.format("%s%s",
                        Util.nvl(poxlist.get(position).get("nation")),
                        Util.nvl(poxlist.get(position).get("phone")));

                sendSmsIntent(phoneStr);

            }
        });

        viewHolder.item_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String[] emails = {Util.nvl(poxlist.get(position).get("email"))};
                // ACTION_SEND with EXTRA_EMAIL as a one-element array fills in the recipient, and
                // the chooser lets the user pick an app.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_EMAIL, emails);
                mContext.startActivity(Intent.createChooser(email, "Send email"));

            }
        });

        viewHolder.item_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

                String title = String.format("%s",
                        Util.nvl(poxlist.get(position).get("proverMemid")));

                // Four label : value pairs separated by blank lines: phone (nation plus number),
                // e-mail, member registration time and address creation date.
                String msg = String.format("%s : %s%s\n\n%s : %s\n\n%s : %s\n\n%s : %s",
                        mContext.getString(R.string.string_phone),
                        Util.nvl(poxlist.get(position).get("nation")),
                        Util.nvl(poxlist.get(position).get("phone")),

                        mContext.getString(R.string.string_mail),
                        Util.nvl(poxlist.get(position).get("email")),

                        mContext.getString(R.string.string_member_rgst),
                        Util.nvl(poxlist.get(position).get("rgstDate")),

                        mContext.getString(R.string.string_address_rgst),
                        Util.nvl(poxlist.get(position).get("addrDate")));

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(title);
                builder.setMessage(msg);

                // The neutral and negative buttons copy the phone or the e-mail to the clipboard
                // as plain text and toast what was copied; the positive button only closes the
                // dialog.
                builder.setNeutralButton("Copy Phone", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String phoneStr = String.format("%s%s",
                                Util.nvl(poxlist.get(position).get("nation")),
                                Util.nvl(poxlist.get(position).get("phone")));

                        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("url", phoneStr);
                        clipboardManager.setPrimaryClip(clipData);

                        Util.showToast(mContext, phoneStr + "\n is copied");

                    }
                });

                builder.setNegativeButton("Copy E-Mail", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String emailStr = String.format("%s",
                                Util.nvl(poxlist.get(position).get("email")));

                        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("url", emailStr);
                        clipboardManager.setPrimaryClip(clipData);

                        Util.showToast(mContext, emailStr + "\n is copied");

                    }
                });

                builder.setPositiveButton(mContext.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        });

        return convertView;
    }

    /**
     * Opens an SMS app for the number through an sms: URI with ACTION_SENDTO. When no app handles
     * it, startActivity throws, and the exception is printed instead of ending the app.
     */
    public void sendSmsIntent(String number) {
        try {
            Uri uri = Uri.parse("sms:" + number);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Views of one row, found once at inflation and reused while the row is recycled. item_memid
     * is a Button because tapping the id loads that member's level.
     */
    class ViewHolder {
        public ImageButton item_sms;
        public ImageButton item_mail;
        public ImageButton item_info;
        public  TextView  item_info_close;
        public Button item_memid;
        public TextView item_count;
        public TextView item_isAddress;
    }

}
