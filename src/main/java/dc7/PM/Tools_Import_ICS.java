/*
 * Imports one calendar event from an iCalendar (.ics) text file into the item database as an
 * annual item. The file comes either from a picker listing .ics files in the app's files folder,
 * or from another app through the launching intent; a confirm dialog then starts ImportTask. The
 * task reads lines through a small state machine, converts the first complete VEVENT's start, end
 * and all-day values, saves it and opens the item's view. When the task ends, it removes any cache
 * copy, refreshes widgets and scheduling, and shows a summary whose dismissal closes the activity.
 */
package dc7.PM;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ErrorMessageRunnable;
import app.calendar.FileHelperActivity;
import app.calendar.ItemDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dialog results come back through the three callback interfaces, told apart by request codes: 10
 * for the file chooser and 1 for both the import confirmation and the summary message.
 */
public class Tools_Import_ICS extends FileHelperActivity
        implements ConfirmDialog.DialogCallback,
                   ChoiceDialog.ChoiceListener,
                   MessageDialog.MessageListener
{
    public static final int NO_ID = 0;

    public Button importButton;
    public TextView filePathView;
    /**
     * True when the path shown in filePathView is already complete (taken from the intent); false
     * when it is a name to be joined to backupFolder before reading.
     */
    public boolean fileReady;
    public String backupFolder;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.tools_import_ics);
        // Folder that the picker lists and that onPreExecute prefixes to a picked name.
        backupFolder = AppUtils.getFilesDirPath(getApplicationContext());

        filePathView = (TextView)findViewById(R.id.main_options_import_txtBackupFile);
        ImageButton filePickerCmd = (ImageButton)findViewById(R.id.main_options_import_cmdFilePicker);
        filePickerCmd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Offers only files with the "ics" extension in backupFolder; the final string is
                // the message shown when the list is empty.
                ChoiceDialog d = ChoiceDialog.newInstance(10, R.string.DIALOG_TITLE_ChooseFile, listFilesByExtension(backupFolder, "ics"), R.string.DIALOG_MESSAGE_NoBackupFilesFound);
                d.show(getSupportFragmentManager(), null);
            }
        });
        importButton = (Button)findViewById(R.id.main_options_import_cmdImportData);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is imported until this dialog reports confirmation to onConfirmed with
                // id 1.
                ConfirmDialog d = ConfirmDialog.newInstance(1, R.string.DIALOG_IMPORT_CONFIRM);
                d.show(getSupportFragmentManager(), null);
            }
        });

        // Start with no file; the intent handling below may set it, and otherwise the import
        // button is disabled at the end of this method.
        fileReady = false;
        filePathView.setText("");

        /* if the activity was opened with a data file from another app, disable the
           file picker and use that file instead */

        Uri intentUri = getIntent().getData();
        if (intentUri != null)
        {
            filePickerCmd.setEnabled(false);

            // A content URI cannot be opened as a file path, so it is copied to a local file and
            // that copy's path is used; an empty returned path leaves fileReady false.
            if (ContentResolver.SCHEME_CONTENT.equals(intentUri.getScheme()))
            {
                String tempPath = copyUriToFile(intentUri, "pm_import.ics");
                if (!tempPath.equals("") )
                {
                    fileReady = true;
                    filePathView.setText(tempPath);
                }
            }
            else if (!isInsideAppDataDir(intentUri.getPath()))
            {
                // A plain path is accepted only when it lies outside the app's private data
                // directory.
                fileReady = true;
                filePathView.setText(intentUri.getPath());
                importButton.setEnabled(true);
            }
        }

        // Keeps the import button off until a file is picked in onChoiceSelected.
        if (!fileReady)
            importButton.setEnabled(false);
    }

    /**
     * Decides whether a path resolves into the app's data directory, returning false for null and
     * true when canonical resolution fails, so an unresolvable path is rejected by onCreate.
     */
    private boolean isInsideAppDataDir(String path)
    {
        if (path == null)
            return false;
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Canonical paths resolve ".." and links first; the appended separator keeps a sibling
            // such as "…/pkgX" from matching "…/pkg", while the directory itself still counts as
            // inside.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public void onConfirmed(int id)
    {
        // Each confirmation starts a fresh task, since an AsyncTask instance can run only once.
        if (id == 1)
        {
            new ImportTask().execute();
        }
    }

    @Override
    public void onChoiceSelected(int requestCode, int position, String item)
    {
        if (requestCode == 10)
        {
            filePathView.setText(item);
            importButton.setEnabled(true);
        }
    }

    @Override public void onDialogCancelled(int requestCode) {}
    @Override public void onChoiceCancelled(int requestCode) {}

    @Override
    public void onMessageDismissed(int requestCode) {
        // Request code 1 here is the summary shown by onPostExecute, so dismissing it ends the
        // activity.
        if (requestCode == 1)
            finish();   // close after the import summary
    }

    /**
     * Runs the import off the UI thread; onPreExecute builds filePath, doInBackground parses and
     * saves, and onPostExecute reports the counts.
     */
    public class ImportTask extends AsyncTask<Void, Integer, Long>
    {
        public ProgressDialog progressDialog;
        public String filePath = "";
        public int importedCount = 0;
        public int skippedCount  = 0;

        @Override
        public Long doInBackground(Void... params)
        {
            // The database is opened here and closed after the try block, whether or not the
            // import failed.
            ItemDatabase db = new ItemDatabase(getApplicationContext());
            db.openDatabase(false);

            String line;
            int parserStatus;
            // Parser state: whether a VEVENT has begun, whether it has ended, and whether lines
            // are inside a nested VALARM that must be skipped.
            boolean vEventStarted = false;
            boolean vEventFinished = false;
            boolean vAlarmStarted = false;
            // Name of the property that folded continuation lines are appended to, or empty when
            // continuation lines should be ignored.
            String multiLineProperty = "";
            String itemTitle = "";
            String itemLocation = null;
            String tzid = "";
            String dtStart = null;
            String dtEnd = null;
            String startTime = null;
            String url = null;
            String description = null;
            String itemUuid;

            try (FileInputStream fis = new FileInputStream(filePath)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                // One UID is made per file, which fits because only a single event is saved per
                // run.
                itemUuid = DateTimeUtils.generateUuid(); // UID of the imported item

                while ((line = reader.readLine()) != null) {

                    // Status 0 is any line not handled below, 1 a property that may be folded onto
                    // later lines, 2 a continuation line and 3 a handled single-line property;
                    // once END:VEVENT is seen every later line stays at 0, so only the first event
                    // in the file is read.
                    parserStatus = 0;
                    if (vEventStarted && !vEventFinished) {
                        if (vAlarmStarted) {
                            parserStatus = 3;
                            if (line.startsWith("END:VALARM"))
                                vAlarmStarted = false;
                        }
                        else if (line.startsWith(" ") || line.startsWith("\t")) {
                            // iCalendar folds long lines by starting the next line with a space or
                            // tab.
                            parserStatus = 2;
                        }
                        else if (line.startsWith("BEGIN:VALARM")) {
                            parserStatus = 3;
                            vAlarmStarted = true;
                        }
                        else if (line.startsWith("DTSTART")) {
                            parserStatus = 3;

                            // Takes the value after the first colon, e.g.
                            // "DTSTART:20240315T093000Z" gives dtStart "20240315" and startTime
                            // "0930"; a value shorter than eight characters throws here and ends
                            // the import through the outer catch.
                            int start = line.indexOf(":");
                            if (start != -1) {
                                String dtStartValue = line.substring(start + 1);
                                dtStart = dtStartValue.substring(0, 8);
                                start = dtStartValue.indexOf("T");
                                if (start != -1)
                                    startTime = dtStartValue.substring(start + 1, start + 5);
                                // A value ending in Z leaves tzid empty, and TimeZone.getTimeZone
                                // treats an unknown ID such as "" as GMT, so Z times are read as
                                // UTC.
                                if (!dtStartValue.endsWith("Z"))   // a time with neither Z nor TZID is the device's local time
                                    tzid = TimeZone.getDefault().getID();
                            }
                            // A TZID parameter overrides the default chosen above, e.g.
                            // "DTSTART;TZID=Australia/Sydney:20240315T093000" gives
                            // "Australia/Sydney"; quotes around the ID are removed.
                            start = line.indexOf("TZID=");
                            if (start != -1)
                                tzid = line.substring(start + 5, line.indexOf(":")).replace("\"", "");
                        }
                        else if (line.startsWith("DTEND")) {
                            parserStatus = 3;
                            int start = line.indexOf(":");
                            if (start != -1) {
                                String dtEndValue = line.substring(start+1);
                                // Only the date part of DTEND is kept, so a timed event's end time
                                // is dropped.
                                dtEnd = dtEndValue.substring(0, 8);
                            }
                        }
                        else if (line.startsWith("SUMMARY")) {
                            parserStatus = 1;
                            multiLineProperty = "SUMMARY";
                            int start = line.indexOf(":");
                            if (start != -1)
                                itemTitle = line.substring(start+1);
                        }
                        else if (line.startsWith("LOCATION:")) {
                            parserStatus = 1;
                            multiLineProperty = "LOCATION";
                            // The fixed offsets skip the property name and colon, so these three
                            // properties are matched only without parameters.
                            if (!line.substring(9).equals(""))  // Ignore empty properties
                                itemLocation = line.substring(9);
                        }
                        else if (line.startsWith("URL:")) {
                            parserStatus = 1;
                            multiLineProperty = "URL";
                            if (!line.substring(4).equals(""))
                                url = line.substring(4);
                        }
                        else if (line.startsWith("DESCRIPTION:")) {
                            parserStatus = 1;
                            multiLineProperty = "DESCRIPTION__VEVENT";
                            if (!line.substring(12).equals(""))
                                description = line.substring(12);
                        }
                        else if (line.startsWith("END:VEVENT")) {
                            parserStatus = 3;
                            vEventFinished = true;
                        }
                    }

                    // The switch runs for every line, inside or outside an event, so BEGIN:VEVENT
                    // is detected only in the default branch.
                    switch (parserStatus) {
                        case 1:         // Property that may continue on the following lines - keep its flag
                            break;
                        case 2:         // Continuation line
                            // substring(1) strips the single folding space or tab; a URL
                            // continuation falls into the last branch, which clears the property
                            // so its further lines are dropped too.
                            if (multiLineProperty.equals("SUMMARY")) {
                                if (!line.substring(1).equals(""))
                                    itemTitle += line.substring(1);
                            } else if (multiLineProperty.equals("LOCATION")) {
                                if (!line.substring(1).equals(""))
                                    itemLocation += line.substring(1);
                            } else if (multiLineProperty.equals("DESCRIPTION__VEVENT")) {
                                if (!line.substring(1).equals(""))
                                    description += line.substring(1);
                            } else
                                multiLineProperty = "";
                            break;
                        // Reaching here with status 3 or 0 ends any folded property, so a later
                        // indented line is not appended to it.
                        default:        // Any other line ends a multi-line property
                            if (line.startsWith("BEGIN:VEVENT"))
                                vEventStarted = true;
                            multiLineProperty = "";
                    }
                }

                reader.close();

                // Nothing is saved unless both BEGIN:VEVENT and END:VEVENT were seen; skippedCount
                // and the progress update are also untouched then.
                if (vEventStarted && vEventFinished)
                {
                    // Unescape characters
                    itemTitle = itemTitle.replace("\\,", ",");

                    if (itemLocation == null)
                        itemLocation = "";
                    String webSite = null;
                    if (url != null)
                        webSite = DateTimeUtils.stripUrl(url);
                    else
                        webSite = url;
                    if (description == null)
                        description = "";
                    // Location is appended to the description, separated by two breaks only when
                    // both are present, e.g. "Bring ID" and "Hall A" give "Bring ID<br><br>Hall
                    // A".
                    if (!description.equals("")) {
                        if (!itemLocation.equals(""))
                            description += "<br><br>";
                    } else
                        description = "";
                    if (!itemLocation.equals(""))
                        description += itemLocation;

                    // Escaped newlines and commas are unescaped after joining, so they are
                    // converted in the location text as well.
                    description = description.replace("\\n", "<br>")
                                             .replace("\\,", ",");

                    String allDay = "0";
                    String noAlarm = "0";
                    // An event without DTSTART is counted as skipped.
                    boolean error = !(dtStart != null);

                    if (error) {
                        allDay = "1";
                    }
                    else {
                        try
                        {
                            // The start is first built as local midnight of dtStart, then given
                            // the hour and minute if DTSTART had a time; without one the item is
                            // all-day.
                            Calendar startCal = Calendar.getInstance();
                            startCal.set(Integer.parseInt(dtStart.substring(0, 4)),
                                    Integer.parseInt(dtStart.substring(4, 6)) - 1,
                                    Integer.parseInt(dtStart.substring(6, 8)),
                                    0, 0, 0);
                            startCal.set(Calendar.MILLISECOND, 0);
                            if (startTime != null)
                            {
                                startCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTime.substring(0, 2)));
                                startCal.set(Calendar.MINUTE, Integer.parseInt(startTime.substring(2, 4)));
                            }
                            else
                                allDay = "1";

                            // Set TZ of item to default TZ (an all-day date has no zone and is kept as it is)

                            // Map Windows time zone names to IANA IDs
                            String itemTzid = tzid;
                            // Only these six Windows zone names are mapped; any other TZID is
                            // passed to TimeZone.getTimeZone unchanged.
                            if (tzid.equals("W. Australia Standard Time"))
                                itemTzid = "Australia/Perth";
                            else if (tzid.equals("AUS Central Standard Time"))
                                itemTzid = "Australia/Darwin";
                            else if (tzid.equals("Cen. Australia Standard Time"))
                                itemTzid = "Australia/Adelaide";
                            else if (tzid.equals("Tasmania Standard Time"))
                                itemTzid = "Australia/Hobart";
                            else if (tzid.equals("AUS Eastern Standard Time"))
                                itemTzid = "Australia/Sydney";
                            else if (tzid.equals("E. Australia Standard Time"))
                                itemTzid = "Australia/Brisbane";
                            // The start's wall-clock time is read as a time in the event's zone
                            // and formatted in the device's zone, e.g. 0930 with a Z suffix on a
                            // device at UTC+2 becomes 1130; a string not matching "yyyyMMdd HHmm"
                            // throws and marks the event as an error.
                            TimeZone itemTz = TimeZone.getTimeZone(itemTzid);
                            SimpleDateFormat eventZoneFormat = new SimpleDateFormat("yyyyMMdd HHmm");
                            eventZoneFormat.setTimeZone(itemTz);   // read in the event's zone, with its daylight saving on that date
                            String dateAndTimeStr = AppUtils.formatDateTime(startCal.getTimeInMillis());

                            String dateStr = new SimpleDateFormat("yyyyMMdd HHmm z").format(eventZoneFormat.parse(dateAndTimeStr));

                            // Replaces the start with the converted date and time, since the
                            // conversion can move it to another day; all-day dates are left as
                            // they were.
                            if (startTime != null)
                                startCal.set(Integer.parseInt(dateStr.substring(0, 4)),
                                    Integer.parseInt(dateStr.substring(4, 6)) - 1,
                                    Integer.parseInt(dateStr.substring(6, 8)),
                                    Integer.parseInt(dateStr.substring(9, 11)),
                                    Integer.parseInt(dateStr.substring(11, 13)),
                                    0);

                            // DTEND is exclusive for all-day events in iCalendar, so one day is
                            // taken off, e.g. 20240315 to 20240316 ends on the 15th; dtEnd then
                            // holds that local midnight in milliseconds.
                            if (dtEnd != null) {
                                Calendar endCal = Calendar.getInstance();
                                endCal.set(Integer.parseInt(dtEnd.substring(0, 4)),
                                        Integer.parseInt(dtEnd.substring(4, 6)) - 1,
                                        Integer.parseInt(dtEnd.substring(6, 8)),
                                        0, 0, 0);
                                endCal.set(Calendar.MILLISECOND, 0);
                                if (startTime == null)
                                    endCal.add(Calendar.DATE, -1);
                                dtEnd = String.valueOf(endCal.getTimeInMillis());
                            }
                            // dtStart and startTime are turned from text into millisecond values
                            // for saving; the date and the time of day are stored separately.
                            dtStart = String.valueOf(AppUtils.startOfDay(startCal.getTimeInMillis()));
                            if (startTime != null)
                                startTime = String.valueOf(DateTimeUtils.getSentinelMillis(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE)));
                        }
                        catch (Exception e)
                        {
                            // Any number or date parse failure in the conversion skips this event
                            // rather than ending the whole import.
                            error = true;
                        }
                    }

                    if (error)
                    {
                        skippedCount++;
                    }
                    else
                    {
                        // A positive result from saveAnnualItem counts as saved; the UID generated
                        // before parsing links the saved row to the lookup below.
                        if (db.saveAnnualItem(itemUuid, null, itemTitle, null, description, null, null, null, webSite, null,
                                null, null, dtStart, dtEnd, noAlarm, noAlarm, allDay, startTime, null, 0, true,
                                null, null) > 0) {
                            importedCount++;

                            // Opens the saved item's view as type 2 when its row id is found.
                            int annualId = db.getIdByUid("annual_items", itemUuid);
                            if (annualId > 0) {
                                Intent intent = new Intent(getApplicationContext(), Item_View.class);
                                intent.putExtra("ItemType", 2);
                                intent.putExtra("ItemID", annualId);
                                startActivity(intent);
                            }
                        } else
                            skippedCount++;
                    }

                    // Only reached after a complete event, so progress is reported once per run at
                    // most.
                    publishProgress(1);
                }

            } catch (Exception e) {
                // File errors and exceptions outside the inner try end parsing here; the message
                // is posted to the UI thread because this runs in the background.
                runOnUiThread(new ErrorMessageRunnable(Tools_Import_ICS.this, "Import error: " + e.getMessage()));
            }

            db.helper.close();

            return null;
        }

        @Override
        public void onPreExecute()
        {
            progressDialog = new ProgressDialog(Tools_Import_ICS.this);
            progressDialog.setMessage("Importing items... ");
            progressDialog.show();

            importButton.setEnabled(false);

            // A picked file is a name relative to backupFolder, while an intent file is already a
            // full path in filePathView.
            filePath = (fileReady) ? "" : backupFolder;
            filePath += filePathView.getText();
        }

        @Override
        public void onProgressUpdate(Integer... progress)
        {
            // Shows the value sent by publishProgress next to the message.
            progressDialog.setMessage("Importing items... " + progress[0]);
        }

        @Override
        public void onPostExecute(Long result)
        {
            File file = new File(filePath);
            if (filePath.startsWith(AppUtils.getCacheDirPath(getApplicationContext())))   // only the app's own copy, never the user's file
                file.delete();

            String importSummary = "";

            // Builds lines such as "1 events\n" and "1 skipped\n", falling back to "(none)\n" when
            // both counts are zero.
            if (importedCount > 0)
                importSummary = importSummary + importedCount + " events\n";
            if (skippedCount > 0)
                importSummary = importSummary + skippedCount + " skipped\n";
            if (importSummary.equals(""))
                importSummary = "(none)\n";

            // The widgets and the service schedule are refreshed because the database may have
            // gained an item.
            AppUtils.scheduleWidgetRefresh(getApplicationContext(), Widget_Items.class, AppUtils.nextSecondTick());
            AppUtils.scheduleWidgetRefresh(getApplicationContext(), Widget_Countdown.class, AppUtils.nextSecondTick());
            Main_Service.scheduleNext(getApplicationContext());

            progressDialog.dismiss();

            // Request code 1 makes onMessageDismissed finish the activity once the summary is
            // closed.
            MessageDialog.newInstance(1, "Items imported", importSummary).show(getSupportFragmentManager(), null);
        }
    }
}
