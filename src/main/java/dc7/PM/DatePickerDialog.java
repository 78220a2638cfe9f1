/*
 * Lets the user pick a day, either on a DatePicker or with the today and plus or minus 1 and 7 day
 * buttons, and returns it as epoch milliseconds. The Calendar field holds the selection, and every
 * control changes it. updateDisplay then copies it to the spinners when asked and rewrites the
 * title and the days-from-today subtitle. OK sends calendar's millis through onDateConfirmed and
 * dismisses; a back press or outside touch reaches onCancel and sends onDateCancelled instead,
 * each tagged with the action code from the arguments.
 */
package dc7.PM;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;

import java.util.Calendar;

public class DatePickerDialog extends androidx.fragment.app.DialogFragment
{
    // Android GUI Objects
    public DatePicker datePicker;
    public TextView titleView;
    public TextView subtitleView;

    // Current Calendar
    public Calendar calendar;
    /**
     * Read from the arguments in onCreateView, which runs before any cancel can reach onCancel.
     */
    public int action;

    // Interface to Parent Activity
    public interface DatePickerListener
    {
        public void onDateConfirmed(int action, long newDate);
        public void onDateCancelled(int action);
    }

    public DatePickerListener listener; // Instance of DatePickerListener to use

    public static DatePickerDialog newInstance(int action, long startingDateMillis)
    {
        DatePickerDialog f = new DatePickerDialog();

        // Supply input as arguments
        Bundle args = new Bundle();
        args.putInt("Action", action);
        args.putLong("StartingDate", startingDateMillis);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Confirm that the Activity implements the Interface
        listener = (DatePickerListener) context;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // dismiss() from the OK button does not pass through onCancel, so OK does not also report
        // a cancel.
        listener.onDateCancelled(action);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get input data
        action = getArguments().getInt("Action");
        long startingDateMillis = getArguments().getLong("StartingDate");

        // Set up GUI
        View view = inflater.inflate(R.layout.cdialog_datepicker, container, false);

        // Initialise Calendar using starting time
        calendar = Calendar.getInstance();
        // The time of day from startingDateMillis is kept, since later changes only set or add
        // whole days.
        calendar.setTimeInMillis(startingDateMillis);

        // Init DatePicker
        datePicker = view.findViewById(R.id.CDatePicker_objDatePicker);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener()
                {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // Passes false because the spinners already show the chosen date, so only
                        // the labels need refreshing.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        updateDisplay(false);
                    }
                });

        // Today
        Button button = view.findViewById(R.id.CDatePicker_cmdDateToday);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar today = Calendar.getInstance();
                // Only year, month and day are copied from now, so the selected time of day stays
                // as it was.
                calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                updateDisplay(true);
            }
        });

        // -1
        button = view.findViewById(R.id.CDatePicker_cmdDateDecrease1);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Calendar.add carries across month and year ends: 1 March minus one day gives the
                // last day of February.
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                updateDisplay(true);
            }
        });

        // +1
        button = view.findViewById(R.id.CDatePicker_cmdDateIncrease1);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                updateDisplay(true);
            }
        });

        // +7
        button = view.findViewById(R.id.CDatePicker_cmdDateIncrease7);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                updateDisplay(true);
            }
        });

        // -7
        button = view.findViewById(R.id.CDatePicker_cmdDateDecrease7);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calendar.add(Calendar.DAY_OF_MONTH, -7);
                updateDisplay(true);
            }
        });

        // OK
        button = view.findViewById(R.id.Dialog_cmdOK);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Send selected date back to parent activity & close
                listener.onDateConfirmed(action, calendar.getTimeInMillis());
                DatePickerDialog.this.dismiss();
            }
        });

        titleView = view.findViewById(R.id.Dialog_lblTitle);
        subtitleView = view.findViewById(R.id.Dialog_lblSubTitle);

        // Needs titleView and subtitleView, assigned just above, because updateDisplay writes to
        // both.
        updateDisplay(true);

        return view;
    }

    public final void updateDisplay(boolean updateSpinners)
    {
        if(updateSpinners) datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Update Title Display
        String displayString = AppUtils.SHORT_WEEKDAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK)] + " " + calendar.get(Calendar.DAY_OF_MONTH);
        displayString += " " + AppUtils.SHORT_MONTH_NAMES[calendar.get(Calendar.MONTH)+1] + " " + calendar.get(Calendar.YEAR);
        titleView.setText(displayString);

        // Update Sub Title Display (days between today and selected date)
        long diffDays = AppUtils.daysBetween(AppUtils.todayMillis(), calendar.getTimeInMillis());
        subtitleView.setText(DateTimeUtils.formatRelativeDays(diffDays)+"  ");
    }
}
