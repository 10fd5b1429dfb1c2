package com.torrorex.calculythm.editor;

import static com.torrorex.calculythm.editor.ItemEditDialogs.adapter;
import static com.torrorex.calculythm.editor.ItemEditDialogs.calculationViewModel;
import static com.torrorex.calculythm.editor.ItemEditDialogs.activity;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.adapters.ListItem;
import com.torrorex.calculythm.db.callback.CalculationArrayConsumer;

/**
 * Handles swipes on the list rows and draws what lies behind a row while it is swiped. A finished
 * swipe loads all calculations, then all variables, before VariablesLoadedCallback edits or
 * deletes the row. During the swipe, a colored strip and a rounded edit or delete button are drawn
 * under the moving row. Rows cannot be dragged to reorder.
 */
final class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {
    final Resources resources;

    SwipeActionCallback(int dragDirs, int swipeDirs, Resources resources) {
        super(dragDirs, swipeDirs);
        this.resources = resources;
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        // Can be -1 (RecyclerView.NO_POSITION) when the row is no longer bound; the chained
        // callback then takes no action.
        final int position = viewHolder.getAdapterPosition();
        final ListItem listItem = adapter.getItem(position);
        final CalculationArrayConsumer calculationsLoadedCallback =
                new CalculationsLoadedCallback(this, direction, position, listItem);
        // Direction, position and item ride along through both loads, so the action runs only once
        // fresh lists are in place.
        calculationViewModel.fetchAll(calculationsLoadedCallback);
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                           RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                           boolean isCurrentlyActive) {
        // Only swipes get custom drawing; other states go straight to the default drawing.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;
            Paint paint = new Paint();
            Paint paintText = new Paint();
            RectF background;
            RectF button;
            String actionText;
            float textSize = resources.getDimensionPixelSize(R.dimen.textSize_swipe_recyclerview);
            Typeface typeface = ResourcesCompat.getFont(activity, R.font.josefin_sans_semibold);
            // A right swipe paints the strip from the row's left edge to x = dX. A dX of zero
            // takes the left branch and draws the delete button.
            if (dX > 0) { // swipe to right
                paint.setColor(resources.getColor(R.color.button_action_20light, activity.getTheme()));
                background = new RectF(itemView.getLeft(), itemView.getTop(), dX,
                        itemView.getBottom());
                // The button is a fixed 280-pixel block at the edge the row leaves, not scaled
                // with the swipe.
                button = new RectF(itemView.getLeft(), itemView.getTop(),
                        itemView.getLeft() + 280, itemView.getBottom());
                paintText.setColor(resources.getColor(R.color.button_action_20dark, activity.getTheme()));
                actionText = resources.getString(R.string.editButton);
            } else { // swipe to left
                paint.setColor(resources.getColor(R.color.transp25Red, activity.getTheme()));
                // dX is negative here, so right + dX is where the moved row now ends.
                background = new RectF(itemView.getRight() + dX, itemView.getTop(),
                        itemView.getRight(), itemView.getBottom());
                button = new RectF(itemView.getRight() - 280, itemView.getTop(),
                        itemView.getRight(), itemView.getBottom());
                paintText.setColor(resources.getColor(R.color.transp50Red, activity.getTheme()));
                actionText = resources.getString(R.string.deleteButton);
            }
            canvas.drawRect(background, paint);
            // Draw button
            canvas.drawRoundRect(button, 16, 16, paintText );
            // Draw text on button
            paintText.setColor(Color.WHITE);
            paintText.setAntiAlias(true);
            paintText.setTextSize(textSize);
            paintText.setTypeface(typeface);
            // Centers the text by its width: for a button from 0 to 280 and text 100 wide, it
            // starts at x = 140 - 50 = 90. drawText's y is the baseline, so adding half the text
            // size puts the text about midway.
            float actionTextWidth = paintText.measureText(actionText);
            canvas.drawText(actionText, button.centerX() - (actionTextWidth / 2),
                    button.centerY() + (textSize / 2), paintText);
        }
        // Called last, so the row is drawn shifted by dX over the strip painted above.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // No row ever moves; dragging is already off with zero drag directions from setup.
        return false;
    }

}
