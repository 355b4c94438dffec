/*
 * Binds a list of Card items to single-text cells. A card whose cardNo is null is drawn as an "add
 * card" cell with its own text colour and background. Any other card shows its number on the card
 * background.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.model.Card;

import java.util.ArrayList;
import java.util.List;

public class CardGridViewAdapter extends ArrayAdapter<Card> {
    List<Card> cards = new ArrayList<>();
    Context context_;
    int layout_;

    public CardGridViewAdapter(Context context, int resource, List<Card> objects) {
        super(context, resource, objects);
        context_ = context;
        layout_ = resource;
        cards = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = LayoutInflater.from(context_).inflate(layout_, parent, false);

            ViewHolder holder = new ViewHolder();
            // One TextView per cell carries both the text and the background.
            holder.name = (TextView)view.findViewById(R.id.card_text_item);

            view.setTag(holder);
        } else {
            view = convertView;
        }

        ViewHolder holder = (ViewHolder)view.getTag();
        Card card = getItem(position);
        // Both branches set text, colour and background, so a recycled cell never keeps the
        // styling of the card it showed before.
        if (card.cardNo == null) {
            holder.name.setText(R.string.text_add_card);
            holder.name.setTextColor(context_.getResources().getColor(R.color.calendar_selected_day_bg));
            holder.name.setBackgroundResource(R.drawable.nocard_bg_selector);
        } else {
            holder.name.setText(card.cardNo);
            holder.name.setTextColor(context_.getResources().getColor(R.color.white));
            holder.name.setBackgroundResource(R.drawable.card_bg_selector);
        }

        return view;
    }

    static class ViewHolder {
        TextView name;
    }
}
