/*
 * Checks that IdentiyMessage and Message survive their three copy paths: a field map, bytes and an
 * in-memory copy. Also covers the builders' rules for topic, replyTo, body and headers. The
 * builders add a content-type header of "msgpack" without being asked, as the unchanged-headers
 * check shows, so every field comparison expects it.
 */
package com.github.dalbetor.base.serial.mq;

import com.github.dalbetor.base.serial.MsgpackSerial;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.CoreSerializers;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MessagesTest {
    /**
     * Shared across tests; Header equality looks only at the key.
     */
    private static final Header TRACE = new Header("trace", "t-1");

    /**
     * Fields are compared one by one, since the message classes' own equality is not relied on;
     * the body is compared by contents.
     */
    private static void assertSameFields(IdentiyMessage expected, IdentiyMessage actual) {
        assertEquals(expected.getTimestamp(), actual.getTimestamp());
        assertEquals(expected.getTopic(), actual.getTopic());
        assertEquals(expected.getNext(), actual.getNext());
        assertEquals(expected.getReplyTo(), actual.getReplyTo());
        assertArrayEquals(expected.getBody(), actual.getBody());
        assertEquals("t-1", actual.getHeaderValue("trace"));
        // Never added by these tests, so it must come from build().
        assertEquals("msgpack", actual.getHeaderValue("content-type"));
    }

    private static void assertSameFields(Message expected, Message actual) {
        assertEquals(expected.getTimestamp(), actual.getTimestamp());
        assertEquals(expected.getTopic(), actual.getTopic());
        assertEquals(expected.getServiceName(), actual.getServiceName());
        assertEquals(expected.getMethodName(), actual.getMethodName());
        assertEquals(expected.getNext(), actual.getNext());
        assertEquals(expected.getReplyTo(), actual.getReplyTo());
        assertArrayEquals(expected.getBody(), actual.getBody());
        assertEquals("t-1", actual.getHeaderValue("trace"));
        assertEquals("msgpack", actual.getHeaderValue("content-type"));
    }

    @Test
    void identiyMessageTravelsAsFieldMapAndAsBytes() {
        IdentiyMessage message = IdentiyMessage.builder().topic("orders").next("billing").replyTo("inbox-1")
                .body("hello").addHeader(TRACE).build();

        // The field map has exactly these six keys, so a new field shows up here.
        assertEquals(new HashSet<>(Arrays.asList("timestamp", "topic", "next", "replyTo", "headers", "body")),
                message.serialize().keySet());
        assertSameFields(message, IdentiyMessage.from(message.serialize()));
        assertSameFields(message, IdentiyMessage.fromBytes(message.serializeToBytes()));
        assertSameFields(message, message.copy());

        IdentiyMessage bare = IdentiyMessage.builder().topic("orders").addHeader(TRACE).build();
        // A message with no next, replyTo or body must survive the bytes round trip with those
        // fields still empty.
        assertSameFields(bare, IdentiyMessage.fromBytes(bare.serializeToBytes()));
        // An empty field map gives null rather than an empty message.
        assertNull(IdentiyMessage.from(Collections.emptyMap()));
    }

    @Test
    void identiyMessageBuilderReplacesHeadersOfTheSameKey() {
        // addHeaders replaces an earlier header of the same key, leaving "t-2".
        IdentiyMessage.Builder builder = IdentiyMessage.builder().addHeader(new Header("trace", "old"))
                .addHeaders(Collections.singletonList(new Header("trace", "t-2")));
        assertEquals("t-2", builder.build().getHeaderValue("trace"));

        // The builder is reused after build; TRACE then replaces "t-2". The two headers counted
        // are trace and content-type.
        IdentiyMessage message = builder.addHeader(TRACE).build();
        assertEquals("t-1", message.getHeaderValue("trace"));
        assertEquals(2, message.getHeaders().size());
    }

    @Test
    void messageTravelsAsFieldMapAndAsBytes() {
        Message message = Message.builder().serviceName("order").methodName("create").next("billing")
                .replyTo("inbox-1").body("hello").addHeader(TRACE).build();

        // Eight fields, two more than IdentiyMessage's six.
        assertEquals(8, message.serialize().size());
        assertSameFields(message, Message.from(message.serialize()));
        assertSameFields(message, Message.fromBytes(message.serializeToBytes()));
        assertSameFields(message, message.deepCopy());
        assertNull(Message.from(Collections.emptyMap()));
    }

    @Test
    void messageBuilderDerivesTopicAndReplyTo() {
        // With no topic, the topic is "service_" plus the service name; an explicit topic wins.
        assertEquals("service_order", Message.builder().serviceName("order").build().getTopic());
        assertEquals("orders", Message.builder().serviceName("order").topic("orders").build().getTopic());

        String replyTo = Message.builder().replyTo(true).build().getReplyTo();
        // replyTo(true) generates a time-based version 1 UUID, and each build gets a new one.
        assertEquals(1, UUID.fromString(replyTo).version());
        assertNotEquals(replyTo, Message.builder().replyTo(true).build().getReplyTo());
        // replyTo(false) leaves an explicit replyTo set earlier in place.
        assertEquals("inbox-1", Message.builder().replyTo("inbox-1").replyTo(false).build().getReplyTo());

        // The body holds the MessagePack bytes of 42L, so it reads back with the same serializer.
        byte[] body = Message.builder().body(42L, CoreSerializers.LONG).build().getBody();
        assertEquals(42L, MsgpackSerial.INSTANCE.fromByteArrayUnchecked(body, CoreSerializers.LONG));
    }

    @Test
    void messageBuilderHeaderRules() {
        Header other = new Header("trace", "t-2");
        // addHeader replaces, addHeaderIfAbsent keeps the first. For lists the last wins with
        // addHeaders and the first with addHeadersIfAbsent.
        assertEquals("t-2", Message.builder().addHeader(TRACE).addHeader(other).build().getHeaderValue("trace"));
        assertEquals("t-1",
                Message.builder().addHeader(TRACE).addHeaderIfAbsent(other).build().getHeaderValue("trace"));
        assertEquals("t-2", Message.builder().addHeaders(Arrays.asList(TRACE, other)).build()
                .getHeaderValue("trace"));
        assertEquals("t-1", Message.builder().addHeadersIfAbsent(Arrays.asList(TRACE, other)).build()
                .getHeaderValue("trace"));

        // A null list and an empty list both leave the headers untouched.
        Message unchanged = Message.builder().addHeader(TRACE).addHeaders(null)
                .addHeadersIfAbsent(Collections.emptyList()).build();
        // Headers keep insertion order, with content-type added after the caller's headers.
        assertEquals(Arrays.asList(TRACE, Header.fromContentType("msgpack")), unchanged.getHeaders());
    }
}
