/*
 * Shows nothing and finishes at once. It returns to the caller RESULT_OK with a data URI parsed
 * from the Refresh_Message extra, or else from Fragment_Search_Tag. With neither extra, or with no
 * extras at all, no result is set.
 */
package dc7.PM;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import base.BaseActivity;

public class Main_Blank extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent data;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Refresh_Message is checked first, so it wins when both extras are present.
            if (extras.containsKey("Refresh_Message")) {
                data = new Intent();
                String refreshMessage = extras.getString("Refresh_Message");
                data.setData(Uri.parse(refreshMessage));
                setResult(RESULT_OK, data);
            } else if (extras.containsKey("Fragment_Search_Tag")) {
                data = new Intent();
                String tag = extras.getString("Fragment_Search_Tag", "");
                data.setData(Uri.parse(tag));
                setResult(RESULT_OK, data);
            }

        }

        // Called on every path without a layout, so the screen never becomes visible.
        finish();
    }

}
