/*
 * Lists recent conversion HistoryItems in a RecyclerView, one line per item made of the value, a
 * triangle arrow and the item's date text. setItems replaces the list, and onBindViewHolder builds
 * and colours each line. A row click sends the item and its position to the listener and then
 * highlights that row. No setter for the selected position is offered, so the highlight changes
 * only through clicks.
 */
package com.torrorex.calculythm.adapters;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.editor.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public class RecentConverterAdapter extends RecyclerView.Adapter<RecentConverterAdapter.RecentConverterViewHolder> {
    private List<HistoryItem> items = new ArrayList<>();
    /**
     * -1 leaves every row unhighlighted until the first click.
     */
    private int selectedPosition = -1;
    private OnRecentConverterClickListener listener;
    class RecentConverterViewHolder extends RecyclerView.ViewHolder {
        final CardView card;
        final Space topSpace;
        final TextView mainText;

        RecentConverterViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.listItemCV);
            topSpace = itemView.findViewById(R.id.topSpace);
            mainText = itemView.findViewById(R.id.mainTextTV);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        HistoryItem historyItem = items.get(position);
                        listener.onItemClick(historyItem, position);
                        // The highlight moves after the listener runs; notifyDataSetChanged
                        // redraws every row, so the old one loses its highlight.
                        selectedPosition = position;
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public interface OnRecentConverterClickListener {
        void onItemClick(HistoryItem historyItem, int position);
    }

    @NonNull
    @Override
    public RecentConverterAdapter.RecentConverterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.listitem_recent_converters, parent, false);
        return new RecentConverterViewHolder(view);
    }

    public void setItems(List<HistoryItem> recentConverterItems) {
        // The list is kept by reference, so later changes the caller makes to it appear after the
        // next notify.
        items = recentConverterItems;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnRecentConverterClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecentConverterViewHolder holder, int position) {
        HistoryItem historyItem = items.get(position);
        String currentValue = historyItem.getValue();
        String currentDate = historyItem.getDateText();
        String resultString = currentValue + " \u25B6 " + currentDate;
        // The "!" and "@" swap runs over the whole line, date included, turning markup such as
        // "!sup@2!/sup@" into HTML tags for Html.fromHtml.
        holder.mainText.setText(Html.fromHtml(resultString.replace("!", "<").replace("@", ">")));
        // Both colours are set in either branch because a recycled holder keeps the colours of its
        // last row.
        if (position == selectedPosition) {
            holder.card.setCardBackgroundColor(Color.GRAY);
            holder.mainText.setTextColor(Color.LTGRAY);
        } else {
            holder.card.setCardBackgroundColor(Color.TRANSPARENT);
            holder.mainText.setTextColor(Color.parseColor("#8A000000"));
        }
    }
}
