/*
 * Tests DataProcessor through Sum, a subclass that totals each period's values. process groups
 * rows by day, week or month and returns one result per period, from the earliest to the latest,
 * empty periods included. average and averageInt skip null, zero and negative values, and
 * GroupBy.fromText reads a period name.
 */
package au.com.talsarex.jooq.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import au.com.talsarex.jooq.utils.DataProcessor.GroupBy;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataProcessorTest {

    static class Row {
        LocalDate day;
        Integer value;

        Row(String day, Integer value) {
            this.day = LocalDate.parse(day);
            this.value = value;
        }

        @Override
        public String toString() {
            return day + "=" + value;
        }
    }

    /**
     * Sums each period's values; a period with no rows gets a null value.
     */
    static class Sum extends DataProcessor<Row> {
        Sum() {
            // The first function reads a row's date and the second sets it; both are handed to
            // DataProcessor.
            super(row -> row.day, (row, day) -> row.day = day);
        }

        @Override
        protected Row collect(List<Row> rows, LocalDate day) {
            // rows is null for a period with no rows, so that period's sum becomes null rather
            // than 0.
            return new Row(day.toString(), rows == null ? null : rows.stream().mapToInt(row -> row.value).sum());
        }
    }

    private static String process(GroupBy group, Row... rows) {
        // Copies the rows into a mutable list before processing and returns the result as text for
        // comparison.
        return new Sum().process(new ArrayList<>(List.of(rows)), group).toString();
    }

    @Test
    void groupsRowsByPeriodIncludingEmptyPeriodsInDateOrder() {
        assertEquals("[2024-01-03=3, 2024-01-04=null, 2024-01-05=4]",
                process(GroupBy.DAY, new Row("2024-01-05", 4), new Row("2024-01-03", 1), new Row("2024-01-03", 2)));
        // Weeks start on Monday: 3 and 7 January 2024 fall in the week of Monday 1 January and sum
        // to 3, the 15th is two weeks later, and the empty week of the 8th shows as null.
        assertEquals("[2024-01-01=3, 2024-01-08=null, 2024-01-15=4]",
                process(GroupBy.WEEK, new Row("2024-01-15", 4), new Row("2024-01-03", 1), new Row("2024-01-07", 2)));
        // Months are keyed by their first day, so 31 January maps to 2024-01-01 and the empty
        // February still appears.
        assertEquals("[2024-01-01=1, 2024-02-01=null, 2024-03-01=2]",
                process(GroupBy.MONTH, new Row("2024-03-01", 2), new Row("2024-01-31", 1)));
        // No rows give an empty list.
        assertEquals("[]", process(GroupBy.DAY));
    }

    @Test
    void averagesLeaveOutNullAndNonPositiveValues() {
        Sum sum = new Sum();
        List<Row> rows = List.of(new Row("2024-01-01", 2), new Row("2024-01-01", 5), new Row("2024-01-01", null),
                new Row("2024-01-01", 0), new Row("2024-01-01", -4));
        // Only 2 and 5 count, so the average is 7 / 2 = 3.5.
        assertEquals(new BigDecimal("3.5"), sum.average(rows, row -> row.value));
        // averageInt gives the Integer 3 for the same two values.
        assertEquals(Integer.valueOf(3), sum.averageInt(rows, row -> row.value));
        // With only null, 0 and -4 left, no value counts and the result is null, as it is for an
        // empty list.
        assertNull(sum.averageInt(rows.subList(2, 5), row -> row.value));
        assertNull(sum.average(List.of(), row -> row.value));
    }

    @Test
    void groupFromTextTakesBlankAsDayAndRejectsUnknownGroups() {
        // Blank text means DAY; other names match after trimming and regardless of case, and
        // "year" is rejected.
        assertSame(GroupBy.DAY, GroupBy.fromText(" "));
        assertSame(GroupBy.WEEK, GroupBy.fromText(" Week "));
        assertSame(GroupBy.MONTH, GroupBy.fromText("month"));
        assertThrows(RuntimeException.class, () -> GroupBy.fromText("year"));
    }
}
