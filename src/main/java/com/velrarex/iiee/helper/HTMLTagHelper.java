package com.velrarex.iiee.helper;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Html.fromHtml tag handler for the list tags Html leaves out before Android N: ul and li, each
 * item on its own line after a bullet.
 */
public class HTMLTagHelper implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("li")) {
            if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                output.append("\n");
            }

            if (opening && tag.equalsIgnoreCase("li")) {
                output.append("\u2022 ");
            }
        }
    }
}
