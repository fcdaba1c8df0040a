/*
 * Turns extension text into an Extension in two formats. parse walks CEF-style text character by
 * character, using whitespace and '=' to find key=value pairs whose values may hold spaces and
 * backslash escapes; parseLuwakExt splits tab-separated pairs and URL-decodes each value. Both add
 * values with addKeyValue, so a repeated key collects several values.
 */
package com.pelsavio.pixiebob.logformat.tmef;

import com.pelsavio.pixiebob.util.UtilGeneric;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class ExtensionParser {

    public static Extension parse(final String str) {
        final Extension extension = new Extension();

        // tokenBuilder holds the current word; valueBuilder holds the finished words of the
        // current value, each ending with its separator. Example: "a=1 b=x y c=2" gives a=1, b="x
        // y" and c=2, because at each later '=' the word just read becomes the next key and
        // valueBuilder minus its last separator becomes the previous value.
        StringBuilder valueBuilder = new StringBuilder();
        StringBuilder tokenBuilder = new StringBuilder();
        String key = null;
        String value;
        boolean parsingKey = true;
        boolean escaping = false;

        final int length = str.length();
        char c;
        for (int i = 0; i < length; i++) {
            c = str.charAt(i);
            // After a backslash, t, n and r become control characters, an escaped space ends the
            // word like an unescaped one, and any other character, including '=' or '\\', is kept
            // literally.
            if (escaping) {
                switch (c) {
                case 't':
                    tokenBuilder.append('\t');
                    break;
                case 'n':
                    tokenBuilder.append('\n');
                    break;
                case 'r':
                    tokenBuilder.append('\r');
                    break;
                case ' ':
                    tokenBuilder.append(c);
                    valueBuilder.append(tokenBuilder);
                    tokenBuilder = new StringBuilder();
                    break;
                default:
                    tokenBuilder.append(c);
                    break;
                }
                escaping = false;
            } else {
                switch (c) {
                case '\\':
                    escaping = true;
                    break;
                case ' ':
                case '\t':
                    tokenBuilder.append(c);
                    valueBuilder.append(tokenBuilder);
                    tokenBuilder = new StringBuilder();
                    break;
                case '=':
                    // The first '=' only ends the first key; nothing is stored yet.
                    if (parsingKey) {
                        parsingKey = false;
                    } else if (valueBuilder.length() == 0) {
                        // no separator since the previous key, as in "a=b=c" or a URL query: the
                        // '=' belongs to the value
                        tokenBuilder.append(c);
                        break;
                    } else {
                        // the previous value ends with the separator before this key
                        value = valueBuilder.deleteCharAt(valueBuilder.length() - 1)
                            .toString();
                        valueBuilder = new StringBuilder();
                        extension.addKeyValue(key, value);
                    }
                    // The word just before the '=' becomes the new key. With no '=' in the input
                    // at all, key is still null at the end and the whole text is stored under a
                    // null key.
                    key = tokenBuilder.toString();
                    tokenBuilder = new StringBuilder();
                    break;
                default:
                    tokenBuilder.append(c);
                    break;
                }
            }
        }

        // The last word has no trailing separator, so it is appended whole. Only this final value
        // goes through UtilGeneric.escapeCEFfield; earlier values are stored as parsed.
        valueBuilder.append(tokenBuilder);
        value = valueBuilder.toString();
        value = UtilGeneric.escapeCEFfield(value);
        extension.addKeyValue(key, value);

        return extension;
    }
    
    /**
     * Parse LuwakHeader: tab separated key=value pairs with URL-encoded values.
     */
	public static Extension parseLuwakExt(final String str) {
        final Extension extension = new Extension();
        if (null != str && !str.isEmpty()) {
            // The -1 limit keeps trailing empty tokens; those, tokens without '=' and tokens
            // starting with '=' all fail the index check and are skipped. Example:
            // "cid=a%20b\tlogKey=x" gives cid mapped to "a b" and logKey to "x".
            final String[] tokens = str.split("\t", -1);
            for (String token : tokens) {
                int index = token.indexOf("=");
                if (index > 0) {
                    String key = token.substring(0, index);
                    String value = token.substring(index + 1);
                    extension.addKeyValue(key, decode(value));
                }
            }
        }
        return extension;
    }
    
    /**
     * Returns the raw text only if UTF-8 is reported unsupported. A malformed escape such as a
     * lone '%' makes URLDecoder throw IllegalArgumentException, which is not caught here.
     */
    private static String decode(String encoded) {
        String decoded = encoded;
        try {
            decoded = URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //This should never happen
        }
        return decoded;
    }

}
