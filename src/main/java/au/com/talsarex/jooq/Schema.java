/*
 * Keeps a named collection of JooqTable definitions. Adding a table also scans its fields, and for
 * each column whose converter produces a BasicEnum subclass it fills BasicEnum's lookup cache
 * ahead of the first id lookup.
 */
package au.com.talsarex.jooq;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jooq.Converter;

@Slf4j
public class Schema {
    private final List<JooqTable<?>> tables = new ArrayList<>();
    private final String name;

    public Schema(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, so tables added through it skip the enum preloading done in add.
     */
    public List<JooqTable<?>> getTables() {
        return tables;
    }

    public String getName() {
        return name;
    }

    public void add(JooqTable<?> table) {
        log.debug("Adding table: {}", table.getName());
        tables.add(table);

        table.fieldStream().forEach(field -> {
            Converter<?, ?> converter = field.getConverter();
            Class<?> toType = converter.toType();
            if (BasicEnum.class.isAssignableFrom(toType)) {
                // Preload the enum values into the lookup cache
                BasicEnum.findAll((Class<? extends BasicEnum>) toType);
            }
        });
    }

}
