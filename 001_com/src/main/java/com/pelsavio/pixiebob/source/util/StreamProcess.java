package com.pelsavio.pixiebob.source.util;

import java.io.IOException;

/**StreamProcess is a interface processor for stream. 
 * 
 *
 */

public interface StreamProcess {
	void process(String line) throws IOException;
	void process(char[] cbuf) throws IOException;
	/**
	 * done declares no IOException, so implementations must handle their failures inside it.
	 */
	void done();
}
