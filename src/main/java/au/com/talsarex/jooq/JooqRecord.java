/*
 * Serves as the base class for jOOQ updatable records of a JooqTable, adding access to the UUID id
 * and a per-record cache of related records. fetchMany and fetchOne query the table on the far
 * side of a Relation, matching its field against this record's own value, and store the result so
 * that later calls reuse it. setRelated puts records into the same cache directly, so the next
 * fetch for that relation returns them without a query.
 */
package au.com.talsarex.jooq;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jooq.Result;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The self-referential type parameter lets setID return the concrete record subclass for chaining.
 */
public class JooqRecord<T extends JooqRecord<T>> extends UpdatableRecordImpl<T> {
    /**
     * Per-instance cache of loaded related records keyed by relation; transient, so it is not
     * serialized along with the record and starts empty again when the record is read back.
     */
    private transient Map<Relation<T, ?>, Object> related = new ConcurrentHashMap<>(0);

    public JooqRecord(JooqTable<T> table) {
        super(table);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Transient fields come back null after deserialisation, so the cache is recreated here;
        // without this the fetch methods would hit a null map.
        related = new ConcurrentHashMap<>(0);
    }

    public final UUID getID() {
        // Needs the table to have called addPrimaryKey; until then the id field is null.
        return get(getJooqTable().getIDField());
    }

    public T setID(UUID uuid) {
        set(getJooqTable().getIDField(), uuid);
        return (T) this;
    }

    public JooqTable<T> getJooqTable() {
        return (JooqTable<T>) super.getTable();
    }

    protected <R extends JooqRecord<R>> Result<R> fetchMany(Relation<T, R> relation) {
        // Once cached, the result is not refreshed when this record's key or the related rows
        // change, until setRelated replaces it. The query needs the record to be attached to a
        // configuration.
        return (Result<R>) related.computeIfAbsent(relation, key -> {
            return configuration().dsl().selectFrom(relation.getThatField().getTable())
                    .where(relation.getThatField().eq(get(relation.getThisField())))
                    .fetch();
        });
    }

    protected <R extends JooqRecord<R>> R fetchOne(Relation<T, R> relation) {
        return (R) related.computeIfAbsent(relation, key -> {
            UUID foreignKey = get(relation.getThisField());
            // computeIfAbsent stores nothing when the function returns null, so a null foreign key
            // or a missing row is checked again on every call.
            if (foreignKey == null) {
                return null;
            }
            return configuration().dsl().selectFrom(relation.getThatField().getTable())
                    .where(relation.getThatField().eq(foreignKey))
                    .fetchOne();
        });
    }

    protected <R extends JooqRecord<R>> void setRelated(Relation<T, R> relation, R record) {
        // Replaces any cached entry for the relation; the List overload below shares the same
        // cache.
        related.put(relation, record);
    }

    protected <R extends JooqRecord<R>> void setRelated(Relation<T, R> relation, List<R> records) {
        related.put(relation, records);
    }
}
