/*
 * Asks the user one yes-or-no question and reports the answer to the activity that hosts it.
 * newInstance packs the action code and message into arguments, and onAttach takes the host as the
 * callback. onCreateDialog then reads the action back before any button can report it. The action
 * must be set before onCancel or a button handler can pass it on.
 */
package dc7.PM;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Yes / cancel question. OK reports onConfirmed; Cancel, back press or an outside tap report
 * onDialogCancelled, each with the action code.
 */
public class ConfirmDialog extends androidx.fragment.app.DialogFragment
{
    public DialogCallback listener;
    public int action;

    public interface DialogCallback
    {
        public void onConfirmed(int action);
        public void onDialogCancelled(int action);
    }

    /**
     * messageId is a string resource id. The action code is returned unchanged through either
     * callback, so one host can tell several dialogs apart.
     */
    public static ConfirmDialog newInstance(int action, int messageId)
    {
        ConfirmDialog f = new ConfirmDialog();

        // Supply input as arguments
        Bundle args = new Bundle();
        args.putInt("Action", action);
        args.putInt("MessageId", messageId);
        f.setArguments(args);

        return f;
    }

    /**
     * The host activity must implement DialogCallback, or the cast throws ClassCastException when
     * the dialog attaches.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Confirm that the Activity implements the Interface
        listener = (DialogCallback) context;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        listener.onDialogCancelled(action);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Retrieve input
        action = getArguments().getInt("Action");

        // Create & return
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The int overload of setMessage loads the text from the string resource.
        builder.setMessage(getArguments().getInt("MessageId"));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                listener.onConfirmed(action);
            }
        });
        builder.setNegativeButton(R.string.DIALOG_Cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                listener.onDialogCancelled(action);
            }
        });

        return builder.create();
    }
}
