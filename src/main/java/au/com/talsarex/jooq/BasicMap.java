/*
 * Holds schemaless data in a String-keyed HashMap and moves it between JSON text, arbitrary
 * objects and typed values. The constructors and from factories fill the map either by parsing
 * JSON with Jackson or by copying another map. convert turns stored values, which are often
 * strings or numbers after a JSON round trip, into a requested Java type, and get combines key
 * lookup, default value and convert. toJSON and toObject write the map back out as JSON text or as
 * a typed object.
 */
package au.com.talsarex.jooq;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.util.StringUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * A simple HashMap with a few extra convenience methods. It is not
 * backed by any structured schema and can be used to hold dynamic data.
 */
public class BasicMap extends HashMap<String, Object> {

    public BasicMap() {
    }

    public BasicMap(String json) {
        this();
        try {
            // Null, empty or whitespace-only text leaves the map empty instead of failing; JSON
            // that is not an object fails to parse and is rethrown unchecked.
            if (StringUtils.hasText(json)) {
                JsonMapper mapper = new JsonMapper();
                Map<String, Object> input = mapper.readValue(json, Map.class);
                putAll(input);
            }
        } catch (JacksonException e) {
            throw new RuntimeException("Error parsing json", e);
        }
    }

    public static BasicMap fromObject(Object object) {
        JsonMapper jsonMapper = new JsonMapper();
        try {
            // Writes the object as JSON text and parses it back, so nested values end up as plain
            // maps, lists, strings, numbers and booleans.
            return BasicMap.from(jsonMapper.writeValueAsString(object));
        } catch (JacksonException e) {
            throw new RuntimeException(e);
        }
    }

    public static BasicMap from(String json) {
        return new BasicMap(json);
    }

    public static BasicMap from(Map<String, ?> input) {
        BasicMap map = new BasicMap();
        if (input != null) {
            map.putAll(input);
        }
        return map;
    }

    public static BasicMap from(Object input) {
        ObjectMapper mapper = new ObjectMapper();
        // Overloads are chosen at compile time, so an argument declared as String or Map goes to
        // the overloads above rather than this Jackson conversion.
        Map<String, Object> map = mapper.convertValue(input, new TypeReference<Map<String, Object>>() {
        });
        return BasicMap.from(map);
    }

    /**
     * Convert from a object which is could be a string or number into
     * the expected java class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object from, Class<T> to) {
        // A value that is already an instance of the target type is returned without conversion.
        if (from != null && to.isAssignableFrom(from.getClass())) {
            return (T) from;
        }

        if (BigDecimal.class.isAssignableFrom(to)) {
            // Goes through the text form, e.g. Double 1.5 gives 1.5 and the string "10.00" keeps
            // scale 2.
            return from == null ? null : (T) new BigDecimal(from.toString());
        } else if (Integer.class.isAssignableFrom(to)) {
            // Unlike most targets, null gives 0 here, and text such as "1.5" or "" throws
            // NumberFormatException.
            return from == null ? (T) Integer.valueOf(0) : (T) Integer.valueOf(from.toString());
        } else if (Boolean.class.isAssignableFrom(to)) {
            // Null gives false, and any text other than "true", in any letter case, also gives
            // false.
            return from == null ? (T) Boolean.FALSE : (T) Boolean.valueOf(from.toString());
        } else if (UUID.class.isAssignableFrom(to)) {
            return from == null ? null : (T) UUID.fromString(from.toString());
        } else if (LocalDate.class.isAssignableFrom(to)) {
            if (from == null) {
                return null;
            }
            String text = from.toString();
            if (!StringUtils.hasText(text)) {
                return null;
            }
            return (T) LocalDate.parse(text);
        } else if (Instant.class.isAssignableFrom(to)) {
            if (from == null) {
                return null;
            }
            // Expecting a string in epoch millis
            String text = from.toString();
            if (!StringUtils.hasText(text)) {
                return null;
            }
            // Reads whole milliseconds since the epoch, e.g. "1500" is 1.5 seconds after it;
            // decimal or date text throws NumberFormatException.
            return (T) Instant.ofEpochMilli(Long.parseLong(text));
        }

        // For a target type not handled above, null yields null instead of the exception below.
        if (from == null) {
            return null;
        }

        throw new RuntimeException("Cant convert '" + from + "' to " + to.getName());
    }

    /**
     * Values must be Serializable only at compile time here; put still accepts any object.
     */
    public BasicMap set(String name, Serializable value) {
        put(name, value);
        return this;
    }

    public <T> T get(String name, Class<T> type, T defaultValue) {
        // The default applies only when the key is absent; a key mapped to null reaches convert as
        // null, so Integer and Boolean targets still give 0 and false.
        Object value = getOrDefault(name, defaultValue);
        return convert(value, type);
    }

    public <T> T get(String name, Class<T> type) {
        return get(name, type, null);
    }

    public String toJSON() {
        try {
            JsonMapper mapper = new JsonMapper();
            return mapper.writeValueAsString(this);
        } catch (JacksonException e) {
            throw new RuntimeException("Error writing json", e);
        }
    }

    public <T> T toObject(Class<T> type) {
        JsonMapper mapper = new JsonMapper();
        // Converts in memory, so the map keys must match the target's property names as Jackson
        // sees them.
        return mapper.convertValue(this, type);
    }

}
