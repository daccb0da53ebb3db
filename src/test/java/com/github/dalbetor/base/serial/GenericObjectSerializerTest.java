/*
 * Round-trips values through the shared generic object serializer and MsgpackSerial. The tests
 * cover scalars that must keep their boxed type, integers written by a plain packer, primitive and
 * boxed arrays, nested collections, a MapBean, and classes registered at runtime. All tests share
 * GenericObjectSerializers.INSTANCE, so a registration made in one test stays in place for the
 * rest.
 */
package com.github.dalbetor.base.serial;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.CoreSerializers;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import com.github.dalbetor.shaded.org.msgpack.core.MessageBufferPacker;
import com.github.dalbetor.shaded.org.msgpack.core.MessagePack;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class GenericObjectSerializerTest {
    /**
     * Taken once from the shared instance; later withSerializer registrations still reach it, as
     * the registration test relies on.
     */
    private static final Serializer<Object> SERIALIZER = GenericObjectSerializers.INSTANCE.getObjectSerializer();

    /**
     * Writes and reads with the same serializer and checks nothing in between.
     */
    private static Object roundTrip(Object value) {
        return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(
                MsgpackSerial.INSTANCE.toByteArrayUnchecked(value, SERIALIZER), SERIALIZER);
    }

    @Test
    void scalarsComeBackWithTheirTypeAndValue() {
        // Integer and Long compare unequal, so each value must also come back as its own type.
        for (Object value : new Object[] { "héllo", true, 1.5f, 2.25, 7, 200, 40000, 100000, -5, 5L, 3000000000L }) {
            assertEquals(value, roundTrip(value));
        }
        assertNull(roundTrip(null));
        // Byte and short are compared only by intValue, since they may come back as another Number
        // type.
        assertEquals(-3, ((Number) roundTrip((byte) -3)).intValue());
        assertEquals(300, ((Number) roundTrip((short) 300)).intValue());
    }

    @Test
    void unsignedIntegersOfAnotherPackerKeepTheirValue() throws Exception {
        // A default packer writes positive numbers in unsigned formats: 200 as uint8, 40000 as
        // uint16 and 3000000000 as uint32. These must still read as the same non-negative values.
        for (long value : new long[] { 200, 40000, 3000000000L }) {
            MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
            // The test expects the generic serializer to read this layout, a leading int 0 and
            // then the value in msgpack's smallest format.
            packer.packInt(0).packLong(value);
            Object back = MsgpackSerial.INSTANCE.fromByteArray(packer.toByteArray(), SERIALIZER);
            // Compared through longValue because the boxed type coming back is not checked here.
            assertEquals(value, ((Number) back).longValue());
        }
    }

    @Test
    void arraysComeBack() {
        // (byte) 200 is -56 in Java, so this checks that negative bytes keep their sign.
        assertArrayEquals(new byte[] { 1, 2, (byte) 200 }, (byte[]) roundTrip(new byte[] { 1, 2, (byte) 200 }));
        assertArrayEquals(new int[] { 1, -2 }, (int[]) roundTrip(new int[] { 1, -2 }));
        assertArrayEquals(new long[] { 3000000000L }, (long[]) roundTrip(new long[] { 3000000000L }));
        assertArrayEquals(new float[] { 1.5f }, (float[]) roundTrip(new float[] { 1.5f }));
        assertArrayEquals(new double[] { 2.25 }, (double[]) roundTrip(new double[] { 2.25 }));
        // A null element must survive inside a String array.
        assertArrayEquals(new String[] { "a", null }, (String[]) roundTrip(new String[] { "a", null }));
        assertArrayEquals(new Integer[] { 4 }, (Integer[]) roundTrip(new Integer[] { 4 }));
        assertArrayEquals(new Long[] { 5L }, (Long[]) roundTrip(new Long[] { 5L }));
        assertArrayEquals(new Float[] { 6f }, (Float[]) roundTrip(new Float[] { 6f }));
        assertArrayEquals(new Double[] { 7d }, (Double[]) roundTrip(new Double[] { 7d }));
    }

    @Test
    void nestedCollectionsComeBackThroughAVersionedSerializer() {
        Map<Object, Object> map = new HashMap<>();
        map.put("list", Arrays.asList(1L, "x"));
        map.put(2, new HashSet<>(Arrays.asList("a", "b")));
        // The list nests a map with a String key and an Integer key, a null element, and a set
        // holding that same map.
        List<Object> list = Arrays.asList("first", null, map, new HashSet<>(Collections.singletonList(map)));

        // getGenericSerializer(1) is used here instead of the object serializer; the whole nested
        // structure must still compare equal.
        Serializer<List<Object>> serializer = GenericObjectSerializers.INSTANCE.getGenericSerializer(1);
        byte[] bytes = MsgpackSerial.INSTANCE.toByteArrayUnchecked(list, serializer);
        // List, HashMap and HashSet equality ignore set and map order, so only contents are
        // compared.
        assertEquals(list, MsgpackSerial.INSTANCE.fromByteArrayUnchecked(bytes, serializer));
    }

    @Test
    void mapBeanComesBackAsANewInstance() {
        Point point = new Point();
        point.x = 3;
        // The bean comes back through toMap and initFromMap as another instance, so only its field
        // is compared.
        Point back = (Point) roundTrip(point);
        assertEquals(3, back.x);
    }

    @Test
    void registeredClassesTravelAndAnUnregisteredOneComesBackNull() {
        // Registers Date singly and BigDecimal through a map, both on the shared instance used by
        // roundTrip.
        GenericObjectSerializers.INSTANCE.withSerializer(Date.class, CoreSerializers.DATE)
                .withSerializer(Collections.<Class<?>, Serializer<?>>singletonMap(BigDecimal.class,
                        CoreSerializers.BIG_DECIMAL));
        List<Object> values = Arrays.asList(new Date(1000L), new BigDecimal("1.25"), new Thread(),
                new Boolean[] { true }, "after");

        // Thread and Boolean[] come back null. "after" still arriving intact shows the stream
        // stays aligned past them.
        assertEquals(Arrays.asList(new Date(1000L), new BigDecimal("1.25"), null, null, "after"), roundTrip(values));
    }

    public static class Point implements MapBean {
        int x;

        @Override
        public void initFromMap(Map<String, Object> map) {
            // The cast assumes an int comes back as Integer, which the scalar test checks.
            x = (Integer) map.get("x");
        }

        @Override
        public Map<String, Object> toMap() {
            // Autoboxes x as Integer, the type initFromMap expects.
            return Collections.singletonMap("x", x);
        }
    }
}
