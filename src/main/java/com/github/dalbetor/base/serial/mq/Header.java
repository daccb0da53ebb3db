package com.github.dalbetor.base.serial.mq;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.ObjectSerializer;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.SerializationContext;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerInput;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.Objects;

/**
 * A message header: a key and a value. Headers with the same key are equal, so the builders'
 * addHeader replaces, and addHeaderIfAbsent keeps, a header of the same key.
 */
public class Header {
    /**
     * Writes the key, then the value, each as nil when null. The read below must keep this order.
     */
    public static final ObjectSerializer<Header> SERIALIZER = new ObjectSerializer<Header>() {
        @Override
        protected void serializeObject(SerializationContext context, SerializerOutput output, Header header)
                throws IOException {
            output.writeString(header.getKey());
            output.writeString(header.getValue());
        }

        @Override
        protected Header deserializeObject(SerializationContext context, SerializerInput input, int versionNumber)
                throws IOException {
            // Java evaluates arguments left to right, so the first readString is the key.
            return new Header(input.readString(), input.readString());
        }
    };

    private final String key;
    private final String value;

    public Header(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The content-type header, e.g. with value "msgpack".
     */
    public static Header fromContentType(String contentType) {
        return new Header("content-type", contentType);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // The value is ignored. Two headers with the same key and different values are equal, so a
        // hash set holds only one of them.
        return o instanceof Header && Objects.equals(key, ((Header) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
