/*
 * Parses one line of the form LUWAK|header|CEF text into a SyslogEvent. splitEvents drops the
 * prefix and splits at the first unescaped '|'; the header part goes through
 * ExtensionParser.parseLuwakExt into a LuwakEvent, and the rest is scanned for CEF:, seven
 * '|'-terminated header fields and a trailing extension parsed by ExtensionParser.parse.
 */
package com.pelsavio.pixiebob.logformat.tmef;

public class SyslogReader {

    /**
     * Input without the "LUWAK|" prefix makes splitEvents return null, and throws a
     * TMEFReaderException.
     */
    public static SyslogEvent parseLog(String eventStr) throws Exception {
        SyslogEvent syslogEvent = new SyslogEvent();
        String[] chunks = splitEvents(eventStr);
        if (chunks == null) {
            throw new TMEFReaderException("No LUWAK| prefix");
        }
        syslogEvent.setLuwakEvent(parseLuwakEvent(chunks[0]));
        syslogEvent.setTMEFEvent(parseTMEFEvent(chunks[1]));
        return syslogEvent;
    }

    /**
     * Example: "LUWAK|cid=1|CEF:0|V|P|1.0|100|n|5|a=b" gives chunks[0] = "cid=1" and chunks[1] =
     * "CEF:0|V|P|1.0|100|n|5|a=b".
     */
    private static String[] splitEvents(String eventStr) {
        if (!eventStr.startsWith("LUWAK|")) {
            return null;
        } else {
            final String[] chunks = new String[2];
            final int s = "LUWAK|".length();
            int pos = s - 1;
            // The search starts right after the prefix, and a '|' preceded by a backslash is
            // skipped. With no such '|', pos is -1 and substring throws.
            do {
                pos = eventStr.indexOf("|", pos + 1);
            } while ( pos != -1 && eventStr.charAt(pos-1) == '\\');
            chunks[0] = eventStr.substring(s, pos);
            chunks[1] = eventStr.substring(pos + 1);
            return chunks;
        }
    }

    public static LuwakEvent parseLuwakEvent(String luwakStr) {
        Extension extension = ExtensionParser.parseLuwakExt(luwakStr);
        return new LuwakEvent(extension);
    }

    /**
     * Anything before CEF: is ignored. Fewer than seven '|' after it makes indexOf return -1 and
     * substring throw StringIndexOutOfBoundsException.
     */
    public static TMEFEvent parseTMEFEvent(String tmefStr) {
        int s = tmefStr.indexOf("CEF:");
        if (s < 0) {
            return null;
        }
        int i = s + "CEF:".length();
        String[] tmefChunks = new String[7];

        // cefVersion is the first field
        int pos = tmefStr.indexOf('|', i);
        tmefChunks[0] = tmefStr.substring(i, pos);

        // Each of fields 1 to 6 starts just after the previous '|'; unlike splitEvents, this loop
        // does not skip a '|' preceded by a backslash.
        for (int j = 1; j < 7; j++) {
            i = pos + 1;
            pos = tmefStr.indexOf('|', i);
            tmefChunks[j] = tmefStr.substring(i, pos);
        }

        // Everything after the seventh '|' is the extension, so any further '|' stays part of that
        // text.
        String extensionStr = tmefStr.substring(pos + 1);

        final Extension extension = ExtensionParser.parse(extensionStr);

        return new TMEFEvent(tmefChunks[0], tmefChunks[1], tmefChunks[2], tmefChunks[3], tmefChunks[4],
            tmefChunks[5], tmefChunks[6], extension);
    }

    static class TMEFReaderException extends Exception {
        private static final long serialVersionUID = -4644740014048008151L;

        public TMEFReaderException(String message) {
            super(message);
        }

        public TMEFReaderException(Throwable cause) {
            super(cause);
        }

        public TMEFReaderException(String message, Throwable cause) {
            super(message, cause);
        }

    }
}
