/*
 * Html.TagHandler that turns <s> tags into strikethrough spans while HTML is parsed into text,
 * marking where each tag opens and spanning to where it closes.
 */
package app.calendar;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

public class StrikethroughTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(final boolean opening, final String tag,
                          Editable output, final XMLReader xmlReader) {
        if (tag.equals("s")) {
            final int len = output.length();
            if (opening) {
                // A zero-length mark at the current end records where the struck text begins.
                output.setSpan(new StrikethroughSpan(),
                        len, len, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = null;
                final Object[] spans = output.getSpans(0, output.length(), StrikethroughSpan.class);
                if (spans.length != 0) {
                    // We want the last element that was added
                    for (int i = spans.length; i > 0; i--) {
                        if (output.getSpanFlags(spans[i - 1]) == Spannable.SPAN_MARK_MARK) {
                            obj = spans[i - 1];
                            break;
                        }
                    }
                }
                // The newest mark is closed first, so nested tags pair correctly; e.g. for
                // "a<s>bc</s>" the mark sits at 1 and closing at length 3 strikes "bc". An empty
                // range is dropped once its mark is removed.
                final int where = output.getSpanStart(obj);
                output.removeSpan(obj);
                if (where != len) {
                    output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

}
