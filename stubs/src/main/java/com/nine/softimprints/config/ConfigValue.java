/* Stand-in for Soft Imprints' ConfigValue: casts a raw config value to its class. Enum strings go through a reflective fromId lookup that throws and is caught when the enum has none. */
package com.nine.softimprints.config;

public class ConfigValue<T> {
    public final Class<?> clazz;
    /** Reflective lookups that failed and fell back; the fix is meant to keep this at zero. */
    public static int failedLookups;

    public ConfigValue(Class<?> clazz) { this.clazz = clazz; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object cast(Object value) {
        if (clazz.isEnum() && value instanceof String s) {
            try {
                return clazz.getMethod("fromId", String.class).invoke(null, s);
            } catch (ReflectiveOperationException e) {
                failedLookups++;
                return Enum.valueOf((Class) clazz, s);
            }
        }
        return clazz.cast(value);
    }
}
