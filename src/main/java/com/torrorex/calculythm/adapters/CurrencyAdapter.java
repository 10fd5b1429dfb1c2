/*
 * Lists currency Setting rows in a RecyclerView, showing each currency's name and abbreviation and
 * highlighting one selected row. updateItems supplies the Context, the list and a mode string, and
 * onBindViewHolder uses all three. The Context resolves the text through string resources built
 * from each Setting's constant, and the mode picks the unselected text colour. A row click passes
 * the Setting and its position to the listener, then moves the highlight.
 */
package com.torrorex.calculythm.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.db.model.Setting;

import java.util.ArrayList;
import java.util.List;

public class CurrencyAdapter extends RecyclerView.Adapter<CurrencyAdapter.CurrencyViewHolder> {
    /**
     * Needed only in onBindViewHolder to reach resources; it is null until updateItems runs, which
     * does no harm while the list is still empty.
     */
    private Context context;
    private String mode;
    private List<Setting> items = new ArrayList<>();
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPosition = -1;
    private OnCurrencyClickListener listener;
    class CurrencyViewHolder extends RecyclerView.ViewHolder {
        final CardView card;
        final TextView nameText;
        final TextView abbrText;
        final TextView symbolText;
        final View divider1;
        final View divider2;

        CurrencyViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.listItemCV);
            nameText = itemView.findViewById(R.id.exchRateNameTV);
            abbrText = itemView.findViewById(R.id.exchRateAbbrTV);
            symbolText = itemView.findViewById(R.id.exchRateSymbolTV);
            divider1 = itemView.findViewById(R.id.divider1View);
            divider2 = itemView.findViewById(R.id.divider2View);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        Setting item = items.get(position);
                        listener.onItemClick(item, position);
                        // Set after the listener returns; the full rebind clears the old highlight
                        // and draws the new one.
                        selectedPosition = position;
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public interface OnCurrencyClickListener {
        void onItemClick(Setting setting, int position);
    }

    @NonNull
    @Override
    public CurrencyAdapter.CurrencyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.listitem_exch_rates, parent, false);
        return new CurrencyViewHolder(view);
    }

    public void updateItems(Context context, List<Setting> units, String mode) {
        this.context = context;
        // Keeps the caller's list itself; getItems returns that same reference.
        items = units;
        this.mode = mode;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnCurrencyClickListener listener) {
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
    public void onBindViewHolder(@NonNull CurrencyViewHolder holder, int position) {
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        String key = items.get(position).getConstant();
        // Currency names and abbreviations are looked up as string resources by key
        int nameID = resources.getIdentifier(key + "_curr_name", "string", packageName);
        // getIdentifier returns 0 when no resource has that name, and getString(0) then throws
        // Resources.NotFoundException, so every constant in the list needs both a "_curr_name" and
        // a "_curr_abbr" string. For a constant "EUR" the names looked up are "EUR_curr_name" and
        // "EUR_curr_abbr".
        String currencyName = resources.getString(nameID);
        int abbrevID = resources.getIdentifier(key + "_curr_abbr", "string", packageName);
        String currencyAbbr = resources.getString(abbrevID);
        holder.nameText.setText(currencyName);
        holder.abbrText.setText(currencyAbbr);
        // The symbol view is hidden entirely, while divider2 is INVISIBLE and so still keeps its
        // space in the layout.
        holder.symbolText.setVisibility(View.GONE);
        holder.divider2.setVisibility(View.INVISIBLE);

        if (position == selectedPosition) {
            holder.card.setCardBackgroundColor(Color.GRAY);
            holder.nameText.setTextColor(Color.LTGRAY);
            holder.abbrText.setTextColor(Color.LTGRAY);
        } else {
            holder.card.setCardBackgroundColor(Color.TRANSPARENT);
            // Only "Output_Fragment" gets the separate unselected colour; every other mode value
            // uses the default one.
            if (mode.equals("Output_Fragment")) {
                holder.nameText.setTextColor(Color.parseColor("#FF97ABB1"));
                holder.abbrText.setTextColor(Color.parseColor("#FF97ABB1"));
            } else {
                holder.nameText.setTextColor(Color.parseColor("#8A000000"));
                holder.abbrText.setTextColor(Color.parseColor("#8A000000"));
            }
        }
    }

    public List<Setting> getItems() {
        return items;
    }
}
