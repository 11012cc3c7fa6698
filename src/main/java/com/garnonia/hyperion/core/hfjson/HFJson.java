/*
 * Converts between JSON text and objects with Jackson's streaming API. Each class gets one cached
 * mapper: a generated $$JsonObjectMapper class when one can be loaded, otherwise a FieldMapper
 * over its public fields. FieldMapper.parse walks the object's keys and hands each value to
 * readValue. readValue handles scalars, collections, maps, enums and untyped values itself, and
 * recurses through mapperFor for other classes. Writing mirrors this through writeValue. A JSON
 * shape that does not match its target is skipped and read as null, not raised as an error.
 */
package com.garnonia.hyperion.core.hfjson;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JSON to objects and back. A class is read and written by its {@code <Type>$$JsonObjectMapper}
 * when that class exists, otherwise by its public fields (field name = JSON key).
 */
public class HFJson {

    /**
     * One factory is shared by all calls; Jackson factories are thread-safe once configured.
     */
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    /**
     * Keyed by class and never cleared; concurrent because parsing can run on several threads.
     */
    private static final Map<Class<?>, JsonMapper<?>> MAPPERS = new ConcurrentHashMap<>();

    /**
     * Parses a JSON object into a new instance of type; a JSON value that is not an object gives null.
     */
    public static <T> T parse(String json, Class<T> type) throws IOException {
        JsonParser parser = JSON_FACTORY.createParser(json);
        try {
            return mapperFor(type).parse(parser);
        } finally {
            // Closed in finally, so a mapper error still releases the parser.
            parser.close();
        }
    }

    /**
     * Writes the object as a JSON object; null fields are left out.
     */
    @SuppressWarnings("unchecked")
    public static String serialize(Object object) throws IOException {
        StringWriter writer = new StringWriter();
        JsonGenerator generator = JSON_FACTORY.createGenerator(writer);
        ((JsonMapper<Object>) mapperFor(object.getClass())).serialize(object, generator, true);
        // Closing flushes buffered output into the writer. Reading the writer before this could
        // return partial JSON.
        generator.close();
        return writer.toString();
    }

    @SuppressWarnings("unchecked")
    static <T> JsonMapper<T> mapperFor(Class<T> type) throws IOException {
        // Two threads may both miss and build a mapper; the later put replaces the earlier one.
        JsonMapper<T> mapper = (JsonMapper<T>) MAPPERS.get(type);
        if (mapper == null) {
            try {
                // Looked up and initialized through the type's own class loader.
                Class<?> mapperClass = Class.forName(type.getName() + "$$JsonObjectMapper", true, type.getClassLoader());
                mapper = (JsonMapper<T>) mapperClass.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // With no generated class, reflection is the fallback. A mapper class that exists
                // but cannot be constructed is an error instead.
                mapper = new FieldMapper<>(type);
            } catch (ReflectiveOperationException e) {
                throw new IOException("cannot create mapper for " + type.getName(), e);
            }
            MAPPERS.put(type, mapper);
        }
        return mapper;
    }

    /**
     * Maps the public instance fields of a class.
     */
    private static final class FieldMapper<T> extends JsonMapper<T> {
        private final Class<T> type;
        private final Map<String, Field> fields = new LinkedHashMap<>();

        FieldMapper(Class<T> type) {
            this.type = type;
            // getFields includes inherited public fields. Static and final ones are skipped, since
            // they are not instance data or cannot be written.
            for (Field field : type.getFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    fields.put(field.getName(), field);
                }
            }
        }

