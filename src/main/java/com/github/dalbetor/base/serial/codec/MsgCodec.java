/*
 * Pairs one serializer for the request side (indata) with one for the response side (outdata);
 * subclasses and the create factories fix the pair at construction, and the getters hand it to
 * callers.
 */
package com.github.dalbetor.base.serial.codec;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;

public class MsgCodec<S, T> {

    private Serializer<S> indata;
    private Serializer<T> outdata;

    public MsgCodec(Serializer<S> indata, Serializer<T> outdata) {
        this.indata = indata;
        this.outdata = outdata;
    }

    public Serializer<S> getIndata() {
        return indata;
    }

    public Serializer<T> getOutdata() {
        return outdata;
    }

    public static <SS, TT> MsgCodec<SS, TT> create(Serializer<SS> indata, Serializer<TT> outdata) {
        return new MsgCodec<>(indata, outdata);
    }

    public static <SS> MsgCodec<SS, SS> create(Serializer<SS> data) {
        return new MsgCodec<>(data, data);
    }

}
