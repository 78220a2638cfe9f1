package base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the screens that bring their own toolbar.
 */
public class BaseActivity extends AppCompatActivity {
	public void setToolbar(Toolbar toolbar) {setSupportActionBar(toolbar);}
}
