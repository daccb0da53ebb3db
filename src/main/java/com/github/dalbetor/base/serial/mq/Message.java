/*
 * Models a routed request message: a timestamp, topic, service and method names, next and replyTo
 * strings, a header list and a raw body, convertible to and from msgpack. serialize and from use a
 * map of field name to separately encoded bytes; serializeToBytes and fromBytes write one stream
 * through MessageSerializer, and both decoders fill a fresh Builder. Builder.build derives a topic
 * from the service name when none is set, and both encoded forms take headers from getHeaders,
 * which appends a msgpack content-type header.
 */
package com.github.dalbetor.base.serial.mq;

import com.github.dalbetor.base.serial.ListSerializers;
import com.github.dalbetor.base.serial.MsgpackSerial;
import com.github.dalbetor.shaded.com.fasterxml.uuid.Generators;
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

public class Message {
    /**
     * Stream serializer at version 1 whose field order defines the layout fromBytes expects.
     */
    public final static ObjectSerializer<Message> SERIALIZER = new MessageSerializer(1);

    public final static String TIMESTAMP_NAME = "timestamp";
    public final static String TOPIC_NAME = "topic";
    public final static String SERVICE_NAME = "service";
    public final static String METHOD_NAME = "method";
    public final static String NEXT_NAME = "next";
    public final static String REPLY_TO_NAME = "replyTo";
    public final static String BODY_NAME = "body";
    public final static String HEADERS_NAME = "headers";

    /**
     * Prefix build puts before the service name to form a missing topic.
     */
    public final static String SERVICE_PREFIX = "service_";

    private Long timestamp;
    private String topic;
    private String next;
    private String serviceName;
    private String methodName;
    private String replyTo;
    private List<Header> headers;
    private byte[] body;

