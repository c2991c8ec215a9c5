/*
 * Exercises BasicMap's conversions. It parses JSON text into a map and writes it back, turns a map
 * into a record and a record into a map, and its typed get converts stored text or numbers to the
 * requested type or falls back to a default.
 */
package au.com.talsarex.jooq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BasicMapTest {
    public record Person(String name, int age) {
    }

    @Test
    void convertsBetweenJsonObjectsAndMaps() {
        BasicMap map = BasicMap.from("{\"name\":\"Ann\",\"age\":30}");
        assertEquals("Ann", map.get("name"));
        // Passes only if the parsed number is an Integer, since a Long or Double holding 30 would
        // not equal the boxed int.
        assertEquals(30, map.get("age"));
        // The map must survive a round trip through toJSON, keeping both its keys and the types of
        // its values.
        assertEquals(map, BasicMap.from(map.toJSON()));
        assertEquals(new Person("Ann", 30), map.toObject(Person.class));
        assertEquals(map, BasicMap.from((Object) new Person("Ann", 30)));
        assertEquals(map, BasicMap.fromObject(new Person("Ann", 30)));

        // Blank text gives an empty map, while JSON that is cut off throws.
        assertTrue(BasicMap.from(" ").isEmpty());
        assertThrows(RuntimeException.class, () -> BasicMap.from("{\"name\":"));
    }

    @Test
    void typedGetConvertsTextAndNumbersOrGivesTheDefault() {
        UUID id = UUID.randomUUID();
        BasicMap map = BasicMap.from("{\"price\":12.5,\"count\":\"4\",\"flag\":\"TRUE\",\"id\":\"" + id
                + "\",\"day\":\"2024-02-29\",\"at\":\"1500\"}");
        assertEquals(new BigDecimal("12.5"), map.get("price", BigDecimal.class));
        assertEquals(Integer.valueOf(4), map.get("count", Integer.class));
        // Asking for Object returns the stored value unchanged, here the text "4" rather than a
        // number.
        assertEquals("4", map.get("count", Object.class));
        assertTrue(map.get("flag", Boolean.class));
        assertEquals(id, map.get("id", UUID.class));
        assertEquals(LocalDate.of(2024, 2, 29), map.get("day", LocalDate.class));
        // For Instant, digits in text are read as milliseconds since the epoch: "1500" is 1.5
        // seconds after 1970-01-01T00:00Z.
        assertEquals(Instant.parse("1970-01-01T00:00:01.500Z"), map.get("at", Instant.class));
        // A missing key gives the supplied default, here 9.
        assertEquals(Integer.valueOf(9), map.get("missing", Integer.class, 9));
        // The text "4" requested as Double throws instead of converting.
        assertThrows(RuntimeException.class, () -> map.get("count", Double.class));
    }
}
