package app.calendar;

/**
 * Receives the taps and long presses on the item rows of an ItemAdapter.
 */
public interface AdapterListener {
    boolean onItemLongPress(int position);

    void onItemPress(int position, int itemId);
}
