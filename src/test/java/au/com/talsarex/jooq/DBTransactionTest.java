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
    private static final String RUN = UUID.randomUUID().toString();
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

    private static int insert(DSLContext dsl, String code) {
        return dsl.insertInto(T).set(T.CODE, RUN + code).execute();
    }

    private static int count(String code) {
        return DSL.fetchCount(T, T.CODE.eq(RUN + code));
    }

    @Test
    void springWriteCommitsOrRollsBackAndReadReturnsTheResult() {
        assertEquals(Integer.valueOf(1), transaction.executeWrite(dsl -> insert(dsl, "kept")));
        assertEquals(1, count("kept"));

        Exception failure = new Exception("fails after the write");
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> transaction.executeWrite(dsl -> {
            insert(dsl, "undone");
            throw failure;
        }));
        assertSame(failure, thrown.getCause());
        assertEquals(0, count("undone"));

        assertEquals(Integer.valueOf(1), transaction.executeRead(dsl -> dsl.fetchCount(T, T.CODE.eq(RUN + "kept"))));
    }
}
