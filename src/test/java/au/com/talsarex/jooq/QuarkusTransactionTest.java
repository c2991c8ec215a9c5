/*
 * Runs the shared commit-and-rollback checks of DBTransactionTest with DBTransaction.Quarkus, on
 * the data source Quarkus injects. The checks run once while the request scope is active and once
 * after it has been ended. The two paths wrap the action's exception a different number of times,
 * which the helper's wraps argument checks.
 */
package au.com.talsarex.jooq;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.talsarex.jooq.utils.SchemaGenerator;

import io.quarkus.arc.Arc;
import io.quarkus.test.junit.QuarkusTest;

import jakarta.inject.Inject;

import java.util.UUID;

import javax.sql.DataSource;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.Test;

@QuarkusTest
class QuarkusTransactionTest {
    private static final Item.ItemTable T = Item.TABLE;
    private static final String RUN = UUID.randomUUID().toString();

    @Inject
    DataSource dataSource;

    @Test
    void writesCommitAndFailuresRollBackInsideAndOutsideARequestScope() {
        // Uses the injected data source instead of TestDatabase's, and creates the item table
        // itself before any write.
        DSLContext dsl = DSL.using(dataSource, SQLDialect.POSTGRES);
        Schema schema = new Schema("test");
        schema.add(T);
        new SchemaGenerator(schema, dsl).generate();
        DBTransaction transaction = new DBTransaction(dsl, new DBTransaction.Quarkus());
        try {
            assertTrue(Arc.container().requestContext().isActive());
            // QuarkusTransaction wraps the action's exception once.
            DBTransactionTest.writeCommitsAndFailureRollsBack(dsl, transaction, RUN + "request", 1);

            // Ending the request scope sends the following writes down the other transaction path.
            Arc.container().requestContext().terminate();
            assertFalse(Arc.container().requestContext().isActive());
            // The UserTransaction path wraps it twice.
            DBTransactionTest.writeCommitsAndFailureRollsBack(dsl, transaction, RUN + "plain", 2);
        } finally {
            // Cleanup runs even when an assertion fails, and both codes used above share the RUN
            // prefix.
            dsl.deleteFrom(T).where(T.CODE.startsWith(RUN)).execute();
        }
    }
}
