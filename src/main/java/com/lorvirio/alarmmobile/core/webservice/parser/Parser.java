package com.lorvirio.alarmmobile.core.webservice.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The class for parsing data from server Content need implements this class.
 * 
 */
public interface Parser<T> {

	/**
	 * Builds a T from the parser, starting at its current event.
	 */
	T parse(XmlPullParser parser) throws XmlPullParserException, IOException;
}
