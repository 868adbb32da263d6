/*
 * Shows FAQ entries from a flat string array in which each even index holds a question and the
 * next odd index holds its answer. getCount halves the array length, and getView reads the pair
 * for a position into the question and answer views of a reused or inflated row.
 */
package com.welrolor.mommedowns.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrolor.mommedowns.R;

public class FaqListViewAdapter extends BaseAdapter {

    private Context    mContext;
    // alternating question / answer entries
    private String[]   mDataList;

    public FaqListViewAdapter(Context context, String[] dataList) {
        this.mContext   = context;
        this.mDataList  = dataList;
    }

    @Override
    public int getCount() {
        if (mDataList == null) return 0;

        // Integer division drops a trailing unpaired entry; an array of length 7 gives 3 rows.
        return mDataList.length / 2;
    }

    @Override
    public Object getItem(int position) {
        // Returns only the question of the pair, at index position * 2.
        return mDataList[position * 2];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_faq, null);
        } else {
            view = convertView;
        }

        TextView tvQuestion = (TextView) view.findViewById(R.id.tvQuestion);
        TextView tvAnswer   = (TextView) view.findViewById(R.id.tvAnswer);

        // Position 2 reads indices 4 and 5 of the array.
        tvQuestion.setText(mDataList[position * 2]);
        tvAnswer.setText(mDataList[position * 2 + 1]);

        return view;
    }
}
