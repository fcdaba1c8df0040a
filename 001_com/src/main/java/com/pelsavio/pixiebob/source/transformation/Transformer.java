package com.pelsavio.pixiebob.source.transformation;

import com.pelsavio.pixiebob.source.DataSource;
import com.pelsavio.pixiebob.source.util.Footprint;

/**Transformer is an interface for LOG format transformation  
 * 
 *
 */

public interface Transformer<T extends DataSource> {

    /** The transform method is for transforming specific LOG to other format. 
     * 
     * @param customerId
     * @param logKey
     * @param version
     * @param skinnyTags
     * @param source
     * @return
     */
	@Footprint(debugOnly = true)
	String transform(Long customerId, String logKey, String version, String skinnyTags, T source);

}
