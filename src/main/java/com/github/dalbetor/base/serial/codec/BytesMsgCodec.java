/*
 * Supplies a request/response codec that carries raw byte arrays in both directions, wrapping the
 * stream's own byte-array write and read calls in one shared serializer.
 */
package com.github.dalbetor.base.serial.codec;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.ObjectSerializer;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.SerializationContext;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerInput;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;

public class BytesMsgCodec extends MsgCodec<byte[], byte[]> {

    // Declared before INSTANCE so that it is initialized when the constructor reads it.
    public static final Serializer<byte[]> BYTES_ARRAY = new ObjectSerializer<byte[]>() {
        @Override
        protected void serializeObject(SerializationContext context, SerializerOutput output, byte[] arr)
            throws IOException {
            // Writes the array with the stream's byte-array encoding; deserializeObject reads it
            // back with the matching call, so the two must stay paired.
            output.writeByteArray(arr);
        }

        @Override
        protected byte[] deserializeObject(SerializationContext context, SerializerInput input, int versionNumber)
            throws IOException {
            return input.readByteArray();
        }
    };

    public final static MsgCodec<byte[], byte[]> INSTANCE = new BytesMsgCodec();

    public BytesMsgCodec() {
        // The same serializer instance serves both the request and the response side.
        super(BYTES_ARRAY, BYTES_ARRAY);
    }

}
