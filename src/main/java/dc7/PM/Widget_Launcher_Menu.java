package dc7.PM;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Entry activity that asks which kind of item to add, then opens the matching editor. Text shared
 * in from another app through ACTION_SEND is passed along to the editor. The activity finishes as
 * soon as a choice is made or the menu is cancelled.
 */
public class Widget_Launcher_Menu extends AppCompatActivity implements ChoiceDialog.ChoiceListener
{
    // Intent Data
    public String sharedText = null;
    public String sharedSubject = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String intentAction = getIntent().getAction(); // Get 'action' from intent
        String intentType = getIntent().getType(); // Get 'type' from intent (MIME type)
        Bundle bundle = getIntent().getExtras(); // Get extra data included in intent

        // All three must be present. On a plain launch, sharedText and sharedSubject stay null and
        // nothing extra is forwarded.
        if((intentAction!=null) && (intentType!=null) && (bundle!=null))
        {
            // If intent is shared text:
            //  - Get 'text' (actual shared text)
            //  - Get 'subject'

            if(intentAction.equals(Intent.ACTION_SEND) && intentType.equals("text/plain"))
            {
                if(bundle.containsKey(Intent.EXTRA_TEXT)) sharedText = bundle.getString(Intent.EXTRA_TEXT);
                if(bundle.containsKey(Intent.EXTRA_SUBJECT)) sharedSubject = bundle.getString(Intent.EXTRA_SUBJECT);
            }
        }

        // The list order sets itemNumber, but onChoiceSelected routes by label text. Reordering
        // these lines changes only the display order.
        ArrayList<String> options = new ArrayList<String>();
        options.add(getResources().getString(R.string.ITEM_Reminder));
        options.add(getResources().getString(R.string.ITEM_Task));
        options.add(getResources().getString(R.string.ITEM_Project));
        options.add(getResources().getString(R.string.ITEM_Event));
        options.add(getResources().getString(R.string.ITEM_Recurring));
        options.add(getResources().getString(R.string.ITEM_Note));

        // The action code 10 comes back unchanged in both listener callbacks and is not checked
        // there.
        ChoiceDialog choiceMenu = ChoiceDialog.newInstance(10, R.string.DIALOG_TITLE_Add, options, R.string.DIALOG_MESSAGE_NoItems);
        choiceMenu.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onChoiceSelected(int action, int itemNumber, String itemName)
    {
        Intent intent = new Intent();
        intent.putExtra("mode","Q");

        // If launcher received text from other app, include it
        if(sharedText!=null) intent.putExtra("shared_text", sharedText);
        if(sharedSubject!=null) intent.putExtra("shared_subject", sharedSubject);

        // Routing matches the displayed label, so each ITEM_ string must be distinct. A label that
        // matches no branch starts nothing and only closes.
        if(itemName.equals(getResources().getString(R.string.ITEM_Task)))
        {
            // Start intent to Task_Edit
            intent.setClass(getApplicationContext(), Task_Edit.class);
            startActivity(intent);
        }
        else if(itemName.equals(getResources().getString(R.string.ITEM_Project)))
        {
            // Start intent to Project_Edit
            intent.setClass(getApplicationContext(), Project_Edit.class);
            startActivity(intent);
        }
        else if(itemName.equals(getResources().getString(R.string.ITEM_Event)))
        {
            // Start intent to Event_Edit
            intent.setClass(getApplicationContext(), Event_Edit.class);
            startActivity(intent);
        }
        else if(itemName.equals(getResources().getString(R.string.ITEM_Recurring)))
        {
            // Start intent to Recurring_Edit
            intent.setClass(getApplicationContext(), Recurring_Edit.class);
            startActivity(intent);
        }
        else if(itemName.equals(getResources().getString(R.string.ITEM_Note)))
        {
            // Start intent to Note_Edit
            intent.setClass(getApplicationContext(), Note_Edit.class);
            startActivity(intent);
        }
        else if(itemName.equals(getResources().getString(R.string.ITEM_Reminder)))
        {
            // Start intent to Reminder_Edit
            intent.setClass(getApplicationContext(), Reminder_Edit.class);
            startActivity(intent);
        }

        // Runs after every selection, whether or not an editor was started.
        finish(); // Exit activity
    }

    @Override
    public void onChoiceCancelled(int action)
    {
        finish(); // Exit activity
    }
}
