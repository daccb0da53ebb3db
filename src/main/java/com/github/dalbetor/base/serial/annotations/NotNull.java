package com.github.dalbetor.base.serial.annotations;

/**
 * Marks a parameter or return value that is never null.
 */
public @interface NotNull {
}
