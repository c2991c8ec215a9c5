/*
 * Describes an immutable link between two record tables: a name, ONE or MANY cardinality, and the
 * UUID field on each side whose values are matched when JooqRecord loads related rows.
 */
package au.com.talsarex.jooq;

import java.util.UUID;

import lombok.Getter;

import org.jooq.TableField;

@Getter
public class Relation<A extends JooqRecord<A>, B extends JooqRecord<B>> {
    private final String name;
    private final TYPE type;
    private final TableField<A, UUID> thisField;
    private final TableField<B, UUID> thatField;

    public Relation(String name, TableField<A, UUID> thisField, TableField<B, UUID> thatField, TYPE type) {
        this.name = name;
        this.thisField = thisField;
        this.thatField = thatField;
        this.type = type;
    }

    public enum TYPE {
        ONE, MANY
    }
}
