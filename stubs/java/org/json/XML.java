/*
 * Stand-in for JSON-java's org.json.XML (the org.json:json jar would clash with Android's own org.json):
 * toJSONObject turns XML into JSONObjects as that library does: an element becomes a key holding its
 * attributes and children, repeated elements become a JSONArray, text beside attributes or children goes
 * under "content", and an element with text only holds the text (numbers and booleans as such).
 */
package org.json;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

public class XML {

    public static JSONObject toJSONObject(String string) throws JSONException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(string));
            JSONObject root = new JSONObject();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    root.accumulate(name, element(parser));
                }
            }
            return root;
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException(String.valueOf(e.getMessage()));
        }
    }

    /** Reads the element the parser is on, up to its end tag. */
    private static Object element(XmlPullParser parser) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++)
            object.accumulate(parser.getAttributeName(i), stringToValue(parser.getAttributeValue(i)));
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                object.accumulate(name, element(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        String content = text.toString().trim();
        if (object.length() == 0)
            return content.isEmpty() ? "" : stringToValue(content);
        if (!content.isEmpty())
            object.accumulate("content", stringToValue(content));
        return object;
    }

    private static Object stringToValue(String string) {
        if (string.equalsIgnoreCase("true"))
            return Boolean.TRUE;
        if (string.equalsIgnoreCase("false"))
            return Boolean.FALSE;
        if (string.matches("-?(0|[1-9][0-9]*)")) {
            try {
                long value = Long.parseLong(string);
                return value == (int) value ? (Object) (int) value : (Object) value;
            } catch (NumberFormatException ignored) {
            }
        }
        if (string.matches("-?(0|[1-9][0-9]*)\\.[0-9]+")) {
            try {
                return Double.valueOf(string);
            } catch (NumberFormatException ignored) {
            }
        }
        return string;
    }
}
