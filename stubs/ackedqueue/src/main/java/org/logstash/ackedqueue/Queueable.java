// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue;

import java.io.IOException;

/**
 * An element that can be stored in a {@link Queue}. The implementing class must also declare
 * {@code public static X deserialize(byte[])}, which the queue calls by reflection.
 */
public interface Queueable {
    byte[] serialize() throws IOException;
}
