/*
 * Provides class-based enumerations: subclasses declare public static constants of their own type,
 * each with an integer id and a name, and the static lookups find them by reflection. findAll
 * builds the constant list for a class on first use and caches it, while findByName and findByID
 * scan that list and return null when nothing matches.
 */
package au.com.talsarex.jooq;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class BasicEnum {
    /**
     * Keyed by the fully qualified class name, so each subclass's constant list is built once and
     * reused by every later lookup.
     */
    private static final Map<String, List<? extends BasicEnum>> CACHE = new ConcurrentHashMap<>();

    private final Integer id;
    private final String name;

    protected BasicEnum(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public static <T extends BasicEnum> T findByName(Class<T> enumType, String name) {
        // Matching ignores case, and the first match in the cached list wins, so "A" and "a" find
        // the same constant.
        Optional<T> first = findAll(enumType).stream().filter(basicEnum -> basicEnum.getName().equalsIgnoreCase(name)).findFirst();
        return first.orElse(null);
    }

    // Lookup an enum based on the ID
    public static <T extends BasicEnum> T findByID(Class<T> enumType, Integer id) {
        // A null id argument matches nothing, but a constant whose own id is null makes this throw
        // NullPointerException.
        Optional<T> first = findAll(enumType).stream().filter(basicEnum -> basicEnum.getId().equals(id)).findFirst();
        return first.orElse(null);
    }

    public static <T extends BasicEnum> List<T> findAll(Class<T> enumType) {
        List<? extends BasicEnum> enums = CACHE.computeIfAbsent(enumType.getName(), fqName -> {
            List<T> all = new ArrayList<>();
            for (Field field : enumType.getFields()) {
                // getFields returns public fields only, including inherited ones; only static
                // fields whose declared type is the enum class or a subtype of it are collected.
                if (Modifier.isStatic(field.getModifiers()) && enumType.isAssignableFrom(field.getType())) {
                    try {
                        all.add((T) field.get(null));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return all;
        });

        return (List<T>) enums;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Renders the id alone, and throws NullPointerException when the id is null.
        return id.toString();
    }


}
