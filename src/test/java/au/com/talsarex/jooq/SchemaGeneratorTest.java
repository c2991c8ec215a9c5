/*
 * Tests Schema and SchemaGenerator on PostgreSQL. One test checks that adding tables keeps their
 * order and fills BasicEnum's constant cache for their enum columns. The other drops the item
 * table, generates it, removes a column and generates again. It then checks that the column comes
 * back, the stored row survives, a repeat run changes nothing, and the unique and natural key
 * constraints still reject duplicates. The item table is dropped after all tests.
 */
package au.com.talsarex.jooq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.talsarex.jooq.utils.SchemaGenerator;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;
import org.jooq.exception.DataAccessException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class SchemaGeneratorTest {
    private static final DSLContext DSL = TestDatabase.dsl();
    private static final Item.ItemTable T = Item.TABLE;

    /**
     * A one-constant enum used only here, so finding it in the cache shows that adding the table
     * loaded it.
     */
    public static class Level extends BasicEnum {
        public static final Level LOW = new Level(1, "Low");

        Level(Integer id, String name) {
            super(id, name);
        }
    }

    @Test
    void addListsTablesInOrderAndLoadsTheirEnumConstants() throws Exception {
        JooqTable<Item> levels = new JooqTable<>(Item.class, "test_level");
        levels.addEnum("level", Level.class);
        Schema schema = new Schema("test");
        schema.add(T);
        schema.add(levels);

        assertEquals(List.of(T, levels), schema.getTables());
        // Reads BasicEnum's private CACHE map by reflection; it is keyed by class name and holds
        // the constants found as a list.
        java.lang.reflect.Field cache = BasicEnum.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        assertEquals(List.of(Level.LOW), ((Map<?, ?>) cache.get(null)).get(Level.class.getName()));
    }

    @AfterAll
    static void dropTable() {
        DSL.dropTableIfExists(T).execute();
    }

    @Test
    void generateCreatesTablesAddsMissingColumnsAndRepeatsSafely() {
        DSL.dropTableIfExists(T).execute();
        Schema schema = new Schema("test");
        schema.add(T);
        SchemaGenerator generator = new SchemaGenerator(schema, DSL);

        generator.generate();
        Item first = DSL.newRecord(T);
        first.set(T.CODE, "a");
        first.set(T.COUNT, 1);
        first.set(T.DAY, LocalDate.of(2024, 1, 1));
        first.store();
        assertNotNull(first.getID());

        // Dropping the array column mimics a table created before that column existed.
        DSL.alterTable(T).dropColumn(T.TAGS).execute();
        generator.generate();
        // The description taken after the repair is compared with one taken after a further
        // generate, so a second run must not alter columns, defaults or constraints.
        String columns = describe();
        generator.generate();
        assertEquals(columns, describe());
        assertTrue(columns.contains("tags _varchar"), columns);
        // The row stored before the drop is still there, so the table was altered rather than
        // recreated.
        assertEquals(List.of("a"), DSL.select(T.CODE).from(T).fetch(T.CODE));

        Item sameCode = DSL.newRecord(T);
        sameCode.set(T.CODE, "a");
        assertThrows(DataAccessException.class, sameCode::store);
        // The copy keeps count 1 and the day and changes only the code, so only the natural key
        // can reject it.
        Item sameNaturalKey = first.copy();
        sameNaturalKey.set(T.CODE, "b");
        assertThrows(DataAccessException.class, sameNaturalKey::store);
    }

    private static String describe() {
        // Builds one string listing each column's name, type and default in order, then each of
        // the table's constraints by name; {0} is bound to the table name.
        return DSL.resultQuery("select string_agg(column_name || ' ' || udt_name || ' ' || coalesce(column_default, ''), ', ' order by ordinal_position)"
                + " || ' / ' || (select string_agg(conname || ' ' || pg_get_constraintdef(oid), ', ' order by conname) from pg_constraint where conrelid = {0}::regclass)"
                + " from information_schema.columns where table_name = {0}", T.getName()).fetchOne(0, String.class);
    }
}
