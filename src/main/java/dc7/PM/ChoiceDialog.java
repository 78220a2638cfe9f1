/*
 * Shows a single-choice list in an AlertDialog and reports the outcome to the host activity
 * through ChoiceListener. newInstance packs the action code, title resource, item labels and
 * empty-list message into arguments. onAttach takes the host as listener, and onCreateDialog reads
 * the arguments back and builds the dialog. Every callback carries the same action code, so one
 * host can tell apart several dialogs it opened.
 */
package dc7.PM;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

public class ChoiceDialog extends androidx.fragment.app.DialogFragment
{
    public ChoiceListener listener;
    public int action;

    public interface ChoiceListener
    {
        public void onChoiceSelected(int action, int itemNumber, String itemName);
        public void onChoiceCancelled(int action);
    }

    public static ChoiceDialog newInstance(int action, int title, ArrayList<String> items, int messageNoItems)
    {
        ChoiceDialog f = new ChoiceDialog();

        // Supply input as arguments
        Bundle args = new Bundle();
        args.putInt("Action", action);
        args.putInt("Title_StringResource", title);
        args.putStringArrayList("ItemsList", items);
        args.putInt("Message_NoItems", messageNoItems);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Confirm that the Activity implements the Interface
        listener = (ChoiceListener) context;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Runs on a back press or a touch outside the dialog; the Cancel and Close buttons report
        // through onChoiceCancelled themselves.
        listener.onChoiceCancelled(action);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Retrieve input
        action = getArguments().getInt("Action");
        final ArrayList<String> items = getArguments().getStringArrayList("ItemsList");

        // Create & return
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getInt("Title_StringResource"));

        // With items, the list and a Cancel button are shown; with an empty list, only a Close
        // button and the optional message are shown.
        if(items.size()>0)
        {
            builder.setPositiveButton(R.string.DIALOG_Cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    listener.onChoiceCancelled(action);
                }
            });

            builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // which is the zero-based position in the array, so items.get(which) returns
                    // the tapped label; AlertDialog closes itself after a list tap.
                    listener.onChoiceSelected(action, which, items.get(which));
                }
            });
        }
        else
        {
            builder.setPositiveButton(R.string.DIALOG_Close, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    listener.onChoiceCancelled(action);
                }
            });

            // 0 stands for no message resource, so the dialog then shows only the title and the
            // Close button.
            if(getArguments().getInt("Message_NoItems")!=0) builder.setMessage(getArguments().getInt("Message_NoItems"));
        }

        return builder.create();
    }
}
