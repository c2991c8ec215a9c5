/*
 * Rolls dated rows up into one summary row per day, Monday-started week or month. process first
 * rewrites each row's date to the start of its period through the setter. It then takes the
 * earliest and latest clipped dates and lists every period start between them with
 * GroupBy.iterator. Each period's rows go to the subclass's collect, including periods that have
 * no rows. Subclasses can use average and averageInt inside collect to combine integer metrics.
 */
package au.com.talsarex.jooq.utils;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

/**
 * -- Clip each row's date to the group, find the min and max and create an iterator based on group type
 * -- Then join the grouped rows onto the iterator and
 * collect each group using the subclass's collect function
 * @param <T> DTO
 */
public abstract class DataProcessor<T> {
    
    /**
     * Each strategy pairs clip, which maps a date to the start of its period, with iterator, which
     * steps one period at a time from start to end inclusive. iterator only lands on period starts
     * when start is already clipped.
     */
    public static abstract class GroupBy {
        
        public static final GroupBy MONTH = new GroupBy() {
            public LocalDate clip(LocalDate date) {
                return date.withDayOfMonth(1);
            }
    
            public List<LocalDate> iterator(LocalDate start, LocalDate end) {
                List<LocalDate> dates = new ArrayList<>();
                // The loop includes end, so when start and end fall in the same month the list
                // holds exactly one entry.
                while (start.isBefore(end) || start.equals(end)) {
                    dates.add(start);
                    start = start.plusMonths(1);
                }
                return dates;
            }
        };
    
        public static final GroupBy WEEK = new GroupBy() {
            public LocalDate clip(LocalDate date) {
                DayOfWeek dow = date.getDayOfWeek();
                if (dow.equals(DayOfWeek.MONDAY)) {
                    return date;
                }
                // getValue runs from Monday=1 to Sunday=7, so a Thursday (4) moves back 3 days to
                // its Monday.
                return date.minusDays(dow.getValue()-1);
            }
    
    
            public List<LocalDate> iterator(LocalDate start, LocalDate end) {
                List<LocalDate> dates = new ArrayList<>();
                while (start.isBefore(end) || start.equals(end)) {
                    dates.add(start);
                    start = start.plusWeeks(1);
                }
                return dates;
            }
        };
    
        public static final GroupBy DAY = new GroupBy() {
            public LocalDate clip(LocalDate date) {
                return date;
            }
    
    
            public List<LocalDate> iterator(LocalDate start, LocalDate end) {
                List<LocalDate> dates = new ArrayList<>();
                while (start.isBefore(end) || start.equals(end)) {
                    dates.add(start);
                    start = start.plusDays(1);
                }
                return dates;
            }
        };
        
        
        public abstract List<LocalDate> iterator(LocalDate start, LocalDate end);
        public abstract LocalDate clip(LocalDate date);
    
    
        /**
         * Null, empty or blank text selects DAY. Other text is lower-cased and trimmed before
         * matching, so " Week " gives WEEK, and anything else throws.
         */
        public static GroupBy fromText(String group) {
            if (!StringUtils.hasText(group)) {
                return DAY;
            }
            group = group.toLowerCase().trim();
            if (group.equals("day")) {
                return DAY;
            }
            if (group.equals("week")) {
                return WEEK;
            }
            if (group.equals("month")) {
                return MONTH;
            }
            throw new RuntimeException("Unknown group '" + group + "'");
        }
    }
    
    private final Function<T, LocalDate> getter;
    private final BiConsumer<T, LocalDate> setter;
    /**
     * Earliest and latest clipped dates from the most recent process call, overwritten on each
     * call.
     */
    LocalDate min;
    LocalDate max;
    
    protected DataProcessor(Function<T, LocalDate> getter, BiConsumer<T, LocalDate> setter) {
        this.getter = getter;
        this.setter = setter;
    }
    
    /**
     * Collect the passed in metrics for one period into one summary row.
     * @param rows List of rows for the period, or null if there are none
     * @param day calculated day the DTO represents
     * @return a summarised object
     */
    protected abstract T collect(List<T> rows, LocalDate day);

    /**
     * Truncates the average toward zero, so 4.5 becomes 4, and passes null through.
     */
    public Integer averageInt(List<T> rows, Function<T, Integer> getter) {
        BigDecimal average = average(rows, getter);
        return average == null ? null : average.intValue();
    }

    /**
     * Averages only values that are non-null and greater than zero, and returns null when rows are
     * null or empty or no value qualifies. For 3, 0, null and 6, the values kept are 3 and 6,
     * giving 9 / 2 = 4.5.
     */
    public BigDecimal average(List<T> rows, Function<T, Integer> getter) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        List<Integer> values = rows.stream().map(getter).filter(Objects::nonNull).filter(value -> value > 0).toList();
        if (values.isEmpty()) {
            return null;
        }
        Integer total = values.stream().reduce(Integer::sum).orElse(0);
        return BigDecimal.valueOf(total.doubleValue() / values.size());
    }
    
    public List<T> process(List<T> rows, GroupBy group) {
    
        // Returns early because the min and max below call get on an Optional that would be empty
        // with no rows.
        if (rows.isEmpty()) {
            return new ArrayList<>();
        }
    
        // Mutates the caller's rows in place: each row's date becomes its period start, which the
        // min, max and grouping below all rely on.
        rows.forEach(row -> {
            LocalDate day = getter.apply(row);
            day = group.clip(day);
            setter.accept(row, day);
        });
        
        min = rows.stream().map(getter).min(LocalDate::compareTo).get();
        max = rows.stream().map(getter).max(LocalDate::compareTo).get();
        
        Map<LocalDate, T> summaries = new HashMap<>();
        // Every period between min and max inclusive gets an entry, so gaps in the data still
        // produce a summary.
        List<LocalDate> dates = group.iterator(min, max);
    
        Map<LocalDate, List<T>> groups = rows.stream().collect(Collectors.groupingBy(getter));
    
        dates.forEach(day -> {
            // This is null for periods with no rows, which collect must accept.
            List<T> metrics = groups.get(day);
            T summarised = collect(metrics, day);
            summaries.put(day, summarised);
        });
    
        // HashMap values come in no set order, so the summaries are sorted by the date the getter
        // reads from each collected row.
        return summaries.values().stream().sorted(Comparator.comparing(getter)).toList();
    }
}
