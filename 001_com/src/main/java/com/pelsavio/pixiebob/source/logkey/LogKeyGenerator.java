package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

/**
 * Generates keys for log sources.
 */
public interface LogKeyGenerator extends KeyGenerator<LogSource>
{
  /**
   * Generate key.
   *
   * @param source log source from which key is generated.
   * @return the log key
   */
  @Override
  String generate(LogSource source);
}
