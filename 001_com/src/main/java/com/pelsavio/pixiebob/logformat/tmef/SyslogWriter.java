/*
 * Writes TMEF events as UTF-8 lines to a file, one toTMEFString result per line, through a
 * buffered writer opened in the constructor, which replaces any existing file content. The main
 * method writes two sample events to the file named by its first argument and then closes it.
 */
package com.pelsavio.pixiebob.logformat.tmef;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * a log writer to write TMEF to a file, in predefined format This class is
 * thread-safe.
 * 
 */
public class SyslogWriter {
    private final BufferedWriter writer;

    public SyslogWriter(File outputFile) throws IOException {
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
    }

    /**
     * Log event in as predefined log format.
     * 
     * @param tmefEvent
     * @throws IOException
     */
    public synchronized void write(TMEFEvent tmefEvent) throws IOException {
        // Synchronized so two threads cannot interleave the text and line break of their events;
        // lines may stay in the buffer until close flushes them.
        writer.write(tmefEvent.toTMEFString());
        writer.newLine();
    }

    /**
     * Not synchronized, so it must come after the last write; the flush pushes buffered lines to
     * the file before the stream closes.
     */
    public void close() throws IOException {
        writer.flush();
        writer.close();
    }

    /**
     * Sample usage of SyslogWriter. 2 TMEFEvent objects
     * 
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        // A file path argument is required; with none this throws ArrayIndexOutOfBoundsException.
        File outputFile = new File(args[0]);
        SyslogWriter writer = new SyslogWriter(outputFile);
        String cefVersion = "0";
        String deviceVendor = "Trend Micro";
        String deviceProduct = "Deep Discovery";
        String deviceVersion = "3.2.1028";
        String signatureId = "100119";
        String name = "SECURITY_RISK_DETECTION";
        String severity = "1";
        Extension extension = new Extension();
        extension.addKeyValue("dvchost", "sensor-01.example");
        extension.addKeyValue("smac", "00:00:5E:00:53:01");
        extension.addKeyValue("ruleName", "ATSE/VSAPI detected file");
        extension.addKeyValue("request", "http://malware.example/mainh.gif?38a11=695859");

        // The seven header values are passed in CEF order, followed by the extension.
        TMEFEvent tmefEvent = new TMEFEvent(cefVersion, deviceVendor, deviceProduct, deviceVersion, signatureId,
                name, severity, extension);
        writer.write(tmefEvent);

        // The second event keeps the version, vendor and product values and changes only the
        // signature id, name, severity and extension.
        signatureId = "100100";
        name = "MALWARE_DETECTION";
        severity = "8";
        extension = new Extension();
        extension.addKeyValue("dvchost", "sensor-01.example");
        extension.addKeyValue("dmac", "00:00:5E:00:53:02");
        extension.addKeyValue("ruleName", "ATSE/VSAPI detected file");
        extension.addKeyValue("malName", "Cryp_Xed-12");
        tmefEvent = new TMEFEvent(cefVersion, deviceVendor, deviceProduct, deviceVersion, signatureId, name,
                severity, extension);
        writer.write(tmefEvent);
        writer.close();

    }

}
