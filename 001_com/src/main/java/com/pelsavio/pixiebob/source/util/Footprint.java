package com.pelsavio.pixiebob.source.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**Footprint is for adding Footprint in an operation.  
 * 
 *
 */

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Footprint {
	/** debugOnly marks the footprint to be logged only in debug mode. 
	 * 
	 * @return
	 */
	boolean debugOnly() default false;
}
