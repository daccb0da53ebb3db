/*
 * Encodes an arbitrary Java value into a MessagePack stream and decodes it back. On write it
 * chooses a representation from the runtime class, and on read from the next wire format or
 * extension type code. Scalars and strings map to native MessagePack formats. Primitive and boxed
 * arrays are serialized to a nested byte array through CoreSerializers or ArraySerializers under a
 * distinct type code, and lists, sets and maps recurse into this same serializer for their
 * elements. MapBean instances and classes registered in GenericObjectSerializers are written with
 * their class name so the reader can rebuild them, and writer and reader must agree on every type
 * code.
 */
package com.github.dalbetor.base.serial;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.CoreSerializers;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.SerializationContext;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerInput;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerOutput;
import com.github.dalbetor.shaded.org.msgpack.core.ExtensionTypeHeader;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericObjectSerializer extends MsgpackValueSerializer<Object> {
    public static final GenericObjectSerializer INSTANCE = new GenericObjectSerializer();

    @Override
    protected void serializeValue(SerializationContext context, SerializerOutput output, Object object)
            throws IOException {
        // The cast requires an output of the Msgpack kind; any other SerializerOutput throws
        // ClassCastException here.
        MsgpackSerializerOutput msgpackOutput = (MsgpackSerializerOutput) output;

        // The order of the instanceof checks decides the encoding. Byte, Short and Integer all go
        // through writeInt, and the List, Set and Map checks come before MapBean, so a MapBean
        // that is also a collection or map is written as that collection.
        if (object instanceof String) {
            msgpackOutput.writeString((String) object);
        } else if (object instanceof Byte) {
            msgpackOutput.writeInt((byte) object);
        } else if (object instanceof Short) {
            msgpackOutput.writeInt((short) object);
        } else if (object instanceof Integer) {
            msgpackOutput.writeInt((int) object);
        } else if (object instanceof Long) {
            msgpackOutput.writeLong((long) object);
        } else if (object instanceof Boolean) {
            msgpackOutput.writeBoolean((boolean) object);
        } else if (object instanceof Double) {
            msgpackOutput.writeDouble((double) object);
        } else if (object instanceof Float) {
            msgpackOutput.writeFloat((float) object);
        } else if (object instanceof byte[]) {
            msgpackOutput.writeByteArray((byte[]) object);
        } else if (object instanceof int[]) {
            // The primitive array is first serialized on its own into a byte array, then written
            // as one binary value after its type code. The reader therefore consumes the type
            // header and then one byte array.
            msgpackOutput.writeTypeStart((byte) 49);
            msgpackOutput.writeByteArray(
                    MsgpackSerial.INSTANCE.toByteArrayUnchecked((int[]) object, CoreSerializers.INT_ARRAY));
        } else if (object instanceof long[]) {
            msgpackOutput.writeTypeStart((byte) 50);
            msgpackOutput.writeByteArray(
                    MsgpackSerial.INSTANCE.toByteArrayUnchecked((long[]) object, CoreSerializers.LONG_ARRAY));
        } else if (object instanceof float[]) {
            msgpackOutput.writeTypeStart((byte) 51);
            msgpackOutput.writeByteArray(
                    MsgpackSerial.INSTANCE.toByteArrayUnchecked((float[]) object, CoreSerializers.FLOAT_ARRAY));
        } else if (object instanceof double[]) {
            msgpackOutput.writeTypeStart((byte) 52);
            msgpackOutput.writeByteArray(
                    MsgpackSerial.INSTANCE.toByteArrayUnchecked((double[]) object, CoreSerializers.DOUBLE_ARRAY));
        } else if (object.getClass().isArray()) {
            if (object.getClass().getComponentType() == String.class) {
                // String[]
                msgpackOutput.writeTypeStart((byte) 53);
                msgpackOutput.writeByteArray(
                        MsgpackSerial.INSTANCE.toByteArrayUnchecked((String[]) object, ArraySerializers.STRING_ARRAY));
            } else if (object.getClass().getComponentType() == Integer.class) {
                // Integer[]
                msgpackOutput.writeTypeStart((byte) 54);
                msgpackOutput.writeByteArray(MsgpackSerial.INSTANCE.toByteArrayUnchecked((Integer[]) object,
                        ArraySerializers.INTEGER_ARRAY));
            } else if (object.getClass().getComponentType() == Long.class) {
                // Long[]
                msgpackOutput.writeTypeStart((byte) 55);
                msgpackOutput.writeByteArray(
                        MsgpackSerial.INSTANCE.toByteArrayUnchecked((Long[]) object, ArraySerializers.LONG_ARRAY));
            } else if (object.getClass().getComponentType() == Float.class) {
                // Float[]
                msgpackOutput.writeTypeStart((byte) 56);
                msgpackOutput.writeByteArray(
                        MsgpackSerial.INSTANCE.toByteArrayUnchecked((Float[]) object, ArraySerializers.FLOAT_ARRAY));
            } else if (object.getClass().getComponentType() == Double.class) {
                // Double[]
                msgpackOutput.writeTypeStart((byte) 57);
                msgpackOutput.writeByteArray(
                        MsgpackSerial.INSTANCE.toByteArrayUnchecked((Double[]) object, ArraySerializers.DOUBLE_ARRAY));
            } else {
                // no serializer for this component type: written as null so the stream stays in step
                msgpackOutput.writeNull();
            }
        } else if (object instanceof List) {
            msgpackOutput.writeTypeStart((byte) 91);
            // Elements go through ListSerializers with this instance as the item serializer, so
            // nested values of any supported kind recurse through serializeValue.
            msgpackOutput.writeObject(context, (List) object, ListSerializers.getMsgpackValue(this));
        } else if (object instanceof Set) {
            msgpackOutput.writeTypeStart((byte) 40);
            msgpackOutput.writeObject(context, (Set) object, SetSerializers.getMsgpackValue(this));
        } else if (object instanceof Map) {
            msgpackOutput.writeTypeStart((byte) 123);
            // Keys and values are both encoded with this serializer, so keys here are not limited
            // to strings, unlike the MapBean branch.
            msgpackOutput.writeObject(context, (Map) object, MapSerializers.getMsgpackValue(this, this));
        } else if (object instanceof MapBean) {
            msgpackOutput.writeTypeStart((byte) 64);
            // The class name comes first so the reader can load and instantiate the class before
            // feeding it the map. The map's keys are written with the string serializer inside
            // MapBeanSerializers.
            msgpackOutput.writeString(object.getClass().getName());
            msgpackOutput.writeObject(context, ((MapBean) object).toMap(), MapBeanSerializers.getMsgpackValue(this));
        } else {
            // Any other class is written as type 63 plus its class name. The body follows only
            // when a serializer is registered under exactly that name; otherwise a nil is written
            // in its place, so the reader, which checks the same registry, stays aligned with the
            // stream.
            String className = object.getClass().getName();
            msgpackOutput.writeTypeStart((byte) 63);
            msgpackOutput.writeString(className);
            if (GenericObjectSerializers.INSTANCE.containSerializer(className)) {
                msgpackOutput.writeObject(context, object,
                        (Serializer<Object>) GenericObjectSerializers.INSTANCE.getSerializer(className));
            } else {
                // 未找到合适的序列化类
                msgpackOutput.writeNull();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object deserializeValue(SerializationContext context, SerializerInput input)
            throws IOException, ClassNotFoundException {
        final MsgpackSerializerInput msgpackInput = (MsgpackSerializerInput) input;

        // Each integer format is returned in a boxed type just wide enough for its range. For
        // example, UINT8 reaches 255, which does not fit a byte, so it comes back as a Short, and
        // UINT16 values up to 65535 come back as an Integer.
        switch (msgpackInput.getNextFormat()) {
        case NIL:
            msgpackInput.readNull();
            return null;
        case STR8:
        case STR16:
        case STR32:
        case FIXSTR:
            return msgpackInput.readNotNullString();
        case INT8:
        case POSFIXINT:
        case NEGFIXINT:
            return msgpackInput.readByte();
        case UINT8:
        case INT16:
            return (short) msgpackInput.readInt();
        case UINT16:
        case INT32:
            return msgpackInput.readInt();
        case UINT32:
        case UINT64:
        case INT64:
            return msgpackInput.readLong();
        case BOOLEAN:
            return msgpackInput.readBoolean();
        case FLOAT32:
            return msgpackInput.readFloat();
        case FLOAT64:
            return msgpackInput.readDouble();
        case FIXARRAY:
        case ARRAY16:
        case ARRAY32:
            return msgpackInput.readByteArray();

        default:
            // Every other format is treated as an extension whose header type selects the payload
            // decoder. The header is consumed first, so each branch starts reading at the payload.
            ExtensionTypeHeader typeHeader = msgpackInput.readTypeHeader();
            if (typeHeader.getType() == 49) {
                // Codes 49 to 57 each read one binary value and decode it with the same serializer
                // the writer used for that code.
                return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(msgpackInput.readByteArray(),
                        CoreSerializers.INT_ARRAY);
            } else if (typeHeader.getType() == 50) {
                return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(msgpackInput.readByteArray(),
                        CoreSerializers.LONG_ARRAY);
            } else if (typeHeader.getType() == 51) {
                return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(msgpackInput.readByteArray(),
                        CoreSerializers.FLOAT_ARRAY);
            } else if (typeHeader.getType() == 52) {
                return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(msgpackInput.readByteArray(),
                        CoreSerializers.DOUBLE_ARRAY);
            } else if (typeHeader.getType() == 53) {
                return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(msgpackInput.readByteArray(),
                        ArraySerializers.STRING_ARRAY);
            } else if (typeHeader.getType() == 54) {
                return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(msgpackInput.readByteArray(),
                        ArraySerializers.INTEGER_ARRAY);
            } else if (typeHeader.getType() == 55) {
                return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(msgpackInput.readByteArray(),
                        ArraySerializers.LONG_ARRAY);
            } else if (typeHeader.getType() == 56) {
                return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(msgpackInput.readByteArray(),
                        ArraySerializers.FLOAT_ARRAY);
            } else if (typeHeader.getType() == 57) {
                return MsgpackSerial.INSTANCE.fromByteArrayUnchecked(msgpackInput.readByteArray(),
                        ArraySerializers.DOUBLE_ARRAY);
            } else if (typeHeader.getType() == 91) {
                // Collections and maps are decoded with serializers built around this instance, so
                // nested elements dispatch back into deserializeValue.
                return msgpackInput.readObject(context, ListSerializers.getMsgpackValue(this));
            } else if (typeHeader.getType() == 40) {
                return msgpackInput.readObject(context, SetSerializers.getMsgpackValue(this));
            } else if (typeHeader.getType() == 60) {
                return msgpackInput.readObject(context, SetSerializers.getMsgpackValue(this));
            } else if (typeHeader.getType() == 123) {
                return msgpackInput.readObject(context, MapSerializers.getMsgpackValue(this, this));
            } else if (typeHeader.getType() == 64) {
                // MapBean: class name followed by its map
                String className = msgpackInput.readString();
                // The map is fully read from the stream before createMapBean runs. If the class
                // cannot be loaded or built, null is returned and the stream is still positioned
                // after the map.
                return createMapBean(className,
                        msgpackInput.readObject(context, MapBeanSerializers.getMsgpackValue(this)));
            } else if (typeHeader.getType() == 63) {
                String className = msgpackInput.readString();
                // The lookup uses the class name read from the stream, so the same class must be
                // registered on both sides. When it is missing, the writer's nil is consumed and
                // null is returned.
                if (GenericObjectSerializers.INSTANCE.containSerializer(className)) {
                    // binary to target
                    return msgpackInput.readObject(context,
                            GenericObjectSerializers.INSTANCE.getSerializer(className));
                } else {
                    // 未找到合适的序列化类
                    msgpackInput.readNull();
                }
            }
            // unknown type
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Object createMapBean(String className, Map<String, Object> map) {
        try {
            // The class is loaded without running its static initializer, and assignability is
            // checked before any instance is created, so a class name that is not a MapBean yields
            // null.
            Class<?> clazz = Class.forName(className, false, GenericObjectSerializer.class.getClassLoader());
            if (!MapBean.class.isAssignableFrom(clazz)) {
                return null;
            }
            // Class.newInstance needs an accessible no-argument constructor. Any failure there or
            // in initFromMap is caught below and turned into null.
            MapBean bean = (MapBean) clazz.newInstance();
            bean.initFromMap(map);
            return bean;
        } catch (Exception e) {
            return null;
        }
    }
}
