/*
 * A service, known by name, whose reload returns an untyped result.
 */
package com.pelsavio.pixiebob.source;

public interface Reloadable {
    Object reload();

    String getServiceName();
}
