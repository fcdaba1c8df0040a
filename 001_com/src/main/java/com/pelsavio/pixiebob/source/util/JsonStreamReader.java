package com.pelsavio.pixiebob.source.util;

import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * A pull reader of JSON text with the calls of Gson's JsonReader, plus
 * {@link #nextString(StreamProcess)}, which hands a string value on in pieces instead of building
 * it in memory, so a report of any size passes through a fixed amount of memory.
 *
 * <p>
 * peek() tells the next token; the begin/end/next calls consume it and throw
 * IllegalStateException when the next token is of another kind. Text that is not JSON gives a
 * MalformedJsonException (an IOException), and input that ends early an EOFException. Lenient mode
 * only allows several top-level values one after the other, for example several objects, one per
 * line.
 * </p>
 */
public class JsonStreamReader implements Closeable {

    /**
     * Most decoded characters handed on in one piece by nextString(StreamProcess). It is also the
     * size of the read buffer.
     */
    private static final int PIECE_SIZE = 8192;

    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    private final Reader in;

    private final char[] buffer = new char[PIECE_SIZE];

    /**
     * The next unread character is buffer[pos]; buffer[limit] and on hold nothing yet.
     */
    private int pos;

    private int limit;

    private boolean lenient;

    /**
     * One JsonScope value per open level; the document itself is the first level, so the size is
     * 1 at top level.
     */
    private int[] stack = new int[32];

    private int stackSize;

    /**
     * Per level, the name last read in an object and the index of the next value in an array.
     */
    private String[] pathNames = new String[32];

    private int[] pathIndices = new int[32];

    /**
     * The token found by peek and not yet consumed, or null.
     */
    private JsonToken peeked;

    /**
     * The text of a peeked NUMBER, BOOLEAN or NULL. The opening quote of a peeked STRING or NAME is
     * already read, its text is not.
     */
    private String peekedLiteral;

    public JsonStreamReader(Reader in) {
        if (in == null) {
            throw new NullPointerException("in == null");
        }
        this.in = in;
        push(JsonScope.EMPTY_DOCUMENT);
    }

    /**
     * Lenient readers accept more than one top-level value, and give END_DOCUMENT only at the end
     * of the input.
     */
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    /**
     * Tells the next token without consuming it. Calling it again before a consuming call gives
     * the same token.
     */
    public JsonToken peek() throws IOException {
        if (peeked == null) {
            peeked = doPeek();
        }
        return peeked;
    }

    public void beginObject() throws IOException {
        expect(JsonToken.BEGIN_OBJECT);
        peeked = null;
        push(JsonScope.EMPTY_OBJECT);
    }

    public void endObject() throws IOException {
        expect(JsonToken.END_OBJECT);
        peeked = null;
        pop();
    }

    public void beginArray() throws IOException {
        expect(JsonToken.BEGIN_ARRAY);
        peeked = null;
        push(JsonScope.EMPTY_ARRAY);
    }

    public void endArray() throws IOException {
        expect(JsonToken.END_ARRAY);
        peeked = null;
        pop();
    }

    /**
     * Reads a member name. From here until the next name, getPath() ends with it.
     */
    public String nextName() throws IOException {
        expect(JsonToken.NAME);
        peeked = null;
        StringBuilder name = new StringBuilder();
        readString(name, null);
        pathNames[stackSize - 1] = name.toString();
        return pathNames[stackSize - 1];
    }

    /**
     * Reads a string value, or the text of a number as written, for example "1.50".
     */
    public String nextString() throws IOException {
        JsonToken token = peek();
        String result;

        if (token == JsonToken.STRING) {
            peeked = null;
            StringBuilder value = new StringBuilder();
            readString(value, null);
            result = value.toString();
        } else if (token == JsonToken.NUMBER) {
            peeked = null;
            result = peekedLiteral;
            peekedLiteral = null;
        } else {
            throw new IllegalStateException("Expected STRING but was " + token + " at path " + getPath());
        }

        valueConsumed();
        return result;
    }

    /**
     * Reads a string value and hands it, decoded, to the process in pieces of at most 8192
     * characters, in order; joined they give the whole value. An empty string gives no call. A
     * surrogate pair is never split between two pieces. done() is not called: the caller owns the
     * process.
     */
    public void nextString(StreamProcess process) throws IOException {
        expect(JsonToken.STRING);
        peeked = null;
        readString(null, process);
        valueConsumed();
    }

    public boolean nextBoolean() throws IOException {
        expect(JsonToken.BOOLEAN);
        peeked = null;
        boolean result = "true".equals(peekedLiteral);
        peekedLiteral = null;
        valueConsumed();
        return result;
    }

    public void nextNull() throws IOException {
        expect(JsonToken.NULL);
        peeked = null;
        peekedLiteral = null;
        valueConsumed();
    }

    /**
     * The place in the document in Gson's notation: "$" for the top level, ".name" for an object
     * member and "[index]" for an array element; for example "$.report.content" from the name
     * "content" read in the object "report" until the next name is read.
     */
    public String getPath() {
        StringBuilder result = new StringBuilder("$");
        for (int i = 0; i < stackSize; i++) {
            switch (stack[i]) {
                case JsonScope.EMPTY_ARRAY:
                case JsonScope.NONEMPTY_ARRAY:
                    result.append('[').append(pathIndices[i]).append(']');
                    break;
                case JsonScope.EMPTY_OBJECT:
                case JsonScope.DANGLING_NAME:
                case JsonScope.NONEMPTY_OBJECT:
                    result.append('.');
                    if (pathNames[i] != null) {
                        result.append(pathNames[i]);
                    }
                    break;
                default:
                    break;
            }
        }
        return result.toString();
    }

    /**
     * The nesting depth counting the document: 1 at top level, 2 inside a top-level object and so
     * on.
     */
    public int getStackSize() {
        return stackSize;
    }

    /**
     * Closes the underlying reader. Any later call other than close throws IllegalStateException.
     */
    @Override
    public void close() throws IOException {
        peeked = null;
        peekedLiteral = null;
        stack[0] = JsonScope.CLOSED;
        stackSize = 1;
        in.close();
    }

    private JsonToken doPeek() throws IOException {
        int scope = stack[stackSize - 1];
        int c;

        // Reads the separator that the current scope needs before the next token, and updates the
        // scope so that a later peek expects the right one.
        switch (scope) {
            case JsonScope.EMPTY_ARRAY:
                stack[stackSize - 1] = JsonScope.NONEMPTY_ARRAY;
                if (nextNonWhitespace(true) == ']') {
                    pos++;
                    return JsonToken.END_ARRAY;
                }
                break;
            case JsonScope.NONEMPTY_ARRAY:
                c = nextNonWhitespace(true);
                pos++;
                if (c == ']') {
                    return JsonToken.END_ARRAY;
                } else if (c != ',') {
                    throw syntaxError("Unterminated array");
                }
                break;
            case JsonScope.EMPTY_OBJECT:
            case JsonScope.NONEMPTY_OBJECT:
                stack[stackSize - 1] = JsonScope.DANGLING_NAME;
                if (scope == JsonScope.NONEMPTY_OBJECT) {
                    c = nextNonWhitespace(true);
                    pos++;
                    if (c == '}') {
                        return JsonToken.END_OBJECT;
                    } else if (c != ',') {
                        throw syntaxError("Unterminated object");
                    }
                }
                c = nextNonWhitespace(true);
                pos++;
                if (c == '"') {
                    return JsonToken.NAME;
                } else if (c == '}' && scope == JsonScope.EMPTY_OBJECT) {
                    return JsonToken.END_OBJECT;
                }
                throw syntaxError("Expected name");
            case JsonScope.DANGLING_NAME:
                stack[stackSize - 1] = JsonScope.NONEMPTY_OBJECT;
                c = nextNonWhitespace(true);
                pos++;
                if (c != ':') {
                    throw syntaxError("Expected ':'");
                }
                break;
            case JsonScope.EMPTY_DOCUMENT:
                stack[stackSize - 1] = JsonScope.NONEMPTY_DOCUMENT;
                break;
            case JsonScope.NONEMPTY_DOCUMENT:
                if (nextNonWhitespace(false) == -1) {
                    return JsonToken.END_DOCUMENT;
                } else if (!lenient) {
                    throw syntaxError("Expected end of document (setLenient(true) accepts more top-level values)");
                }
                break;
            default:
                throw new IllegalStateException("JsonStreamReader is closed");
        }

        return peekValue();
    }

    private JsonToken peekValue() throws IOException {
        switch (nextNonWhitespace(true)) {
            case '{':
                pos++;
                return JsonToken.BEGIN_OBJECT;
            case '[':
                pos++;
                return JsonToken.BEGIN_ARRAY;
            case '"':
                pos++;
                return JsonToken.STRING;
            default:
                break;
        }

        String literal = readLiteral();
        if ("true".equals(literal) || "false".equals(literal)) {
            peekedLiteral = literal;
            return JsonToken.BOOLEAN;
        } else if ("null".equals(literal)) {
            peekedLiteral = literal;
            return JsonToken.NULL;
        } else if (NUMBER.matcher(literal).matches()) {
            peekedLiteral = literal;
            return JsonToken.NUMBER;
        }
        throw syntaxError(literal.isEmpty() ? "Expected value" : "Unexpected value '" + literal + "'");
    }

    /**
     * Reads up to the next structural character or white space, which stays unread.
     */
    private String readLiteral() throws IOException {
        StringBuilder literal = new StringBuilder();
        while (pos < limit || fill()) {
            char c = buffer[pos];
            switch (c) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                case ',':
                case ':':
                case '{':
                case '}':
                case '[':
                case ']':
                case '"':
                    return literal.toString();
                default:
                    literal.append(c);
                    pos++;
            }
        }
        return literal.toString();
    }

    /**
     * Decodes the rest of a string whose opening quote is read, up to and including the closing
     * quote. The text goes to out, or in pieces to process when out is null. An escape may span
     * two reads of the underlying reader.
     */
    private void readString(StringBuilder out, StreamProcess process) throws IOException {
        StringBuilder piece = out != null ? out : new StringBuilder();

        while (true) {
            char c = readChar("Unterminated string");
            if (c == '"') {
                break;
            } else if (c == '\\') {
                c = readEscape();
            }
            piece.append(c);

            if (process != null && piece.length() >= PIECE_SIZE) {
                handOn(piece, process, false);
            }
        }

        if (process != null) {
            handOn(piece, process, true);
        }
    }

    /**
     * Gives the process what piece holds and empties it. Before the end of the string a trailing
     * high surrogate is kept back for the next piece, so a pair stays together.
     */
    private void handOn(StringBuilder piece, StreamProcess process, boolean last) throws IOException {
        int length = piece.length();
        if (!last && length > 0 && Character.isHighSurrogate(piece.charAt(length - 1))) {
            length--;
        }
        if (length > 0) {
            char[] chars = new char[length];
            piece.getChars(0, length, chars, 0);
            piece.delete(0, length);
            process.process(chars);
        }
    }

    /**
     * Decodes an escape whose backslash is read.
     */
    private char readEscape() throws IOException {
        char c = readChar("Unterminated escape sequence");
        switch (c) {
            case '"':
            case '\\':
            case '/':
                return c;
            case 'b':
                return '\b';
            case 'f':
                return '\f';
            case 'n':
                return '\n';
            case 'r':
                return '\r';
            case 't':
                return '\t';
            case 'u':
                int value = 0;
                for (int i = 0; i < 4; i++) {
                    char h = readChar("Unterminated escape sequence");
                    int digit;
                    if (h >= '0' && h <= '9') {
                        digit = h - '0';
                    } else if (h >= 'a' && h <= 'f') {
                        digit = h - 'a' + 10;
                    } else if (h >= 'A' && h <= 'F') {
                        digit = h - 'A' + 10;
                    } else {
                        throw syntaxError("Invalid escape sequence: \\u with '" + h + "'");
                    }
                    value = (value << 4) | digit;
                }
                return (char) value;
            default:
                throw syntaxError("Invalid escape sequence: \\" + c);
        }
    }

    private char readChar(String messageOnEnd) throws IOException {
        if (pos >= limit && !fill()) {
            throw new EOFException(messageOnEnd + " at path " + getPath());
        }
        return buffer[pos++];
    }

    /**
     * Skips white space and gives the next character without consuming it, or -1 at the end of
     * the input when that is allowed.
     */
    private int nextNonWhitespace(boolean throwOnEnd) throws IOException {
        while (pos < limit || fill()) {
            char c = buffer[pos];
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
            } else {
                return c;
            }
        }
        if (throwOnEnd) {
            throw new EOFException("End of input at path " + getPath());
        }
        return -1;
    }

    /**
     * Refills the buffer once everything in it is consumed. False at the end of the input.
     */
    private boolean fill() throws IOException {
        pos = 0;
        limit = 0;
        int count;
        do {
            count = in.read(buffer, 0, buffer.length);
        } while (count == 0);
        if (count < 0) {
            return false;
        }
        limit = count;
        return true;
    }

    private void expect(JsonToken expected) throws IOException {
        JsonToken token = peek();
        if (token != expected) {
            throw new IllegalStateException("Expected " + expected + " but was " + token + " at path " + getPath());
        }
    }

    private void push(int scope) {
        if (stackSize == stack.length) {
            stack = Arrays.copyOf(stack, stackSize * 2);
            pathNames = Arrays.copyOf(pathNames, stackSize * 2);
            pathIndices = Arrays.copyOf(pathIndices, stackSize * 2);
        }
        stack[stackSize] = scope;
        pathNames[stackSize] = null;
        pathIndices[stackSize] = 0;
        stackSize++;
    }

    private void pop() {
        stackSize--;
        pathNames[stackSize] = null;
        valueConsumed();
    }

    /**
     * Moves the index of the enclosing array past the value just read.
     */
    private void valueConsumed() {
        pathIndices[stackSize - 1]++;
    }

    private MalformedJsonException syntaxError(String message) {
        return new MalformedJsonException(message + " at path " + getPath());
    }
}
