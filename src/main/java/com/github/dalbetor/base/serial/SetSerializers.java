/*
 * Builds a MessagePack serializer for a Set from a serializer for its items. The item count is
 * written first, then each item in the set's iteration order. Reading collects the same number of
 * items into a new HashSet.
 */
package com.github.dalbetor.base.serial;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.SerializationContext;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerInput;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class SetSerializers {
    public static <T> Serializer<Set<T>> getMsgpackValue(Serializer<T> itemSerializer) {
        return new MsgpackValueSerializer<Set<T>>() {
            @Override
            protected void serializeValue(SerializationContext context, SerializerOutput output, Set<T> set)
                    throws IOException {
                // Written with the forced 32-bit int format, so the count always takes five bytes.
                output.writeInt(set.size());
                for (T item : set) {
                    itemSerializer.serialize(context, output, item);
                }
            }

            @Override
            protected Set<T> deserializeValue(SerializationContext context, SerializerInput input)
                    throws IOException, ClassNotFoundException {
                int size = input.readInt();
                // Always a HashSet on the way back, so the original set type and order are lost.
                // Items that come back equal collapse into one.
                Set<T> set = new HashSet<>(size);
                for (int i = 0; i < size; i++) {
                    set.add(itemSerializer.deserialize(context, input));
                }
                return set;
            }
        };
    }
}
