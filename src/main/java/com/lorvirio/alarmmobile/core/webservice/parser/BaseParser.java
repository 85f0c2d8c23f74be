/*
 * Base for parsers that build one model object from an XML element. parse moves past the document
 * start and then calls the subclass's doParse. The typed helpers each read an attribute with no
 * namespace, use the caller's default when it is absent, and convert the text to the wanted type.
 */
package com.lorvirio.alarmmobile.core.webservice.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseParser<T> implements Parser<T> {

	/**
	 * Moves to the first tag if positioned at the start of the document, then delegates to doParse.
	 * 
	 * @param parser
	 * @return model object
	 */
	@Override
	public final T parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Only a parser still at the document start is advanced. A parser already positioned on a
		// tag, such as one passed down from an enclosing parser, stays where it is.
		if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
			parser.nextTag();
		}
		return doParse(parser);
	}
	
	protected abstract void parseAttributes(T model, XmlPullParser parser) throws IOException, XmlPullParserException;
	
	protected abstract T doParse(XmlPullParser parser) throws XmlPullParserException, IOException;
	
	public String getAttributeValue(XmlPullParser parser, String namespace, String name, String _default) {
		String temp = parser.getAttributeValue(namespace, name);
		return temp == null ? _default : temp;
	}
	
	public String getString(XmlPullParser parser, String name, String _default) {
		return getAttributeValue(parser, null, name, _default);
	}
	
	/**
	 * The int, boolean, double and long overloads turn the default into its string form, so each
	 * typed getter parses a single string either way.
	 */
	public String getAttributeValue(XmlPullParser parser, String namespace, String name, int _default) {
		String temp = parser.getAttributeValue(namespace, name);
		if (temp == null) {
			temp = String.valueOf(_default);
		}
		return temp;
	}
	
	public Integer getInteger(XmlPullParser parser, String name, int _default) {
		String temp = getAttributeValue(parser, null, name, _default);
		// An absent attribute yields the default. A present but non-numeric value throws
		// NumberFormatException instead of falling back.
		return Integer.parseInt(temp);
	}

	public Long getLong(XmlPullParser parser, String name, long _default) {
		String temp = getAttributeValue(parser, null, name, _default);
		return Long.parseLong(temp);
	}

    public short getShort(XmlPullParser parser, String name, short _default) {
        // The short default widens to the int overload, so a default of 5 becomes "5" before
        // Short.parseShort.
        String temp = getAttributeValue(parser, null, name, _default);
        return Short.parseShort(temp);
    }

	public String getAttributeValue(XmlPullParser parser, String namespace, String name, boolean _default) {
		String temp = parser.getAttributeValue(namespace, name);
        if (temp == null) {
			temp = String.valueOf(_default);
		}
		return temp;
	}
	
	public Boolean getBoolean(XmlPullParser parser, String name, boolean _default) {
		String temp = getAttributeValue(parser, null, name, _default);
		
		// Boolean.parseBoolean returns true only for "true", ignoring case, so any other present
		// text, such as "1", gives false.
		return Boolean.parseBoolean(temp);
	}
	
	public String getAttributeValue(XmlPullParser parser, String namespace, String name, double _default) {
		String temp = parser.getAttributeValue(namespace, name);
		if (temp == null) {
			temp = String.valueOf(_default);
		}
		return temp;
	}

	public String getAttributeValue(XmlPullParser parser, String namespace, String name, long _default) {
		String temp = parser.getAttributeValue(namespace, name);
		if (temp == null) {
			temp = String.valueOf(_default);
		}
		return temp;
	}

	public Double getDouble(XmlPullParser parser, String name, double _default) {
		String temp = getAttributeValue(parser, null, name, _default);
		
		return Double.parseDouble(temp);
	}
	
	public float getFloat(XmlPullParser parser, String name, float _default) {
		// The float default widens to the double overload: 1.5f becomes "1.5", which
		// Float.parseFloat reads back.
		String temp = getAttributeValue(parser, null, name, _default);
		
		return Float.parseFloat(temp);
	}
}
