/*
 * Collects repeated child elements of the current XML element into a list. parse walks tags until
 * the element it started in closes, and passes each child whose name matches getListElementName to
 * the subclass hook that builds one item.
 */
package com.lorvirio.alarmmobile.core.webservice.parser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ArrayListParser<T> implements Parser<ArrayList<T>> {

    @Override
    public ArrayList<T> parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<T> list = new ArrayList<T>();
        // This is the depth of the enclosing element. Only the END_TAG at this same depth ends the
        // loop, so closes of nested children at greater depth are passed over.
        int depth = parser.getDepth();
        while (true) {
            int event = parser.nextTag();
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals(getListElementName())) {
                    list.add(doParseListElement(parser));
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getDepth() == depth) {
                    break;
                }
            }
        }
        return list;
    }

    protected abstract T doParseListElement(XmlPullParser parser) throws XmlPullParserException, IOException;

    protected abstract String getListElementName();
}
