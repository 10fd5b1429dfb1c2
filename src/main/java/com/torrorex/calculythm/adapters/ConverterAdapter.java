/*
 * Shows a list of ListEntry rows in a RecyclerView, either as category names alone or as unit
 * names with their symbols, and highlights one selected row. updateItems sets the list and the
 * mode string together, and onBindViewHolder reads both to pick which views show and which text
 * colours apply. A row click reports the entry to the registered listener and then moves the
 * highlight. Texts carry angle-bracket markup written as "!" and "@", which is turned into HTML
 * before display.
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

import java.util.ArrayList;
import java.util.List;

public class ConverterAdapter extends RecyclerView.Adapter<ConverterAdapter.ConverterViewHolder> {
    /**
     * Display mode set by updateItems: "Output_Category" shows category names only,
     * "Output_Converter" gets its own unselected colour, and any other value uses the default
     * colour.
     */
    private String mode;
    private List<ListEntry> items = new ArrayList<>();
    /**
     * Index of the highlighted row; -1 matches no position, so nothing is highlighted until a
     * click or setSelectedPosition.
     */
    private int selectedPosition = -1;
    private OnConverterClickListener listener;
    class ConverterViewHolder extends RecyclerView.ViewHolder {
        final CardView card;
        final Space topSpace;
        final TextView mainText;
        final TextView largeText;
        final View divider;

        ConverterViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.listItemCV);
            topSpace = itemView.findViewById(R.id.topSpace);
            mainText = itemView.findViewById(R.id.mainTextTV);
            largeText = itemView.findViewById(R.id.largeTV);
            divider = itemView.findViewById(R.id.dividerView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION is returned while the row is being removed or the data is
                    // changing, so the click is dropped rather than indexing items with -1.
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        ListEntry entry = items.get(position);
                        listener.onItemClick(entry, position);
                        // The listener runs first, then the highlight moves; notifyDataSetChanged
                        // rebinds every row, so the previous highlight is cleared as well.
                        selectedPosition = position;
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public interface OnConverterClickListener {
        void onItemClick(ListEntry entry, int position);
    }

    @NonNull
    @Override
    public ConverterAdapter.ConverterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.listitem_converters, parent, false);
        return new ConverterViewHolder(view);
    }

    public void updateItems(List<ListEntry> conversionUnits, String category) {
        mode = category;
        // The caller's list is kept as is, not copied, and getItems hands back this same list.
        // Because items starts empty, no row binds before this sets mode.
        items = conversionUnits;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnConverterClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ConverterViewHolder holder, int position) {
        ListEntry entry = items.get(position);
        String categoryName = entry.getCategoryName();
        String unitName = entry.getUnitName();
        String symbol = entry.getUnitSymbol();
        if (mode.equals("Output_Category")) {
            holder.largeText.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            // Markup such as "!sub@2!/sub@" becomes "<sub>2</sub>" before Html.fromHtml parses it.
            holder.mainText.setText(Html.fromHtml(categoryName.replace("!", "<").replace("@", ">")));
        } else {
            holder.largeText.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.GONE);
            holder.mainText.setText(Html.fromHtml(unitName.replace("!", "<").replace("@", ">")));
            holder.largeText.setText(Html.fromHtml(symbol.replace("!", "<").replace("@", ">")));
        }

        // Colours are set on every bind in both branches because a recycled holder keeps whatever
        // colours its last row had.
        if (position == selectedPosition) {
            holder.card.setCardBackgroundColor(Color.GRAY);
            holder.mainText.setTextColor(Color.LTGRAY);
            if (!mode.equals("Output_Category")) {
                holder.largeText.setTextColor(Color.LTGRAY);
            }
        } else {
            holder.card.setCardBackgroundColor(Color.TRANSPARENT);
            if (mode.equals("Output_Category")) {
                holder.mainText.setTextColor(Color.parseColor("#8A000000"));
            } else {
                if (mode.equals("Output_Converter")) {
                    holder.mainText.setTextColor(Color.parseColor("#FF97ABB1"));
                    holder.largeText.setTextColor(Color.parseColor("#FF97ABB1"));
                } else {
                    holder.mainText.setTextColor(Color.parseColor("#8A000000"));
                    holder.largeText.setTextColor(Color.parseColor("#8A000000"));
                }
            }
        }
    }

    public List<ListEntry> getItems() {
        return items;
    }
}
