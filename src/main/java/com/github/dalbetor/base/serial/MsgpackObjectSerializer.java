package com.github.dalbetor.base.serial;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.ObjectSerializer;

/**
 * An object written after its version number; null is written as nil.
 */
public abstract class MsgpackObjectSerializer<T> extends ObjectSerializer<T> {
    protected MsgpackObjectSerializer() {
    }

    /**
     * The version number is written at each object start and handed back when the object is read.
     */
    protected MsgpackObjectSerializer(int versionNumber) {
        super(versionNumber);
    }
}
