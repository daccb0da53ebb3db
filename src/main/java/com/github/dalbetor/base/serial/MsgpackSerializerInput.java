/*
 * Reads Serial's primitives from a msgpack unpacker in the same layout MsgpackSerializerOutput
 * writes. Strings and byte arrays accept nil as null. Integer reads take any msgpack integer
 * format that fits. Extension type headers can be read for callers that mark values with
 * writeTypeStart. The unpacker is consumed in order, so reads must follow the exact sequence of
 * writes.
 */
package com.github.dalbetor.base.serial;

import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerDefs;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerInput;
import com.github.dalbetor.shaded.org.msgpack.core.ExtensionTypeHeader;
import com.github.dalbetor.shaded.org.msgpack.core.MessageFormat;
import com.github.dalbetor.shaded.org.msgpack.core.MessageUnpacker;

import java.io.IOException;

/**
 * SerializerInput over a msgpack unpacker; reads what MsgpackSerializerOutput writes.
 */
public class MsgpackSerializerInput extends SerializerInput {
    /**
     * Owned by this input from construction; reading it elsewhere at the same time would shift
     * every later read.
     */
    private final MessageUnpacker unpacker;

    public MsgpackSerializerInput(MessageUnpacker unpacker) {
        this.unpacker = unpacker;
    }

    @Override
    public boolean isPeekSupported() {
        return true;
    }

    /**
     * Tells only whether a nil comes next, which is how Serial's serializers find a null value.
     */
    @Override
    public byte peekType() {
        try {
            return unpacker.hasNext() && unpacker.getNextFormat() == MessageFormat.NIL
                    ? SerializerDefs.TYPE_NULL : SerializerDefs.TYPE_UNKNOWN;
        } catch (IOException e) {
            // A read error here hides the null check; the following real read then hits the same
            // error and throws.
            return SerializerDefs.TYPE_UNKNOWN;
        }
    }

    /**
     * Lets a caller branch on the msgpack format of the next value without consuming it.
     */
    public MessageFormat getNextFormat() throws IOException {
        return unpacker.getNextFormat();
    }

    /**
     * Counterpart of MsgpackSerializerOutput.writeTypeStart; that header has length 0, so the
     * marked data follows as ordinary values.
     */
    public ExtensionTypeHeader readTypeHeader() throws IOException {
        return unpacker.unpackExtensionTypeHeader();
    }

    @Override
    public byte readByte() throws IOException {
        return unpacker.unpackByte();
    }

    @Override
    public boolean readBoolean() throws IOException {
        return unpacker.unpackBoolean();
    }

    @Override
    public int readInt() throws IOException {
        // unpackInt accepts every integer format whose value fits an int. This covers both the
        // forced 32-bit writes and the compact version numbers.
        return unpacker.unpackInt();
    }

    @Override
    public long readLong() throws IOException {
        return unpacker.unpackLong();
    }

    @Override
    public float readFloat() throws IOException {
        return unpacker.unpackFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return unpacker.unpackDouble();
    }

    @Override
    public String readString() throws IOException {
        // A nil is consumed and gives null, matching writeString's handling of null.
        return unpacker.tryUnpackNil() ? null : unpacker.unpackString();
    }

    @Override
    public byte[] readByteArray() throws IOException {
        if (unpacker.tryUnpackNil()) {
            return null;
        }
        // The array header gives the length, and each element is one packed byte, as
        // writeByteArray stores them.
        byte[] result = new byte[unpacker.unpackArrayHeader()];
        for (int i = 0; i < result.length; i++) {
            result[i] = unpacker.unpackByte();
        }
        return result;
    }

    @Override
    public int readObjectStart() throws IOException {
        // Returns the version number that writeObjectStart packed.
        return unpacker.unpackInt();
    }

    @Override
    public void readNull() throws IOException {
        unpacker.unpackNil();
    }
}
