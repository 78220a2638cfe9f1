/*
 * Maps a list of ItemRow to RecyclerView rows of two layouts. getItemViewType turns each row's
 * isHeader into a view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills it. Headers get only a title and background. Item rows also get their visibility,
 * activated state and touch handlers. The selection fields are read only while binding, so anyone
 * who changes them must notify the adapter afterwards, as clearSelections does.
 */
package app.calendar;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dc7.PM.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter of Main's item list. Header rows show a group title; item rows show the icon, the first
 * image, summary, details, notes and the flagged and completed marks. selectedItems holds the
 * multi-selected positions and selectedPosition the previewed row; both are shown activated.
 * Taps and long presses on item rows go to the listener.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.RowHolder> {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;

    public final Context context;
    public final AdapterListener listener;
    public ArrayList<ItemRow> items = new ArrayList<>();
    public final SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * -1 means no previewed row, because a bound position is never negative.
     */
    public int selectedPosition = -1;

    public ItemAdapter(Context context, AdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final ImageView image;
        public final TextView summary;
        public final TextView details;
        public final TextView notes;
        public final ImageView flagged;
        public final ImageView completed;

        public RowHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.list_item_main__icon);
            image = view.findViewById(R.id.list_item_main__image);
            summary = view.findViewById(R.id.list_item_main__summary);
            details = view.findViewById(R.id.list_item_main__details);
            notes = view.findViewById(R.id.list_item_main__notes);
            flagged = view.findViewById(R.id.list_item_main__flagged);
            completed = view.findViewById(R.id.list_item_main__completed);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView keeps recycled holders apart by this type, so a header holder is never
        // reused for an item row.
        return items.get(position).isHeader ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == TYPE_HEADER ? R.layout.list_item__main_header : R.layout.list_item__main;
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        final ItemRow row = items.get(position);
        holder.summary.setText(row.summary);

        if (row.isHeader) {
            // Today's header (or today's travel day) stands out
            holder.itemView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(row.highlighted ? R.color.today_background : R.color.list_background_header__day_night));
            // Returning here skips every item-only step, including the click handlers, so taps on
            // header rows reach no listener.
            return;
        }

        holder.icon.setImageResource(row.iconRes);

        // Only an existing file gets a thumbnail
        if (row.image != null && new File(row.image).exists()) {
            // The target size is 48dp converted to pixels for the current screen density.
            holder.image.setImageBitmap(AppUtils.loadScaledBitmap(row.image, AppUtils.dpToPx(context, 48)));
            holder.image.setVisibility(View.VISIBLE);
        } else {
            // The drawable is cleared as well as hidden, so a recycled holder does not keep the
            // bitmap of the row it showed before.
            holder.image.setImageDrawable(null);
            holder.image.setVisibility(View.GONE);
        }

        showText(holder.details, row.details);
        showText(holder.notes, row.notes);
        holder.flagged.setVisibility(row.flagged ? View.VISIBLE : View.GONE);
        // Only a status of exactly 4 shows the completed mark. Any other value hides it.
        holder.completed.setVisibility(row.status == 4 ? View.VISIBLE : View.GONE);

        // A row looks activated when it is multi-selected, previewed, or both.
        holder.itemView.setActivated(selectedItems.get(position, false) || position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row was bound, so it
                // follows later inserts and removals. The id, by contrast, comes from the row
                // captured at bind time.
                listener.onItemPress(holder.getAdapterPosition(), row.id);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onItemLongPress(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Null and empty text both hide the view. A hidden view keeps its old text, but it is not
     * seen.
     */
    public static void showText(TextView view, String text) {
        if (text == null || text.equals("")) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    public int getSelectedItemCount() {
        // Counts only the keys in selectedItems. The previewed selectedPosition is not included.
        return selectedItems.size();
    }

    /**
     * Drops the multi-selection and the previewed row.
     */
    public void clearSelections() {
        selectedItems.clear();
        selectedPosition = -1;
        // Every row is rebound, so each activated state is worked out again from the now-empty
        // selection.
        notifyDataSetChanged();
    }
}
