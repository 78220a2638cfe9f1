package app.calendar;

/**
 * One row of Main's item list, as loadItems fills it. Header rows have id 0 and use only summary
 * and highlighted.
 */
public class ItemRow {
    public boolean isHeader;
    public int id;
    public int itemType;
    public boolean highlighted;
    public String summary;
    public int iconRes;
    /**
     * Path of the first image, or null when no image is shown.
     */
    public String image;
    public String details;
    public String notes;
    /**
     * Task status; 4 is complete and -1 none.
     */
    public int status;
    public boolean flagged;
}
