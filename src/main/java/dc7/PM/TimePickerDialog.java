/*
 * Lets the user pick an hour and minute, on a TimePicker or with the now, :00, :30, -5, +5, +15
 * and +30 minute buttons, and returns the result as epoch milliseconds. calendar holds the
 * selection, and every control changes it and calls updateTime. updateTime copies it to the
 * spinners when asked and rewrites the title and, with showTime, a time-until subtitle. The
 * updating flag guards the picker listener while updateTime writes to the picker. OK sends
 * calendar's millis to onTimeSet and dismisses; the listener has no cancel callback.
 */
package dc7.PM;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import app.calendar.AppUtils;

import java.util.Calendar;

public class TimePickerDialog extends androidx.fragment.app.DialogFragment
{
    // Android GUI Objects
    public TimePicker timePicker;
    public TextView titleView;
    public TextView subtitleView;
    /**
     * False only while updateTime writes calendar into the spinners, so the picker's change
     * callbacks then leave calendar alone.
     */
    public boolean updating = true;

    // Current Calendar
    public Calendar calendar;

    // Interface to Parent Activity
    public interface TimePickerListener
    {
        public void onTimeSet(int action, long newTime);
    }

    public TimePickerListener listener; // Instance of TimePickerListener to use

    public static TimePickerDialog newInstance(int action, long startingTimeMillis, boolean showTime)
    {
        TimePickerDialog f = new TimePickerDialog();

        // Supply input as arguments
        Bundle args = new Bundle();
        args.putInt("Action", action);
        args.putLong("StartingTime", startingTimeMillis);
        args.putBoolean("ShowTime", showTime);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Confirm that the Activity implements the Interface
        listener = (TimePickerListener) context;
    }

    /**
     * Chooses the subtitle: true shows the time left until the selection, and false shows the
     * fixed word Time.
     */
    public boolean showTime = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get input data
        final int action = getArguments().getInt("Action");
        long startingTimeMillis = getArguments().getLong("StartingTime");
        showTime = getArguments().getBoolean("ShowTime");

        // Set up GUI
        View view = inflater.inflate(R.layout.cdialog_timepicker, container, false);

        // Initialise Calendar using starting time
        calendar = Calendar.getInstance();
        // The date, seconds and milliseconds of the starting time stay in calendar; the controls
        // only touch hour and minute, apart from the add calls.
        calendar.setTimeInMillis(startingTimeMillis);

        // Init TimePicker
        timePicker = view.findViewById(R.id.CTimePicker_objTimePicker);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                // Setting hour and minute takes two callbacks; at 10:55, pressing +5 makes 11:00,
                // and setCurrentHour(11) fires with 11:55, which would overwrite the new minute
                // without this guard.
                if(updating)
                {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                }

                updateTime(false);
            }
        });

        // Now
        Button button = view.findViewById(R.id.CTimePicker_cmdNow);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar now = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                updateTime(true);
            }
        });

        // :00
        button = view.findViewById(R.id.CTimePicker_cmd00);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the minute changes, so 14:40 becomes 14:00 in the same hour and day.
                calendar.set(Calendar.MINUTE, 0);
                updateTime(true);
            }
        });

        // :30
        button = view.findViewById(R.id.CTimePicker_cmd30);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calendar.set(Calendar.MINUTE, 30);
                updateTime(true);
            }
        });

        // -5
        button = view.findViewById(R.id.CTimePicker_cmdDecrease05);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calendar.add(Calendar.MINUTE, -5);
                updateTime(true);
            }
        });

        // +5
        button = view.findViewById(R.id.CTimePicker_cmdIncrease05);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // add rolls over hours and days: 23:58 plus 5 gives 00:03 of the next day, which
                // changes the returned millis though the title shows only the time.
                calendar.add(Calendar.MINUTE, 5);
                updateTime(true);
            }
        });

        // +15
        button = view.findViewById(R.id.CTimePicker_cmdIncrease15);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calendar.add(Calendar.MINUTE, 15);
                updateTime(true);
            }
        });

        // +30
        button = view.findViewById(R.id.CTimePicker_cmdIncrease30);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calendar.add(Calendar.MINUTE, 30);
                updateTime(true);
            }
        });

        // OK
        button = view.findViewById(R.id.Dialog_cmdOK);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Send selected time back to parent activity & close
                listener.onTimeSet(action, calendar.getTimeInMillis());
                // dismiss() closes without any further callback, and a back press sends nothing to
                // the host.
                TimePickerDialog.this.dismiss();
            }
        });

        titleView = view.findViewById(R.id.Dialog_lblTitle);
        subtitleView = view.findViewById(R.id.Dialog_lblSubTitle);

        // Passes false because the spinners were already set from calendar above; the title and
        // subtitle views are assigned just before this call.
        updateTime(false);

        return view;
    }

    /**
     * updateSpinners is true after a button changes calendar, and false when the change came from
     * the picker itself or the spinners already match.
     */
    public final void updateTime(boolean updateSpinners)
    {
        if(updateSpinners)
        {
            updating = false;
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            updating = true;
        }

        // Update Title Display
        titleView.setText(AppUtils.formatHourMinute(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

        if(showTime)
        {
            // Get current time truncated to the minute
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            // Update Sub Title Display (time until selected time)
            double diffMilliseconds = (calendar.getTimeInMillis()-now.getTimeInMillis());
            double minuteMillis = 60000L;
            // Converts to the nearest whole minute, halves to the even one: 120000 ms gives 2, and
            // 90000 ms and 150000 ms both give 2.
            long diffMinutes = Math.round((diffMilliseconds - Math.IEEEremainder(diffMilliseconds, minuteMillis))/minuteMillis);

            String timeUntilSelectedText = "";
            // Under an hour either way prints plain minutes, for example -25 gives -25 mins.
            if(Math.abs(diffMinutes)<60) timeUntilSelectedText += diffMinutes+" mins";
            else
            {
                // Division truncates toward zero and the minutes use the absolute value, so 125
                // gives 2:05 hours and -90 gives -1:30 hours.
                long hours = diffMinutes/60;
                long minutes = Math.abs(diffMinutes)%60;
                timeUntilSelectedText += hours+(minutes<10 ? ":0" : ":")+minutes+" hours";
            }

            timeUntilSelectedText += "  ";
            subtitleView.setText(timeUntilSelectedText);
        }
        else subtitleView.setText("Time");
    }
}
