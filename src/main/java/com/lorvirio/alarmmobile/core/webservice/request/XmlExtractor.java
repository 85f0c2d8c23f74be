/*
 * Turns a response stream into a request's model object. The stream is optionally wrapped in gzip
 * decompression and fed into a pull parser from a shared factory, and that parser goes to the
 * request's doParseXml. In debug builds, when the request asks for it, the whole body is first
 * read into a string, logged, and parsed from memory.
 */
package com.lorvirio.alarmmobile.core.webservice.request;

import com.lorvirio.alarmmobile.core.util.BaseLogger;
import com.lorvirio.alarmmobile.core.util.BuildConfigHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlExtractor<T> {
    private static XmlPullParserFactory sParserFactory;

    private final BaseRequest<T> mRequest;
    /**
     * Gzip decoding stays on unless the two-argument constructor turns it off.
     */
    private boolean mIsZipped = true;

    static {
        try {
            sParserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            // Throwing here makes class initialization fail, because every extractor depends on
            // this shared factory.
            throw new IllegalStateException("Could not create a factory");
        }
    }

    public XmlExtractor(BaseRequest<T> request) {
        mRequest = request;
    }

    public XmlExtractor(BaseRequest<T> request, boolean isZipped) {
        this(request);
        mIsZipped = isZipped;
    }

    public T doExtractResponse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = createXmlPullParser(mIsZipped ? new GZIPInputStream(in) : in, mRequest.getBuildConfigHelper(), mRequest.shouldLogResponse());

        return mRequest.doParseXml(parser);
	}

	private XmlPullParser createXmlPullParser(final InputStream in, BuildConfigHelper buildConfigHelper, boolean shouldLogResponse) {
		try {
			XmlPullParser parser = sParserFactory.newPullParser();

            // responses are only read into memory and logged in debug builds
            if(buildConfigHelper.isDebug() && shouldLogResponse) {

                final InputStreamReader inputStreamReader = new InputStreamReader(in, Charset.forName("UTF-8"));
                final BufferedReader reader = new BufferedReader(inputStreamReader);

                final StringBuilder stringBuilder = new StringBuilder();
                int chr;
                while ((chr = reader.read()) >= 0) {
                    stringBuilder.append((char) chr);
                }

                // The input is fully consumed and closed here, because parsing continues from the
                // buffered string.
                in.close();
                inputStreamReader.close();
                reader.close();

                final String data = stringBuilder.toString();
                BaseLogger.pi(data);

                parser.setInput(new StringReader(data));
            } else {
                parser.setInput(in, "UTF-8");
            }

            return parser;
		} catch (XmlPullParserException e) {
			throw new IllegalArgumentException();
		} catch (final IOException e) {
			throw new IllegalArgumentException();
		}
	}

}
