/*
 * Supplies list rows for TTActivity items, each with a toggle showing whether the item is running
 * and a label from getDisplayString. Every method reads the list passed to the constructor at the
 * moment it is called, so the list's current contents decide what is shown. Tapping the toggle
 * starts or stops the item through Helpers, depending on its running state at the time of the tap.
 */
package com.galtaza.ptt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.allatori.annotations.Rename;

import java.util.ArrayList;

@Rename
public  class CustomAdapter extends BaseAdapter {

    private ArrayList<TTActivity> _data;
    Context _c;

    CustomAdapter(ArrayList<TTActivity> data ,Context c){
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
        // Row ids are positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Inflates lv_layout only when no recycled view is offered.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.lv_layout, null);
        }
        ToggleButton btn = (ToggleButton) v.findViewById(R.id.tgl_status);
        // The checked state is set from the data on every bind, so a recycled row does not keep
        // the toggle state of the item it showed before.
        btn.setChecked(_data.get(position).getIsRunning());
        TextView label = (TextView) v.findViewById(R.id.tv_item);

        TTActivity activity = _data.get(position);

        label.setText(activity.getDisplayString());

            // Set again on every getView, which replaces the previous listener, so a recycled
            // row's toggle acts on its current position.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_data.get(position).getIsRunning()){
                        Helpers.stopActivity(_c, _data.get(position).getId());
                    }else{
                        Helpers.startActivity(_c, _data.get(position).getId());
                    }
                }
            });

        btn.setSelected(true);

        return v;
    }
}
