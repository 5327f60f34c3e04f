/*
 * Fills a list with bidding calls given as short strings. Each call shows either as plain text or
 * as a level digit followed by a suit icon. getView inflates a fresh list_bid row on each call
 * rather than reusing convertView, and it reads the string at that position from the list passed
 * to the constructor.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylatra.abdur.bridgepocket.R;

import java.util.List;

public class PostBiddingAdapter extends ArrayAdapter<String> {

    private Context context;
    private List<String> list;

    public PostBiddingAdapter(Context context, int resource, List<String> list) {
        super(context, resource, list);
        this.context= context;
        this.list= list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view= inflater.inflate(R.layout.list_bid, null);

        TextView tvNum= view.findViewById(R.id.tvNum);
        ImageView imgSuit= view.findViewById(R.id.imgSuit);
        String str= list.get(position);

        // Empty strings, calls starting with P, X or ?, and any three-character string are shown
        // whole, with the suit icon hidden.
        if(str.equals("") || str.charAt(0) == 'P' || str.charAt(0) == 'X' || str.charAt(0) == '?' || str.length() == 3) {
            tvNum.setText(str);
            imgSuit.setVisibility(View.GONE);
        } else {
            // Other strings are read as a level character followed by a suit letter, so "3H" shows
            // "3" with the heart icon.
            tvNum.setText(String.valueOf(str.charAt(0)));
            // A second character other than C, D, H or S leaves the image view as the layout
            // inflated it.
            switch (str.charAt(1)) {
                case 'C':
                    imgSuit.setImageResource(R.drawable.ic_clover);
                    break;
                case 'D':
                    imgSuit.setImageResource(R.drawable.ic_diamond);
                    break;
                case 'H':
                    imgSuit.setImageResource(R.drawable.ic_heart);
                    break;
                case 'S':
                    imgSuit.setImageResource(R.drawable.ic_spade);
                    break;
            }
        }
        return view;
    }
}