    public Message(Long timestamp, String topic, String serviceName, String methodName, String next,
                   String replyTo, byte[] body, List<Header> headers) {
        this.timestamp = timestamp;
        this.topic = topic;
        this.next = next;
        this.serviceName = serviceName;
        this.methodName = methodName;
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

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Returns a copy with a msgpack content-type header appended, leaving the stored list
     * untouched. No equal header is removed first, so if the stored list already holds one, as it
     * does after from or fromBytes, the copy holds two; decoding passes them through
     * Builder.addHeader, which keeps one of any equal pair.
     */
    public List<Header> getHeaders() {
        Header headerContentType = Header.fromContentType(ContentType.MSGPACK.formatName());
        List<Header> headersNew = new ArrayList<>(this.headers);
        headersNew.add(headerContentType);
        return headersNew;
    }

    public String getNext() {
        return next;
    }

    /**
     * Scans only the stored headers and returns the first with a matching key, or null; the header
     * appended by getHeaders is not seen here.
     */
    public Header getHeader(String key) {
        for (Header header : headers) {
            if (header.getKey().equals(key)) {
                return header;
            }
        }
        return null;
    }

    public String getHeaderValue(String key) {
        Header header = getHeader(key);
        if (header == null) return null;
        return header.getValue();
    }

    /**
     * Encodes each field except the body with msgpack under its *_NAME key and stores the body
     * raw, null as an empty array. Any exception discards the partial map and returns the shared
     * immutable empty map.
     */
    public Map<String, byte[]> serialize() {
        try {
            Serial serial = MsgpackSerial.INSTANCE;

            Map<String, byte[]> map = new HashMap<>(8);
            map.put(TIMESTAMP_NAME, serial.toByteArray(getTimestamp(), CoreSerializers.LONG));
            map.put(TOPIC_NAME, serial.toByteArray(getTopic(), CoreSerializers.STRING));
            map.put(SERVICE_NAME, serial.toByteArray(getServiceName(), CoreSerializers.STRING));
            map.put(METHOD_NAME, serial.toByteArray(getMethodName(), CoreSerializers.STRING));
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
     * Copies by round-tripping through serialize and from, so the timestamp is kept and the copy's
     * stored headers gain the content-type header that getHeaders appends; returns null if
     * decoding throws.
     */
    public Message deepCopy() {
        return Message.from(this.serialize());
    }

    public static Message fromBytes(byte[] bytes) {
        return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(bytes, SERIALIZER);
    }

    /**
     * Decodes each entry with the serializer serialize used for it into a fresh Builder, so
     * build's topic rule applies to the decoded values. Any exception returns null instead of
     * propagating.
     */
    public static Message from(Map<String, byte[]> bytesMap) {
        try {
            Serial serial = MsgpackSerial.INSTANCE;
            Builder builder = Message.builder();
            builder.timestamp(serial.fromByteArray(bytesMap.get(TIMESTAMP_NAME), CoreSerializers.LONG));
            builder.topic(serial.fromByteArray(bytesMap.get(TOPIC_NAME), CoreSerializers.STRING));
            builder.serviceName(serial.fromByteArray(bytesMap.get(SERVICE_NAME), CoreSerializers.STRING));
            builder.methodName(serial.fromByteArray(bytesMap.get(METHOD_NAME), CoreSerializers.STRING));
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
     * Collects Message fields; the timestamp defaults to the builder's creation time and the
     * header list is final, created empty with room for 16.
     */
    public static class Builder implements com.github.dalbetor.shaded.com.twitter.serial.object.Builder<Message> {

        private Long timestamp = System.currentTimeMillis();
        private String topic;
        private String serviceName;
        private String methodName;
        private String next;
        private String replyTo;
        private byte[] body;
        private final List<Header> headers;

        public Builder() {
            headers = new ArrayList<>(16);
        }

        @Override
        public Message build() {
            // Derives the topic from the service name: serviceName "orders" with no topic gives
            // "service_orders". The derived topic is stored in the builder, so later builds keep
            // it even if serviceName changes.
            if(this.topic == null && this.serviceName != null) {
                this.topic = SERVICE_PREFIX + this.serviceName;
            }
            // The header list is copied, so later builder calls leave built messages unchanged.
            return new Message(timestamp, topic, serviceName, methodName, next, replyTo, body, new ArrayList<>(headers));
        }

        /**
         * Overwrites only fields that are non-null in the source; the timestamp stays this
         * builder's own.
         */
        public Builder copy(Message in) {
            if (in.getTopic() != null) this.topic = in.getTopic();
            if (in.getNext() != null) this.next = in.getNext();
            if (in.getMethodName() != null) this.methodName = in.getMethodName();
            if (in.getServiceName() != null) this.serviceName = in.getServiceName();
            if (in.getReplyTo() != null) this.replyTo = in.getReplyTo();
            if (in.getBody() != null) this.body = in.getBody();
            // getHeaders includes the appended content-type header, so that header is copied too;
            // equal headers already here are replaced.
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

        public Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public Builder methodName(String methodName) {
            this.methodName = methodName;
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

        public Builder replyTo(boolean enable) {
            // true sets replyTo to a fresh time-based UUID string; false leaves any earlier value
            // in place.
            if (enable) this.replyTo = Generators.timeBasedGenerator().generate().toString();
            return this;
        }

        public <T> Builder body(T body, Serializer<T> serializer) {
            // Stores the msgpack encoding of the value made with the given serializer.
            this.body = MsgpackSerial.INSTANCE.toByteArrayUnchecked(body, serializer);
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
         * Removes the first equal header, if any, and appends the new one, so it replaces the old
         * value and moves to the end.
         */
        public Builder addHeader(Header headerNew) {
            if (headers.contains(headerNew))
                this.headers.remove(headerNew);
            this.headers.add(headerNew);
            return this;
        }

        /**
         * When an equal header is already stored, the new one is ignored, so the earlier one wins.
         */
        public Builder addHeaderIfAbsent(Header headerNew) {
            if (!headers.contains(headerNew))
                this.headers.add(headerNew);
            return this;
        }

        /**
         * Applies addHeader to each in turn, so repeats within newHeaders collapse to the last.
         * Stored [A, B] plus [B, C, C] gives [A, B, C]. Null or empty input does nothing.
         */
        public Builder addHeaders(List<Header> newHeaders) {
            if (isEmpty(newHeaders)) return this;
            for (Header header : newHeaders) {
                addHeader(header);
            }
            return this;
        }

        /**
         * Adds only headers with no equal one stored, so existing ones win: stored [A, B] plus [B,
         * C] gives [A, B, C] with the original B.
         */
        public Builder addHeadersIfAbsent(List<Header> newHeaders) {
            if (isEmpty(newHeaders)) return this;
            for (Header header : newHeaders) {
                addHeaderIfAbsent(header);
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
     * Field order must match between serializeObject and deserializeToBuilder: timestamp, topic,
     * service, method, next, replyTo, headers, body.
     */
    private static final class MessageSerializer extends BuilderSerializer<Message, Builder> {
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
            // versionNumber is not consulted; every stream uses this layout.
            builder.timestamp(input.readLong());
            builder.topic(input.readString());
            builder.serviceName(input.readString());
            builder.methodName(input.readString());
            builder.next(input.readString());
            builder.replyTo(input.readString());
            List<Header> headers = headerSerialize.deserialize(context, input);
            if (isNotEmpty(headers)) {
                // addHeader stores equal headers from the stream once, at the position of the last
                // one read.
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
        protected void serializeObject(SerializationContext context, SerializerOutput output, Message object) throws IOException {
            // writeLong unboxes the timestamp, so a null one throws NullPointerException; headers
            // come from getHeaders and so include the appended content-type header.
            output.writeLong(object.getTimestamp());
            output.writeString(object.getTopic());
            output.writeString(object.getServiceName());
            output.writeString(object.getMethodName());
            output.writeString(object.getNext());
            output.writeString(object.getReplyTo());
            headerSerialize.serialize(context, output, object.getHeaders());
            output.writeByteArray(object.getBody());
        }

    }

}
