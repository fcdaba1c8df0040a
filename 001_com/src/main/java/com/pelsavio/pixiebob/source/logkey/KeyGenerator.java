package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.DataSource;

/**
 * Generates keys for a DataSource.
 *
 * @param <T> the specific type of DataSource key is generated for.
 */
public interface KeyGenerator<T extends DataSource>
{
  /**
   * Generate key.
   *
   * @param source source from which key is generated.
   * @return the key
   */
  String generate(T source);
}
