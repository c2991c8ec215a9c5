/*
 * Its types are shared with the other tests, so changing a column or constant here changes what
 * those tests see. Customer and Invoice each hold their table as TABLE and declare a relation over
 * it: one-to-many from customer to invoices, many-to-one back. main first generates the schema,
 * then writes inside executeWrite, and the customer ID returned from that write drives the later
 * executeRead.
 */
package au.com.talsarex.jooq.example;

import au.com.talsarex.jooq.BasicEnum;
import au.com.talsarex.jooq.DBTransaction;
import au.com.talsarex.jooq.JooqRecord;
import au.com.talsarex.jooq.JooqTable;
import au.com.talsarex.jooq.Relation;
import au.com.talsarex.jooq.Schema;
import au.com.talsarex.jooq.TestDatabase;
import au.com.talsarex.jooq.utils.SchemaGenerator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

import org.jooq.DSLContext;
import org.jooq.Result;
import org.jooq.TableField;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Defines two related tables, creates them in PostgreSQL, stores a customer with two invoices
 * and reads them back with their relations.
 */
public class Example {

    /**
     * The constants are public static fields of the subclass, where BasicEnum's find methods
     * locate them; the column stores each constant's id.
     */
    public static class Status extends BasicEnum {
        public static final Status OPEN = new Status(1, "Open");
        public static final Status PAID = new Status(2, "Paid");

        /**
         * Private, so OPEN and PAID are the only instances.
         */
        private Status(Integer id, String name) {
            super(id, name);
        }
    }

    public static class CustomerTable extends JooqTable<Customer> {
        public final TableField<Customer, UUID> ID = addPrimaryKey();
        public final TableField<Customer, String> NAME = addString("name");
        public final TableField<Customer, String> EMAIL = addString("email");

        CustomerTable() {
            super(Customer.class, "example_customer");
            // No two customers may share an email, which is why the tests use their run prefix as
            // the email.
            addUniqueConstraint(EMAIL);
        }
    }

    public static class InvoiceTable extends JooqTable<Invoice> {
        public final TableField<Invoice, UUID> ID = addPrimaryKey();
        /**
         * A UUID column holding the id of the customer the invoice belongs to.
         */
        public final TableField<Invoice, UUID> CUSTOMER_ID = addForeignKey("customerId");
        public final TableField<Invoice, String> NUMBER = addString("number");
        public final TableField<Invoice, BigDecimal> TOTAL = addCurrency("total");
        public final TableField<Invoice, LocalDate> ISSUED = addLocalDate("issued");
        public final TableField<Invoice, Status> STATUS = addEnum("status", Status.class);

        InvoiceTable() {
            super(Invoice.class, "example_invoice");
            // An invoice number can repeat across customers but not within one customer.
            setNaturalKey(CUSTOMER_ID, NUMBER);
        }
    }

    public static class Customer extends JooqRecord<Customer> {
        public static final CustomerTable TABLE = new CustomerTable();
        /**
         * Matches a customer's ID against each invoice's CUSTOMER_ID; fetchMany returns all
         * matches and, as JooqTableTest shows, keeps them in the record for later calls.
         */
        public static final Relation<Customer, Invoice> INVOICES = TABLE.relatedMany("invoices", TABLE.ID, Invoice.TABLE.CUSTOMER_ID);

        public Customer() {
            super(TABLE);
        }

        public Result<Invoice> getInvoices() {
            return fetchMany(INVOICES);
        }
    }

    public static class Invoice extends JooqRecord<Invoice> {
        public static final InvoiceTable TABLE = new InvoiceTable();
        /**
         * Follows the invoice's CUSTOMER_ID to the single customer with that ID.
         */
        public static final Relation<Invoice, Customer> CUSTOMER = TABLE.relatedOne("customer", TABLE.CUSTOMER_ID, Customer.TABLE.ID);

        public Invoice() {
            super(TABLE);
        }

        public Customer getCustomer() {
            return fetchOne(CUSTOMER);
        }
    }

    public static void main(String[] args) {
        DSLContext dsl = TestDatabase.dsl();
        // Writes go through a Spring transaction manager on the same data source that the DSL
        // proxies.
        DBTransaction transaction = new DBTransaction(dsl,
                new DBTransaction.Spring(new DataSourceTransactionManager(TestDatabase.DATA_SOURCE)));

        Schema schema = new Schema("example");
        schema.add(Customer.TABLE);
        schema.add(Invoice.TABLE);
        // Creates or updates both tables before any data is written.
        new SchemaGenerator(schema, dsl).generate();

        UUID customerID = transaction.executeWrite(db -> {
            // Invoices are deleted first since they refer to customers, so running main again
            // starts from empty tables.
            db.deleteFrom(Invoice.TABLE).execute();
            db.deleteFrom(Customer.TABLE).execute();
            Customer customer = db.newRecord(Customer.TABLE);
            customer.set(Customer.TABLE.NAME, "Ann Smith");
            customer.set(Customer.TABLE.EMAIL, "ann@example.com");
            customer.store();
            storeInvoice(db, customer, "INV-1", "120.50", Status.PAID);
            storeInvoice(db, customer, "INV-2", "80.00", Status.OPEN);
            // The ID assigned by store becomes the transaction's result and is used by the read
            // below.
            return customer.getID();
        });

        transaction.executeRead(db -> {
            Customer customer = db.selectFrom(Customer.TABLE).where(Customer.TABLE.ID.eq(customerID)).fetchOne();
            System.out.println("Customer " + customer.get(Customer.TABLE.NAME) + " <" + customer.get(Customer.TABLE.EMAIL) + "> " + customer.getID());
            // sortAsc orders the fetched invoices by number, and each getCustomer call follows the
            // relation back to the customer.
            for (Invoice invoice : customer.getInvoices().sortAsc(Invoice.TABLE.NUMBER)) {
                System.out.println("  invoice " + invoice.get(Invoice.TABLE.NUMBER) + " " + invoice.get(Invoice.TABLE.TOTAL)
                        + " " + invoice.get(Invoice.TABLE.STATUS).getName() + " issued " + invoice.get(Invoice.TABLE.ISSUED)
                        + ", customer " + invoice.getCustomer().get(Customer.TABLE.NAME));
            }
            // executeRead expects a result, so null is returned since this work only prints.
            return null;
        });
    }

    /**
     * Stores one invoice for the customer, parsing the total exactly as a BigDecimal and dating it
     * today.
     */
    private static void storeInvoice(DSLContext db, Customer customer, String number, String total, Status status) {
        Invoice invoice = db.newRecord(Invoice.TABLE);
        invoice.set(Invoice.TABLE.CUSTOMER_ID, customer.getID());
        invoice.set(Invoice.TABLE.NUMBER, number);
        invoice.set(Invoice.TABLE.TOTAL, new BigDecimal(total));
        invoice.set(Invoice.TABLE.ISSUED, LocalDate.now());
        invoice.set(Invoice.TABLE.STATUS, status);
        invoice.store();
    }
}
