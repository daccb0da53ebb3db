/*
 * Round-trips values through MsgpackSerial with the library's core serializers, the codecs' in and
 * out serializers, the list and map-bean helpers, and the boxed-array serializers. Each test
 * writes and reads with one serializer and compares the result. Nulls and empty collections get
 * their own checks, since those take separate paths in the value and object forms.
 */
package com.github.dalbetor.base.serial;

import com.github.dalbetor.base.serial.codec.BytesMsgCodec;
import com.github.dalbetor.base.serial.codec.IntegerMsgCodec;
import com.github.dalbetor.base.serial.codec.MsgCodec;
import com.github.dalbetor.base.serial.codec.ObjectMsgCodec;
import com.github.dalbetor.base.serial.codec.StringMsgCodec;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.CoreSerializers;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerializersTest {

    /**
     * Generic on T, so each call is typed by the serializer passed.
     */
    private static <T> T roundTrip(T value, Serializer<T> serializer) {
        return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(
                MsgpackSerial.INSTANCE.toByteArrayUnchecked(value, serializer), serializer);
    }

    @Test
    void coreSerializersRoundTripThroughMsgpack() throws Exception {
        MsgpackSerial serial = MsgpackSerial.INSTANCE;
        // Uses the checked methods directly, unlike roundTrip, to cover them as well.
        assertEquals("text", serial.fromByteArray(serial.toByteArray("text", CoreSerializers.STRING),
                CoreSerializers.STRING));
        assertEquals(-7, roundTrip(-7, CoreSerializers.INTEGER));
        assertEquals(3000000000L, roundTrip(3000000000L, CoreSerializers.LONG));
        assertArrayEquals(new int[] { 1, 2 }, roundTrip(new int[] { 1, 2 }, CoreSerializers.INT_ARRAY));
        // A null String is written as nil and read back as null.
        assertNull(roundTrip(null, CoreSerializers.STRING));
        // Null bytes fail the read rather than giving null; RuntimeException covers the
        // NullPointerException that passes through.
        assertThrows(RuntimeException.class, () -> serial.fromByteArray(null, CoreSerializers.STRING));
    }

    @Test
    void codecsRoundTripTheirTypes() {
        // A codec pairs an in-data serializer with an out-data one, here String in and Long out.
        MsgCodec<String, Long> codec = MsgCodec.create(CoreSerializers.STRING, CoreSerializers.LONG);
        assertEquals("in", roundTrip("in", codec.getIndata()));
        assertEquals(5L, roundTrip(5L, codec.getOutdata()));
        // With one argument, create is only checked on its out-data side.
        assertEquals(6, roundTrip(6, MsgCodec.create(CoreSerializers.INTEGER).getOutdata()));

        // The ready-made codecs are each checked on one side only: bytes in, Integer out, String
        // out and a generic list in.
        assertArrayEquals(new byte[] { 1, -1 }, roundTrip(new byte[] { 1, -1 }, BytesMsgCodec.INSTANCE.getIndata()));
        assertEquals(8, roundTrip(8, IntegerMsgCodec.INSTANCE.getOutdata()));
        assertEquals("out", roundTrip("out", StringMsgCodec.INSTANCE.getOutdata()));
        assertEquals(Arrays.asList(1, "a"), roundTrip(Arrays.asList(1, "a"), ObjectMsgCodec.INSTANCE.getIndata()));
    }

    @Test
    void listAndMapSerializersRoundTripAndKeepEmptyAndNull() {
        List<Long> list = Arrays.asList(1L, 2L);
        assertEquals(list, roundTrip(list, ListSerializers.getMsgpackValue(CoreSerializers.LONG)));
        // The value form and the object form must both give the same list back.
        assertEquals(list, roundTrip(list, ListSerializers.getMsgpackObject(CoreSerializers.LONG)));
        // An empty list must come back as an empty list, not null, in the object form.
        assertTrue(roundTrip(Collections.<Long>emptyList(), ListSerializers.getMsgpackObject(CoreSerializers.LONG))
                .isEmpty());
        // Null is checked only for the value form.
        assertNull(roundTrip(null, ListSerializers.getMsgpackValue(CoreSerializers.LONG)));

        Map<String, String> map = Collections.singletonMap("k", "v");
        // MapBeanSerializers takes only the value serializer; the String keys still come back.
        assertEquals(map, roundTrip(map, MapBeanSerializers.getMsgpackValue(CoreSerializers.STRING)));
        assertEquals(map, roundTrip(map, MapBeanSerializers.getMsgpackObject(CoreSerializers.STRING)));
        // An empty map must come back empty rather than null in the value form.
        assertTrue(roundTrip(Collections.<String, String>emptyMap(),
                MapBeanSerializers.getMsgpackValue(CoreSerializers.STRING)).isEmpty());
    }

    @Test
    void arraySerializersRoundTrip() {
        // The null element checks that array serializers write and read nil for a missing entry.
        assertArrayEquals(new String[] { "a", null }, roundTrip(new String[] { "a", null }, ArraySerializers.STRING_ARRAY));
        assertArrayEquals(new Integer[] { 1 }, roundTrip(new Integer[] { 1 }, ArraySerializers.INTEGER_ARRAY));
        assertArrayEquals(new Long[] { 2L }, roundTrip(new Long[] { 2L }, ArraySerializers.LONG_ARRAY));
        assertArrayEquals(new Float[] { 3f }, roundTrip(new Float[] { 3f }, ArraySerializers.FLOAT_ARRAY));
        assertArrayEquals(new Double[] { 4d }, roundTrip(new Double[] { 4d }, ArraySerializers.DOUBLE_ARRAY));
    }
}
