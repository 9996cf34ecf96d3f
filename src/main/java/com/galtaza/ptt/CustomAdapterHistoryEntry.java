/*
 * Supplies list rows for HistoryEntry items: start and end time as HH:mm, the activity name looked
 * up by id through Helpers, and the entry's comment. Rows are reused through convertView, so each
 * text field is written on every bind. An entry with no end time shows "..." instead of an end
 * time.
 */
package com.galtaza.ptt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allatori.annotations.Rename;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

@Rename
public class CustomAdapterHistoryEntry extends BaseAdapter {

    /**
     * HH:mm gives 24-hour time, for example 14:05; one formatter is shared by all rows of this
     * adapter.
     */
    SimpleDateFormat hourFormatter = new SimpleDateFormat("HH:mm");

    private ArrayList<HistoryEntry> _data;
    Context _c;

    CustomAdapterHistoryEntry(ArrayList<HistoryEntry> data ,Context c){
        _data = data;
        _c = c;
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not entry ids.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.lv_history, null);
        }
        TextView txtStartTime = (TextView) v.findViewById(R.id.txtStartTime);
        TextView txtEndTime = (TextView) v.findViewById(R.id.txtEndTime);
        // The activity name goes into the view with the id txtLevel.
        TextView txtActivity = (TextView) v.findViewById(R.id.txtLevel);
        TextView txtDuration = (TextView) v.findViewById(R.id.txtDuration);
        TextView txtComment = (TextView) v.findViewById(R.id.txtComment);

        final HistoryEntry entry = _data.get(position);

        if (entry == null) {
            LogS.e("CustomAdapterHistoryEntry", "Entry is null.");
            v = null;
        } else {
            txtStartTime.setText(hourFormatter.format(entry.getStartTime()));
            // Checked before formatting, because DateFormat.format cannot take a null date.
            if (entry.getEndTime() == null) {
                txtEndTime.setText("...");
            } else {
                LogS.e("CustomAdapterHistoryEntry", "entry.getEndTime(): " + entry.getEndTime());
                txtEndTime.setText(hourFormatter.format(entry.getEndTime()));
            }

            // Looked up by the entry's activity id at bind time, so the row shows the name Helpers
            // returns at that moment.
            String activityName = Helpers.getActivityName(entry.getActivityId());

            txtActivity.setText(activityName);

            String comment = entry.getComment();
            // Writing an empty string when there is no comment clears any text left from the row
            // this view was reused from.
            if (comment != null) {
                txtComment.setText(comment);
            } else {
                txtComment.setText("");
            }
            txtComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String s = entry.getId() + ": " + entry.getStartTime();
                }
            });
        }

        return v;
    }
}
