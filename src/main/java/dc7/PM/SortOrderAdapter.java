package dc7.PM;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of Travel_Edit_SortOrder. Each item is "id|" followed by the one-letter travel type and the
 * summary, e.g. "42|FFlight LHR-FCO"; a row shows the type's icon and the summary. The list is
 * reordered in place by the screen's ItemTouchHelper, which long-press drags whole rows.
 */
public class SortOrderAdapter extends RecyclerView.Adapter<SortOrderAdapter.ViewHolder> {
    /**
     * Hook for row events; the sort screen handles none.
     */
    public interface Listener {
    }

    public List<String> items;

    public SortOrderAdapter(List<String> items, Listener listener) {
        this.items = items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView summary;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.list_item_sortorder__icon);
            summary = view.findViewById(R.id.list_item_sortorder__summary);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item__sortorder, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String item = items.get(position);
        String typeAndSummary = item.substring(item.indexOf("|") + 1);
        String itemType = typeAndSummary.isEmpty() ? "" : typeAndSummary.substring(0, 1);
        // The icons of Main's travel list for H, F, T, A and M; any other letter shows the "other" icon.
        holder.icon.setImageResource(itemType.equals("H") ? R.drawable.ic_item_travel_header :
                (itemType.equals("F") ? R.drawable.ic_item_travel_flights :
                    (itemType.equals("T") ? R.drawable.ic_item_travel_transport :
                        (itemType.equals("A") ? R.drawable.ic_item_travel_accomodation :
                            (itemType.equals("M") ? R.drawable.ic_item_travel_meals : R.drawable.ic_item_travel_other)))));
        holder.summary.setText(typeAndSummary.isEmpty() ? "" : typeAndSummary.substring(1));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
