/*
 * Builds serializers for string-keyed maps, such as those MapBean instances convert to and from.
 * There is a value flavour and an object flavour, which differ only in their
 * MsgpackValueSerializer or MsgpackObjectSerializer base and share one layout. That layout is an
 * int entry count followed by key-value pairs, with keys always written by CoreSerializers.STRING
 * and values by the supplied serializer, which GenericObjectSerializer passes as itself.
 */
package com.github.dalbetor.base.serial;

import com.github.dalbetor.base.serial.annotations.NotNull;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.CoreSerializers;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.SerializationContext;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerInput;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerOutput;
import com.github.dalbetor.shaded.com.twitter.serial.util.InternalSerialUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class MapBeanSerializers {
    public static <V> Serializer<Map<String, V>> getMsgpackValue(Serializer<V> valueSerializer) {
        return new MsgpackValueSerializer<Map<String, V>>() {
            @Override
            protected void serializeValue(SerializationContext context, SerializerOutput output,
                    Map<String, V> map) throws IOException {
                serializeMap(context, output, map, CoreSerializers.STRING, valueSerializer);
            }

            @NotNull
            @Override
            protected Map<String, V> deserializeValue(SerializationContext context, SerializerInput input)
                    throws IOException, ClassNotFoundException {
                Map<String, V> map = deserializeMap(context, input, CoreSerializers.STRING, valueSerializer);
                return InternalSerialUtils.checkIsNotNull(map);
            }
        };
    }

    public static <V> Serializer<Map<String, V>> getMsgpackObject(Serializer<V> valueSerializer) {
        return new MsgpackObjectSerializer<Map<String, V>>() {
            @Override
            protected void serializeObject(SerializationContext context, SerializerOutput output,
                    Map<String, V> map) throws IOException {
                serializeMap(context, output, map, CoreSerializers.STRING, valueSerializer);
            }

            @Override
            protected Map<String, V> deserializeObject(SerializationContext context, SerializerInput input,
                    int versionNumber) throws IOException, ClassNotFoundException {
                Map<String, V> map = deserializeMap(context, input, CoreSerializers.STRING, valueSerializer);
                return InternalSerialUtils.checkIsNotNull(map);
            }
        };
    }

    private static <V> void serializeMap(SerializationContext context, SerializerOutput output, Map<String, V> map,
            Serializer<String> keySerializer, Serializer<V> valueSerializer) throws IOException {
        // Entries are written in the map's own iteration order, so a HashMap source gives no fixed
        // order on the wire; the reader does not depend on order.
        output.writeInt(map.size());
        for (Map.Entry<String, V> entry : map.entrySet()) {
            keySerializer.serialize(context, output, entry.getKey());
            valueSerializer.serialize(context, output, entry.getValue());
        }
    }

    private static <V> Map<String, V> deserializeMap(SerializationContext context, SerializerInput input,
            Serializer<String> keySerializer, Serializer<V> valueSerializer) throws IOException,
            ClassNotFoundException {
        // A count of zero or less returns the shared immutable empty map, so a caller that needs
        // to add entries to the result must copy it first.
        int size = input.readInt();

        // if map size smaller then 1 return empty map
        if (size <= 0) {
            return Collections.emptyMap();
        }

        // The count only sets the initial capacity. A duplicate key in the stream overwrites the
        // earlier value, so the result can hold fewer entries than the count.
        Map<String, V> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            // The key is read before the value, in the order serializeMap wrote them; reading the
            // value first would misalign every following entry.
            String key = keySerializer.deserialize(context, input);
            V value = valueSerializer.deserialize(context, input);
            map.put(key, value);
        }
        return map;
    }
}
