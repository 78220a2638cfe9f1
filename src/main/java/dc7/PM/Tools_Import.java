/*
 * Imports a comma-separated backup file into ItemDatabase, one item per line, and reports how many
 * items of each kind were saved. The file comes from one of two places. A launching intent locks
 * the file choice and forces the file to be deleted after import. Otherwise a picker built from
 * listFilesByExtension(storagePath, "vcs") supplies it. A confirm dialog then starts ImportTask,
 * which snapshots the checkbox states on the UI thread, deletes and parses on a worker thread, and
 * finally resets the delete boxes, refreshes widgets and the service, and shows a summary whose
 * dismissal closes the screen. Dialog results return through the listener methods by numeric id:
 * 12 for the file choice, 10 for the confirmation and 1 for the summary.
 */
package dc7.PM;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.util.Calendar;

/**
 * Receives every dialog result through the three listener interfaces, keyed by the id given when
 * the dialog was created. The ids passed to newInstance must match the switch cases in the
 * callbacks at the end of the class, or the result is ignored.
 */
public class Tools_Import extends FileHelperActivity implements ConfirmDialog.DialogCallback, ChoiceDialog.ChoiceListener, MessageDialog.MessageListener
{
    /**
     * Enabled by a file choice or by an accepted non-content intent path, and disabled at the end
     * of onCreate when no intent file was taken. onPreExecute disables it once an import starts,
     * and nothing enables it again after an import until another file is chosen.
     */
    public Button importButton;
	/**
	 * Read by onPostExecute when the import ends, not snapshotted when the task is built. Intent
	 * launches force it checked and disable it, so a file received that way is always deleted
	 * after its import.
	 */
	public CheckBox deleteFileAfterImport;
    /**
     * Directory whose files the picker lists. onPreExecute joins it directly to the chosen file
     * name with no separator added, so any separator between the two has to come from this value.
     */
    public String storagePath;
    /**
     * Holds either a bare file name from the picker or a full path from an intent, and serves as
     * the import source. onPreExecute reads it to build backupFilePath, and onPostExecute clears
     * it after each import.
     */
    public TextView backupFileText;
    /**
     * True when an intent supplied a usable file. It decides whether backupFileText is read as a
     * full path (true) or as a name under storagePath (false), and it keeps the import button from
     * being disabled at the end of onCreate.
     */
    public boolean fromIntent;

