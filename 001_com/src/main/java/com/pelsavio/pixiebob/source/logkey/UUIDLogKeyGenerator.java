/*
 * Returns a fresh random UUID string on each call and ignores the source entirely. Both 64-bit
 * halves come from one shared java.util.Random.
 */
package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import java.util.Random;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component("uuidLogKeyGenerator")
public class UUIDLogKeyGenerator implements LogKeyGenerator
{
  private Random random;

  public UUIDLogKeyGenerator()
  {
    this.random = new Random();
  }

  @Override
  public String generate(LogSource ignored)
  {
    return new UUID(random.nextLong(), random.nextLong()).toString();
  }
}
