/*
 * Tests JsonStreamReader, a token reader whose nextString(StreamProcess) hands a long string value
 * to a callback in pieces instead of returning it. drive walks the tokens and builds one
 * JsonObject per top-level document, but sends the string at $.report.content to a Pieces
 * collector and leaves "path":"landed" in its place. ChunkedReader limits how many characters each
 * read returns, so escape sequences are split across reads. The tests compare the joined pieces
 * with the expected decoded text and the trees with exact JSON, and check lenient and strict
 * handling of several documents in one input.
 */
package com.pelsavio.pixiebob.source.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.junit.Test;

public class JsonStreamReaderTest {

    /**
     * Collects the pieces handed on by nextString(StreamProcess).
     */
    private static class Pieces implements StreamProcess {
        /**
         * Pieces are kept in arrival order, so joining them with no separator gives back the whole
         * string.
         */
        final List<String> pieces = new ArrayList<>();

        @Override
        public void process(String line) {
            pieces.add(line);
        }

        @Override
        public void process(char[] cbuf) {
            // The whole array is turned into one piece.
            pieces.add(new String(cbuf));
        }

        @Override
        public void done() {
        }
    }

    /**
     * Gives at most chunk characters per read, so escapes fall across reads.
     */
    private static class ChunkedReader extends Reader {
        private final Reader in;
        private final int chunk;

        ChunkedReader(String text, int chunk) {
            this.in = new StringReader(text);
            this.chunk = chunk;
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // At most chunk characters per call. With chunk 1, every read returns a single
            // character.
            return in.read(cbuf, off, Math.min(len, chunk));
        }

        @Override
        public void close() {
        }
    }

    /**
     * Builds the documents the way ReportStreamHandler does: the string at $.report.content goes
     * to the process, every other value into the JSON tree.
     */
    private static List<JsonObject> drive(JsonStreamReader reader, StreamProcess process) throws IOException {
        List<JsonObject> documents = new ArrayList<>();
        // stack holds the enclosing containers of current, and fieldName is the last name read,
        // used when the next value is added to an object.
        Stack<Object> stack = new Stack<>();
        Object current = null;
        String fieldName = null;

        while (true) {
            switch (reader.peek()) {
                case BEGIN_OBJECT:
                    // A reader stack size of 1 is taken as the top level, between documents.
                    // Clearing current there makes the next object a new document instead of a
                    // child of the last one.
                    if (reader.getStackSize() == 1) {
                        current = null;
                    }
                    reader.beginObject();
                    JsonObject object = new JsonObject();
                    if (current instanceof JsonObject) {
                        ((JsonObject) current).add(fieldName, object);
                    } else if (current instanceof JsonArray) {
                        ((JsonArray) current).add(object);
                    } else {
                        documents.add(object);
                    }
                    // A top-level object has nothing to push, so its END_OBJECT later finds the
                    // stack empty and sets current back to null.
                    if (current != null) {
                        stack.push(current);
                    }
                    current = object;
                    break;
                case BEGIN_ARRAY:
                    reader.beginArray();
                    JsonArray array = new JsonArray();
                    ((JsonObject) current).add(fieldName, array);
                    stack.push(current);
                    current = array;
                    break;
                case END_OBJECT:
                    reader.endObject();
                    // An empty stack means a whole document has been closed.
                    current = stack.isEmpty() ? null : stack.pop();
                    break;
                case END_ARRAY:
                    reader.endArray();
                    current = stack.pop();
                    break;
                case NAME:
                    fieldName = reader.nextName();
                    break;
                case STRING:
                    // The content string is streamed to the process and never enters the tree. Its
                    // slot holds "path":"landed" instead, which is why the report object reads
                    // {"report_id","path","size"} in that order.
                    if ("$.report.content".equals(reader.getPath())) {
                        reader.nextString(process);
                        ((JsonObject) current).addProperty("path", "landed");
                    } else if (current instanceof JsonArray) {
                        ((JsonArray) current).add(reader.nextString());
                    } else {
                        ((JsonObject) current).addProperty(fieldName, reader.nextString());
                    }
                    break;
                case NUMBER:
                    // Numbers are read as text. A decimal point selects Double and anything else
                    // Long, so "0.5" becomes 0.5 and "443" becomes 443. Array elements are always
                    // parsed as Long, as in [1,2].
                    String number = reader.nextString();
                    if (current instanceof JsonArray) {
                        ((JsonArray) current).add(Long.parseLong(number));
                    } else {
                        ((JsonObject) current).addProperty(fieldName, number.indexOf('.') != -1
                                ? (Number) Double.parseDouble(number) : (Number) Long.parseLong(number));
                    }
                    break;
                case BOOLEAN:
                    ((JsonObject) current).addProperty(fieldName, reader.nextBoolean());
                    break;
                case NULL:
                    reader.nextNull();
                    ((JsonObject) current).add(fieldName, null);
                    break;
                case END_DOCUMENT:
                    return documents;
                default:
                    // Any other token ends the test with a failure.
                    fail("unexpected token");
            }
        }
    }

