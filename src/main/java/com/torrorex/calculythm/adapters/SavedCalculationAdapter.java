/*
 * Shows a list of saved entries; each row has a name, a formatted value, an optional lock icon and
 * a highlight when it is the selected row. setItems swaps in a new list and redraws. A tap on a
 * row reports its item to the listener, stores its position and redraws every row, so only that
 * row stays highlighted. setSelectedPosition moves or clears the highlight from outside, and a
 * negative value also tells the listener that nothing is selected. The lock state is fixed at
 * construction from the item type and the current time.
 */
package com.torrorex.calculythm.adapters;

import android.graphics.Color;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.MainActivity;
import com.torrorex.calculythm.R;
import com.torrorex.calculythm.editor.TextFormatter;

import java.util.ArrayList;
import java.util.List;

public class SavedCalculationAdapter extends RecyclerView.Adapter<SavedCalculationAdapter.SavedItemViewHolder> {
	private final FragmentActivity context;
	final private String itemType;
	// items from this index on show a lock icon; negative means none
	private final int lockStartIndex;
	private final boolean unlocked;
	private final boolean useCommaDecimal;
	private OnItemSelectedListener clickListener;
	private List<ListItem> items = new ArrayList<>();
	private int selectedPosition = -1;

	public SavedCalculationAdapter(final FragmentActivity context, final String itemType, final int lockStartIndex) {
		this.context = context;
		this.itemType = itemType;
		this.useCommaDecimal = MainActivity.getDecimalSeparator();
		this.lockStartIndex = lockStartIndex;
		long systemTime = System.currentTimeMillis();
		// Evaluated once, here. Only "ID_Subroutine" and "ID_Variable" can be unlocked, and any
		// other type shows the red lock. A deadline that passes while the adapter lives does not
		// change this value.
		unlocked = (itemType.equals("ID_Subroutine") && systemTime < MainActivity.getExpiryCalcs()) ||
				(itemType.equals("ID_Variable") && systemTime < MainActivity.getExpiryVars());
	}

	/**
	 * Returns the adapter's own list field, not a copy.
	 */
	public List<ListItem> getItems() {
		return items;
	}

	@Override
	public void onBindViewHolder(SavedCalculationAdapter.SavedItemViewHolder holder, int position) {
		ListItem item = items.get(position);
		String name = item.getName();
		// With lockStartIndex 3, rows 0 to 2 get no icon and rows from 3 on get one; with -1 no
		// row gets one.
		if (position >= lockStartIndex && lockStartIndex >= 0) {
			holder.lockIcon.setVisibility(View.VISIBLE);
			if (unlocked) {
				holder.lockIcon.setImageResource(R.drawable.ic_lock_open_green_24dp);
			} else {
				holder.lockIcon.setImageResource(R.drawable.ic_lock_red_24dp);
			}
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the row layout is the same
			// either way.
			holder.lockIcon.setVisibility(View.INVISIBLE);
		}
		// Every "~" becomes a space, then every separator of the other kind is swapped; for
		// example, "3.5" becomes "3,5" when comma decimals are on. Only one direction runs per
		// row.
		String variableText = item.getValue().replace("~", " ");
		if (useCommaDecimal && variableText.contains(".")) {
			variableText = variableText.replace(".", ",");
		} else if (!useCommaDecimal && variableText.contains(",")) {
			variableText = variableText.replace(",", ".");
		}
		final SpannableString styledText = TextFormatter.buildStyledText(context, variableText, 0);
		holder.valueText.setText(styledText);
		holder.nameText.setText(name);
		// selectedPosition is -1 when nothing is selected, and no row matches that.
		if (position == selectedPosition) {
			holder.itemLayout.setBackgroundColor(Color.GRAY);
			holder.nameText.setTextColor(Color.LTGRAY);
			holder.valueText.setTextColor(Color.LTGRAY);
		} else {
			holder.itemLayout.setBackgroundColor(Color.TRANSPARENT);
			holder.nameText.setTextColor(Color.parseColor("#8A000000"));
			holder.valueText.setTextColor(Color.parseColor("#8A000000"));
		}
	}

	@Override
	public SavedCalculationAdapter.SavedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_variable_calculation_saved, parent, false);
		return new SavedItemViewHolder(view);
	}

	public void setItems(List<ListItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		clickListener = listener;
	}

	/**
	 * A negative position calls the listener with null, so a listener must be set first.
	 * notifyDataSetChanged then rebinds every row, so the old highlight is cleared.
	 */
	public void setSelectedPosition(int position) {
		if (position < 0) {
			clickListener.onItemSelected(null);
			selectedPosition = -1;
		} else { selectedPosition = position; }
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() { return items.size();}

	public ListItem getItem(int position) {
		return items.get(position);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(ListItem listItem);
	}

	class SavedItemViewHolder extends RecyclerView.ViewHolder {
		final LinearLayout itemLayout;
		final TextView valueText;
		final TextView nameText;
		final ImageView lockIcon;

		SavedItemViewHolder(View view) {
			super(view);
			itemLayout = view.findViewById(R.id.listItemLL);
			nameText = view.findViewById(R.id.saveNameTV);
			valueText = view.findViewById(R.id.valueResultTV);
			lockIcon = view.findViewById(R.id.lockedIV);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// NO_POSITION can come back, for example while an adapter update is still
					// waiting for layout; such taps are ignored, as are all taps when no listener
					// is set.
					int position = getAdapterPosition();
					if (clickListener != null && position != RecyclerView.NO_POSITION) {
						ListItem item = items.get(position);
						clickListener.onItemSelected(item);
						// The listener runs before selectedPosition changes, so inside the
						// callback the adapter still holds the previous selection.
						selectedPosition = position;
						notifyDataSetChanged();
					}
				}
			});
		}
	}
}
