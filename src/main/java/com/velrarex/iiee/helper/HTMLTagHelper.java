package com.velrarex.iiee.helper;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Html.fromHtml tag handler for the list tags Html leaves out: ul and li before Android N, and ol
 * on every version, whose items are numbered "1. ", "2. " instead of bulleted.
 */
public class HTMLTagHelper implements Html.TagHandler {

    private static final int BULLET_GAP_WIDTH = 16;

    // Zero-length marks left where an open tag started, found again when the tag closes
    private static class OrderedList {
    }

    private static class ListItem {
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {
            appendNewLine(output);
        } else if (tag.equalsIgnoreCase("ol")) {
            appendNewLine(output);

            if (opening) {
                mark(output, new OrderedList());
            } else {
                numberItems(output);
            }
        } else if (tag.equalsIgnoreCase("li")) {
            appendNewLine(output);

            if (opening) {
                mark(output, new ListItem());
            } else {
                ListItem item = getLast(output, ListItem.class);

                if (item != null) {
                    int start = output.getSpanStart(item);
                    output.removeSpan(item);

                    if (start < output.length()) {
                        output.setSpan(new BulletSpan(BULLET_GAP_WIDTH), start, output.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }

    /**
     * Replaces the bullet of each item of the list that just closed with its number. Items of
     * lists nested in an item lie inside that item's bullet and keep their own.
     */
    private void numberItems(Editable output) {
        OrderedList list = getLast(output, OrderedList.class);

        if (list == null) {
            return;
        }

        int start = output.getSpanStart(list);
        output.removeSpan(list);

        BulletSpan[] bullets = output.getSpans(start, output.length(), BulletSpan.class);
        List<BulletSpan> items = new ArrayList<>();

        for (BulletSpan bullet : bullets) {
            int bulletStart = output.getSpanStart(bullet);
            int bulletEnd = output.getSpanEnd(bullet);

            if (bulletStart < start) {
                continue;
            }

            boolean isNested = false;

            for (BulletSpan other : bullets) {
                int otherStart = output.getSpanStart(other);
                int otherEnd = output.getSpanEnd(other);

                if (other != bullet && otherStart >= start && otherStart <= bulletStart && otherEnd >= bulletEnd
                        && (otherStart != bulletStart || otherEnd != bulletEnd)) {
                    isNested = true;
                    break;
                }
            }

            if (!isNested) {
                items.add(bullet);
            }
        }

        Collections.sort(items, (a, b) -> output.getSpanStart(a) - output.getSpanStart(b));

        // From the last item back, so inserting a number does not move the items still to do
        for (int i = items.size() - 1; i >= 0; i--) {
            BulletSpan item = items.get(i);
            int itemStart = output.getSpanStart(item);

            output.removeSpan(item);
            output.insert(itemStart, (i + 1) + ". ");
        }
    }

    private static void appendNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }

    private static void mark(Editable output, Object mark) {
        int length = output.length();
        output.setSpan(mark, length, length, Spannable.SPAN_MARK_MARK);
    }

    private static <T> T getLast(Spanned text, Class<T> kind) {
        T[] objects = text.getSpans(0, text.length(), kind);

        return objects.length == 0 ? null : objects[objects.length - 1];
    }
}
