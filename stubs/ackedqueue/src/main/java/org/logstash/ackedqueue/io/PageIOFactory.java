// Small stand-in for Logstash's acked queue, written for this project (not Logstash's code).
package org.logstash.ackedqueue.io;

import java.io.IOException;

/** Creates the {@link PageIO} for a page number; dirPath is null for an in-memory queue. */
public interface PageIOFactory {
    PageIO build(int pageNum, int pageCapacity, String dirPath) throws IOException;
}
