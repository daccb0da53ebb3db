/*
 * Builds a MessagePack serializer for a Map from one serializer for keys and one for values. The
 * entry count is written first, then each key followed by its value. Reading takes the same count
 * and pairs, in the same order, into a new HashMap.
 */
package com.github.dalbetor.base.serial;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.SerializationContext;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerInput;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MapSerializers {
    public static <K, V> Serializer<Map<K, V>> getMsgpackValue(Serializer<K> keySerializer,
            Serializer<V> valueSerializer) {
        return new MsgpackValueSerializer<Map<K, V>>() {
            @Override
            protected void serializeValue(SerializationContext context, SerializerOutput output, Map<K, V> map)
                    throws IOException {
                // writeInt always takes the 32-bit msgpack format here, so the count costs five
                // bytes even for an empty map.
                output.writeInt(map.size());
                for (Map.Entry<K, V> entry : map.entrySet()) {
                    keySerializer.serialize(context, output, entry.getKey());
                    valueSerializer.serialize(context, output, entry.getValue());
                }
            }

            @Override
            protected Map<K, V> deserializeValue(SerializationContext context, SerializerInput input)
                    throws IOException, ClassNotFoundException {
                int size = input.readInt();
                // The result is always a HashMap, whatever Map type was written, so insertion
                // order is not kept on the way back.
                Map<K, V> map = new HashMap<>(size);
                for (int i = 0; i < size; i++) {
                    K key = keySerializer.deserialize(context, input);
                    // The key must be read before the value, matching the write order. If two keys
                    // come back equal, the later pair replaces the earlier one and the map is
                    // smaller than the count.
                    map.put(key, valueSerializer.deserialize(context, input));
                }
                return map;
            }
        };
    }
}
