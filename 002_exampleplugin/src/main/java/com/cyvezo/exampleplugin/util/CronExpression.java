/*
 * Parses a five-field cron string into one BitSet of allowed values per field, using each field's
 * bounds from RANGES. parse splits on whitespace, checks the field count and fills each BitSet
 * through parseField and number. It then mirrors a day-of-week 7 onto 0. matches tests one bit per
 * field for a LocalDateTime; the day of week is mapped to 0 for Sunday through 6 for Saturday. An
 * instance never changes after parse.
 */
package com.cyvezo.exampleplugin.util;

import java.time.LocalDateTime;
import java.util.BitSet;

/**
 * A five-field cron expression: minute, hour, day of month, month, day of week (0 or 7 is Sunday).
 * Each field is a comma list of "*", "*&#47;n", "a", "a-b" or "a-b/n"; a time matches when every field
 * does.
 */
public final class CronExpression {
  
  /**
   * Bounds in field order: minute, hour, day of month, month, day of week (0 to 7).
   */
  private static final int[][] RANGES = {{0, 59}, {0, 23}, {1, 31}, {1, 12}, {0, 7}};
  
  private final BitSet[] fields;
  
  private CronExpression(BitSet[] fields) {
    this.fields = fields;
  }
  
  /**
   * Parses an expression; a malformed one throws IllegalArgumentException.
   */
  public static CronExpression parse(String expression) {
    // A null expression becomes zero parts and so fails the count check like any other wrong
    // count.
    String[] parts = expression == null ? new String[0] : expression.trim().split("\\s+");
    if (parts.length != 5) {
      throw new IllegalArgumentException("Cron expression needs 5 fields: '" + expression + "'");
    }
    BitSet[] fields = new BitSet[5];
    for (int i = 0; i < 5; i++) {
      // Field i is bounded by RANGES[i]; for example, month 13 fails with an out-of-range message.
      fields[i] = parseField(parts[i], RANGES[i][0], RANGES[i][1]);
    }
    // Day of week 7 is Sunday, like 0.
    if (fields[4].get(7)) {
      fields[4].set(0);
    }
    return new CronExpression(fields);
  }
  
  private static BitSet parseField(String field, int min, int max) {
    BitSet values = new BitSet();
    // The -1 limit keeps empty items, so "1,,2" fails as an unparsable number instead of being
    // skipped.
    for (String item : field.split(",", -1)) {
      String[] stepParts = item.split("/", -1);
      if (stepParts.length > 2) {
        throw new IllegalArgumentException("Bad cron field '" + field + "'");
      }
      int step = stepParts.length == 2 ? number(stepParts[1], 1, Integer.MAX_VALUE, field) : 1;
      int from;
      int to;
      if (stepParts[0].equals("*")) {
        from = min;
        to = max;
      } else if (stepParts[0].contains("-")) {
        String[] range = stepParts[0].split("-", -1);
        if (range.length != 2) {
          throw new IllegalArgumentException("Bad cron field '" + field + "'");
        }
        from = number(range[0], min, max, field);
        // The upper end must be at least the lower one, so "5-3" is rejected.
        to = number(range[1], from, max, field);
      } else if (stepParts.length == 1) {
        from = number(stepParts[0], min, max, field);
        to = from;
      } else {
        throw new IllegalArgumentException("Bad cron field '" + field + "'");
      }
      // For example, "1-10/3" sets 1, 4, 7 and 10.
      for (int value = from; value <= to; value += step) {
        values.set(value);
      }
    }
    return values;
  }
  
  private static int number(String text, int min, int max, String field) {
    try {
      int value = Integer.parseInt(text);
      if (value < min || value > max) {
        throw new IllegalArgumentException("Cron value " + value + " out of range in '" + field + "'");
      }
      return value;
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException("Bad cron field '" + field + "'", ex);
    }
  }
  
  public boolean matches(LocalDateTime time) {
    return fields[0].get(time.getMinute())
        && fields[1].get(time.getHour())
        && fields[2].get(time.getDayOfMonth())
        && fields[3].get(time.getMonthValue())
        && fields[4].get(time.getDayOfWeek().getValue() % 7);
  }
}
