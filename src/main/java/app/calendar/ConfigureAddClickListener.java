/*
 * Click handler that reads the include-tag input of a widget configuration screen, strips
 * punctuation and blank characters ("a b!" becomes "ab"), and passes the result to
 * Widget_Items_Configure.addIncludeTag.
 */
package app.calendar;

import android.view.View;

import dc7.PM.Widget_Items_Configure;

public class ConfigureAddClickListener implements View.OnClickListener {
    public final Widget_Items_Configure configure;

    public ConfigureAddClickListener(Widget_Items_Configure configure) {
        this.configure = configure;
    }

    @Override
    public void onClick(View view) {
        final String text = configure.includeTagInput.getText().toString()
                .replaceAll("[\\p{Punct}\\p{Blank}]", "");
        Widget_Items_Configure.addIncludeTag(configure, text);
    }
}
