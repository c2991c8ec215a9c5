package au.com.talsarex.jooq;

import javax.sql.DataSource;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;

/**
 * The PostgreSQL that tests and the example use, from DB_URL, DB_USER and DB_PASSWORD.
 */
public final class TestDatabase {
    public static final DataSource DATA_SOURCE = new DriverManagerDataSource(
            setting("DB_URL", "jdbc:postgresql://localhost:5432/postgres"),
            setting("DB_USER", "postgres"),
            setting("DB_PASSWORD", "postgres"));

    private TestDatabase() {
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? defaultValue : value;
    }

    /**
     * Runs its queries in the Spring transaction of DATA_SOURCE when there is one.
     */
    public static DSLContext dsl() {
        return DSL.using(new TransactionAwareDataSourceProxy(DATA_SOURCE), SQLDialect.POSTGRES);
    }
}
