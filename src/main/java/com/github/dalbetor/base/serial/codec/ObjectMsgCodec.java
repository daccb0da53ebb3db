/*
 * Codec using the serializer from GenericObjectSerializers for both requests and responses,
 * fetched when each codec is constructed.
 */
package com.github.dalbetor.base.serial.codec;

import com.github.dalbetor.base.serial.GenericObjectSerializers;

public class ObjectMsgCodec extends MsgCodec<Object, Object> {

    public final static MsgCodec<Object, Object> INSTANCE = new ObjectMsgCodec();

    public ObjectMsgCodec() {
        super(GenericObjectSerializers.INSTANCE.getObjectSerializer(),
            GenericObjectSerializers.INSTANCE.getObjectSerializer());
    }

}
