/*
 * Helpers for text, ids and URLs: null-safe parsing with fallbacks, hex and Base64 conversion,
 * joining ids with ';', splitting query strings into maps, and building styled text spans for
 * views. Every method is static and stateless except the shared sStringBuilder/sFormatter pair,
 * and the constructor throws, so callers always go through the class. splitQueryParameters is the
 * one step that can throw on bad input; trySplitQueryParameters wraps it and returns null instead,
 * while the other parsers fall back to a default value.
 */
package com.lorvirio.alarmmobile.core.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class StringUtils {
    private static final String HEX_CHARACTERS = "0123456789ABCDEF";
    /**
     * sFormatter writes into this same builder, so the two are one piece of shared mutable state
     * and are not synchronized.
     */
    protected static StringBuilder sStringBuilder = new StringBuilder();
    protected static Formatter sFormatter = new Formatter(sStringBuilder);
    public static final String EMPTY = "";
    public static final String UTF8 = "UTF-8";

    /**
     * Throwing here stops any instance from being created, even through reflection.
     */
    public StringUtils() {
        throw new RuntimeException("This class is meant to be used statically and should not be instantiated!");
    }

    /**
     * Only null and "" count as empty; a string of spaces returns false.
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.equals("");
    }

    /**
     * Example: "Hello" with startIndex 1 and boldLength 3 bolds "ell". A range that runs past the
     * text, or any startIndex on empty text, returns the text unstyled. With INCLUSIVE_EXCLUSIVE,
     * characters later typed at the start of the range become bold, but those typed at its end do
     * not.
     */
    public static SpannableStringBuilder getPartlyBoldedText(@NonNull String text,
                                                       int startIndex, int boldLength) {
        SpannableStringBuilder boldedSpan = new SpannableStringBuilder(text);
        if (startIndex >= 0 && startIndex < text.length()
                && boldLength + startIndex <= text.length()) {
            boldedSpan.setSpan(new StyleSpan(Typeface.BOLD), startIndex,
                    boldLength + startIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return boldedSpan;
    }

    public static String buildIntegerList(List<Integer> ids) {
        return buildList(ids, ";");
    }

    public static String buildStringList(ArrayList<String> strings) {
        return buildList(strings, ";");
    }
    public static String buildLongList(Iterable<Long> charIDs) { return buildList(charIDs, ";"); }

    public static String buildLongList(long[] ids){ return buildList(ArraysKt.toList(ids), ";");}


    /**
     * The empty prefix and postfix and the limit of -1 mean no wrapping and no truncation; the
     * null transform leaves each element as its string form.
     */
    public static String buildList(@NonNull Iterable<?> items, String delimiter){

        return  CollectionsKt.joinToString(
                items,
                delimiter,
                "",
                "",
                -1,
                "",
                null
        );
    }

    /**
     * Empty lists are skipped so the delimiter never doubles. For example, [1,2], [] and [3] give
     * "1;2;3" rather than "1;2;;3".
     */
    @SafeVarargs
    public static String buildLongList(Iterable<Long>... idLists) {
        StringBuilder idStrings = new StringBuilder();
        for (Iterable<Long> idList : idLists) {
            String idListStr = StringUtils.buildList(idList, ";");
            if (idListStr.length() != 0) {
                if (idStrings.length() > 0) {
                    idStrings.append(";");
                }
                idStrings.append(idListStr);
            }
        }
        return idStrings.toString();
    }

    /**
     * Each pair of hex digits becomes one byte, high nibble first. For example, "1F" gives
     * (1<<4)+15 = 31. An odd length is rejected before allocation.
     */
    public static byte[] fromHex(String hex) {
        if((hex.length() % 2) != 0)
            throw new IllegalArgumentException("Input length must be even");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return bytes;
    }

    /**
     * Writes uppercase digits with two characters per byte. Byte -1 (0xFF) masks to nibbles 15 and
     * 15 and gives "FF". A null array returns null.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            result.append(HEX_CHARACTERS.charAt((b & 0xF0) >> 4))
                    .append(HEX_CHARACTERS.charAt((b & 0x0F)));
        }
        return result.toString();
    }

    /**
     * Joins language and country, for example "en-US". If the locale has no country, the result
     * ends in a bare "-". The capacity of 5 is only an initial size.
     */
    public static String buildCultureString(Context context) {
        StringBuilder cultureInfo = new StringBuilder(5);
        return cultureInfo.append(getDeviceLanguage(context)).append("-").append(getDeviceCountry(context)).toString();
    }

    private static String getDeviceLanguage(Context context) {
        return getDeviceLocale(context).getLanguage();
    }

    private static String getDeviceCountry(Context context) {
        return getDeviceLocale(context).getCountry();
    }

    /**
     * Uses the first, highest-priority locale in the configuration's list.
     */
    public static Locale getDeviceLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Only the first character is changed; the rest keeps its case. Null or empty input gives
     * EMPTY.
     */
    public static String capitalize(@Nullable String text) {
        if (isNullOrEmpty(text)) {
            return EMPTY;
        }
        char first = Character.toUpperCase(text.charAt(0));
        if (text.length() > 1)
            return Character.toUpperCase(first) + text.substring(1);
        else
            return String.valueOf(Character.toUpperCase(first));
    }

    /**
     * Unlike toHex, this writes lowercase digits, for example "ff" for byte -1.
     */
    public static String base64ToHexString(String base64) {
        byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
        StringBuilder sb = new StringBuilder();
        for (byte b : decoded) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * Uses form encoding, so a space becomes '+'. UTF-8 is a charset every Java runtime must
     * support.
     */
    public static String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("Unsupported Encoding");
        }
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * A null or non-numeric string also throws NumberFormatException inside parseLong, so it
     * yields 0. Callers cannot tell that apart from a real "0".
     */
    public static long parseLong(String l) {
        long longVal;
        try {
            longVal = Long.parseLong(l);
        } catch (NumberFormatException e) {
            longVal = 0L;
        }
        return longVal;
    }

    public static int parseInt(String value, int defaultValue) {
        int intVal;
        try {
            intVal = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            intVal = defaultValue;
        }
        return intVal;
    }

    public static Map<String, String> splitQueryParameters(String appLinkUrl)
    {
        Map<String, String> foundParameters = new HashMap<>();
        String[] splitUrl = appLinkUrl.split("\\?", 2);
        if (splitUrl.length > 1) {
            String encoding = "UTF-8";
            String[] pairs = splitUrl[1].split("&");
            for (String pair : pairs) {
                String[] param = pair.split("=");
                String key = null;
                String value = null;
                try {
                    key = URLDecoder.decode(param[0], encoding);
                    value = URLDecoder.decode(param[1], encoding);
                } catch (UnsupportedEncodingException e) {
                    BaseLogger.pe(e, "encountered unsupported encoding when trying to get query parameters from url: " + appLinkUrl);
                    return foundParameters;
                } catch (ArrayIndexOutOfBoundsException ignored) {
                }

                if (!isNullOrEmpty(key)) {
                    foundParameters.put(key, value);
                }
            }
        }

        return foundParameters;
    }

    /**
     * Produces "k1,v1;k2,v2" in the map's own iteration order. The counter i leaves off the ';'
     * after the last entry. A null map gives "".
     */
    public static <T> String buildKeyValueString(@Nullable Map<T, T> map) {
        StringBuilder builder = new StringBuilder();
        if (map != null) {
            int i = 0;
            for (Map.Entry<T, T> entry : map.entrySet()) {
                builder.append(entry.getKey().toString());
                builder.append(",");
                builder.append(entry.getValue().toString());
                if (i != map.size() - 1) {
                    builder.append(";");
                }
                i++;
            }
        }
        return builder.toString();
    }

    /**
     * SparseIntArray keeps its keys sorted, so the output is in ascending key order, for example
     * "3,7;9,1".
     */
    public static String buildKeyValueString(@Nullable SparseIntArray array) {
        StringBuilder builder = new StringBuilder();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                int key = array.keyAt(i);
                int value = array.get(key);
                builder.append(key);
                builder.append(",");
                builder.append(value);
                if (i != array.size() - 1) {
                    builder.append(";");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Colours the text between each pair of '#' markers and removes the markers. Example: "a #bc#
     * d #ef#". The first match (2 to 6) colours 3 to 5, then deletes the '#' at 2 and the closing
     * one, now at 4, giving "a bc d #ef#". The second match (9 to 13) shifts by 2 to 7 to 11. The
     * span moves with the deletions, so it still covers "bc".
     */
    public static CharSequence setForegroundTextToPatternMatchingText(CharSequence charSequence, int color) {
        Pattern pattern = Pattern.compile("#(.*?)#");
        int length = 0;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(charSequence);
        if (pattern != null) {
            Matcher matcher = pattern.matcher(charSequence);
            while (matcher.find()) {
                // each earlier match removed its two '#' markers, so shift the positions back
                int start = matcher.start() - (length * 2);
                int end = matcher.end() - (length * 2);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                spannableStringBuilder.setSpan(foregroundColorSpan, start + 1, end - 1, 0);
                spannableStringBuilder.delete(start,start + 1);
                spannableStringBuilder.delete( end - 2,end - 1);
                length ++;
            }
        }
        return spannableStringBuilder;
    }

    public static String replacePathSeparator(String name, char replacement) {
        return name.replace(File.separatorChar, replacement);
    }

    /**
     * Truncates without adding any ellipsis. A null input gives EMPTY instead of throwing.
     */
    public static String abbreviateString(String s, int maxLength) {
        if (s == null) {
            return StringUtils.EMPTY;
        }
        return s.substring(0, Math.min(s.length(), maxLength));
    }

    public static String stripHttpSchemeFromUrl(String url) {

        if (isNullOrEmpty(url)) {
            return EMPTY;
        }

        String fixedUrl;
        // Remove scheme
        fixedUrl = url.replace("https://", "");
        fixedUrl = fixedUrl.replace("http://", "");

        // strip port number
        int portDelimiterIndex = fixedUrl.indexOf(":");
        if (portDelimiterIndex == -1) {
            // no port number was found
            return fixedUrl;
        }

        return fixedUrl.substring(0, portDelimiterIndex);
    }

    /**
     * Any exception, such as from a null url, is logged and turns into a null result. This differs
     * from the empty map returned when there is no query.
     */
    public static Map<String, String> trySplitQueryParameters(String appLinkUrl) {
        Map<String, String> params = null;
        try {
            params = StringUtils.splitQueryParameters(appLinkUrl);
        } catch (Exception e) {
            BaseLogger.pe(e, "Error splitting query params for appLinkUrl: " + appLinkUrl);
        }
        return params;
    }
}
