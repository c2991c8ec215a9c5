/*
 * Brings a database into line with the tables described by a Schema, creating tables or adding
 * columns and constraints but never dropping anything. generate reads the live table metadata and
 * the names of existing unique constraints once. Then, for each schema table, it either creates
 * the table or adds the columns it lacks, and finally adds any of its constraints whose name is
 * not yet present. Identity columns get a UUID-generating default chosen by dialect, so identity
 * columns are handled only on PostgreSQL and H2.
 */
package au.com.talsarex.jooq.utils;

import au.com.talsarex.jooq.JooqTable;
import au.com.talsarex.jooq.Schema;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jooq.CreateTableElementListStep;
import org.jooq.DSLContext;
import org.jooq.DataType;
import org.jooq.Field;
import org.jooq.Meta;
import org.jooq.SQLDialect;
import org.jooq.Table;
import org.jooq.impl.DSL;

@Slf4j
public class SchemaGenerator {
    
    private final Schema  schema;
    private final DSLContext dsl;
    
    public SchemaGenerator(Schema schema, DSLContext dsl) {
        this.schema = schema;
        this.dsl = dsl;
    }
    
    public void generate() {
        log.info("Checking schema: {}", schema.getName());
        if (dsl.dialect().equals(SQLDialect.POSTGRES)) {
            // Needed for uuid_generate_v4()
            dsl.execute("CREATE EXTENSION IF NOT EXISTS \"uuid-ossp\";");
        }
        Meta meta = dsl.meta();
        List<Table<?>> currentTables = meta.getTables();
        // Fetched once before the loop, so constraints added for one table are not in this list
        // for later tables.
        List<String> existingConstraints = getExistingConstraints();
        
        for (JooqTable<?> table: schema.getTables()) {
    
            log.debug("Checking table: {}", table);
    
            // Table names are matched ignoring case, and the first match wins.
            Optional<Table<?>> existingTable = currentTables.stream().filter(current -> current.getName().equalsIgnoreCase(table.getName())).findFirst();
            
            if (existingTable.isPresent()) {
                log.debug("Table exists, checking structure");
                checkColumns(table, existingTable.get());
            } else {
                log.debug("Table not found, creating");
                createTable(table);
            }
            checkConstraints(table, existingConstraints);
        }
    }
    
    private List<String> getExistingConstraints() {
        // Only UNIQUE constraints in the public schema are listed, so no other constraint is ever
        // treated as existing by checkConstraints.
        return dsl.resultQuery("select constraint_name from information_schema.table_constraints where constraint_schema = 'public' and constraint_type = 'UNIQUE'").fetch(0, String.class);
    }
    
    private void createTable(JooqTable<?> table) {
        
        log.debug("Creating table '{}'", table.getName());
        CreateTableElementListStep create = dsl.createTable(table);
    
        for (Field<?> field : table.fields()) {
    
            // Identity and array columns need a dialect specific definition
            create.columns(createColumn(field));
        }
        // The primary key is the table's ID field, whose identity default is prepared in
        // createColumn.
        create.constraint(DSL.constraint().primaryKey(table.getIDField()));
        create.execute();
    }
    
    private void checkColumns(JooqTable<?> table, Table<?> tableMeta) {
        
        // Lower-cased so a column is recognised whatever case the database reports it in.
        List<String> existingColumns = tableMeta
                .fieldStream()
                .map(field -> field.getName().toLowerCase())
                .collect(Collectors.toList());
    
        // Only missing columns are added; existing columns are left as they are even if their
        // definition differs.
        table.fieldStream().forEach(field -> {
            if (!existingColumns.contains(field.getName().toLowerCase())) {
                log.debug("Adding field {}.{}", table.getName(), field.getName());
                dsl.alterTable(tableMeta).addColumn(createColumn(field)).execute();
            }
        });
    }

    private Field<?> createColumn(Field<?> field) {
    
        DataType<?> dataType = field.getDataType();
        
        // Identity columns are treated as UUID keys with a default from the dialect's UUID
        // function. On PostgreSQL this is uuid_generate_v4(), from the extension enabled in
        // generate; on H2 it is random_uuid(). Any other dialect throws.
        if (field.getDataType().identity()) {
        
            Field<UUID> pkField = (Field<UUID>)field;
        
            if (dsl.dialect().equals(SQLDialect.POSTGRES)) {
                pkField.getDataType().defaultValue(DSL.field("uuid_generate_v4()", UUID.class));
            } else if (dsl.dialect().equals(SQLDialect.H2)) {
                pkField.getDataType().defaultValue(DSL.field("random_uuid()", UUID.class));
            } else {
                throw new RuntimeException("Cant handle dialect " + dsl.dialect().getName());
            }
            return pkField;
            
        } else if (dataType.isArray()) {
        
            // Array columns are rebuilt from just the field name and its SQL data type.
            return DSL.field(DSL.name(field.getName()), dataType.getSQLDataType());
        } else {
            return field;
        }
    }
    
    private void checkConstraints(JooqTable<?> table, List<String> existingConstraints) {
        
        table.getConstraints().forEach(constraint -> {
        
            // Names are compared exactly, case included, against the unique constraint names
            // fetched in generate.
            if (!existingConstraints.contains(constraint.getName())) {
                log.debug("Adding constraint {}.{}", table.getName(), constraint.getName());
                dsl.alterTable(table).add(constraint).execute();
            }
        });
    }
}
