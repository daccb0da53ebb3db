/*
 * Codec encoding requests and responses alike with the core integer serializer; INSTANCE offers
 * one shared ready-made codec.
 */
package com.github.dalbetor.base.serial.codec;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.CoreSerializers;

public class IntegerMsgCodec extends MsgCodec<Integer, Integer> {

    public final static MsgCodec<Integer, Integer> INSTANCE = new IntegerMsgCodec();

    public IntegerMsgCodec() {
        super(CoreSerializers.INTEGER, CoreSerializers.INTEGER);
    }

}
