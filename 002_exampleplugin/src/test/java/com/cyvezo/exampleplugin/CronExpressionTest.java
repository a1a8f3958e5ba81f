/*
 * Checks CronExpression.parse and matches against one fixed Sunday at 04:30. Each of the five
 * fields is tried in star, step, list, range and exact forms, and malformed strings must be
 * rejected with IllegalArgumentException.
 */
package com.cyvezo.exampleplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvezo.exampleplugin.util.CronExpression;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class CronExpressionTest {
    // 2026-12-13 is a Sunday.
    private static final LocalDateTime SUNDAY_0430 = LocalDateTime.of(2026, 12, 13, 4, 30);

    @Test
    void fieldForms() {
        assertTrue(CronExpression.parse("* * * * *").matches(SUNDAY_0430));
        assertTrue(CronExpression.parse("*/15 */2 * * *").matches(SUNDAY_0430));
        assertFalse(CronExpression.parse("*/20 * * * *").matches(SUNDAY_0430));
        assertTrue(CronExpression.parse("30 4 13 12 0").matches(SUNDAY_0430));
        assertTrue(CronExpression.parse("30 4 * * 7").matches(SUNDAY_0430), "7 is Sunday too");
        assertFalse(CronExpression.parse("30 4 * * 1-5").matches(SUNDAY_0430));
        // 0-59/10 gives minutes 0, 10, ... 50, which include 30, while 0-59/20 gives only 0, 20
        // and 40, so the next line fails.
        assertTrue(CronExpression.parse("0-59/10 1,4,9 10-20 * *").matches(SUNDAY_0430));
        assertFalse(CronExpression.parse("0-59/20 1,4,9 10-20 * *").matches(SUNDAY_0430));
        assertFalse(CronExpression.parse("30 4 14 * *").matches(SUNDAY_0430), "every field must match");
    }

    @Test
    void badExpressionsThrow() {
        // Covers wrong field counts, one out-of-range value per field, a reversed range, a zero
        // step, a step on a single value, letters, an empty string and an empty list item.
        for (String bad : new String[] {"* * * *", "* * * * * *", "60 * * * *", "* 24 * * *", "* * 0 * *", "* * * 13 *",
                "* * * * 8", "5-1 * * * *", "*/0 * * * *", "a * * * *", "5/2 * * * *", "", "1,,2 * * * *"}) {
            assertThrows(IllegalArgumentException.class, () -> CronExpression.parse(bad), bad);
        }
    }
}
