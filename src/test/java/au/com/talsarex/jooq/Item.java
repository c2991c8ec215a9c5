/*
 * Defines the test_item table, giving each column of ItemTable its own Java type, together with
 * the record class for its rows. TABLE is built once and shared by every test that uses Item. The
 * constructor ties each Item record to that shared table.
 */
package au.com.talsarex.jooq;

import au.com.talsarex.jooq.example.Example.Status;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.jooq.TableField;

/**
 * A test table with one column of each kind JooqTable offers.
 */
public class Item extends JooqRecord<Item> {
    public static final ItemTable TABLE = new ItemTable();

    public record Details(String colour, int size) {
    }

    public static class ItemTable extends JooqTable<Item> {
        /**
         * addPrimaryKey takes no name, and its UUID value is filled in by store, as JooqTableTest
         * checks with getID.
         */
        public final TableField<Item, UUID> ID = addPrimaryKey();
        public final TableField<Item, String> CODE = addString("code");
        public final TableField<Item, Integer> COUNT = addInteger("count");
        public final TableField<Item, Long> TOTAL = addLong("total");
        public final TableField<Item, Boolean> ACTIVE = addBoolean("active");
        public final TableField<Item, Instant> CREATED = addInstant("createdAt");
        public final TableField<Item, LocalDate> DAY = addLocalDate("day");
        public final TableField<Item, LocalDateTime> LOCAL_TIME = addLocalDateTime("localTime");
        public final TableField<Item, OffsetDateTime> OFFSET_TIME = addOffsetDateTime("offsetTime");
        public final TableField<Item, BigDecimal> PRICE = addCurrency("price");
        public final TableField<Item, BigDecimal> RATE = addDecimal("rate");
        public final TableField<Item, BasicMap> DATA = addMap("data");
        public final TableField<Item, Status> STATUS = addEnum("status", Status.class);
        public final TableField<Item, Details> DETAILS = addObject("details", Details.class);
        /**
         * List columns take their element class; SchemaGeneratorTest finds tags stored as a
         * PostgreSQL _varchar array.
         */
        public final TableField<Item, List<String>> TAGS = addArray("tags", String.class);
        public final TableField<Item, List<Integer>> NUMBERS = addArray("numbers", Integer.class);

        ItemTable() {
            super(Item.class, "test_item");
            // Two rows may not share a code, which SchemaGeneratorTest relies on to see a second
            // store fail.
            addUniqueConstraint(CODE);
            // Count and day together form the natural key, so a row repeating both cannot be
            // stored even under a new code.
            setNaturalKey(COUNT, DAY);
        }
    }

    public Item() {
        super(TABLE);
    }
}
