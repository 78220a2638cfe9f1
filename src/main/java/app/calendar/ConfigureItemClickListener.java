/*
 * Item-click handler for a widget configuration screen's suggestion list: the clicked entry's text
 * goes unchanged to Widget_Items_Configure.addExcludeTag, since unlike typed input it is not
 * stripped of punctuation or spaces.
 */
package app.calendar;

import android.view.View;
import android.widget.AdapterView;

import dc7.PM.Widget_Items_Configure;

public class ConfigureItemClickListener implements AdapterView.OnItemClickListener {
    public final Widget_Items_Configure configure;

    public ConfigureItemClickListener(Widget_Items_Configure configure) {
        this.configure = configure;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final String item = adapterView.getItemAtPosition(position).toString();
        Widget_Items_Configure.addExcludeTag(configure, item);
    }
}
