/*
 * Checks JooqTable and JooqRecord against a live PostgreSQL database. It stores a record holding
 * every column kind and reads it back, checks how unset boolean and map columns read, and follows
 * the relations between the example Customer and Invoice tables. All three tables are created
 * before any test. Afterwards, rows carrying this run's random prefix are deleted, since both the
 * item codes and the customer email hold it. readItem fetches one item by primary key for the
 * comparisons.
 */
package au.com.talsarex.jooq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.talsarex.jooq.example.Example.Customer;
import au.com.talsarex.jooq.example.Example.Invoice;
import au.com.talsarex.jooq.example.Example.Status;
import au.com.talsarex.jooq.utils.SchemaGenerator;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JooqTableTest {
    private static final DSLContext DSL = TestDatabase.dsl();
    private static final Item.ItemTable T = Item.TABLE;
    private static final String RUN = UUID.randomUUID().toString();

    @BeforeAll
    static void createTables() {
        Schema schema = new Schema("test");
        schema.add(T);
        schema.add(Customer.TABLE);
        schema.add(Invoice.TABLE);
        new SchemaGenerator(schema, DSL).generate();
    }

    @AfterAll
    static void deleteRows() {
        DSL.deleteFrom(T).where(T.CODE.startsWith(RUN)).execute();
        DSL.deleteFrom(Customer.TABLE).where(Customer.TABLE.EMAIL.eq(RUN)).execute();
    }

    private static Item readItem(UUID id) {
        return DSL.selectFrom(T).where(T.ID.eq(id)).fetchOne();
    }

    @Test
    void storedRecordGetsItsIdAndReadsBackEveryColumnKind() {
        Item item = DSL.newRecord(T);
        item.set(T.CODE, RUN + "-all");
        item.set(T.COUNT, 7);
        // Above the int range, so the long column must keep all 64 bits.
        item.set(T.TOTAL, 5_000_000_000L);
        item.set(T.ACTIVE, true);
        // The milliseconds part means the equality check below also proves the time keeps
        // sub-second precision.
        item.set(T.CREATED, Instant.parse("2024-03-01T10:15:30.123Z"));
        item.set(T.DAY, LocalDate.of(2024, 2, 29));
        item.set(T.LOCAL_TIME, LocalDateTime.of(2024, 3, 1, 23, 59, 58));
        item.set(T.OFFSET_TIME, OffsetDateTime.of(2024, 3, 1, 8, 0, 0, 0, ZoneOffset.UTC));
        item.set(T.PRICE, new BigDecimal("19.95"));
        item.set(T.RATE, new BigDecimal("0.125"));
        item.set(T.DATA, new BasicMap().set("colour", "red").set("count", 3));
        item.set(T.STATUS, Status.PAID);
        item.set(T.DETAILS, new Item.Details("blue", 42));
        item.set(T.TAGS, List.of("a", "b"));
        item.set(T.NUMBERS, List.of(1, 2, 3));
        item.store();

        assertNotNull(item.getID());
        Item read = readItem(item.getID());
        // Compares every field of the table by value, naming the field in any failure message.
        for (Field<?> field : T.fields()) {
            assertEquals(item.get(field), read.get(field), field.getName());
        }
        // Coercing the enum column to Integer reads the raw stored value, which must be PAID's id.
        assertEquals(Status.PAID.getId(), DSL.select(T.STATUS.coerce(Integer.class)).from(T).where(T.ID.eq(item.getID())).fetchOne(0));
    }

    @Test
    void nullBooleanReadsFalseAndNullMapReadsEmpty() {
        Item item = DSL.newRecord(T);
        item.set(T.CODE, RUN + "-nulls");
        item.store();

        Item read = readItem(item.getID());
        // Nothing was set for ACTIVE or DATA, yet reading them gives false and an empty map rather
        // than null.
        assertFalse(read.get(T.ACTIVE));
        assertTrue(read.get(T.DATA).isEmpty());
    }

    @Test
    void relationsLoadFromTheDatabaseAndAreCachedPerRecord() {
        Customer customer = DSL.newRecord(Customer.TABLE);
        customer.set(Customer.TABLE.EMAIL, RUN);
        customer.store();
        // The two invoices need distinct numbers, since customer id and number form their natural
        // key.
        Set<UUID> invoiceIDs = Set.of(storeInvoice(customer, "1"), storeInvoice(customer, "2"));

        Invoice invoice = DSL.selectFrom(Invoice.TABLE).where(Invoice.TABLE.ID.in(invoiceIDs)).limit(1).fetchOne();
        // relatedOne follows the invoice's CUSTOMER_ID to the customer row.
        assertEquals(customer.getID(), invoice.getCustomer().getID());

        Customer read = DSL.selectFrom(Customer.TABLE).where(Customer.TABLE.ID.eq(customer.getID())).fetchOne();
        List<Invoice> invoices = read.getInvoices();
        assertEquals(invoiceIDs, invoices.stream().map(JooqRecord::getID).collect(Collectors.toSet()));
        // The invoices are deleted in the database, yet the next call returns the very same list,
        // so getInvoices keeps its first result in the record instead of querying again.
        DSL.deleteFrom(Invoice.TABLE).where(Invoice.TABLE.CUSTOMER_ID.eq(customer.getID())).execute();
        assertSame(invoices, read.getInvoices());

        Customer other = DSL.newRecord(Customer.TABLE);
        // setRelated puts an unsaved customer in the invoice's cache; after detach the getter
        // still returns it, so the cached value is used without a database.
        invoice.setRelated(Invoice.CUSTOMER, other);
        invoice.detach();
        assertSame(other, invoice.getCustomer());

        // A new invoice with no customer id gives null.
        assertNull(DSL.newRecord(Invoice.TABLE).getCustomer());
        // Only relations declared with relatedOne are listed, so Customer's relatedMany leaves its
        // list empty.
        assertEquals(List.of(Invoice.CUSTOMER), Invoice.TABLE.getRelations());
        assertEquals(List.of(), Customer.TABLE.getRelations());
    }

    /**
     * Stores one invoice for the customer and returns its generated id.
     */
    private static UUID storeInvoice(Customer customer, String number) {
        Invoice invoice = DSL.newRecord(Invoice.TABLE);
        invoice.set(Invoice.TABLE.CUSTOMER_ID, customer.getID());
        invoice.set(Invoice.TABLE.NUMBER, number);
        invoice.store();
        return invoice.getID();
    }
}
