/*
 * Turns a value into MessagePack bytes and back with any Serializer. The packer or unpacker is
 * wrapped in the matching SerializerOutput or SerializerInput. The unchecked variants wrap the
 * checked ones for callers that cannot throw checked exceptions.
 */
package com.github.dalbetor.base.serial;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.SerializationContext;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import com.github.dalbetor.shaded.com.twitter.serial.stream.Serial;
import com.github.dalbetor.shaded.org.msgpack.core.MessageBufferPacker;
import com.github.dalbetor.shaded.org.msgpack.core.MessagePack;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Serial that writes values as MessagePack bytes and reads them back, with any Serializer.
 */
public class MsgpackSerial implements Serial {
    /**
     * Keeps no state between calls, so one shared instance serves every caller.
     */
    public static final MsgpackSerial INSTANCE = new MsgpackSerial();

    @Override
    public <T> byte[] toByteArray(T value, Serializer<T> serializer) throws IOException {
        // A fresh in-memory packer for each call keeps concurrent calls from sharing a buffer.
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        serializer.serialize(SerializationContext.ALWAYS_RELEASE, new MsgpackSerializerOutput(packer), value);
        // The bytes are taken only after the serializer has written everything into the packer.
        return packer.toByteArray();
    }

    /**
     * Null bytes throw NullPointerException instead of giving null, so a missing field fails.
     */
    @Override
    public <T> T fromByteArray(byte[] bytes, Serializer<T> serializer) throws IOException, ClassNotFoundException {
        return serializer.deserialize(SerializationContext.ALWAYS_RELEASE,
                new MsgpackSerializerInput(MessagePack.newDefaultUnpacker(bytes)));
    }

    public <T> byte[] toByteArrayUnchecked(T value, Serializer<T> serializer) {
        try {
            return toByteArray(value, serializer);
        } catch (IOException e) {
            // Any RuntimeException from the serializer, such as the NullPointerException for null
            // bytes, passes through unchanged.
            throw new UncheckedIOException(e);
        }
    }

    public <T> T fromByteArrayUnchecked(byte[] bytes, Serializer<T> serializer) {
        try {
            return fromByteArray(bytes, serializer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            // A class that cannot be found is treated as a program error rather than an I/O error,
            // so it is rethrown unchecked as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
