/*
 * Writes the checked item categories from the item database into a minute-stamped .vcs file in the
 * app's files directory, then lets the user email or delete that file or an earlier one. onCreate
 * wires the controls and loads the stored last-export time into dueDate, the start of the optional
 * "updated since" filter. The date picker and file chooser report back through the listener
 * callbacks below, keyed by the integer tag given when each dialog is created. The export button
 * starts an ExportTask, which snapshots the checkboxes, builds the filter and file name on the UI
 * thread, writes in the background, and then reports counts and offers the new file.
 */
package dc7.PM;

import androidx.appcompat.app.AppCompatActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ErrorMessageRunnable;
import app.calendar.ItemDatabase;
import app.calendar.ItemExporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implementing the three dialog listeners lets dialogs shown from here deliver their results to
 * this activity, where each callback switches on the tag it was created with.
 */
public class Tools_Export
  extends AppCompatActivity
  implements DatePickerDialog.DatePickerListener, ChoiceDialog.ChoiceListener, MessageDialog.MessageListener
{
  public static final int NO_ID = 0;

  //Preferences
  public SharedPreferences prefs;

  //Export controls
  public Calendar dueDate;
  public ImageButton dueDateChangeButton;
  public TextView dueDateLabel;
  public CheckBox allItemsCheckBox;
  public CheckBox updateLastExportCheckBox;
  public Button exportButton;
  /**
   * Holds only the bare file name; the email and delete handlers resolve it against the files
   * directory.
   */
  public TextView emailFileText;
  /**
   * The email and delete buttons start disabled and are enabled only once emailFileText names a
   * file, either from the chooser or from a finished export.
   */
  public Button emailButton;
  public Button deleteFileButton;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tools_export);

    //Get USER prefs
    prefs = PreferenceManager.getDefaultSharedPreferences(this);

    //Get app name (travel and dive controls are hidden unless in the plus version)
    final String APP_NAME = prefs.getString("main_app_name", ""); //used to determine available features

    // Only the exact stored name "PM plus+" keeps these controls. They are unchecked as well as
    // hidden because ExportTask reads isChecked() whatever the visibility, so a hidden but checked
    // box would still be exported.
    if (!APP_NAME.equals("PM plus+"))
    {
      //Hide travel and dive checkbox controls
      CheckBox chkTravelS = findViewById(R.id.tools_export_chkTravel_S);
      chkTravelS.setChecked(false);
      chkTravelS.setVisibility(View.GONE);

      CheckBox chkTravelD = findViewById(R.id.tools_export_chkTravel_D);
      chkTravelD.setChecked(false);
      chkTravelD.setVisibility(View.GONE);

      CheckBox chkDives = findViewById(R.id.tools_export_chkDives);
      chkDives.setChecked(false);
      chkDives.setVisibility(View.GONE);
    }

    TextView lastExportDateLabel = findViewById(R.id.tools_export_txtLastExportDate);

    //Export controls
    dueDate = Calendar.getInstance();
    // The filter start is the last saved export time, so unchecking "All items" by default exports
    // only what changed since then. With no stored value it falls back to AppUtils.todayMillis().
    dueDate.setTimeInMillis(prefs.getLong("import_export_last_export_date_millis", AppUtils.todayMillis()));

    // The display string and the millis value are stored under separate keys; onPostExecute writes
    // both together.
    lastExportDateLabel.setText("Last export:  " + prefs.getString("import_export_last_export_date", "(none)"));

    dueDateChangeButton = findViewById(R.id.tools_export_cmdDateDueChange);
    dueDateChangeButton.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
          // Tag 3 is the case handled in onDateConfirmed, and the picker opens on the current
          // filter date.
          DatePickerDialog d = DatePickerDialog.newInstance(
                  3, dueDate.getTimeInMillis());

          d.show(getSupportFragmentManager(), null);
        }
      });

    dueDateLabel = findViewById(R.id.tools_export_lblDueDate);

    updateLastExportCheckBox = findViewById(R.id.tools_export_chkUpdateLastExport);

    allItemsCheckBox = findViewById(R.id.tools_export_chkAllItems);
    // On first use, with no stored preference, all items are exported.
    allItemsCheckBox.setChecked(prefs.getBoolean("import_export_all_items", true));
    allItemsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean value)
        {
          // Toggling swaps the checkbox caption and shows or hides the date button, keeping the
          // label in step with the filter that onPreExecute will build.
          refreshDueDateView();
        }
      });

    exportButton = findViewById(R.id.tools_export_cmdExportData);
    exportButton.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
        {
          // An AsyncTask instance can run only once, so each click creates a new one; onPreExecute
          // disables this button, which blocks a second export while one is running.
          new ExportTask().execute();
        }
      });

    emailFileText = findViewById(R.id.tools_export_txtEmailFile);

    ImageButton emailFilePickerButton = findViewById(R.id.tools_export_cmdEmailFilePicker);
  emailFilePickerButton.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
    {
          ArrayList<String> fileList = new ArrayList<String>();
      //Get list of export files
      File f = new File(AppUtils.getFilesDirPath(getApplicationContext()));
      // listFiles() returns null when the directory is missing or cannot be read, which the check
      // below turns into an empty list.
      File[] files = f.listFiles();

      if (files != null)
      {
        for (File inFile : files)
        {
          // The suffix test is case-sensitive, so only plain files ending exactly in ".vcs" are
          // offered, matching the names ExportTask creates.
          if (inFile.isDirectory() == false &&
                        inFile.getName().endsWith(".vcs"))
          {
                  fileList.add(inFile.getName());
          }
        }
      }

          java.util.Collections.sort(fileList, String.CASE_INSENSITIVE_ORDER);

          // Tag 10 must match the case in onChoiceSelected. With an empty list, the dialog shows
          // the no-files message instead.
          ChoiceDialog sd = ChoiceDialog.newInstance(10, R.string.DIALOG_TITLE_ChooseFile, fileList, R.string.DIALOG_MESSAGE_NoBackupFilesFound);

          sd.show(getSupportFragmentManager(), null);
    }
      });

    emailButton = findViewById(R.id.tools_export_cmdEmailData);
    emailButton.setEnabled(false);
    emailButton.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
    {
          Intent sendIntent = new Intent(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_SUBJECT, prefs.getString("import_export_email_subject", getResources().getString(R.string.PREFS_EXPORT_DEFAULT_Subject)));
          sendIntent.putExtra(Intent.EXTRA_TEXT, prefs.getString("import_export_email_message", getResources().getString(R.string.PREFS_EXPORT_DEFAULT_Message)));

        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws. The URI lets the receiving mail app read a file in private storage.
        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "dc7.PM.FileProvider", new File(AppUtils.getFilesDirPath(getApplicationContext()), emailFileText.getText().toString()));

              sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

          //Input email address
          sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {prefs.getString("import_export_email_to", "")});

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      {
        // EXTRA_EXCLUDE_COMPONENTS exists from Android N onward; it keeps this app's own
        // Widget_Launcher_Menu activity out of the share chooser.
        ComponentName exclusions[] = {new ComponentName("dc7.PM", "dc7.PM.Widget_Launcher_Menu")};

        startActivity(Intent.createChooser(sendIntent, null).putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exclusions));
      }
          else
          {
              startActivity(Intent.createChooser(sendIntent, null));
          }
    }
      });

    deleteFileButton = findViewById(R.id.tools_export_cmdDeleteFile);
    deleteFileButton.setEnabled(false);
    deleteFileButton.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
    {
          // The path is built by string concatenation, the same way doInBackground builds outFile,
          // so it resolves to the file the export wrote.
          File filepath = new File(AppUtils.getFilesDirPath(getApplicationContext()) + emailFileText.getText());

        // When delete() returns false, the name stays selected, the buttons stay enabled, and no
        // message is shown.
        if (filepath.delete())
        {
          emailFileText.setText("");
          emailButton.setEnabled(false);
          deleteFileButton.setEnabled(false);

          Toast.makeText(getApplicationContext(), "File deleted", Toast.LENGTH_SHORT).show();
        }
    }
      });

    refreshDueDateView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The Up arrow closes the screen; the item is still passed on to the superclass.
    switch (item.getItemId())
    {
      case android.R.id.home:
        finish();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  //Export
  public class ExportTask
    extends AsyncTask<Void, Integer, Long>
    {
      /**
       * The category flags are read once in the constructor, on the UI thread, so the background
       * work uses a fixed snapshot even if a box changes mid-export.
       */
      public final boolean includeTasks;
      public final boolean includeGoals;
      public final boolean includeNotes;
      public final boolean includeAnnualEvents;
      public final boolean includeWeeklyEvents;
      public final boolean includeTravelS;
      public final boolean includeTravelD;
      public final boolean includeDives;
      public ProgressDialog progress;
      public Calendar exportTime;
      public String fileName;
      /**
       * An empty string means no filter; onPreExecute replaces it only when "All items" is
       * unchecked.
       */
      public String whereBuffer = "";
      /**
       * The per-category counts are set in doInBackground and read in onPostExecute, and any
       * category left unchecked keeps its zero.
       */
      public int taskCount = 0;
      public int projectCount = 0;
      public int noteCount = 0;
      public int eventCount = 0;
      public int recurringCount = 0;
      public int travelEventCount = 0;
      public int travelItineraryCount = 0;
      public int diveCount = 0;

      public ExportTask()
      {
        includeTasks = ((CheckBox)findViewById(R.id.tools_export_chkTasks)).isChecked();
        includeGoals = ((CheckBox)findViewById(R.id.tools_export_chkGoals)).isChecked();
        includeNotes = ((CheckBox)findViewById(R.id.tools_export_chkNotes)).isChecked();
        includeAnnualEvents = ((CheckBox)findViewById(R.id.tools_export_chkEventsAnnual)).isChecked();
        includeWeeklyEvents = ((CheckBox)findViewById(R.id.tools_export_chkEventsWeekly)).isChecked();
        includeTravelS = ((CheckBox)findViewById(R.id.tools_export_chkTravel_S)).isChecked();
        includeTravelD = ((CheckBox)findViewById(R.id.tools_export_chkTravel_D)).isChecked();
        includeDives = ((CheckBox)findViewById(R.id.tools_export_chkDives)).isChecked();
      }

      @Override
      public Long doInBackground(Void... params)
      {
        // fileName is set in onPreExecute, which always runs before doInBackground.
        File outFile = new File(AppUtils.getFilesDirPath(getApplicationContext()) + fileName);
        ItemExporter exporter = new ItemExporter();
        ItemDatabase db = new ItemDatabase(getApplicationContext());
        db.openDatabase(true);

        // Stays null unless the whole file was written.
        Long writtenAt = null;

        //Take necessary date filter and write out
        // The file is opened with append false, so a second export in the same minute writes the
        // same name and replaces the first file.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(outFile, false))) //overwrite existing file with same name, if any
        {
          int exportCount = 0;
          String csvText;

          //Export goals
          if (includeGoals == true)
          {
            csvText = exporter.exportGoalItems(db, whereBuffer, "_id");

            // exporter.itemCount reflects only the latest export call, so each count has to be
            // read right after its call and before the next one.
            projectCount = exporter.itemCount;
            out.append(csvText);
            exportCount += projectCount;
            // The progress figure is cumulative: for example, 12 goals and then 30 tasks show 12
            // and then 42.
            publishProgress(exportCount);
          }

          //Export tasks
          if (includeTasks == true)
          {
            csvText = exporter.exportTaskItems(db, whereBuffer, "_id");

            taskCount = exporter.itemCount;
            out.append(csvText);
            exportCount += taskCount;
            publishProgress(exportCount);
          }

          //Export notes
          if (includeNotes == true)
          {
            csvText = exporter.exportNoteItems(db, whereBuffer, "_id");

            noteCount = exporter.itemCount;
            out.append(csvText);
            exportCount += noteCount;
            publishProgress(exportCount);
          }

          //Export events
          if (includeAnnualEvents == true)
          {
            csvText = exporter.exportAnnualItems(db, whereBuffer, "item_date2");

            eventCount = exporter.itemCount;
            out.append(csvText);
            exportCount += eventCount;
            publishProgress(exportCount);
          }

          //Export recurring
          if (includeWeeklyEvents == true)
          {
            csvText = exporter.exportWeeklyItems(db, whereBuffer, "_id");

            recurringCount = exporter.itemCount;
            out.append(csvText);
            exportCount += recurringCount;
            publishProgress(exportCount);
          }

          //Export travel itineraries
          if (includeTravelD == true)
          {
            // Itineraries are written before travel events, and each category sorts by its own
            // column list.
            csvText = exporter.exportTravelItems(db, whereBuffer, "item_date, sort_order");

            travelItineraryCount = exporter.itemCount;
            out.append(csvText);
            exportCount += travelItineraryCount;
            publishProgress(exportCount);
          }

          //Export travel events
          if (includeTravelS == true)
          {
            csvText = exporter.exportAnnualTravelItems(db, whereBuffer, "item_date2");

            travelEventCount = exporter.itemCount;
            out.append(csvText);
            exportCount += travelEventCount;
            publishProgress(exportCount);
          }

          //Export dives
          if (includeDives == true)
          {
            csvText = exporter.exportDiveItems(db, whereBuffer, "item_date, item_time2, _id");

            diveCount = exporter.itemCount;
            out.append(csvText);
            exportCount += diveCount;
            publishProgress(exportCount);
          }

          // Closing explicitly flushes the buffer inside the try, so a failed final write is
          // caught before writtenAt is set. The second close made by try-with-resources has no
          // further effect.
          out.close();
          writtenAt = exportTime.getTimeInMillis();
      }
        catch (IOException e)
      {
          // Dialogs must be shown from the UI thread, and doInBackground runs off it.
          runOnUiThread(new ErrorMessageRunnable(Tools_Export.this, "Export error: " + e.getMessage()));
        }

        db.helper.close();

        // A null result tells onPostExecute that the file is incomplete, so it neither offers the
        // file nor updates the last-export record.
        return writtenAt;
      }

      //Write export details to status text
      @Override
      public void onPostExecute(Long lastTransactionTime)
      {
        String exportDetails = "";

        // Categories with zero items are left out of the summary, and it lists them in a different
        // order from the one the file was written in.
        if (taskCount > 0)
        {
          exportDetails += taskCount + " tasks\n";
      }

        if (projectCount > 0)
        {
          exportDetails += projectCount + " projects\n";
      }

        if (eventCount > 0)
        {
          exportDetails += eventCount + " events\n";
      }

        if (recurringCount > 0)
        {
          exportDetails += recurringCount + " recurring\n";
      }

        if (noteCount > 0)
        {
          exportDetails += noteCount + " notes\n";
    }

        if (travelItineraryCount > 0)
        {
          exportDetails += travelItineraryCount + " travel (itineraries)\n";
        }

        if (travelEventCount > 0)
        {
          exportDetails += travelEventCount + " travel (events)\n";
        }

        if (diveCount > 0)
        {
          exportDetails += diveCount + " dives\n";
        }

        if (exportDetails.equals(""))
    {
          exportDetails = "(none)\n";
        }

        // This offers the file just written for email or deletion without going through the file
        // picker. After a write error the file is not offered and the last export stays as it was.
        if (lastTransactionTime != null)
        {
          emailFileText.setText(fileName);
          emailButton.setEnabled(true);
          deleteFileButton.setEnabled(true);
        }

        //Update last export date
        if (lastTransactionTime != null && updateLastExportCheckBox.isChecked() == true)
        {
          // DAY_OF_WEEK runs 1–7 and the month is shifted from zero-based to 1–12 before indexing
          // the name arrays. For example, the 5th of the third month at 14:07 gives weekday name,
          // "5", the month's short name, "at", and formatHourMinute(14, 7).
          String lastExport = AppUtils.SHORT_WEEKDAY_NAMES[exportTime.get(Calendar.DAY_OF_WEEK)] + " " +
                          exportTime.get(Calendar.DAY_OF_MONTH) + " " +
                          AppUtils.SHORT_MONTH_NAMES[exportTime.get(Calendar.MONTH) + 1] + " at " +
                          AppUtils.formatHourMinute(exportTime.get(Calendar.HOUR_OF_DAY), exportTime.get(Calendar.MINUTE));
          SharedPreferences.Editor ed = prefs.edit();
          ed.putString("import_export_last_export_date", lastExport);
          // The stored millis become dueDate the next time onCreate runs; the dueDate currently on
          // screen is not changed here.
          ed.putLong("import_export_last_export_date_millis", exportTime.getTimeInMillis());
          ed.apply();

          //Create status and display in label
          TextView lastExportDateLabel = findViewById(R.id.tools_export_txtLastExportDate);
          lastExportDateLabel.setText("Last exported:  " + lastExport);
    }

        //Update UI
        progress.dismiss();
        // Tag 1 reaches onMessageDismissed, which takes no action.
        MessageDialog messageDialog = MessageDialog.newInstance(1, "Items exported", exportDetails);
        messageDialog.show(getSupportFragmentManager(), null);

        //Re-enable file operations
        exportButton.setEnabled(true);
    }

      //Ongoing count as file is generated
      @Override
      public void onProgressUpdate(Integer... progressValues)
      {
        // progressValues[0] is the running total from publishProgress, not the count of a single
        // category.
        progress.setMessage("Exporting items... " + progressValues[0]);
  }

      //Disable file operations while processing
      @Override
      public void onPreExecute()
      {
        exportButton.setEnabled(false);

        //Create progress dialog
        progress = new ProgressDialog(Tools_Export.this);
        progress.setMessage("Exporting items... ");
        progress.setCancelable(false);
        progress.show();

        //Filter on updated date
        if (allItemsCheckBox.isChecked() == false)
        {
          // The filter compares last_updated against the full dueDate timestamp, including its
          // time of day. A picked date therefore includes only items updated at or after that
          // exact millisecond value.
          whereBuffer = "last_updated>=" + dueDate.getTimeInMillis();
        }

        //Time of export
        exportTime = Calendar.getInstance();

        //Filename of export
        fileName = String.valueOf(exportTime.get(Calendar.YEAR)).substring(2);

        // Calendar.MONTH is zero-based, hence the +1. Each field is zero-padded to two digits so
        // that the names sort by time.
        if (String.valueOf(exportTime.get(Calendar.MONTH)+1).length() < 2)
        {
          fileName += "0";
        }

        fileName += exportTime.get(Calendar.MONTH)+1;

        if (String.valueOf(exportTime.get(Calendar.DAY_OF_MONTH)).length() < 2)
        {
          fileName += "0";
        }

        fileName += exportTime.get(Calendar.DAY_OF_MONTH) + "_";

        if (String.valueOf(exportTime.get(Calendar.HOUR_OF_DAY)).length() < 2)
        {
          fileName += "0";
        }

        fileName += exportTime.get(Calendar.HOUR_OF_DAY);

        if (String.valueOf(exportTime.get(Calendar.MINUTE)).length() < 2)
        {
          fileName += "0";
        }

        // For example, month index 2, day 9, hour 8 and minute 5 give pm_YY0309_0805.vcs, where YY
        // is the last two digits of the year. Names resolve only to the minute, so two exports in
        // the same minute share one file.
        fileName = "pm_" + (fileName + exportTime.get(Calendar.MINUTE)) + ".vcs";
      }
    }

  @Override
  public void onDateConfirmed(int tag, long dateInMillis)
  {
    switch (tag)
    {
      case 3:
        // Only tag 3, the filter-date picker, is handled; any other tag is ignored.
        dueDate.setTimeInMillis(dateInMillis);

        refreshDueDateView();
        break;
    }
  }

  @Override
  public void onDateCancelled(int tag)
  {

  }

  @Override
  public void onChoiceCancelled(int tag)
  {

  }

  @Override
  public void onChoiceSelected(int tag, int position, String value)
  {
    switch (tag)
    {
      case 10:
        // The value is a bare file name from the directory listing, and it is what the email and
        // delete handlers resolve.
        emailFileText.setText(value);
        emailButton.setEnabled(true);
        deleteFileButton.setEnabled(true);
        break;
    }
  }

  @Override
  public void onMessageDismissed(int tag)
  {

  }

  /**
   * Called from onCreate, from the "All items" toggle and after a date is confirmed, so the
   * caption, label and date button always reflect the current checkbox state and dueDate.
   */
  public final void refreshDueDateView()
  {
    final String datePrefix = "Items updated since:";
    final String allItemsLabel = "All items";

    if (allItemsCheckBox.isChecked() == true)
    {
      allItemsCheckBox.setText(allItemsLabel);
      dueDateLabel.setText(" ");

      dueDateChangeButton.setVisibility(View.GONE);
    }
    else
    {
      // With the filter on, the checkbox caption becomes the prefix, and dueDateLabel completes it
      // with the chosen date.
      allItemsCheckBox.setText(datePrefix);

      // Both ends are taken as day starts, so the time of day in dueDate does not change the
      // relative-day text passed to formatRelativeDays.
      long daysUntil = AppUtils.daysBetween(AppUtils.todayMillis(), AppUtils.startOfDay(dueDate.getTimeInMillis()));

      dueDateLabel.setText(AppUtils.SHORT_WEEKDAY_NAMES[dueDate.get(Calendar.DAY_OF_WEEK)] + " " +
                              dueDate.get(Calendar.DAY_OF_MONTH) + " " +
                              AppUtils.SHORT_MONTH_NAMES[dueDate.get(Calendar.MONTH) + 1] + " " +
                              dueDate.get(Calendar.YEAR) + " (" +
                              DateTimeUtils.formatRelativeDays(daysUntil) + ")  ");

      dueDateChangeButton.setVisibility(View.VISIBLE);
    }
  }
}
