/*
 * Supplies generic sample values and a deep comparison so packet codecs can be round-trip tested
 * by reflection. of builds a value for any supported type by recursing into array components, type
 * arguments and record components. sameData compares a decoded value with the original through
 * maps, lists, arrays, records and project classes, and falls back to equals for everything else.
 * describe turns a value into text for failure messages, printing array contents.
 */
package com.talvotra.jujutsuaurolith.testsupport;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Builds a sample value of a packet's field types, and compares two values field by field
 * (arrays by content), so a codec can be checked without a hand-written sample per packet.
 */
public final class Samples {
    private Samples() {
    }

    /**
     * Returns a fixed value per leaf type and builds containers with exactly one element. For
     * example, List<UUID> gives a mutable ArrayList holding new UUID(1, 2), and a record gets one
     * value per component. A type that matches no branch throws IllegalArgumentException.
     */
    public static Object of(Type type) {
        // The type must be a Class or a ParameterizedType. A wildcard or type variable fails this
        // cast with ClassCastException.
        Class<?> raw = type instanceof ParameterizedType p ? (Class<?>) p.getRawType() : (Class<?>) type;
        if (raw == int.class || raw == Integer.class) return 3;
        if (raw == long.class || raw == Long.class) return 5L;
        if (raw == double.class || raw == Double.class) return 1.5D;
        if (raw == float.class || raw == Float.class) return 0.5F;
        if (raw == boolean.class || raw == Boolean.class) return true;
        if (raw == byte.class || raw == Byte.class) return (byte) 1;
        if (raw == short.class || raw == Short.class) return (short) 2;
        if (raw == String.class) return "a";
        if (raw == UUID.class) return new UUID(1L, 2L);
        if (raw == ResourceLocation.class) return new ResourceLocation("jujutsucraft_aurelionite", "sample");
        if (raw == BlockPos.class) return new BlockPos(1, 2, 3);
        if (raw == Vec3.class) return new Vec3(1.0D, 2.0D, 3.0D);
        if (raw == CompoundTag.class) {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("n", 4);
            return tag;
        }
        // An enum always gets its first declared constant, so an enum with no constants fails
        // here.
        if (raw.isEnum()) return raw.getEnumConstants()[0];
        if (raw.isArray()) {
            // Arrays have length 1, and their one element is built from the component class, so
            // nested arrays recurse as well.
            Object array = Array.newInstance(raw.getComponentType(), 1);
            Array.set(array, 0, of(raw.getComponentType()));
            return array;
        }
        // A raw List, Set, Optional or Map has no type arguments, so args[0] would throw. Fields
        // of these types must be declared with their type parameters.
        Type[] args = type instanceof ParameterizedType p ? p.getActualTypeArguments() : new Type[0];
        if (raw == List.class) return new ArrayList<>(List.of(of(args[0])));
        if (raw == Set.class) return Set.of(of(args[0]));
        if (raw == Optional.class) return Optional.of(of(args[0]));
        if (raw == Map.class) {
            Map<Object, Object> map = new LinkedHashMap<>();
            map.put(of(args[0]), of(args[1]));
            return map;
        }
        // The canonical constructor's parameter types match the erased component types in
        // declaration order. Each value is built from the generic type so that collection
        // components get their element types.
        if (raw.isRecord()) {
            RecordComponent[] components = raw.getRecordComponents();
            Object[] values = new Object[components.length];
            Class<?>[] types = new Class<?>[components.length];
            for (int i = 0; i < components.length; i++) {
                values[i] = of(components[i].getGenericType());
                types[i] = components[i].getType();
            }
            try {
                var constructor = raw.getDeclaredConstructor(types);
                // Access is forced so that records which are not public can be built too.
                constructor.setAccessible(true);
                return constructor.newInstance(values);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot build " + raw.getName(), e);
            }
        }
        throw new IllegalArgumentException("no sample for " + type);
    }

    /** True when both values hold the same data, comparing records, arrays and plain objects by their fields. */
    public static boolean sameData(Object a, Object b) {
        // This also covers both being null. Exactly one null is unequal on the next line.
        if (a == b) return true;
        if (a == null || b == null) return false;
        // Maps must have equal key sets by equals. Only their values are compared deeply.
        if (a instanceof Map<?, ?> ma && b instanceof Map<?, ?> mb) {
            if (!ma.keySet().equals(mb.keySet())) return false;
            for (Object key : ma.keySet()) if (!sameData(ma.get(key), mb.get(key))) return false;
            return true;
        }
        // Lists are compared by size and element by element, whatever List implementation each one
        // is.
        if (a instanceof List<?> la && b instanceof List<?> lb) {
            if (la.size() != lb.size()) return false;
            for (int i = 0; i < la.size(); i++) if (!sameData(la.get(i), lb.get(i))) return false;
            return true;
        }
        // Past the map and list branches the runtime classes must match exactly, so an array never
        // equals a list.
        if (a.getClass() != b.getClass()) return false;
        Class<?> type = a.getClass();
        // Arrays, including primitive arrays, are compared by content through reflection rather
        // than by identity.
        if (type.isArray()) {
            int length = Array.getLength(a);
            if (length != Array.getLength(b)) return false;
            for (int i = 0; i < length; i++) if (!sameData(Array.get(a, i), Array.get(b, i))) return false;
            return true;
        }
        // Records and non-enum project classes are compared by every non-static declared field,
        // walking up the superclasses to Object. Enums and all other classes use equals.
        if (type.isRecord() || (type.getName().startsWith("com.talvotra") && !type.isEnum())) {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    try {
                        if (!sameData(field.get(a), field.get(b))) return false;
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return true;
        }
        return a.equals(b);
    }

    public static String describe(Object value) {
        // Wrapping the array in a one-element Object[] lets deepToString print primitive arrays
        // too, so int[]{3} shows as "[[3]]".
        if (value != null && value.getClass().isArray()) return Arrays.deepToString(new Object[] {value});
        return String.valueOf(value);
    }
}
