package com.github.dalbetor.base.serial.codec;

/**
 * Implemented by anything that exposes the codec used to encode its requests and responses.
 */
public interface CodecInterface<REQ, RES> {

    /**
     * Returns the codec used for requests and responses.
     *
     * @return the request/response codec
     */
    MsgCodec<REQ, RES> codec();

}