        @Override
        public T parse(JsonParser jp) throws IOException {
            // A parser fresh from parse() sits before the first token and is advanced. One passed
            // down from readValue is already on START_OBJECT and is not moved.
            if (jp.getCurrentToken() == null) {
                jp.nextToken();
            }
            // Any other value, e.g. '[1,2]', is skipped whole and gives null rather than an
            // exception.
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                jp.skipChildren();
                return null;
            }
            try {
                // The type needs a no-argument constructor; without one the
                // ReflectiveOperationException becomes an IOException.
                T instance = type.getDeclaredConstructor().newInstance();
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    // The current token is a FIELD_NAME here; the following nextToken moves onto
                    // its value.
                    Field field = fields.get(jp.getCurrentName());
                    jp.nextToken();
                    if (field == null) {
                        // For an unknown key, skipChildren jumps over an object or array value and
                        // does nothing on a scalar.
                        jp.skipChildren();
                        continue;
                    }
                    Object value = readValue(jp, field.getGenericType());
                    // A value read as null is not set into a primitive field, which keeps its
                    // default. Example: {"patchId":null} or {"patchId":{}} leaves patchId at 0.
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(instance, value);
                    }
                }
                return instance;
            } catch (ReflectiveOperationException e) {
                throw new IOException("cannot fill " + type.getName(), e);
            }
        }

        @Override
        public void serialize(T object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException {
            // With writeStartAndEnd false, a caller can write these fields inside an object it
            // opened itself.
            if (writeStartAndEnd) {
                jgen.writeStartObject();
            }
            for (Field field : fields.values()) {
                Object value;
                try {
                    value = field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
                // Null fields are left out rather than written as null.
                if (value != null) {
                    jgen.writeFieldName(field.getName());
                    writeValue(jgen, value);
                }
            }
            if (writeStartAndEnd) {
                jgen.writeEndObject();
            }
        }
    }

    /**
     * Reads the value at the current token as the given (possibly generic) type.
     */
    private static Object readValue(JsonParser jp, Type type) throws IOException {
        JsonToken token = jp.getCurrentToken();
        // JSON null gives null for every target type.
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        Class<?> raw = rawType(type);
        if (raw == String.class || raw == int.class || raw == Integer.class || raw == long.class
                || raw == Long.class || raw == double.class || raw == Double.class || raw == float.class
                || raw == Float.class || raw == boolean.class || raw == Boolean.class) {
            // An object or array where a scalar is expected is skipped and read as null.
            if (token.isStructStart()) {
                jp.skipChildren();
                return null;
            }
            if (raw == String.class) {
                // The getValueAs methods coerce between types. The string "12" read into an int
                // gives 12; text that is not a number gives 0.
                return jp.getValueAsString();
            } else if (raw == int.class || raw == Integer.class) {
                return jp.getValueAsInt();
            } else if (raw == long.class || raw == Long.class) {
                return jp.getValueAsLong();
            } else if (raw == double.class || raw == Double.class) {
                return jp.getValueAsDouble();
            } else if (raw == float.class || raw == Float.class) {
                // Floats are read as double and then narrowed.
                return (float) jp.getValueAsDouble();
            }
            return jp.getValueAsBoolean();
        }
        // An Object target takes an array as a list. A declared collection accepts only an array.
        if (Collection.class.isAssignableFrom(raw) || (raw == Object.class && token == JsonToken.START_ARRAY)) {
            if (token != JsonToken.START_ARRAY) {
                jp.skipChildren();
                return null;
            }
            // The element type comes from the generic argument: List<PatchInfo> gives PatchInfo,
            // and a raw List reads its elements as Object.
            Type elementType = typeArgument(type, 0);
            // Set types get a LinkedHashSet, which drops duplicates but keeps JSON order. Every
            // other collection type gets an ArrayList.
            Collection<Object> list = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                list.add(readValue(jp, elementType));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(raw) || (raw == Object.class && token == JsonToken.START_OBJECT)) {
            if (token != JsonToken.START_OBJECT) {
                jp.skipChildren();
                return null;
            }
            // The value type is the second type argument; keys are always the JSON field-name
            // strings.
            Type valueType = typeArgument(type, 1);
            Map<String, Object> map = new LinkedHashMap<>();
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String key = jp.getCurrentName();
                jp.nextToken();
                map.put(key, readValue(jp, valueType));
            }
            return map;
        }
        if (raw == Object.class) {
            // Untyped scalars keep their JSON kind: text becomes a String and numbers become
            // Jackson's Number. Any remaining token goes through getValueAsBoolean, which gives
            // true or false.
            if (token == JsonToken.VALUE_STRING) {
                return jp.getText();
            } else if (token.isNumeric()) {
                return jp.getNumberValue();
            }
            return jp.getValueAsBoolean();
        }
        if (raw.isEnum()) {
            if (token != JsonToken.VALUE_STRING) {
                jp.skipChildren();
                return null;
            }
            String name = jp.getText();
            // Matched by exact constant name; an unknown name gives null.
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) {
                    return constant;
                }
            }
            return null;
        }
        // Any other class is read as a nested object by its own mapper, starting from the current
        // START_OBJECT.
        return mapperFor(raw).parse(jp);
    }

    @SuppressWarnings("unchecked")
    private static void writeValue(JsonGenerator jgen, Object value) throws IOException {
        if (value == null) {
            jgen.writeNull();
        } else if (value instanceof String || value instanceof Character) {
            jgen.writeString(value.toString());
        } else if (value instanceof Boolean) {
            jgen.writeBoolean((Boolean) value);
        } else if (value instanceof Enum) {
            jgen.writeString(((Enum<?>) value).name());
        } else if (value instanceof Double || value instanceof Float) {
            jgen.writeNumber(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            jgen.writeNumber(((Number) value).longValue());
        } else if (value instanceof Collection) {
            jgen.writeStartArray();
            for (Object element : (Collection<?>) value) {
                writeValue(jgen, element);
            }
            jgen.writeEndArray();
        } else if (value instanceof Map) {
            jgen.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so an Integer key 7 is written as "7".
                jgen.writeFieldName(String.valueOf(entry.getKey()));
                writeValue(jgen, entry.getValue());
            }
            jgen.writeEndObject();
        } else {
            ((JsonMapper<Object>) mapperFor(value.getClass())).serialize(value, jgen, true);
        }
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // Type variables, wildcards and generic arrays fall back to Object.
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        // A missing or out-of-range type argument also gives Object, so raw containers still read
        // their contents.
        return Object.class;
    }
}
