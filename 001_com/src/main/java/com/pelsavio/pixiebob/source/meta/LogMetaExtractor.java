/*
 * Pulls device and product metadata from one log event of type E.
 */
package com.pelsavio.pixiebob.source.meta;

public interface LogMetaExtractor<E> {

    String getDeviceGUID(E event);

    String getIp(E event);

    String getProductName(E event);

    String getProductVersion(E event);

    String getVersion(E event);
}
