/*
 * Writes Serial's primitives through a msgpack packer, mostly in msgpack's own compact formats.
 * Integer and long writes bypass the compaction so their width survives. Every write method
 * returns this so calls can be chained. There is no object end marker, so an object's fields must
 * be read back in exactly the order they were written.
 */
package com.github.dalbetor.base.serial;

import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerOutput;
import com.github.dalbetor.shaded.org.msgpack.core.MessagePack;
import com.github.dalbetor.shaded.org.msgpack.core.MessagePacker;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * SerializerOutput over a msgpack packer. Null is nil; an int always takes the 32-bit format and a
 * long the 64-bit one, so a reader can tell them apart; a byte array is a msgpack array of bytes;
 * writeTypeStart marks what follows with an empty extension header of the given type.
 */
public class MsgpackSerializerOutput extends SerializerOutput<MsgpackSerializerOutput> {
    /**
     * Owned by this output from construction; other writes to it in between would corrupt the
     * sequence.
     */
    private final MessagePacker packer;

    public MsgpackSerializerOutput(MessagePacker packer) {
        this.packer = packer;
    }

    @Override
    public boolean isPeekSupported() {
        return true;
    }

    @Override
    public MsgpackSerializerOutput writeByte(byte val) throws IOException {
        packer.packByte(val);
        return this;
    }

    @Override
    public MsgpackSerializerOutput writeBoolean(boolean val) throws IOException {
        packer.packBoolean(val);
        return this;
    }

    @Override
    public MsgpackSerializerOutput writeInt(int val) throws IOException {
        // The bytes go straight into the payload, skipping the packer's shrinking. For example,
        // writeInt(7) writes the INT32 marker and 00 00 00 07 as five bytes, where packInt(7)
        // would take one. ByteBuffer's default big-endian order matches msgpack's.
        packer.writePayload(ByteBuffer.allocate(5).put(MessagePack.Code.INT32).putInt(val).array());
        return this;
    }

    @Override
    public MsgpackSerializerOutput writeLong(long val) throws IOException {
        // The same trick with the INT64 marker and eight big-endian bytes, nine bytes in all.
        packer.writePayload(ByteBuffer.allocate(9).put(MessagePack.Code.INT64).putLong(val).array());
        return this;
    }

    @Override
    public MsgpackSerializerOutput writeFloat(float val) throws IOException {
        packer.packFloat(val);
        return this;
    }

    @Override
    public MsgpackSerializerOutput writeDouble(double val) throws IOException {
        packer.packDouble(val);
        return this;
    }

    @Override
    public MsgpackSerializerOutput writeString(String val) throws IOException {
        if (val == null) {
            return writeNull();
        }
        packer.packString(val);
        return this;
    }

    @Override
    public MsgpackSerializerOutput writeByteArray(byte[] val) throws IOException {
        if (val == null) {
            return writeNull();
        }
        // Each element is packed on its own, so a byte from -32 to 127 takes one byte and others
        // take two.
        packer.packArrayHeader(val.length);
        for (byte b : val) {
            packer.packByte(b);
        }
        return this;
    }

    @Override
    public MsgpackSerializerOutput writeNull() throws IOException {
        packer.packNil();
        return this;
    }

    @Override
    public MsgpackSerializerOutput writeObjectStart(int versionNumber) throws IOException {
        // Unlike writeInt this uses packInt, so a small version number such as 1 takes a single
        // byte; readObjectStart reads any integer format.
        packer.packInt(versionNumber);
        return this;
    }

    @Override
    public MsgpackSerializerOutput writeObjectEnd() {
        // No marker is written, since the reader knows the field count from the serializer itself.
        return this;
    }

    public MsgpackSerializerOutput writeTypeStart(byte type) throws IOException {
        // A zero-length extension header carries only the type byte, so nothing is read as its
        // payload.
        packer.packExtensionTypeHeader(type, 0);
        return this;
    }
}
