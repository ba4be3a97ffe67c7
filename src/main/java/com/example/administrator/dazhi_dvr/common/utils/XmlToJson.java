/*
 * Turns the camera's XML reply into a JSONObject using a pull parser. convertXml2Json skips to the
 * root start tag and keys the result by the root's name. readElement then recurses through each
 * element, and putValue merges repeated names into arrays.
 */
package com.example.administrator.dazhi_dvr.common.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;

/**
 * @功能：记录仪返回的XML转成JSON
 * An element with child elements becomes a JSONObject, a leaf element its text (a String, which
 * getInt reads as a number). Sibling elements of the same name become a JSONArray in their order,
 * a single one stays as it is. For example
 * &lt;Function&gt;&lt;Cmd&gt;3014&lt;/Cmd&gt;&lt;Status&gt;0&lt;/Status&gt;&lt;Status&gt;1&lt;/Status&gt;&lt;/Function&gt;
 * gives {"Function":{"Cmd":"3014","Status":["0","1"]}}.
 */
public class XmlToJson {

    private static final String TAG = "XmlToJson";

    public static JSONObject convertXml2Json(String xml) {
        JSONObject json = new JSONObject();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            // Skips any events before the root element. If the document has no element at all, the
            // loop ends at END_DOCUMENT and the empty object is returned.
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                json.put(name, readElement(parser));
            }
        } catch (XmlPullParserException | IOException | JSONException e) {
            // What was read before the fault stays in the result; callers find the keys missing.
            Log.e(TAG, "convertXml2Json: " + e.getMessage());
        }
        return json;
    }

    /**
     * Reads from just after a start tag up to its end tag.
     */
    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject children = null;
        StringBuilder text = new StringBuilder();
        // The caller has just read this element's START_TAG, so the first next() enters its
        // content. Each nested call returns with the parser on that child's END_TAG.
        int event = parser.next();
        while (event != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Object value = readElement(parser);
                if (children == null) {
                    children = new JSONObject();
                }
                putValue(children, name, value);
            } else if (event == XmlPullParser.TEXT) {
                // Text is gathered across events, including text between child elements, but it is
                // kept only when no child element was seen.
                text.append(parser.getText());
            }
            event = parser.next();
        }
        if (children != null) {
            return children;
        }
        // trim removes the whitespace and line breaks that an indented reply puts around a leaf
        // value.
        return text.toString().trim();
    }

    /**
     * 同名元素：第二个出现时变成数组
     */
    private static void putValue(JSONObject object, String name, Object value) throws JSONException {
        // opt gives null for an absent key. readElement never returns a JSONArray, so an array
        // found here was made at an earlier duplicate. Example: Status 0, then 1, then 2 grow from
        // "0" to ["0","1"] to ["0","1","2"].
        Object old = object.opt(name);
        if (old == null) {
            object.put(name, value);
        } else if (old instanceof JSONArray) {
            ((JSONArray) old).put(value);
        } else {
            JSONArray array = new JSONArray();
            array.put(old);
            array.put(value);
            object.put(name, array);
        }
    }
}
