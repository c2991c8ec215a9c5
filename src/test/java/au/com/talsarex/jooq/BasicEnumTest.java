/*
 * Checks BasicEnum's lookups against the example Status constants: findAll yields exactly OPEN and
 * PAID, findByName matches "pAID" to PAID regardless of case, findByID matches id 1 to OPEN, and a
 * name or id that matches nothing gives null.
 */
package au.com.talsarex.jooq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import au.com.talsarex.jooq.example.Example.Status;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BasicEnumTest {

    @Test
    void findsPublicStaticConstantsByNameIgnoringCaseOrById() {
        assertEquals(Set.of(Status.OPEN, Status.PAID), new HashSet<>(BasicEnum.findAll(Status.class)));
        assertSame(Status.PAID, BasicEnum.findByName(Status.class, "pAID"));
        assertSame(Status.OPEN, BasicEnum.findByID(Status.class, 1));
        assertNull(BasicEnum.findByName(Status.class, "Closed"));
        assertNull(BasicEnum.findByID(Status.class, 3));
    }
}
