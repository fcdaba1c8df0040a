package com.pelsavio.pixiebob.source.tools;

import com.pelsavio.pixiebob.source.logkey.KeyGenerator;
import com.pelsavio.pixiebob.source.meta.LogMetaExtractor;

/**LogTool is a util for LOG META extract.  
 * 
 *
 */

public class LogTool {

    /**
     * Both collaborators start null and are only assigned through the setters below. Nothing in
     * this class creates a default, so each getter returns null until its setter has run.
     */
    private KeyGenerator keyGenerator;
    private LogMetaExtractor logMetaExtractor;
	
    /**getKeyGenerator method is for getting the Log Key generator, convenience method.
     * 
     * @return
     */
	public KeyGenerator getKeyGenerator() {
		return keyGenerator;
	}
	/**setKeyGenerator method is for setting the Log Key generator, convenience method.
	 * 
	 * @param keyGenerator
	 */
	public void setKeyGenerator(KeyGenerator keyGenerator) {
		this.keyGenerator = keyGenerator;
	}
	/**getLogMetaExtractor method is for getting the log meta extractor, convenience method.
	 * 
	 * @return
	 */
	public LogMetaExtractor getLogMetaExtractor() {
		return logMetaExtractor;
	}
	/**setLogMetaExtractor method is for setting the log meta extractor, convenience method.
	 * 
	 * @param logMetaExtractor
	 */
	public void setLogMetaExtractor(LogMetaExtractor logMetaExtractor) {
		this.logMetaExtractor = logMetaExtractor;
	}
}
