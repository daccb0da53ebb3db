/*
 * Models a message with a timestamp, routing strings (topic, next, replyTo), a header list and a
 * raw body, and converts it to and from msgpack in two shapes. serialize and from use a map of
 * field name to separately encoded bytes, while serializeToBytes and fromBytes write one stream
 * through MessageSerializer. Both decoding paths fill a fresh Builder, whose build copies the
 * header list. Both encoded forms take their headers from getHeaders, so the msgpack content-type
 * header travels with the message.
 */
package com.github.dalbetor.base.serial.mq;

import com.github.dalbetor.base.serial.ListSerializers;
import com.github.dalbetor.base.serial.MsgpackSerial;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.BuilderSerializer;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.CoreSerializers;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.ObjectSerializer;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.SerializationContext;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import com.github.dalbetor.shaded.com.twitter.serial.stream.Serial;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerInput;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerOutput;
import com.github.dalbetor.shaded.com.twitter.serial.util.InternalSerialUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class IdentiyMessage {
    /**
     * Stream serializer at version 1; its field order defines the byte layout fromBytes reads
     * back.
     */
    public final static ObjectSerializer<IdentiyMessage> SERIALIZER = new MessageSerializer(1);

    public final static String TIMESTAMP_NAME = "timestamp";
    public final static String TOPIC_NAME = "topic";
    public final static String NEXT_NAME = "next";
    public final static String REPLY_TO_NAME = "replyTo";
    public final static String BODY_NAME = "body";
    public final static String HEADERS_NAME = "headers";

    private Long timestamp;
    private String topic;
    private String next;
    private String replyTo;
    private List<Header> headers;
    private byte[] body;

    public IdentiyMessage(Long timestamp, String topic, String next, String replyTo,
                          byte[] body, List<Header> headers) {
        this.timestamp = timestamp;
        this.topic = topic;
        this.next = next;
        this.replyTo = replyTo;
        this.body = body;
        this.headers = headers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getTopic() {
        return topic;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Returns a fresh copy with a msgpack content-type header appended in place of a stored one, so
     * the stored list is never changed and serialize/from round trips do not pile them up.
     */
    public List<Header> getHeaders() {
        Header headerContentType = Header.fromContentType(ContentType.MSGPACK.formatName());
        List<Header> headersNew = new ArrayList<>(this.headers);
        headersNew.remove(headerContentType);
        headersNew.add(headerContentType);
        return headersNew;
    }

    public String getNext() {
        return next;
    }

    /**
     * Scans only the stored headers, not the content-type header getHeaders appends, and returns
     * the first whose key matches, or null when none does.
     */
    public Header getHeader(String key) {
        for (Header header : headers) {
            if (header.getKey().equals(key)) {
                return header;
            }
        }
        return null;
    }

    /**
     * Changes the stored list in place: an equal header (per Header.equals) is removed first, then
     * the new one is appended, so it ends up last.
     */
    public void addHeader(Header headerNew) {
        this.headers.remove(headerNew);
        this.headers.add(headerNew);
    }

    public String getHeaderValue(String key) {
        Header header = getHeader(key);
        if (header == null) return null;
        return header.getValue();
    }

    /**
     * Encodes each field except the body separately with msgpack, keyed by the *_NAME constants;
     * the body goes in raw, with null turned into an empty array. Any exception drops the partial
     * map and returns the shared immutable empty map, so callers must not write to the result.
     */
    public Map<String, byte[]> serialize() {
        try {
            Serial serial = MsgpackSerial.INSTANCE;

            Map<String, byte[]> map = new HashMap<>(8);
            map.put(TIMESTAMP_NAME, serial.toByteArray(getTimestamp(), CoreSerializers.LONG));
            map.put(TOPIC_NAME, serial.toByteArray(getTopic(), CoreSerializers.STRING));
            map.put(NEXT_NAME, serial.toByteArray(getNext(), CoreSerializers.STRING));
            map.put(REPLY_TO_NAME, serial.toByteArray(getReplyTo(), CoreSerializers.STRING));
            map.put(HEADERS_NAME, serial.toByteArray(getHeaders(), ListSerializers.getMsgpackObject(Header.SERIALIZER)));
            map.put(BODY_NAME, Objects.isNull(getBody()) ? InternalSerialUtils.EMPTY_BYTE_ARRAY : getBody());
            return map;
        } catch (Exception ignored) {}
        return Collections.EMPTY_MAP;
    }

    public byte[] serializeToBytes() {
        return MsgpackSerial.INSTANCE.toByteArrayUnchecked(this, SERIALIZER);
    }

    /**
     * Copies by round-tripping through serialize and from, so the timestamp is kept and the stored
     * headers come back with the content-type header included; a decoding failure yields null.
     */
    public IdentiyMessage copy() {
        return IdentiyMessage.from(this.serialize());
    }

    public static IdentiyMessage fromBytes(byte[] bytes) {
        return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(bytes, SERIALIZER);
    }

    /**
     * Decodes each map entry with the serializer serialize used for it into a fresh Builder;
     * headers pass through addHeaders, so equal stored ones are replaced. Any exception during
     * decoding returns null rather than propagating.
     */
    public static IdentiyMessage from(Map<String, byte[]> bytesMap) {
        try {
            Serial serial = MsgpackSerial.INSTANCE;
            Builder builder = IdentiyMessage.builder();
            builder.timestamp(serial.fromByteArray(bytesMap.get(TIMESTAMP_NAME), CoreSerializers.LONG));
            builder.topic(serial.fromByteArray(bytesMap.get(TOPIC_NAME), CoreSerializers.STRING));
            builder.next(serial.fromByteArray(bytesMap.get(NEXT_NAME), CoreSerializers.STRING));
            builder.replyTo(serial.fromByteArray(bytesMap.get(REPLY_TO_NAME), CoreSerializers.STRING));
            builder.addHeaders(serial.fromByteArray(bytesMap.get(HEADERS_NAME), ListSerializers.getMsgpackObject(Header.SERIALIZER)));
            builder.body(bytesMap.get(BODY_NAME));
            return builder.build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects fields for an IdentiyMessage; the timestamp defaults to the moment the builder is
     * created and the header list starts empty, so build never passes a null list.
     */
    public static class Builder implements com.github.dalbetor.shaded.com.twitter.serial.object.Builder<IdentiyMessage> {

        private Long timestamp = System.currentTimeMillis();
        private String topic;
        private String next;
        private String replyTo;
        private byte[] body;
        private List<Header> headers = new ArrayList<>();

        @Override
        public IdentiyMessage build() {
            // The header list is copied, so later builder calls leave messages already built
            // unchanged.
            return new IdentiyMessage(timestamp, topic, next, replyTo, body, new ArrayList<>(headers));
        }

        /**
         * Overwrites only fields that are non-null in the source; the timestamp is never taken
         * from it, so the builder keeps its own.
         */
        public Builder copy(IdentiyMessage in) {
            if (in.getTopic() != null) this.topic = in.getTopic();
            if (in.getNext() != null) this.next = in.getNext();
            if (in.getReplyTo() != null) this.replyTo = in.getReplyTo();
            if (in.getBody() != null) this.body = in.getBody();
            // getHeaders always returns a non-null list that includes the content-type header, so
            // that header is copied in as well; equal headers already here are replaced.
            if (in.getHeaders() != null) addHeaders(in.getHeaders());
            return this;
        }

        public Builder timestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder topic(String topic) {
            this.topic = topic;
            return this;
        }

        public Builder next(String next) {
            this.next = next;
            return this;
        }

        public Builder replyTo(String replyTo) {
            this.replyTo = replyTo;
            return this;
        }

        public Builder body(byte[] body) {
            this.body = body;
            return this;
        }

        public Builder body(String body) {
            // Encodes the text as UTF-8; a null string throws NullPointerException.
            this.body = body.getBytes(StandardCharsets.UTF_8);
            return this;
        }

        /**
         * Removes an equal header first and appends the new one, so it ends up last.
         */
        public Builder addHeader(Header headerNew) {
            this.headers.remove(headerNew);
            this.headers.add(headerNew);
            return this;
        }

        /**
         * Removes every stored header equal to an incoming one, then appends all incoming ones in
         * order, so repeats inside newHeaders are all kept. Stored [A, B] with incoming [B, C]
         * gives [A, B, C] holding the new B.
         */
        public Builder addHeaders(List<Header> newHeaders) {
            if (isNotEmpty(newHeaders)) {
                for (Header header : newHeaders) {
                    this.headers.remove(header);
                }
                this.headers.addAll(newHeaders);
            }
            return this;
        }

        public static boolean isEmpty(Collection<?> collection) {
            return collection == null || collection.isEmpty();
        }

        public static boolean isNotEmpty(Collection<?> collection) {
            return !isEmpty(collection);
        }

    }

    /**
     * Writes and reads in one fixed order: timestamp, topic, next, replyTo, headers, body;
     * serializeObject and deserializeToBuilder must change together or streams decode into the
     * wrong fields.
     */
    private static final class MessageSerializer extends BuilderSerializer<IdentiyMessage, Builder> {
        private Serializer<List<Header>> headerSerialize = ListSerializers.getMsgpackObject(Header.SERIALIZER);

        public MessageSerializer(int versionNumber) {
            super(versionNumber);
        }

        @Override
        protected Builder createBuilder() {
            return new Builder();
        }

        @Override
        protected void deserializeToBuilder(SerializationContext context, SerializerInput input,
                                            Builder builder, int versionNumber) throws IOException, ClassNotFoundException {
            // versionNumber is not consulted, so every version is read with this one layout.
            builder.timestamp(input.readLong());
            builder.topic(input.readString());
            builder.next(input.readString());
            builder.replyTo(input.readString());
            List<Header> headers = headerSerialize.deserialize(context, input);
            if (isNotEmpty(headers)) {
                // Goes through addHeader, so equal headers in the stream are stored once, at the
                // position of the last one read.
                headers.forEach(s -> builder.addHeader(s));
            }
            builder.body(input.readByteArray());
        }

        public static boolean isEmpty(Collection<?> collection) {
            return collection == null || collection.isEmpty();
        }

        public static boolean isNotEmpty(Collection<?> collection) {
            return !isEmpty(collection);
        }

        @Override
        protected void serializeObject(SerializationContext context, SerializerOutput output, IdentiyMessage object) throws IOException {
            // writeLong takes a primitive, so a null timestamp throws NullPointerException on
            // unboxing; headers come from getHeaders, so the content-type header is written too.
            output.writeLong(object.getTimestamp());
            output.writeString(object.getTopic());
            output.writeString(object.getNext());
            output.writeString(object.getReplyTo());
            headerSerialize.serialize(context, output, object.getHeaders());
            output.writeByteArray(object.getBody());
        }

    }

}
