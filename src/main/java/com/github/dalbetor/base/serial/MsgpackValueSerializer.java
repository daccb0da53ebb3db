package com.github.dalbetor.base.serial;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.ValueSerializer;

/**
 * A value written as its fields alone, with no object start or end; null is written as nil.
 */
public abstract class MsgpackValueSerializer<T> extends ValueSerializer<T> {
}
