/*
 * Lists saved calculation Sessions in a RecyclerView, one styled line each: the formula, then "="
 * and the session name. The decimal separator style is read once in the constructor, so a later
 * change to that setting is seen only by a new adapter. onBindViewHolder builds each line and
 * hands it to TextFormatter for styling with the activity. Clicks report the Session to the
 * listener and then move the highlight.
 */
package com.torrorex.calculythm.adapters;

import android.graphics.Color;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.MainActivity;
import com.torrorex.calculythm.R;
import com.torrorex.calculythm.db.model.Session;
import com.torrorex.calculythm.editor.TextFormatter;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    private final FragmentActivity mainActivity;
    /**
     * True means decimals are shown with commas and false means dots, as the replacement in
     * onBindViewHolder applies it.
     */
    private final boolean decimalSeparatorStyle;
    private ArrayList<Session> items = new ArrayList<>();
    private int selectedPosition = -1;
    private OnHistoryClickListener listener;
    public interface OnHistoryClickListener {
        void onItemClick(Session session, int position);
    }

    public HistoryAdapter(FragmentActivity mainActivity) {
        this.mainActivity = mainActivity;
        decimalSeparatorStyle = MainActivity.getDecimalSeparator();
    }

    @NonNull
    @Override
    public HistoryAdapter.HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.listitem_calculation_history, parent, false);
        return new HistoryViewHolder(view);
    }

    public void setItems(ArrayList<Session> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnHistoryClickListener listener) {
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
    public void onBindViewHolder(@NonNull HistoryAdapter.HistoryViewHolder holder, int position) {
        Session sessionItem = items.get(position);
        String currentFormula = sessionItem.getSubtitle();
        String sessionName = sessionItem.getName();
        // An unnamed session is shown as "*", so the line never ends in a bare "= ".
        if (sessionName.equals("")) {
            sessionName = "*";
        }
        currentFormula = currentFormula.replace("~", " ");
        // For subtitle "1.5~+~2" and an empty name this gives "1.5 + 2 = *", and with comma style
        // on it becomes "1,5 + 2 = *". The swap covers the whole line, session name included.
        currentFormula = currentFormula + " = " + sessionName;
        if (decimalSeparatorStyle && currentFormula.contains(".")) {
            currentFormula = currentFormula.replace(".", ",");
        } else if (!decimalSeparatorStyle && currentFormula.contains(",")) {
            currentFormula = currentFormula.replace(",", ".");
        }
        SpannableString currentFormulaSS = TextFormatter.buildStyledText(mainActivity, currentFormula, 0);
        holder.calculationText.setText(currentFormulaSS);

        // Set in both branches because a recycled holder keeps the background of its previous row.
        if (position == selectedPosition) {
            holder.container.setBackgroundColor(Color.DKGRAY);
        } else {
            holder.container.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout container;
        final TextView calculationText;

        HistoryViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.listItemLL);
            calculationText = itemView.findViewById(R.id.calculationTV);

            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // Drops clicks that arrive while the row has no adapter position, such as during
                // removal.
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    Session session = items.get(position);
                    listener.onItemClick(session, position);
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            });
        }
    }
}
