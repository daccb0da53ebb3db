/*
 * Keeps a process-wide registry from class name to serializer, which GenericObjectSerializer
 * consults when writing and reading objects tagged with type 63. It also hands out serializers
 * that delegate whole values to GenericObjectSerializer.INSTANCE. Entries are keyed by
 * Class.getName, so writer and reader must register the same classes.
 */
package com.github.dalbetor.base.serial;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.SerializationContext;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerInput;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GenericObjectSerializers {
    public static final GenericObjectSerializers INSTANCE = new GenericObjectSerializers();

    /**
     * ConcurrentHashMap lets registration and lookups run on different threads without extra
     * locking.
     */
    private final Map<String, Serializer<?>> SERIALIZER_MAP = new ConcurrentHashMap<>();

    private GenericObjectSerializers() {
    }

    public GenericObjectSerializers withSerializer(Class<?> clazz, Serializer<?> serializer) {
        // computeIfAbsent keeps the first serializer registered for a class name. A later
        // registration of the same class is ignored rather than replacing it.
        SERIALIZER_MAP.computeIfAbsent(clazz.getName(), key -> serializer);
        return this;
    }

    public GenericObjectSerializers withSerializer(Map<Class<?>, Serializer<?>> serializerMap) {
        serializerMap.forEach((k, v) -> withSerializer(k, v));
        return this;
    }

    public boolean containSerializer(String clazzName) {
        return SERIALIZER_MAP.containsKey(clazzName);
    }

    public Serializer<?> getSerializer(String clazzName) {
        return SERIALIZER_MAP.get(clazzName);
    }

    public Serializer<Object> getObjectSerializer() {
        return getObjectSerializer(0);
    }

    public Serializer<Object> getObjectSerializer(int version) {
        return getGenericSerializer(version);
    }

    public <T> Serializer<T> getGenericSerializer() {
        return getGenericSerializer(0);
    }

    /**
     * Each call builds a new MsgpackObjectSerializer carrying the given version, and the variants
     * without arguments pass 0. Only the base class receives the version, since deserializeObject
     * ignores versionNumber and delegates to the shared GenericObjectSerializer.
     */
    public <T> Serializer<T> getGenericSerializer(int version) {
        return new MsgpackObjectSerializer<T>(version) {
            @Override
            protected void serializeObject(SerializationContext context, SerializerOutput output, T object)
                    throws IOException {
                GenericObjectSerializer.INSTANCE.serialize(context, output, object);
            }

            @SuppressWarnings("unchecked")
            @Override
            protected T deserializeObject(SerializationContext context, SerializerInput input, int versionNumber)
                    throws IOException, ClassNotFoundException {
                return (T) GenericObjectSerializer.INSTANCE.deserialize(context, input);
            }
        };
    }
}
