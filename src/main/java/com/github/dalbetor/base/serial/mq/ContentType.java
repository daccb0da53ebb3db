/*
 * Lists content types; formatName gives the lower-case constant name, "msgpack".
 */
package com.github.dalbetor.base.serial.mq;

public enum ContentType {
    MSGPACK;

    public String formatName() {
        return name().toLowerCase();
    }

}
