/*
 * Builds the dedup key for one log record from five parts joined by underscores: the source GUID,
 * the start object ID masked to selected bits, an upper-cased SHA-1 of the fixed list of Log_end_*
 * values, the end time and the end action. Keys match only if every Log_end_* value in metaOrder
 * matches too.
 */
package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on source GUID, bit masked start object ID, SHA-1 hash of the
 * Log_end_* meta values, Log_end_time and Log_end_action.
 */
@Component("ddesLogKeyGenerator")
public class DDESLogKeyGenerator implements LogKeyGenerator
{
  /**
   * The AND keeps the low 32 bits and bits 56 to 62, and clears the sign bit and bits 32 to 55. So
   * 4294967297 (2^32 + 1) masks to 1, and any negative ID becomes non-negative.
   */
  private static final long MASK = 0x7f000000ffffffffL;

  /**
   * The hash input follows this array order, so reordering, adding or removing a name changes
   * every key.
   */
  private static final String[] metaOrder =
  {
    "Log_end_1", "Log_end_2", "Log_end_3", "Log_end_4", "Log_end_5",
    "Log_end_100", "Log_end_101", "Log_end_102", "Log_end_103", "Log_end_104", "Log_end_105", "Log_end_106", "Log_end_107", "Log_end_108", "Log_end_109",
    "Log_end_200", "Log_end_201", "Log_end_202", "Log_end_203", "Log_end_204", "Log_end_205", "Log_end_206", "Log_end_207", "Log_end_208", "Log_end_209", "Log_end_210", "Log_end_211", "Log_end_212", "Log_end_213", "Log_end_214", "Log_end_215", "Log_end_216", "Log_end_217",
    "Log_end_300", "Log_end_301",
    "Log_end_400", "Log_end_401", "Log_end_402",
    "Log_end_500",
    "Log_end_600",
    "Log_end_700",
    "Log_end_800",
    "Log_end_900", "Log_end_901", "Log_end_902", "Log_end_903", "Log_end_904", "Log_end_905", "Log_end_906", "Log_end_907", "Log_end_908", "Log_end_909", "Log_end_910", "Log_end_911", "Log_end_912",
    "Log_end_1000", "Log_end_1001",
    "Log_end_1100", "Log_end_1101", "Log_end_1102", "Log_end_1103",
    "Log_end_1200", "Log_end_1201", "Log_end_1202", "Log_end_1203"
  };

  @Override
  public String generate(LogSource source)
  {
    String sourceGuid = (String) source.getValue("LuwakAgent_SourceGUID");
    // Long.parseLong throws NumberFormatException when the value is missing or not a decimal long.
    long startObjectIdMasked = Long.parseLong((String) source.getValue("Log_start_objectId")) & MASK;
    String startObjectIdMaskedStr = String.valueOf(startObjectIdMasked);
    List<String> metaStringValues = new ArrayList<>();
    for (String columnName : metaOrder)
    {
      metaStringValues.add((String) source.getValue(columnName));
    }
    // Values are joined with commas before hashing. The join writes null as an empty string, so a
    // missing column and an empty one give the same hash.
    String metaStrHash = DigestUtils.shaHex(StringUtils.join(metaStringValues, ','));
    metaStrHash = StringUtils.upperCase(metaStrHash);
    String keyEndTime = (String) source.getValue("Log_end_time");
    String keyEndAction = (String) source.getValue("Log_end_action");
    // Plain concatenation writes any missing part as the text "null".
    return sourceGuid + '_' + startObjectIdMaskedStr + '_' + metaStrHash + '_' + keyEndTime + '_' + keyEndAction;
  }
}