    /**
     * Builds the screen in three steps. It first hides the plus-only travel and dive options when
     * the preference does not allow them, then wires the picker and import buttons to their
     * dialogs, and last checks the launching intent for a file to import.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools_import);
        
    	boolean plusInstalled = false;

		// The plus-only options stay hidden unless main_app_name equals the exact string compared
		// here. A missing preference reads as an empty string and counts as not installed.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	if (sharedPrefs.getString("main_app_name", "").equals("PM plus+"))
    		plusInstalled = true;
    	
    	// With their import boxes unchecked, the hidden travel and dive types are never imported.
    	// Their delete boxes are set checked, however, so the first ImportTask on this screen also
    	// runs the travel and dive deletions. onPostExecute then unchecks those boxes.
    	if (!plusInstalled) {
    		CheckBox chkTravelSingle = (CheckBox)findViewById(R.id.tools_import_chkImportTravel_S);
    		chkTravelSingle.setChecked(false);
    		chkTravelSingle.setVisibility(View.GONE);
    		CheckBox chkTravelDouble = (CheckBox)findViewById(R.id.tools_import_chkImportTravel_D);
    		chkTravelDouble.setChecked(false);
    		chkTravelDouble.setVisibility(View.GONE);
    		CheckBox chkDives = (CheckBox)findViewById(R.id.tools_import_chkDives);
    		chkDives.setChecked(false);
    		chkDives.setVisibility(View.GONE);
    		
        	CheckBox chkTravelSingleDelete = (CheckBox)findViewById(R.id.tools_import_chkDeleteEventsTravel_S);
        	chkTravelSingleDelete.setChecked(true);
        	chkTravelSingleDelete.setVisibility(View.GONE);
        	CheckBox chkTravelDoubleDelete = (CheckBox)findViewById(R.id.tools_import_chkDeleteEventsTravel_D);
        	chkTravelDoubleDelete.setChecked(true);
        	chkTravelDoubleDelete.setVisibility(View.GONE);
        	CheckBox chkDivesDelete = (CheckBox)findViewById(R.id.tools_import_chkDeleteDives);
        	chkDivesDelete.setChecked(true);
        	chkDivesDelete.setVisibility(View.GONE);
    	}

        // The picker listing and the path prefix in onPreExecute both use this one directory, so a
        // chosen name always resolves against the folder it was listed from.
        storagePath = AppUtils.getFilesDirPath(getApplicationContext());
        backupFileText = (TextView)findViewById(R.id.main_options_import_txtBackupFile);
        deleteFileAfterImport = (CheckBox)findViewById(R.id.tools_import_chkDeleteFileAfterImport);
        
        ImageButton cmdFilePicker = (ImageButton)findViewById(R.id.main_options_import_cmdFilePicker);
        cmdFilePicker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Dialog id 12 brings the chosen file name back through onChoiceSelected.
                ChoiceDialog choiceDialog = ChoiceDialog.newInstance(12, R.string.DIALOG_TITLE_ChooseFile, listFilesByExtension(storagePath, "vcs"), R.string.DIALOG_MESSAGE_NoBackupFilesFound);
                choiceDialog.show(getSupportFragmentManager(), null);
			}
		});

        // The button does not import directly. It opens a confirmation whose result, id 10,
        // reaches onConfirmed, and only that callback creates and starts the ImportTask.
        importButton = (Button)findViewById(R.id.main_options_import_cmdImportData);
        importButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(10, R.string.DIALOG_IMPORT_CONFIRM);
                confirmDialog.show(getSupportFragmentManager(), null);
			}			
		});

        //Check for calling intent data
        fromIntent = false;
        // The file text is cleared first, so a launch without a usable file leaves nothing to
        // import.
        backupFileText.setText("");
        Intent intent = getIntent();
        // getData is null for an ordinary launch. In that case the picker stays active and the
        // button is disabled at the end of this method.
        Uri uri = intent.getData();
        if (uri != null) {
            //Launched with a file: lock the file choice and delete the file after import
            cmdFilePicker.setEnabled(false);
            deleteFileAfterImport.setEnabled(false);
            deleteFileAfterImport.setChecked(true);
            // A content URI has no plain file path to open, so its bytes are copied into the app's
            // files as pm_import.vcs. An empty result is treated as a failed copy: fromIntent
            // stays false and the import button ends up disabled.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                //Copy file contents to pm_import.vcs
                String copiedPath = copyUriToFile(uri, "pm_import.vcs");
                if (!copiedPath.equals("")) {
                    fromIntent = true;
                    // The copied path is already a full path. Setting fromIntent stops
                    // onPreExecute from prefixing storagePath to it.
                    backupFileText.setText(copiedPath);
                }
            } else if (uri.getPath() != null && !isInPrivateStorage(uri.getPath())) {
                // For a non-content URI, the decoded path is used as the file path. A path inside
                // the app's own data directory is refused, which leaves import disabled.
                fromIntent = true;
                backupFileText.setText(uri.getPath());
                importButton.setEnabled(true);
            }
        }

        // Unless an intent file was accepted, import stays off until onChoiceSelected receives a
        // file from the picker.
        if (!fromIntent)
            importButton.setEnabled(false);
    }

    /**
     * Compares canonical forms, which resolve '..' segments and symbolic links first, so a path
     * that walks back into the data directory through '..' still counts as inside. Requiring
     * either equality or the directory plus a separator keeps a sibling named like dataDir with
     * extra characters from matching. If canonicalisation throws, the method returns true, so an
     * unresolvable path is refused.
     */
    private boolean isInPrivateStorage(String path)
    {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

	/**
	 * importData calls this from the worker thread, so the display is posted to the UI thread. The
	 * call returns at once, and parsing goes on while the message shows.
	 */
	public static void showError(Tools_Import activity, final String message)
	{
        activity.runOnUiThread(new ErrorMessageRunnable(activity, message));
	}

	/**
	 * onPreExecute sets up the progress dialog and file path on the UI thread, importData runs on
	 * the worker, and onPostExecute reports back on the UI thread. All field initializers below
	 * run when onConfirmed constructs the task on the UI thread. The worker therefore reads these
	 * copied booleans and never touches the checkbox views itself.
	 */
	public class ImportTask extends AsyncTask<Void, Integer, Long>
	{
		/**
		 * Created in onPreExecute, updated with the line count by onProgressUpdate, and dismissed
		 * by onPostExecute just before the summary dialog opens.
		 */
		public ProgressDialog progressDialog;
        /**
         * Set once in onPreExecute before the worker starts. importData opens this path, and
         * onPostExecute deletes it when deleteFileAfterImport is checked.
         */
        public String backupFilePath;
        /**
         * For each type, a checked box means its lines are saved; an unchecked box makes those
         * lines fall through to the final else in importData, which counts them as skipped.
         */
        public final boolean importTasks = ((CheckBox)findViewById(R.id.main_options_import_chkTasks)).isChecked();
        public final boolean importGoals = ((CheckBox)findViewById(R.id.main_options_import_chkGoals)).isChecked();
        public final boolean importNotes = ((CheckBox)findViewById(R.id.main_options_import_chkNotes)).isChecked();
        public final boolean importAnnualEvents = ((CheckBox)findViewById(R.id.main_options_import_chkEventsAnnual)).isChecked();
        public final boolean importWeeklyEvents = ((CheckBox)findViewById(R.id.main_options_import_chkEventsWeekly)).isChecked();
        public final boolean importTravelSingle = ((CheckBox)findViewById(R.id.tools_import_chkImportTravel_S)).isChecked();
        public final boolean importTravelDouble = ((CheckBox)findViewById(R.id.tools_import_chkImportTravel_D)).isChecked();
        public final boolean importDives = ((CheckBox)findViewById(R.id.tools_import_chkDives)).isChecked();
        /**
         * The delete boxes themselves are kept, not only their states, so that onPostExecute can
         * uncheck them after the import. A later import then does not repeat the deletions unless
         * the user checks them again.
         */
        public final CheckBox deleteTasksBox = (CheckBox)findViewById(R.id.main_options_import_chkDeleteTasks);
        public final CheckBox deleteGoalsBox = (CheckBox)findViewById(R.id.main_options_import_chkDeleteGoals);
        public final CheckBox deleteNotesBox = (CheckBox)findViewById(R.id.main_options_import_chkDeleteNotes);
        public final CheckBox deleteAnnualBox = (CheckBox)findViewById(R.id.main_options_import_chkDeleteEventsAnnual);
        public final CheckBox deleteWeeklyBox = (CheckBox)findViewById(R.id.main_options_import_chkDeleteEventsWeekly);
        public final CheckBox deleteTravelSingleBox = (CheckBox)findViewById(R.id.tools_import_chkDeleteEventsTravel_S);
        public final CheckBox deleteTravelDoubleBox = (CheckBox)findViewById(R.id.tools_import_chkDeleteEventsTravel_D);
        public final CheckBox deleteDivesBox = (CheckBox)findViewById(R.id.tools_import_chkDeleteDives);
        /**
         * These flags are captured at construction, so changing a box while the task runs has no
         * effect on this import.
         */
        public final boolean deleteTasksChecked = deleteTasksBox.isChecked();
        public final boolean deleteGoalsChecked = deleteGoalsBox.isChecked();
        public final boolean deleteNotesChecked = deleteNotesBox.isChecked();
        public final boolean deleteAnnualChecked = deleteAnnualBox.isChecked();
        public final boolean deleteWeeklyChecked = deleteWeeklyBox.isChecked();
        public final boolean deleteTravelSingleChecked = deleteTravelSingleBox.isChecked();
        public final boolean deleteTravelDoubleChecked = deleteTravelDoubleBox.isChecked();
        public final boolean deleteDivesChecked = deleteDivesBox.isChecked();
		/**
		 * Only importData on the worker thread increments these, and onPostExecute reads them
		 * after doInBackground has returned, so the totals are complete when the summary is built.
		 * Each line read adds one to exactly one counter, and projectCount holds the saved TGG
		 * lines.
		 */
		public int taskCount = 0;
        public int projectCount = 0;
		public int noteCount = 0;
		public int eventCount = 0;
        public int recurringCount = 0;
        public int travelEventCount = 0;
        public int travelItineraryCount = 0;
        public int diveCount = 0;
        public int skippedCount = 0;
		
		/**
		 * Disabling the button stops a second task from starting while this one runs. The progress
		 * dialog cannot be cancelled, so the screen waits until onPostExecute dismisses it.
		 */
		@Override
		public void onPreExecute()
        {
            importButton.setEnabled(false);
            progressDialog = new ProgressDialog(Tools_Import.this);
            progressDialog.setMessage("Importing items... ");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Example: a picked name backup.vcs becomes storagePath followed directly by
            // backup.vcs. An intent path is used unchanged, because the prefix is then empty.
            backupFilePath = (fromIntent ? "" : storagePath) + backupFileText.getText();
        }

        /**
         * All the work happens in importData. Its results travel through the counter fields rather
         * than through the return value, so onPostExecute receives null.
         */
        @Override
		public Long doInBackground(Void... params)
		{
			importData();
			return null;
		}

        /**
         * Runs the chosen deletions, then reads the file one line at a time. Each line is split
         * into comma-terminated fields and stored by field position according to its type tag. The
         * values are then converted (dates to midnight timestamps, times through
         * getSentinelMillis, tags and attachment paths normalised) and saved by the ItemDatabase
         * method for that type. The tag rebuild and close at the end run whether or not reading
         * the file succeeds.
         */
        public Long importData()
        {
            // Expands the [STORAGE]/ placeholder in attachment paths, so stored attachments point
            // at this device's storage root.
            String storageRoot = AppUtils.getExternalStoragePath();
			ItemDatabase itemDatabase = new ItemDatabase(getApplicationContext());
            itemDatabase.openDatabase(false);
			// The deletions run before the file is opened, so they take effect even when the file
			// then fails to open or every line is skipped.
			if (deleteTasksChecked)
				itemDatabase.clearTable("task_items");
			if (deleteGoalsChecked)
				itemDatabase.clearTable("goal_items");
			if (deleteNotesChecked)
                itemDatabase.clearTable("note_items");
			// Annual events and single travel entries share annual_items and are told apart by
			// is_travel, so each of these two deletes removes only its own rows.
			if (deleteAnnualChecked)
                itemDatabase.deleteWhere("annual_items", "is_travel=0");
			if (deleteWeeklyChecked)
                itemDatabase.clearTable("weekly_items");
            if (deleteTravelSingleChecked)
                itemDatabase.deleteWhere("annual_items", "is_travel=1");
            if (deleteTravelDoubleChecked)
                itemDatabase.clearTable("travel_items");
            if (deleteDivesChecked)
                itemDatabase.clearTable("dive_items");

			//Open backup file. If something goes wrong while parsing, an error message is displayed,
            //the line is counted as skipped and processing continues with the next line. If something
            //goes awry while processing the file itself, the ImportTask enters its onPostExecute state.
            try {
                // backupFilePath was fixed in onPreExecute. If opening fails, the outer catch
                // shows the message, and the tag rebuild and close below still run.
                FileInputStream backupFile = new FileInputStream(backupFilePath);
                BufferedReader input = new BufferedReader(new InputStreamReader(backupFile));
                
                //Read lines
                String line;
                // The comma is the only separator. Commas and line breaks inside values are stored
                // in the file as backtick and tilde, and the parse below turns them back.
                String delim = ",";
                int fieldStart;
                int fieldEnd;
                // lineCount numbers lines for error messages, and itemCount feeds the progress
                // display. Both rise once per line, blank lines included.
                int lineCount = 0;
                int itemCount = 0;
                while ((line = input.readLine()) != null)
                {
                    lineCount++;
                    
                    //Parse line, pulling items where not empty.
                    //In the file a backtick stands for a comma and a tilde for a line break.
                    fieldStart = 0;
    				// Field numbers start at 1 and count the comma-terminated segments. Every
    				// variable below is reset for each line, so no value carries over from the
    				// previous item.
    				int field = 1;
                    boolean errorFound = false;
    				// TGU is the tag used when field 1 is empty. It matches none of the type
    				// branches, so only fields 2 and 3 of such a line are read, and the line ends
    				// up counted as skipped.
    				String typeTag = "TGU";
    				String summary = "";
                    String summary2 = "";
                    String uid = null;
                    String dateCompleted = null;
                    String reminderEnabled = null;
                    String itemTime = null;
                    String itemDate = null;
                    String attachmentPaths = null;
                    String eventEndDate = null;
                    String itemType = null;
                    String totalDays = null;
                    String durationMinutes = null;
                    String locality = null;
                    String cost = null;
                    String notes2 = null;
                    String contactName = null;
                    String contactPhone = null;
                    String contactEmail = null;
                    String contactWebsite = null;
                    String contactAddress = null;
                    String showStartEndOnly = null;
                    String showOnMap = null;
                    String latitude = null;
                    String longitude = null;
                    String notes = null;
                    String flagged = null;
                    String progressEnabled = null;
                    String progress = null;
                    String progressTotal = null;
                    String recurrence = null;
                    String recurrenceDays = null;
                    String reference = null;
                    String sortOrder2 = null;
                    String itemTags = null;
                    String uidParent = null;
                    String uidHeader = null;
                    String startDate = null;
                    String dayMon = null;
                    String dayTue = null;
                    String dayWed = null;
                    String dayThu = null;
                    String dayFri = null;
                    String daySat = null;
                    String daySun = null;
                    String summaryCountry = null;
                    String diveCentre = null;
                    String boatDive = null;
                    String nightDive = null;
                    String nitroxDive = null;
                    String bottomTime = null;
                    String maxDepth = null;
                    String temperature = null;
                    // These defaults apply when a numeric field is empty or absent: priority and
                    // status 5, allDay 1, useYear 0.
                    int priority = 5;
                    int allDay = 1;
                    int status = 5;
                    int useYear = 0;

                    // Only text followed by a comma is read. For example, TGN,id,Title,body,
                    // yields fields 1 to 4, but without the final comma the body is never read and
                    // notes stays null. Every field, the last included, therefore needs a trailing
                    // comma.
                    while (line.indexOf(delim, fieldStart) >= 0)
                    {
                        fieldEnd = line.indexOf(delim, fieldStart);
                        // An empty segment leaves a guarded field (one with && !fieldEmpty) at its
                        // null or numeric default. An unguarded field is set to an empty string,
                        // so an empty notes field becomes "" rather than null.
                        boolean fieldEmpty = line.substring(fieldStart, fieldEnd).equals("");

                        try {
                            // Fields 1 to 3 are shared by every type: tag, uid and summary. Field
                            // 1 is read first, so the tag is known before any field from 4 onwards
                            // is matched against a layout. Text fields turn tilde into a line
                            // break and then backtick into a comma, so a`b~c becomes a,b, a line
                            // break and c. Contact and locality fields decode only backticks, and
                            // attachment paths decode only tildes.
                            if (field == 1 && !fieldEmpty)
                                typeTag = line.substring(fieldStart, fieldEnd);
                            else if (field == 2 && !fieldEmpty)
                                uid = line.substring(fieldStart, fieldEnd);
                            else if (field == 3)
                                summary = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                            else if (typeTag.startsWith("TGF"))
                            {
                                // Tags are matched by prefix, so any tag starting with TGF uses
                                // this layout, while DDI further down must match exactly. In the
                                // TGF layout, 4 and 6 hold date and time, 5 the integer all-day
                                // flag, 9 the end date, 10 to 18 contact and location data, and 22
                                // showStartEndOnly. A non-numeric field 5 throws in parseInt and
                                // marks the line as an error.
                                if (field == 4 && !fieldEmpty)
                                    itemDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 5 && !fieldEmpty)
                                    allDay = Integer.parseInt(line.substring(fieldStart, fieldEnd));
                                else if (field == 6 && !fieldEmpty)
                                    itemTime = line.substring(fieldStart, fieldEnd);
                                else if (field == 7 && !fieldEmpty)
                                    reminderEnabled = line.substring(fieldStart, fieldEnd);
                                else if (field == 8)
                                    notes = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                                else if (field == 9 && !fieldEmpty)
                                    eventEndDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 10)
                                    contactName = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 11)
                                    contactPhone = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 12)
                                    contactEmail = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 13)
                                    contactWebsite = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 14)
                                    contactAddress = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 15)
                                    latitude = line.substring(fieldStart, fieldEnd);
                                else if (field == 16)
                                    longitude = line.substring(fieldStart, fieldEnd);
                                else if (field == 17 && !fieldEmpty)
                                    flagged = line.substring(fieldStart, fieldEnd);
                                else if (field == 18)
                                    locality = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 19)
                                    attachmentPaths = line.substring(fieldStart, fieldEnd).replace("~", "\n");
                                else if (field == 20)
                                    itemTags = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 21 && !fieldEmpty)
                                    durationMinutes = line.substring(fieldStart, fieldEnd);
                                else if (field == 22)
                                    showStartEndOnly = line.substring(fieldStart, fieldEnd);
                            }
                            else if (typeTag.startsWith("TGA"))
                            {
                                // TGA departs from TGF at field 5, which holds useYear. That
                                // pushes all-day, time, reminder and notes one place later, and
                                // the layout has no end date or showStartEndOnly field.
                                if (field == 4 && !fieldEmpty)
                                    itemDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 5 && !fieldEmpty)
                                    useYear = Integer.parseInt(line.substring(fieldStart, fieldEnd));
                                else if (field == 6 && !fieldEmpty)
                                    allDay = Integer.parseInt(line.substring(fieldStart, fieldEnd));
                                else if (field == 7 && !fieldEmpty)
                                    itemTime = line.substring(fieldStart, fieldEnd);
                                else if (field == 8 && !fieldEmpty)
                                    reminderEnabled = line.substring(fieldStart, fieldEnd);
                                else if (field == 9)
                                    notes = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                                else if (field == 10)
                                    contactName = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 11)
                                    contactPhone = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 12)
                                    contactEmail = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 13)
                                    contactWebsite = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 14)
                                    contactAddress = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 15)
                                    latitude = line.substring(fieldStart, fieldEnd);
                                else if (field == 16)
                                    longitude = line.substring(fieldStart, fieldEnd);
                                else if (field == 17 && !fieldEmpty)
                                    flagged = line.substring(fieldStart, fieldEnd);
                                else if (field == 18)
                                    locality = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 19)
                                    attachmentPaths = line.substring(fieldStart, fieldEnd).replace("~", "\n");
                                else if (field == 20)
                                    itemTags = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 21 && !fieldEmpty)
                                    durationMinutes = line.substring(fieldStart, fieldEnd);
                            }
                            else if (typeTag.startsWith("PMTRS"))
                            {
                                // PMTRS lines hold only a start date, end date, notes, attachments
                                // and tags after the summary. Any field past 8 matches nothing and
                                // is dropped.
                                if (field == 4 && !fieldEmpty)
                                    itemDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 5 && !fieldEmpty)
                                    eventEndDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 6)
                                    notes = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                                else if (field == 7)
                                    attachmentPaths = line.substring(fieldStart, fieldEnd).replace("~", "\n");
                                else if (field == 8)
                                    itemTags = line.substring(fieldStart, fieldEnd).replace("`", ",");
                            }
                            else if (typeTag.startsWith("PMTRD"))
                            {
                                // PMTRD keeps a second summary in field 4 and links items through
                                // uidHeader and uidParent in 19 and 20. itemType, totalDays,
                                // reference and sortOrder2 stay strings and pass through to the
                                // save unconverted.
                                if (field == 4)
                                    summary2 = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 5 && !fieldEmpty)
                                    itemDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 6 && !fieldEmpty)
                                    itemType = line.substring(fieldStart, fieldEnd);
                                else if (field == 7)
                                    locality = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 8)
                                    cost = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 9)
                                    notes = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                                else if (field == 10)
                                    contactName = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 11)
                                    contactPhone = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 12)
                                    contactEmail = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 13)
                                    contactWebsite = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 14)
                                    contactAddress = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 15)
                                    showOnMap = line.substring(fieldStart, fieldEnd);
                                else if (field == 16)
                                    latitude = line.substring(fieldStart, fieldEnd);
                                else if (field == 17)
                                    longitude = line.substring(fieldStart, fieldEnd);
                                else if (field == 18 && !fieldEmpty)
                                    flagged = line.substring(fieldStart, fieldEnd);
                                else if (field == 19)
                                    uidHeader = line.substring(fieldStart, fieldEnd);
                                else if (field == 20)
                                    uidParent = line.substring(fieldStart, fieldEnd);
                                else if (field == 21)
                                    itemTags = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 22)
                                    attachmentPaths = line.substring(fieldStart, fieldEnd).replace("~", "\n");
                                else if (field == 23 && !fieldEmpty)
                                    reference = line.substring(fieldStart, fieldEnd);
                                else if (field == 24 && !fieldEmpty)
                                    sortOrder2 = line.substring(fieldStart, fieldEnd);
                                else if (field == 25 && !fieldEmpty)
                                    totalDays = line.substring(fieldStart, fieldEnd);
                            }
                            else if (typeTag.startsWith("EW"))
                            {
                                // EW fields 6 to 12 hold one flag per weekday, Monday first. The
                                // start and end dates stay in file form here and are converted
                                // later by the weekly branch of the conversion step.
                                if (field == 4 && !fieldEmpty)
                                    allDay = Integer.parseInt(line.substring(fieldStart, fieldEnd));
                                else if (field == 5 && !fieldEmpty)
                                    itemTime = line.substring(fieldStart, fieldEnd);
                                else if (field == 6 && !fieldEmpty)
                                    dayMon = line.substring(fieldStart, fieldEnd);
                                else if (field == 7 && !fieldEmpty)
                                    dayTue = line.substring(fieldStart, fieldEnd);
                                else if (field == 8 && !fieldEmpty)
                                    dayWed = line.substring(fieldStart, fieldEnd);
                                else if (field == 9 && !fieldEmpty)
                                    dayThu = line.substring(fieldStart, fieldEnd);
                                else if (field == 10 && !fieldEmpty)
                                    dayFri = line.substring(fieldStart, fieldEnd);
                                else if (field == 11 && !fieldEmpty)
                                    daySat = line.substring(fieldStart, fieldEnd);
                                else if (field == 12 && !fieldEmpty)
                                    daySun = line.substring(fieldStart, fieldEnd);
                                else if (field == 13 && !fieldEmpty)
                                    startDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 14)
                                    eventEndDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 15 && !fieldEmpty)
                                    reminderEnabled = line.substring(fieldStart, fieldEnd);
                                else if (field == 16)
                                    notes = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                                else if (field == 17 && !fieldEmpty)
                                    recurrence = line.substring(fieldStart, fieldEnd);
                                else if (field == 18 && !fieldEmpty)
                                    recurrenceDays = line.substring(fieldStart, fieldEnd);
                                else if (field == 19 && !fieldEmpty)
                                    flagged = line.substring(fieldStart, fieldEnd);
                                else if (field == 20)
                                    attachmentPaths = line.substring(fieldStart, fieldEnd).replace("~", "\n");
                                else if (field == 21)
                                    itemTags = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 22 && !fieldEmpty)
                                    durationMinutes = line.substring(fieldStart, fieldEnd);
                            }
                            else if (typeTag.startsWith("TGT"))
                            {
                                // Status and priority in fields 5 and 6 replace the default of 5
                                // only when present, and they must be numeric. notes2 in field 13
                                // is a second notes text, decoded the same way as notes.
                                if (field == 4 && !fieldEmpty)
                                    flagged = line.substring(fieldStart, fieldEnd);
                                else if (field == 5 && !fieldEmpty)
                                    status = Integer.parseInt(line.substring(fieldStart, fieldEnd));
                                else if (field == 6 && !fieldEmpty)
                                    priority = Integer.parseInt(line.substring(fieldStart, fieldEnd));
                                else if (field == 7 && !fieldEmpty)
                                    recurrence = line.substring(fieldStart, fieldEnd);
                                else if (field == 8 && !fieldEmpty)
                                    startDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 9 && !fieldEmpty)
                                    itemDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 10 && !fieldEmpty)
                                    allDay = Integer.parseInt(line.substring(fieldStart, fieldEnd));
                                else if (field == 11 && !fieldEmpty)
                                    itemTime = line.substring(fieldStart, fieldEnd);
                                else if (field == 12)
                                    notes = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                                else if (field == 13)
                                    notes2 = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                                else if (field == 14)
                                    attachmentPaths = line.substring(fieldStart, fieldEnd).replace("~", "\n");
                                else if (field == 15 && !fieldEmpty)
                                    reminderEnabled = line.substring(fieldStart, fieldEnd);
                                else if (field == 16)
                                    itemTags = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 17 && !fieldEmpty)
                                    dateCompleted = line.substring(fieldStart, fieldEnd);
                            }
                            else if (typeTag.startsWith("TGG"))
                            {
                                // TGG follows TGT for flag and status, but puts progressEnabled,
                                // progress and progressTotal in fields 6 to 8, kept as strings,
                                // and carries no priority or recurrence. It also adds reference in
                                // field 15 and moves dateCompleted to field 19.
                                if (field == 4 && !fieldEmpty)
                                    flagged = line.substring(fieldStart, fieldEnd);
                                else if (field == 5 && !fieldEmpty)
                                    status = Integer.parseInt(line.substring(fieldStart, fieldEnd));
                                else if (field == 6 && !fieldEmpty)
                                    progressEnabled = line.substring(fieldStart, fieldEnd);
                                else if (field == 7 && !fieldEmpty)
                                    progress = line.substring(fieldStart, fieldEnd);
                                else if (field == 8 && !fieldEmpty)
                                    progressTotal = line.substring(fieldStart, fieldEnd);
                                else if (field == 9 && !fieldEmpty)
                                    startDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 10 && !fieldEmpty)
                                    itemDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 11 && !fieldEmpty)
                                    allDay = Integer.parseInt(line.substring(fieldStart, fieldEnd));
                                else if (field == 12 && !fieldEmpty)
                                    itemTime = line.substring(fieldStart, fieldEnd);
                                else if (field == 13)
                                    notes = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                                else if (field == 14)
                                    notes2 = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                                else if (field == 15 && !fieldEmpty)
                                    reference = line.substring(fieldStart, fieldEnd);
                                else if (field == 16 && !fieldEmpty)
                                    reminderEnabled = line.substring(fieldStart, fieldEnd);
                                else if (field == 17)
                                    attachmentPaths = line.substring(fieldStart, fieldEnd).replace("~", "\n");
                                else if (field == 18)
                                    itemTags = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 19 && !fieldEmpty)
                                    dateCompleted = line.substring(fieldStart, fieldEnd);
                            }
                            else if (typeTag.startsWith("TGN"))
                            {
                                // Notes carry only body, reference, attachments, flag and tags
                                // after the summary. Having no dates, they pass through the
                                // conversion step untouched apart from tags and attachment paths.
                                if (field == 4)
                                    notes = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                                else if (field == 5 && !fieldEmpty)
                                    reference = line.substring(fieldStart, fieldEnd);
                                else if (field == 6)
                                    attachmentPaths = line.substring(fieldStart, fieldEnd).replace("~", "\n");
                                else if (field == 7 && !fieldEmpty)
                                    flagged = line.substring(fieldStart, fieldEnd);
                                else if (field == 8)
                                    itemTags = line.substring(fieldStart, fieldEnd).replace("`", ",");
                            }
                            else if (typeTag.equals("DDI"))
                            {
                                // Dive fields 7 to 9 keep their text with only backticks decoded.
                                // Fields such as flagged in 15 have no empty check, so an empty
                                // value arrives at saveDiveItem as an empty string rather than
                                // null.
                                if (field == 4)
                                    summaryCountry = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 5 && !fieldEmpty)
                                    itemDate = line.substring(fieldStart, fieldEnd);
                                else if (field == 6 && !fieldEmpty)
                                    itemTime = line.substring(fieldStart, fieldEnd);
                                else if (field == 7)
                                    bottomTime = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 8)
                                    maxDepth = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 9)
                                    temperature = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 10)
                                    boatDive = line.substring(fieldStart, fieldEnd);
                                else if (field == 11)
                                    nightDive = line.substring(fieldStart, fieldEnd);
                                else if (field == 12)
                                    nitroxDive = line.substring(fieldStart, fieldEnd);
                                else if (field == 13)
                                    diveCentre = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 14)
                                    notes = line.substring(fieldStart, fieldEnd).replace("~", "\n").replace("`", ",");
                                else if (field == 15)
                                    flagged = line.substring(fieldStart, fieldEnd);
                                else if (field == 16)
                                    showOnMap = line.substring(fieldStart, fieldEnd);
                                else if (field == 17)
                                    latitude = line.substring(fieldStart, fieldEnd);
                                else if (field == 18)
                                    longitude = line.substring(fieldStart, fieldEnd);
                                else if (field == 19)
                                    itemTags = line.substring(fieldStart, fieldEnd).replace("`", ",");
                                else if (field == 20)
                                    attachmentPaths = line.substring(fieldStart, fieldEnd).replace("~", "\n");
                            }
                        } catch (Exception e) {
                            // A failure in one field marks the line but does not stop the field
                            // loop, so later fields are still read. One line can therefore raise
                            // several messages, each naming the field number that failed.
                            showError(Tools_Import.this, "Error at line " + lineCount + ", section " + field + "\n" + typeTag + " " + summary);
                            errorFound = true;
                        }

                        // field advances even after a failure, so the following segments keep
                        // their proper positions.
                        field++;
                        // The next field starts just past the comma. Two consecutive commas
                        // produce an empty field rather than being merged into one.
                        fieldStart = fieldEnd + 1;
                    }

                    //Convert field formats
                    int alarmValue = 0;
                    // All conversions share one try, so any failure skips the whole line. Here the
                    // message reuses field, which by now is one more than the number of fields
                    // read, not the position of the value that failed.
                    try {
                        //Convert dates, assumes all dates are formatted yyyyMMdd
                        Calendar cal;
                        // Tags are normalised only when the line supplied a tag field. A missing
                        // one stays null.
                        if (itemTags != null)
                            itemTags = DateTimeUtils.normalizeTags(itemTags);
                        // Only the literal prefix [STORAGE]/, slash included, is replaced, so a
                        // path written without the slash keeps the placeholder unchanged.
                        if (attachmentPaths != null)
                            attachmentPaths = attachmentPaths.replace("[STORAGE]/", storageRoot);
                        // The time is expected as HHmm, so "0930" becomes getSentinelMillis(9, 30). A
                        // shorter value throws, and the line is skipped.
                        if (itemTime != null)
                            itemTime = String.valueOf(DateTimeUtils.getSentinelMillis(Integer.parseInt(itemTime.substring(0, 2)), Integer.parseInt(itemTime.substring(2, 4))));
                        // A non-numeric reminder falls back to 0 through parseIntOrDefault instead
                        // of failing the line.
                        if (reminderEnabled != null)
                            alarmValue = AppUtils.parseIntOrDefault(reminderEnabled, 0);

                        // Weekly lines convert their dates in the branch below. For every other
                        // type, only the item, completion and end dates are converted here.
                        if (!typeTag.startsWith("EW")) {
                            // Dates are read as yyyyMMdd, and set produces local midnight.
                            // Calendar months count from 0, so month digits 03 become index 2. A
                            // date shorter than eight characters, or one that is not numeric,
                            // throws and skips the line.
                            if (itemDate != null) {
                                cal = Calendar.getInstance();
                                cal.set(Integer.parseInt(itemDate.substring(0, 4)), Integer.parseInt(itemDate.substring(4, 6)) - 1, Integer.parseInt(itemDate.substring(6, 8)), 0, 0, 0);
                                // getInstance carries the current time's milliseconds, and set
                                // does not touch them. Clearing them keeps the stored midnight
                                // exact; otherwise two imports of the same date could differ by up
                                // to 999 ms.
                                cal.set(Calendar.MILLISECOND, 0);
                                itemDate = String.valueOf(cal.getTimeInMillis());
                            }

                            if (dateCompleted != null) {
                                cal = Calendar.getInstance();
                                cal.set(Integer.parseInt(dateCompleted.substring(0, 4)), Integer.parseInt(dateCompleted.substring(4, 6)) - 1, Integer.parseInt(dateCompleted.substring(6, 8)), 0, 0, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                // Completion dates, which only TGT and TGG lines carry, get the
                                // same midnight conversion, so a completed item stores a
                                // millisecond value.
                                dateCompleted = String.valueOf(cal.getTimeInMillis());
                            }

                            if (eventEndDate != null) {
                                // An empty end date is kept as an empty string rather than parsed,
                                // which would throw and skip the line.
                                if (!eventEndDate.equals("")) {
                                    cal = Calendar.getInstance();
                                    cal.set(Integer.parseInt(eventEndDate.substring(0, 4)), Integer.parseInt(eventEndDate.substring(4, 6)) - 1, Integer.parseInt(eventEndDate.substring(6, 8)), 0, 0, 0);
                                    cal.set(Calendar.MILLISECOND, 0);
                                    eventEndDate = String.valueOf(cal.getTimeInMillis());
                                }
                            }
                        }

                        // Start dates are converted here only for tasks and goals. Any start date
                        // they carry must therefore be a full yyyyMMdd, unlike weekly items, which
                        // may hold 0.
                        if (typeTag.startsWith("TGG") || typeTag.startsWith("TGT"))
                        {
                            // A task or goal start date with fewer than eight digits throws here
                            // and skips the whole line, because this branch has no zero check.
                            if (startDate != null) {
                                cal = Calendar.getInstance();
                                cal.set(Integer.parseInt(startDate.substring(0, 4)), Integer.parseInt(startDate.substring(4, 6)) - 1, Integer.parseInt(startDate.substring(6, 8)), 0, 0, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                startDate = String.valueOf(cal.getTimeInMillis());
                            }
                        }

                        if (typeTag.startsWith("EW")) {
                            if (startDate != null) {
                                cal = Calendar.getInstance();
                                // A weekly start date that parses to 0, such as "0", is kept as it
                                // is instead of being converted to a timestamp.
                                if (AppUtils.parseLongOrDefault(startDate, 0L) != 0) {
                                    cal.set(Integer.parseInt(startDate.substring(0, 4)), Integer.parseInt(startDate.substring(4, 6)) - 1, Integer.parseInt(startDate.substring(6, 8)), 0, 0, 0);
                                    cal.set(Calendar.MILLISECOND, 0);
                                    startDate = String.valueOf(cal.getTimeInMillis());
                                }
                            }

                            if (eventEndDate != null) {
                                if (!eventEndDate.equals("")) {
                                    cal = Calendar.getInstance();
                                    // As with the start date, a weekly end date that
                                    // parseLongOrDefault maps to 0 is stored unchanged. Any other
                                    // non-empty value must be a full yyyyMMdd.
                                    if (AppUtils.parseLongOrDefault(eventEndDate, 0L) != 0) {
                                        cal.set(Integer.parseInt(eventEndDate.substring(0, 4)), Integer.parseInt(eventEndDate.substring(4, 6)) - 1, Integer.parseInt(eventEndDate.substring(6, 8)), 0, 0, 0);
                                        cal.set(Calendar.MILLISECOND, 0);
                                        eventEndDate = String.valueOf(cal.getTimeInMillis());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Conversion errors use the same message format as parse errors and mark
                        // the line in the same way.
                        showError(Tools_Import.this, "Error at line " + lineCount + ", section " + field + "\n" + typeTag + " " + summary);
                        errorFound = true;
                    }
                    
                    // A line with any parse or conversion error is never saved, even when its type
                    // is selected for import.
                    if (errorFound)
                        skippedCount++;
                    else
                    {
                        // Each save method is expected to return a positive number on success. A
                        // result of 0 or less counts the line as skipped, as does a type whose
                        // import box is unchecked, which falls through to the final else.
                        if (typeTag.startsWith("TGT") && importTasks) {
                            if (itemDatabase.saveTaskItem(uid, flagged, summary, String.valueOf(priority), recurrence, startDate, itemDate, dateCompleted, String.valueOf(allDay), itemTime, alarmValue, notes, notes2, String.valueOf(status), itemTags, attachmentPaths) > 0)
                                taskCount++;
                            else
                                skippedCount++;
                        } else if (typeTag.startsWith("TGG") && importGoals) {
                            // Goal lines are tallied in projectCount and appear as projects in the
                            // summary.
                            if (itemDatabase.saveGoalItem(uid, flagged, summary, startDate, itemDate, dateCompleted, String.valueOf(allDay), itemTime, alarmValue, notes, notes2, String.valueOf(status), progressEnabled, progress, progressTotal, itemTags, attachmentPaths, reference) > 0)
                                projectCount++;
                            else
                                skippedCount++;
                        } else if (typeTag.startsWith("TGN") && importNotes) {
                            // Notes pass no dates, only text, reference, tags and attachments.
                            if (itemDatabase.saveNoteItem(uid, summary, flagged, notes, reference, itemTags, attachmentPaths) > 0)
                                noteCount++;
                            else
                                skippedCount++;
                        } else if (typeTag.startsWith("TGA") && importAnnualEvents) {
                            // An annual item uses its start date as its end date too, passes "0"
                            // as showStartEndOnly, and passes useYear from field 5. A TGF item
                            // passes its own end date and showStartEndOnly (field 22) instead, with
                            // useYear "0" and the fixed-date flag true.
                            if (itemDatabase.saveAnnualItem(uid, flagged, summary, locality, notes, contactName, contactPhone, contactEmail, contactWebsite, contactAddress, latitude, longitude, itemDate, itemDate, "0", String.valueOf(useYear), String.valueOf(allDay), itemTime, durationMinutes, alarmValue, false, itemTags, attachmentPaths) > 0)
                                eventCount++;
                            else
                                skippedCount++;
                        } else if (typeTag.startsWith("TGF") && importAnnualEvents) {
                            if (itemDatabase.saveAnnualItem(uid, flagged, summary, locality, notes, contactName, contactPhone, contactEmail, contactWebsite, contactAddress, latitude, longitude, itemDate, eventEndDate, showStartEndOnly, "0", String.valueOf(allDay), itemTime, durationMinutes, alarmValue, true, itemTags, attachmentPaths) > 0)
                                eventCount++;
                            else
                                skippedCount++;
                        } else if (typeTag.startsWith("PMTRS") && importTravelSingle) {
                            // Single travel lines are saved by saveTravelEntry and counted as
                            // travel events. PMTRD lines are saved by saveTravelItem and counted
                            // as itineraries.
                            if (itemDatabase.saveTravelEntry(uid, summary, notes, itemDate, eventEndDate, itemTags, attachmentPaths) > 0)
                                travelEventCount++;
                            else
                                skippedCount++;
                        } else if (typeTag.startsWith("PMTRD") && importTravelDouble) {
                            // itemDate here is the only converted date of a PMTRD line. Its other
                            // values reach saveTravelItem as parsed text.
                            if (itemDatabase.saveTravelItem(uid, uidHeader, uidParent, itemType, totalDays, summary, summary2, flagged, locality, cost, contactName, contactPhone, contactEmail, contactWebsite, contactAddress, showOnMap, latitude, longitude, notes, itemDate, reference, sortOrder2, itemTags, attachmentPaths) > 0)
                                travelItineraryCount++;
                            else
                                skippedCount++;
                        } else if (typeTag.startsWith("EW") && importWeeklyEvents) {
                            // Weekly items pass the seven day flags and their start and end dates
                            // to saveWeeklyItem, and those dates may still be 0 or empty.
                            if (itemDatabase.saveWeeklyItem(uid, summary, flagged, notes, String.valueOf(allDay), itemTime, durationMinutes, alarmValue, dayMon, dayTue, dayWed, dayThu, dayFri, daySat, daySun, startDate, eventEndDate, recurrence, recurrenceDays, itemTags, attachmentPaths) > 0)
								recurringCount++;
							else
                                skippedCount++;
						} else if (typeTag.equals("DDI") && importDives) {
							// DDI is the one tag matched exactly. Apart from date, time and tags,
							// its fields reach saveDiveItem as parsed text.
							if (itemDatabase.saveDiveItem(uid, summary, summaryCountry, itemDate, itemTime, diveCentre, boatDive, nightDive, nitroxDive, bottomTime, maxDepth, temperature, notes, flagged, showOnMap, latitude, longitude, itemTags, attachmentPaths) > 0)
								diveCount++;
							else
                                skippedCount++;
						} else
                            skippedCount++;
                    }

                    // itemCount rises for every line, whether saved or skipped. publishProgress
                    // hands it to onProgressUpdate on the UI thread.
                    itemCount++;
                    publishProgress(itemCount);
                }

                input.close();
                
            } catch (Exception e) {
                showError(Tools_Import.this, "Import error: " + e.getMessage());
            }

			// Runs after the read whether or not it succeeded, so the tag rebuild covers both the
			// deletions and any lines saved before a failure.
			itemDatabase.rebuildItemTags();
			itemDatabase.close();
			
			return null;
        }
		
		@Override
		public void onProgressUpdate(Integer... progress) {
            // Shows the running line count rather than a percentage, because the total number of
            // lines is not known beforehand.
            progressDialog.setMessage("Importing items... " + progress[0]);
        }

		/**
		 * Runs on the UI thread once importData returns. It handles the file, resets the screen,
		 * refreshes dependents and shows the counts.
		 */
		@Override
		public void onPostExecute(Long result)
        {
            // This runs even when lines were skipped or the read failed. For an intent launch it
            // removes the file at backupFilePath, which for a content URI is the pm_import.vcs
            // copy.
            if (deleteFileAfterImport.isChecked())
                new File(backupFilePath).delete();

            // The delete boxes are unchecked so that a following import keeps existing data unless
            // the user checks them again.
            deleteTasksBox.setChecked(false);
            deleteGoalsBox.setChecked(false);
            deleteNotesBox.setChecked(false);
            deleteAnnualBox.setChecked(false);
            deleteWeeklyBox.setChecked(false);
            deleteTravelSingleBox.setChecked(false);
            deleteTravelDoubleBox.setChecked(false);
            deleteDivesBox.setChecked(false);
            deleteFileAfterImport.setChecked(false);
            // Clearing the name, with the button still disabled from onPreExecute, means a new
            // file must be picked before another import.
            backupFileText.setText("");
			
			// Example: 3 tasks, no goals and 2 skipped lines give "3 tasks\n2 skipped\n". Zero
			// counts are left out, and the order below is fixed.
			String resultsMessage = "";
			if (taskCount > 0)
				resultsMessage += taskCount + " tasks\n";
            if (projectCount > 0)
                resultsMessage += projectCount + " projects\n";
            if (eventCount > 0)
                resultsMessage += eventCount + " events\n";
            if (recurringCount > 0)
                resultsMessage += recurringCount + " recurring\n";
            if (noteCount > 0)
                resultsMessage += noteCount + " notes\n";
            if (travelItineraryCount > 0)
                resultsMessage += travelItineraryCount + " travel (itineraries)\n";
            if (travelEventCount > 0)
                resultsMessage += travelEventCount + " travel (events)\n";
            if (diveCount > 0)
                resultsMessage += diveCount + " dives\n";
			if (skippedCount > 0)
				resultsMessage += skippedCount + " skipped\n";
			
			// (none) appears only when every counter is zero. That happens when no line was
			// processed at all, for instance when the file was empty or could not be opened.
			if (resultsMessage.equals(""))
				resultsMessage = "(none)\n";
			
			//Update widgets and the background service
			AppUtils.scheduleWidgetRefresh(getApplicationContext(), Widget_Items.class, AppUtils.nextSecondTick());
			// Imported items can change what both widget classes display, so each gets a refresh
			// at the time returned by nextSecondTick.
			AppUtils.scheduleWidgetRefresh(getApplicationContext(), Widget_Countdown.class, AppUtils.nextSecondTick());
            // The service is rescheduled as well, so its next run takes the imported items into
            // account.
            Main_Service.scheduleNext(getApplicationContext());

            progressDialog.dismiss();
            // The summary dialog uses id 1, so its dismissal reaches onMessageDismissed and closes
            // the activity.
            final MessageDialog messageDialog = MessageDialog.newInstance(1, "Items imported", resultsMessage);
            messageDialog.show(getSupportFragmentManager(), null);
		}
	}

    /**
     * A new task is built for each confirmation because an AsyncTask instance can execute only
     * once. Building it here also captures the checkbox states at the moment of confirming.
     */
    @Override
    public void onConfirmed(int id) {
        switch (id) {
            case 10:
                new ImportTask().execute();
                break;
            default: break;
        }
    }

    /**
     * Cancelling the confirmation leaves the screen unchanged, with the chosen file still in
     * place.
     */
    @Override
    public void onDialogCancelled(int id) {}

    /**
     * The picked item is a bare file name from the storagePath listing. onPreExecute adds the
     * directory later, because fromIntent is false whenever the picker is usable.
     */
    @Override
    public void onChoiceSelected(int id, int position, String item) {
        switch (id) {
            case 12:
                backupFileText.setText(item);
                importButton.setEnabled(true);
                break;
            default: break;
        }
    }

    @Override
    public void onChoiceCancelled(int id) {}

    /**
     * Dismissing the import summary (id 1) finishes the activity. Other ids do nothing.
     */
    @Override
    public void onMessageDismissed(int id) {
        switch (id) {
            case 1:
                finish();
            default: break;
        }
    }
}
