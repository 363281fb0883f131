// Part of the stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here):
// how field values are stored, ordered and mapped onto objects.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Values {
    private Values() {
    }

    /** A document's fields from data, a map, as stored (see normalize). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> fields(Object data, Timestamp writeTime) {
        // Data that is not a map fails this cast; Firestore's set() also takes plain objects and
        // reads them through their public fields and getters.
        return (Map<String, Object>) normalize(data, writeTime);
    }

    /** As stored: whole numbers as Long, others as Double, serverTimestamp() as the write's time, copied maps and lists. */
    static Object normalize(Object value, Timestamp writeTime) {
        if (value instanceof FieldValue) return writeTime;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) map.put((String) entry.getKey(), normalize(entry.getValue(), writeTime));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) list.add(normalize(element, writeTime));
            return list;
        }
        return value;
    }

    /** base with changes written over it; maps in both are merged the same way. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> changes) {
        Map<String, Object> merged = new HashMap<>(base);
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            Object old = merged.get(change.getKey());
            merged.put(change.getKey(), old instanceof Map && change.getValue() instanceof Map
                    ? merge((Map<String, Object>) old, (Map<String, Object>) change.getValue()) : change.getValue());
        }
        return merged;
    }

    /** Firestore's order of value types: null, booleans, numbers, timestamps, strings, blobs, arrays, maps. */
    static int typeOrder(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        if (value instanceof Blob) return 5;
        if (value instanceof List) return 6;
        return 7;
    }

    /** Orders by type, then by value within the type (numbers by their value, whatever their class). */
    static int compare(Object a, Object b) {
        int c = Integer.compare(typeOrder(a), typeOrder(b));
        if (c != 0 || a == null) return c;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        // Firestore orders NaN before every other number and treats -0.0 as equal to 0.0;
        // Double.compare puts NaN last and -0.0 before 0.0.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Blob) return Arrays.compareUnsigned(((Blob) a).toBytes(), ((Blob) b).toBytes());
        List<?> x = a instanceof List ? (List<?>) a : keysAndValues((Map<?, ?>) a);
        List<?> y = b instanceof List ? (List<?>) b : keysAndValues((Map<?, ?>) b);
        for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
            c = compare(x.get(i), y.get(i));
            if (c != 0) return c;
        }
        return Integer.compare(x.size(), y.size());
    }

    private static List<Object> keysAndValues(Map<?, ?> map) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<?, ?> entry : new TreeMap<>(map).entrySet()) {
            list.add(entry.getKey());
            list.add(entry.getValue());
        }
        return list;
    }

    /** A new type object (by its no-argument constructor) with each field of data set on its field of that name. */
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // Any non-static field is set here, private ones too; Firestore's mapper uses only
                // public fields and setters.
                Field field = field(type, entry.getKey());
                if (field == null) continue;
                Object value = convert(entry.getValue(), field.getGenericType());
                if (value == null && field.getType().isPrimitive()) continue;
                field.setAccessible(true);
                field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException | ClassCastException | IllegalArgumentException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) return field;
            }
        }
        return null;
    }

    /** value as an object of type: numbers to its number class, lists element by element, maps to objects. */
    private static Object convert(Object value, Type type) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (value == null) return null;
        // A long outside int range wraps silently here; Firestore throws for it.
        if (raw == int.class || raw == Integer.class) return ((Number) value).intValue();
        if (raw == long.class || raw == Long.class) return ((Number) value).longValue();
        if (raw == double.class || raw == Double.class) return ((Number) value).doubleValue();
        if (raw == float.class || raw == Float.class) return ((Number) value).floatValue();
        if (value instanceof List && raw.isAssignableFrom(ArrayList.class)) {
            Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(convert(item, element));
            return list;
        }
        if (value instanceof Map && !raw.isAssignableFrom(HashMap.class)) {
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
            return toObject(map, raw);
        }
        return raw.isPrimitive() ? value : raw.cast(value);
    }

    /** A seed file's value as a document value: objects as maps, arrays as lists. */
    static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
