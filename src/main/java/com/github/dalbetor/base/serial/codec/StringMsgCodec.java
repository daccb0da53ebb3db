/*
 * Codec encoding requests and responses alike with the core string serializer; INSTANCE is one
 * shared ready-made codec.
 */
package com.github.dalbetor.base.serial.codec;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.CoreSerializers;

public class StringMsgCodec extends MsgCodec<String, String> {

    public final static MsgCodec<String, String> INSTANCE = new StringMsgCodec();

    public StringMsgCodec() {
        super(CoreSerializers.STRING, CoreSerializers.STRING);
    }

}
