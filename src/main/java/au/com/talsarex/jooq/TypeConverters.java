/*
 * Supplies the jOOQ converters that JooqTable attaches to columns, each mapping both ways between
 * a database-side type and a Java type. It covers booleans without null, BasicMap as JSON text,
 * Timestamp and Instant, SQL arrays and lists, integer ids and BasicEnum constants, and arbitrary
 * objects as JSONB through Jackson.
 */
package au.com.talsarex.jooq;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jooq.Converter;
import org.jooq.JSONB;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

public class TypeConverters {
    /**
     * Converter.of passes null to these functions, so null becomes false in both directions.
     */
    public static final Converter<Boolean, Boolean> BOOLEAN = Converter.of(Boolean.class, Boolean.class,
            value -> value != null && value, value -> value != null && value);

    /**
     * Null text yields an empty map, because the BasicMap constructor skips blank input.
     */
    public static final Converter<String, BasicMap> MAP = Converter.of(String.class, BasicMap.class,
            BasicMap::from, BasicMap::toJSON);

    private TypeConverters() {
    }

    /**
     * ofNullable keeps null as null in both directions without calling the functions.
     */
    public static final Converter<Timestamp, Instant> TIMESTAMP_TO_INSTANT = Converter.ofNullable(Timestamp.class, Instant.class,
            Timestamp::toInstant, Timestamp::from);

    public static <T> Converter<T[], List<T>> createArrayConverter(final Class<T> type) {
        return new Converter<T[], List<T>>() {
            @SuppressWarnings("unchecked")
            @Override
            public Class<T[]> fromType() {
                // jOOQ needs the concrete array class, taken from an empty array of the element
                // type, e.g. String[].class for String.
                return (Class<T[]>) Array.newInstance(type, 0).getClass();
            }

            @SuppressWarnings("all")
            @Override
            public Class<List<T>> toType() {
                // Returns the raw List class, since a class literal cannot carry a type argument.
                return (Class) List.class;
            }

            @Override
            public List<T> from(T[] databaseObject) {
                if (databaseObject == null) {
                    return new ArrayList<>(0);
                }
                // Copies into a new ArrayList, so the returned list can grow, unlike the
                // fixed-size Arrays.asList view.
                return new ArrayList<>(Arrays.asList(databaseObject));
            }

            @Override
            public T[] to(List<T> userObject) {
                if (userObject == null) {
                    return null;
                }
                // The array is sized to the list, so toArray fills it and returns it typed with
                // the element class.
                return userObject.toArray((T[]) Array.newInstance(type, userObject.size()));
            }
        };
    }

    public static <E extends BasicEnum> Converter<Integer, E> createEnumConverter(final Class<E> type) {
        // An id with no matching constant converts to null.
        return Converter.ofNullable(Integer.class, type, id -> BasicEnum.findByID(type, id), value -> value.getId());
    }

    public static <E> Converter<JSONB, E> createObjectConverter(final Class<E> type) {
        return Converter.ofNullable(JSONB.class, type, input -> {
            JsonMapper mapper = new JsonMapper();
            try {
                // A new JsonMapper is built for each conversion, and parse failures are rethrown
                // unchecked.
                return mapper.readValue(input.data(), type);
            } catch (JacksonException e) {
                throw new RuntimeException(e);
            }
        }, input -> {
            JsonMapper mapper = new JsonMapper();
            try {
                String json = mapper.writeValueAsString(input);
                return JSONB.jsonb(json);
            } catch (JacksonException e) {
                throw new RuntimeException(e);
            }
        });
    }

}