    @Test
    public void streamsReportContentInPiecesAndReadsTheOtherFields() throws IOException {
        StringBuilder encoded = new StringBuilder();
        StringBuilder decoded = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            encoded.append("<e a=\\\"").append(i).append("\\\">caf\\u00e9 \\\\ \\/ \\t\\ud83d\\ude00\\n</e>");
            decoded.append("<e a=\"").append(i).append("\">caf\u00e9 \\ / \t\ud83d\ude00\n</e>");
        }
        String body = "{\"device_info\":{\"guid\":\"G-1\",\"ips\":[\"10.0.0.1\",\"::1\"],\"port\":443,"
                + "\"ratio\":0.5,\"on\":true,\"tag\":null},\n"
                + " \"report\" : {\"report_id\":\"r1\",\"content\":\"" + encoded + "\",\"size\":12}}\n";

        // 1 and 3 character reads put read boundaries inside every kind of escape.
        for (int chunk : new int[] {1, 3, 8192}) {
            // Fresh collector and reader for each chunk size, so the results of one size cannot
            // leak into the next.
            Pieces pieces = new Pieces();
            JsonStreamReader reader = new JsonStreamReader(new ChunkedReader(body, chunk));
            List<JsonObject> documents = drive(reader, pieces);

            // More than one piece shows the content was handed on in parts and not as one string.
            // The count is included in the failure message.
            assertTrue("pieces: " + pieces.pieces.size(), pieces.pieces.size() > 1);
            assertEquals(decoded.toString(), String.join("", pieces.pieces));
            assertEquals(1, documents.size());
            JsonObject document = documents.get(0);
            // The non-content fields keep their JSON types: the array of strings, 443 as an
            // integer, 0.5 as a double, true, and an explicit null.
            assertEquals("{\"guid\":\"G-1\",\"ips\":[\"10.0.0.1\",\"::1\"],\"port\":443,\"ratio\":0.5,\"on\":true,\"tag\":null}",
                    document.get("device_info").toString());
            assertEquals("{\"report_id\":\"r1\",\"path\":\"landed\",\"size\":12}", document.get("report").toString());
        }
    }

    @Test
    public void lenientReaderReadsOneObjectPerLine() throws IOException {
        // Two documents on two lines. The first content contains an escaped quote, and the second
        // content is empty.
        String body = "{\"report\":{\"content\":\"a\\\"b\"}}\n{\"report\":{\"content\":\"\",\"n\":[1,2]}}\n";
        JsonStreamReader reader = new JsonStreamReader(new StringReader(body));
        reader.setLenient(true);
        Pieces pieces = new Pieces();

        List<JsonObject> documents = drive(reader, pieces);

        assertEquals(2, documents.size());
        // The second document keeps its number array and gets the path marker, even though its
        // content was empty.
        assertEquals("{\"path\":\"landed\",\"n\":[1,2]}", documents.get(1).get("report").toString());
        // the empty content gives no piece at all
        assertEquals("[a\"b]", pieces.pieces.toString());
        // After the last document the reader reports END_DOCUMENT, which is what lets drive
        // return.
        assertEquals(JsonToken.END_DOCUMENT, reader.peek());
    }

    @Test(expected = MalformedJsonException.class)
    public void strictReaderRejectsASecondDocument() throws IOException {
        // Without setLenient the second {} must raise MalformedJsonException, the exception the
        // annotation expects.
        JsonStreamReader reader = new JsonStreamReader(new StringReader("{}\n{}"));
        drive(reader, new Pieces());
    }
}
