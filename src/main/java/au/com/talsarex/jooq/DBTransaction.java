/*
 * Runs units of database work inside a transaction, with the transaction mechanism plugged in
 * through TransactionHandler. Callers pass a DBAction to executeRead or executeWrite, which hand
 * it to the handler together with the shared DSLContext and a read-only flag. The Spring handler
 * runs the action in a new TransactionTemplate transaction. The Quarkus handler uses
 * QuarkusTransaction while a request scope is active and a CDI-provided UserTransaction otherwise.
 * A checked exception thrown by the action reaches the caller wrapped in a RuntimeException.
 */
package au.com.talsarex.jooq;

import io.quarkus.narayana.jta.QuarkusTransaction;

import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.context.spi.Context;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.transaction.Status;
import jakarta.transaction.UserTransaction;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

@RequiredArgsConstructor
public class DBTransaction {
    private final DSLContext dslContext;
    private final TransactionHandler txManager;

    public interface TransactionHandler {
        <T> T handle(boolean readOnly, DSLContext dsl, DBAction<T> action);
    }

    /**
     * Execute the transaction with a Spring transaction manager
     */
    public static class Spring implements TransactionHandler {
        private final PlatformTransactionManager txManager;

        public Spring(PlatformTransactionManager txManager) {
            this.txManager = txManager;
        }

        @Override
        public <T> T handle(boolean readOnly, DSLContext dsl, DBAction<T> action) {
            TransactionTemplate tt = new TransactionTemplate(txManager);
            tt.setReadOnly(readOnly);
            // REQUIRES_NEW suspends any surrounding transaction, so the action commits or rolls
            // back on its own even when it is called inside another transaction.
            tt.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            return tt.execute(status -> {
                try {
                    return action.execute(dsl);
                } catch (Exception e) {
                    // Throwing unchecked from the callback makes the template roll back; a checked
                    // exception could not leave the lambda otherwise.
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * Execute the transaction with a Quarkus transaction manager
     */
    public static class Quarkus implements TransactionHandler {

        @Override
        public <T> T handle(boolean readOnly, DSLContext dsl, DBAction<T> action) {
            // The readOnly flag is not consulted on either Quarkus path.
            if (isInsideHttpRequest()) {
                // Let the Quarkus Transaction Manager handle the transaction
                QuarkusTransaction.begin();
                try {
                    T result = action.execute(dsl);
                    QuarkusTransaction.commit();
                    return result;
                } catch (Exception e) {
                    // Rolls back only while the transaction is still active, so a failed commit
                    // that already ended the transaction does not raise a second error here.
                    if (QuarkusTransaction.isActive()) {
                        QuarkusTransaction.rollback();
                    }
                    throw new RuntimeException(e);
                }
            }

            // Manually manage the transaction
            UserTransaction tx = CDI.current().select(UserTransaction.class).get();
            try {
                tx.begin();
                try {
                    T result = action.execute(dsl);
                    tx.commit();
                    return result;
                } catch (Exception e) {
                    // After a failed commit no transaction may remain associated; rolling back
                    // only when one exists avoids an error from rollback itself.
                    if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                        tx.rollback();
                    }
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                // Also catches the RuntimeException thrown by the inner block, so an action's
                // exception arrives wrapped twice, under this message.
                throw new RuntimeException("Error executing transaction", e);
            }
        }

        private boolean isInsideHttpRequest() {
            try {
                // With no CDI container or no active request context this throws, and the catch
                // treats that as not being inside a request.
                Context requestContext = CDI.current().getBeanManager().getContext(RequestScoped.class);
                return requestContext.isActive();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Both entry points share the same DSLContext and differ only in the read-only flag passed to
     * the handler.
     */
    public <T> T executeRead(DBAction<T> action) {
        return txManager.handle(true, dslContext, action);
    }

    public <T> T executeWrite(DBAction<T> action) {
        return txManager.handle(false, dslContext, action);
    }

    public interface DBAction<T> {
        /**
         * May throw checked exceptions; each handler wraps them before they reach the caller.
         */
        T execute(DSLContext dsl) throws Exception;
    }
}
