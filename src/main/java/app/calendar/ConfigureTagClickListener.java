/*
 * Click handler that reads the exclude-tag input of a widget configuration screen, removes
 * punctuation and blank characters so "old tag" becomes "oldtag", and hands it to
 * Widget_Items_Configure.addExcludeTag.
 */
package app.calendar;

import android.view.View;

import dc7.PM.Widget_Items_Configure;

public class ConfigureTagClickListener implements View.OnClickListener {
    public final Widget_Items_Configure configure;

    public ConfigureTagClickListener(Widget_Items_Configure configure) {
        this.configure = configure;
    }

    @Override
    public void onClick(View view) {
        final String text = configure.excludeTagInput.getText().toString()
                .replaceAll("[\\p{Punct}\\p{Blank}]", "");
        Widget_Items_Configure.addExcludeTag(configure, text);
    }
}
