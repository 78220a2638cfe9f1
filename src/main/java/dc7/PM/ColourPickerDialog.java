/*
 * Lets the user set a colour's alpha, red, green and blue parts with four seek bars and hands the
 * packed ARGB value to the host activity. onCreateView splits the starting colour from the
 * arguments into the four int fields. It wires each bar so that moving it writes its number field,
 * its int field and the preview, then moves the bars to the starting levels. The OK button packs
 * the four fields with Color.argb, sends them through ColourPickerListener with the action code
 * and dismisses the dialog; updatePreview paints the preview from the same fields.
 */
package dc7.PM;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColourPickerDialog extends androidx.fragment.app.DialogFragment
{
    // Android GUI Objects
    public TextView preview;

    public EditText alphaField;
    public EditText redField;
    public EditText greenField;
    public EditText blueField;

    // Selected Colour
    public int alpha = 230; // Default to ~90% opacity
    public int red = 51; // Default to 20% grey
    public int green = 51;
    public int blue = 51;

    // Interface to Parent Activity
    public interface ColourPickerListener
    {
        public void onColourSelected(int action, int selectedColour);
    }

    public ColourPickerListener listener; // Instance of ColourPickerListener to use

    public static ColourPickerDialog newInstance(int action, int startingColour)
    {
        ColourPickerDialog f = new ColourPickerDialog();

        // Supply input as arguments
        Bundle args = new Bundle();
        args.putInt("Action", action);
        args.putInt("StartingColour", startingColour);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Confirm that the Activity implements the Interface
        listener = (ColourPickerListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get input data
        final int action = getArguments().getInt("Action");
        int startingColour = getArguments().getInt("StartingColour");

        // Set up GUI
        View view = inflater.inflate(R.layout.cdialog_colourpicker, container, false);

        // Calculate current alpha, red, green, blue levels
        alpha = Color.alpha(startingColour);
        red = Color.red(startingColour);
        green = Color.green(startingColour);
        blue = Color.blue(startingColour);

        // preview must be found before the seek bars get their levels, because the progress
        // listeners call updatePreview on it.
        preview = view.findViewById(R.id.CColourPicker_objBGColor);

        alphaField = view.findViewById(R.id.CColourPicker_txtColorA);
        redField = view.findViewById(R.id.CColourPicker_txtColorR);
        greenField = view.findViewById(R.id.CColourPicker_txtColorG);
        blueField = view.findViewById(R.id.CColourPicker_txtColorB);

        SeekBar alphaBar = view.findViewById(R.id.CColourPicker_sbColorA);
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // progress goes to both the text field and the matching int field, so the OK
                // button and the preview read the bar's latest level.
                alphaField.setText(""+progress);
                alpha = progress;
                updatePreview(ColourPickerDialog.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {} // Do nothing

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {} // Do nothing
        });

        SeekBar redBar = view.findViewById(R.id.CColourPicker_sbColorR);
        redBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                redField.setText(""+progress);
                red = progress;
                updatePreview(ColourPickerDialog.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {} // Do nothing

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {} // Do nothing
        });

        SeekBar greenBar = view.findViewById(R.id.CColourPicker_sbColorG);
        greenBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                greenField.setText(""+progress);
                green = progress;
                updatePreview(ColourPickerDialog.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {} // Do nothing

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {} // Do nothing
        });

        SeekBar blueBar = view.findViewById(R.id.CColourPicker_sbColorB);
        blueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                blueField.setText(""+progress);
                blue = progress;
                updatePreview(ColourPickerDialog.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {} // Do nothing

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){} // Do nothing
        });

        // Set level of seekbars based on starting colour
        alphaBar.setProgress(alpha);
        redBar.setProgress(red);
        greenBar.setProgress(green);
        blueBar.setProgress(blue);

        // OK
        Button button = view.findViewById(R.id.Dialog_cmdOK);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Send selected colour back to parent activity & close
                listener.onColourSelected(action, Color.argb(alpha, red, green, blue));
                // dismiss() closes without a cancel callback, and this dialog overrides no
                // onCancel, so a back press sends nothing to the host.
                ColourPickerDialog.this.dismiss();
            }
        });

        // Paints the preview once even when no bar changes level during setup.
        updatePreview(this);

        return view;
    }

    public static void updatePreview(ColourPickerDialog dialog)
    {
        // Update the colour preview
        dialog.preview.setBackgroundColor(Color.argb(dialog.alpha, dialog.red, dialog.green, dialog.blue));
    }
}
