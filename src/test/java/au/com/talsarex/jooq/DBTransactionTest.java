/*
 * Tests DBTransaction with a Spring DataSourceTransactionManager on the PostgreSQL database from
 * TestDatabase. The item table is created once before the tests, and rows whose code starts with
 * this run's random prefix are deleted after them. The static helper is also called from
 * QuarkusTransactionTest, so its checks must hold for both kinds of transaction.
 */
package au.com.talsarex.jooq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import au.com.talsarex.jooq.utils.SchemaGenerator;

import java.util.UUID;

import org.jooq.DSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

class DBTransactionTest {
    private static final DSLContext DSL = TestDatabase.dsl();
    private static final Item.ItemTable T = Item.TABLE;
    /**
     * Random prefix for every code this run writes, so its rows can be found and deleted without
     * touching rows from other runs.
     */
    private static final String RUN = UUID.randomUUID().toString();
    /**
     * The manager wraps the same DATA_SOURCE that TestDatabase.dsl proxies, so queries made
     * through DSL join its transactions.
     */
    private final DBTransaction transaction = new DBTransaction(DSL,
            new DBTransaction.Spring(new DataSourceTransactionManager(TestDatabase.DATA_SOURCE)));

    @BeforeAll
    static void createTable() {
        Schema schema = new Schema("test");
        schema.add(T);
        new SchemaGenerator(schema, DSL).generate();
    }

    @AfterAll
    static void deleteRows() {
        DSL.deleteFrom(T).where(T.CODE.startsWith(RUN)).execute();
    }

    @Test
    void springWriteCommitsOrRollsBackAndReadReturnsTheResult() {
        writeCommitsAndFailureRollsBack(DSL, transaction, RUN, 1);
        // executeRead hands back the action's result, here the count of the one row committed
        // under RUN.
        assertEquals(Integer.valueOf(1), transaction.executeRead(dsl -> dsl.fetchCount(T, T.CODE.eq(RUN))));
    }

    /**
     * A write commits; a write whose action then throws is rolled back, and the exception reaches
     * the caller inside the given number of wrappers.
     */
    static void writeCommitsAndFailureRollsBack(DSLContext dsl, DBTransaction transaction, String code, int wraps) {
        assertEquals(Integer.valueOf(1), transaction.executeWrite(db -> db.insertInto(T).set(T.CODE, code).execute()));
        assertEquals(1, dsl.fetchCount(T, T.CODE.eq(code)));

        Exception failure = new Exception("fails after the write");
        // The row inserted before the throw must not survive once the transaction rolls back.
        Throwable thrown = assertThrows(RuntimeException.class, () -> transaction.executeWrite(db -> {
            db.insertInto(T).set(T.CODE, code + "-undone").execute();
            throw failure;
        }));
        // Peels off the given number of causes; with wraps of 1, thrown.getCause() must be the
        // original exception itself.
        for (int i = 0; i < wraps; i++) {
            thrown = thrown.getCause();
        }
        assertSame(failure, thrown);
        // Zero rows for the "-undone" code shows that the insert made before the throw was rolled
        // back.
        assertEquals(0, dsl.fetchCount(T, T.CODE.eq(code + "-undone")));
    }
}
