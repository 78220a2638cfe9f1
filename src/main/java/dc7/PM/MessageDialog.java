/*
 * Shows a title and message in an AlertDialog with one Close button and tells the host activity
 * through MessageListener when it goes away. The action code, title and message travel as
 * arguments from newInstance to onCreateDialog. Close, and a cancel by back press or outside
 * touch, both call onMessageDismissed with that code.
 */
package dc7.PM;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageDialog extends androidx.fragment.app.DialogFragment
{
    public MessageListener listener;
    public int action;

    public interface MessageListener
    {
        public void onMessageDismissed(int action);
    }

    public static MessageDialog newInstance(int action, String title, String message)
    {
        MessageDialog f = new MessageDialog();

        // Supply input as arguments
        Bundle args = new Bundle();
        args.putInt("Action", action);
        args.putString("TitleString", title);
        args.putString("MessageString", message);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Confirm that the Activity implements the Interface
        listener = (MessageListener) context;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        listener.onMessageDismissed(action);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Retrieve input
        action = getArguments().getInt("Action");

        // Create & return
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String messageString = getArguments().getString("TitleString");
        // A null title or message is left off the dialog, so either one may be passed as null.
        if(messageString!=null)
        {
            builder.setTitle(messageString);
        }

        messageString = getArguments().getString("MessageString");
        if(messageString!=null)
        {
            builder.setMessage(messageString);
        }

        builder.setPositiveButton(R.string.DIALOG_Close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // This is the same callback as onCancel, so the host handles both ways of closing
                // alike.
                listener.onMessageDismissed(action);
            }
        });

        return builder.create();
    }
}
