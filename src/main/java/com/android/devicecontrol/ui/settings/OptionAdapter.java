/*
 * Serves a list of strings as single TextView rows, backing all reads with its own list rather
 * than the base adapter's storage.
 */
package com.android.devicecontrol.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.devicecontrol.R;

import java.util.List;

public class OptionAdapter extends ArrayAdapter<String> {
    List<String> listOptions;

    public OptionAdapter(Context context, int resource) {
        super(context, resource);
    }

    public OptionAdapter(Context context, int resource, List<String> listOptions) {
        super(context, resource);
        // Only this constructor sets listOptions, which getView, getCount, getItem and getPosition
        // all read.
        this.listOptions = listOptions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The row layout is fixed whatever resource is passed in, and its root must be a
            // TextView for the cast below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_preference_item_info, parent, false);
        }
        String option = listOptions.get(position);
        TextView tv = (TextView) convertView;
        tv.setText(option);
        return tv;
    }

    @Override
    public int getCount() {
        return listOptions.size();
    }

    @Override
    public String getItem(int position) {

        return listOptions.get(position);
    }

    @Override
    public int getPosition(String item) {
        // Returns the first matching index, or 0 on no match; with Refresh and More, More gives 1,
        // an unknown string 0.
        int index = 0;
        for (int i = 0; i < listOptions.size(); i++) {
            if (listOptions.get(i).equals(item)) {
                index = i;
                break;
            }
        }
        return index;
    }
}
