/*
 * Defines a single operation that wraps a log source in another one.
 */
package com.pelsavio.pixiebob.source.decorator;

import com.pelsavio.pixiebob.source.LogSource;

public interface Decorator {
    LogSource decorate(LogSource source);
}
