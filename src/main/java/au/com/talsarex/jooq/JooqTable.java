/*
 * Builds jOOQ table definitions in code: a table is created with its record class and name, and
 * its columns are registered through the add methods. Each add method returns a TableField that
 * maps a SQL data type to a Java type, in some cases through a converter from TypeConverters.
 * addPrimaryKey defines the UUID id column that JooqRecord reads, the constraint methods collect
 * unique constraints, and relatedOne and relatedMany create the Relation objects that JooqRecord
 * uses to load related rows. Column names are lowercased before the fields are created.
 */
package au.com.talsarex.jooq;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jooq.Binding;
import org.jooq.Constraint;
import org.jooq.Converter;
import org.jooq.DataType;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

public class JooqTable<T extends JooqRecord<T>> extends TableImpl<T> {
    /**
     * Element types that addArray can map; any other class has no entry here.
     */
    private static final Map<Class<?>, DataType<?>> ARRAY_TYPES = new HashMap<>();

    static {
        ARRAY_TYPES.put(String.class, SQLDataType.VARCHAR);
        ARRAY_TYPES.put(Integer.class, SQLDataType.INTEGER);
    }

    private final Class<T> type;
    private final List<Relation<T, ?>> relations = new ArrayList<>();
    private final List<Constraint> constraints = new ArrayList<>();
    /**
     * Both remain null until addPrimaryKey runs, and the relation methods compare against idField.
     */
    private UniqueKey<T> primaryKey;
    private TableField<T, UUID> idField;

    public JooqTable(Class<T> type, String name) {
        super(DSL.name(name));
        this.type = type;
    }

    public Class<? extends T> getRecordType() {
        return type;
    }

    public UniqueKey<T> getPrimaryKey() {
        return primaryKey;
    }

    public TableField<T, UUID> getIDField() {
        return idField;
    }

    public TableField<T, UUID> addPrimaryKey() {
        // The column default calls uuid_generate_v4(), so the database has to provide that
        // function when an insert leaves out the id.
        idField = addField("id", SQLDataType.UUID.nullable(false)
                .defaultValue(DSL.field("uuid_generate_v4()", SQLDataType.UUID)));
        // Built from the same field object, so the primary key covers only the id column.
        primaryKey = Internal.createUniqueKey(this, idField);
        return idField;
    }

    public <J, D> TableField<T, J> addField(String name, DataType<D> type) {
        return addField(name, type, null);
    }

    public TableField<T, UUID> addForeignKey(String name) {
        return addField(name, SQLDataType.UUID, null);
    }

    public TableField<T, Integer> addInteger(String name) {
        return addField(name, SQLDataType.INTEGER, null);
    }

    public TableField<T, String> addString(String name) {
        return addField(name, SQLDataType.VARCHAR, null);
    }

    public TableField<T, Boolean> addBoolean(String name) {
        // The converter turns null into false in both directions, so this column neither writes
        // nor reads null through the field.
        return addField(name, SQLDataType.BOOLEAN, TypeConverters.BOOLEAN);
    }

    public TableField<T, Long> addLong(String name) {
        return addField(name, SQLDataType.BIGINT);
    }

    public TableField<T, Instant> addInstant(String name) {
        // Stored as a timestamp without time zone and converted through java.sql.Timestamp.
        return addField(name, SQLDataType.TIMESTAMP.asConvertedDataType(TypeConverters.TIMESTAMP_TO_INSTANT), null);
    }

    public TableField<T, LocalDateTime> addLocalDateTime(String name) {
        return addField(name, SQLDataType.LOCALDATETIME, null);
    }

    public TableField<T, LocalDate> addLocalDate(String name) {
        return addField(name, SQLDataType.LOCALDATE, null);
    }

    public TableField<T, OffsetDateTime> addOffsetDateTime(String name) {
        return addField(name, SQLDataType.TIMESTAMPWITHTIMEZONE, null);
    }

    public TableField<T, BigDecimal> addCurrency(String name) {
        // Fixed precision 20 and scale 2, so a value such as 12.345 has one more decimal place
        // than the column keeps.
        return addField(name, SQLDataType.DECIMAL(20, 2), null);
    }

    public TableField<T, BigDecimal> addDecimal(String name) {
        return addField(name, SQLDataType.NUMERIC, null);
    }

    public TableField<T, BasicMap> addMap(String name) {
        // The map is stored as JSON text in a VARCHAR column and parsed back through
        // BasicMap.from.
        return addField(name, SQLDataType.VARCHAR, TypeConverters.MAP);
    }

    public <J extends BasicEnum> TableField<T, J> addEnum(String name, Class<J> type) {
        // Stores the enum's integer id; an id with no matching constant reads back as null.
        return addField(name, SQLDataType.INTEGER, TypeConverters.createEnumConverter(type));
    }

    public <J> TableField<T, J> addObject(String name, Class<J> type) {
        // Stored as JSONB through Jackson, so the type must be both readable and writable by
        // Jackson.
        return addField(name, SQLDataType.JSONB, TypeConverters.createObjectConverter(type));
    }

    public <D> TableField<T, List<D>> addArray(String name, Class<D> javaType) {
        // A class other than String or Integer finds no entry, and the next line then throws
        // NullPointerException.
        DataType<D> type = (DataType<D>) ARRAY_TYPES.get(javaType);
        DataType<D[]> arrayType = type.getArrayDataType();
        // Like addField, this lowercases the name and uses no custom binding; a null database
        // array reads back as an empty list.
        return createField(DSL.name(name.toLowerCase()), arrayType, this, null, TypeConverters.createArrayConverter(javaType), (Binding) null);
    }

    public <J, D> TableField<T, J> addField(String name, DataType<D> type, Converter<D, J> converter) {
        // Every typed add method goes through here, so a column's SQL name is always the
        // lowercased form of the given name.
        return createField(DSL.name(name.toLowerCase()), type, this, null, converter, (Binding) null);
    }

    @SafeVarargs
    public final Constraint setNaturalKey(TableField<T, ?>... fields) {
        // The constraint name is built from the table name, so it is the same on every call for
        // this table.
        Constraint natural = DSL.constraint("unique_" + getName() + "_naturalkey").unique(fields);
        constraints.add(natural);
        return natural;
    }

    public void addUniqueConstraint(TableField<T, ?> field) {
        Constraint unique = DSL.constraint("unique_" + getName() + "_" + field.getName()).unique(field);
        constraints.add(unique);
    }

    public List<Constraint> getConstraints() {
        return constraints;
    }

    public <B extends JooqRecord<B>> Relation<T, B> relatedMany(String name, TableField<T, UUID> thisField, TableField<B, UUID> thatField) {
        Relation<T, B> relation = new Relation<>(name, thisField, thatField, Relation.TYPE.MANY);
        // Fields are compared by reference: relations whose local side is the id column are
        // returned but not registered, so getRelations lists only those driven by a foreign key in
        // this table.
        if (thisField != idField) {
            relations.add(relation);
        }
        return relation;
    }

    public <B extends JooqRecord<B>> Relation<T, B> relatedOne(String name, TableField<T, UUID> thisField, TableField<B, UUID> thatField) {
        Relation<T, B> relation = new Relation<>(name, thisField, thatField, Relation.TYPE.ONE);
        if (thisField != idField) {
            relations.add(relation);
        }
        return relation;
    }

    public List<Relation<T, ?>> getRelations() {
        // The view is read-only, whereas getConstraints returns its list as is, so callers can
        // change it.
        return Collections.unmodifiableList(relations);
    }
}
