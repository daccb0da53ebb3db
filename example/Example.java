/*
 * Shows two uses of the library: a generic map goes through the shared object serializer into
 * MessagePack bytes and back, and a Message is built, turned into bytes and rebuilt from them.
 * Each result is printed, so the round trips can be checked by eye.
 */
import com.github.dalbetor.base.serial.GenericObjectSerializers;
import com.github.dalbetor.base.serial.MsgpackSerial;
import com.github.dalbetor.base.serial.mq.Header;
import com.github.dalbetor.base.serial.mq.Message;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Example {
    public static void main(String[] args) {
        // One serializer handles any supported value, so a map of strings and lists needs no
        // serializer of its own.
        Serializer<Object> serializer = GenericObjectSerializers.INSTANCE.getObjectSerializer();
        Map<String, Object> order = new HashMap<>();
        order.put("id", "order-1");
        order.put("items", Arrays.asList(1, 2, 3));
        // The unchecked variants turn IOException into UncheckedIOException, so main needs no
        // throws clause.
        byte[] bytes = MsgpackSerial.INSTANCE.toByteArrayUnchecked(order, serializer);
        System.out.println("generic: " + MsgpackSerial.INSTANCE.fromByteArrayUnchecked(bytes, serializer)
                + " in " + bytes.length + " bytes");

        // No topic is set, so going by MessagesTest the printed topic is the one derived from the
        // service name, "service_order".
        Message message = Message.builder().serviceName("order").methodName("create")
                .addHeader(new Header("trace", "t-1")).body("hello").build();
        // Only the bytes from serializeToBytes travel; every printed field is read from the
        // rebuilt copy.
        Message back = Message.fromBytes(message.serializeToBytes());
        System.out.println("message: topic=" + back.getTopic() + " method=" + back.getMethodName()
                + " trace=" + back.getHeaderValue("trace")
                + " body=" + new String(back.getBody(), StandardCharsets.UTF_8));
    }
}
