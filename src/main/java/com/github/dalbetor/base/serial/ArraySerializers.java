/*
 * Provides serializers for arrays of String and of boxed Integer, Long, Float and Double. Each one
 * writes an int element count followed by the elements in index order, and reads them back in the
 * same order into a new array of that length. The boxed variants put a null indicator from
 * SerializationUtils before every element so null slots survive a round trip, while the String
 * variant hands each element straight to writeString. GenericObjectSerializer uses these
 * serializers to encode such arrays into a nested byte array under its own type codes.
 */
package com.github.dalbetor.base.serial;

import com.github.dalbetor.base.serial.annotations.NotNull;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.ObjectSerializer;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.SerializationContext;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerInput;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerOutput;
import com.github.dalbetor.shaded.com.twitter.serial.util.SerializationUtils;

import java.io.IOException;

public class ArraySerializers {
    /**
     * The layout is the count followed by one writeString per element. deserializeObject below
     * must consume exactly that sequence, so a change on either side has to be mirrored on the
     * other.
     */
    public static final Serializer<String[]> STRING_ARRAY = new ObjectSerializer<String[]>() {
        @Override
        protected void serializeObject(@NotNull SerializationContext context, @NotNull SerializerOutput output,
                @NotNull String[] arr) throws IOException {
            output.writeInt(arr.length);

            for (String val : arr) {
                output.writeString(val);
            }
        }

        @NotNull
        @Override
        protected String[] deserializeObject(@NotNull SerializationContext context, @NotNull SerializerInput input,
                int versionNumber) throws IOException {
            // The version number is ignored, so every version shares one layout. A count of 0
            // yields an empty array, and a negative count from corrupt input makes the array
            // allocation throw NegativeArraySizeException.
            final int length = input.readInt();
            final String[] result = new String[length];
            for (int i = 0; i < length; i++) {
                result[i] = input.readString();
            }
            return result;
        }
    };

    public static final Serializer<Integer[]> INTEGER_ARRAY = new ObjectSerializer<Integer[]>() {
        @Override
        protected void serializeObject(@NotNull SerializationContext context, @NotNull SerializerOutput output,
                @NotNull Integer[] arr) throws IOException {
            output.writeInt(arr.length);

            for (Integer val : arr) {
                // writeNullIndicator returns true when it has written the null marker, and then no
                // value follows. For example, {7, null} is written as count 2, a non-null
                // indicator and 7, then just the null indicator.
                if (!SerializationUtils.writeNullIndicator(output, val)) output.writeInt(val);
            }
        }

        @NotNull
        @Override
        protected Integer[] deserializeObject(@NotNull SerializationContext context, @NotNull SerializerInput input,
                int versionNumber) throws IOException {
            final int length = input.readInt();
            final Integer[] result = new Integer[length];
            for (int i = 0; i < length; i++) {
                // The indicator is read before every element, matching the writer, so each slot
                // holds either null or the int that follows a non-null indicator.
                result[i] = SerializationUtils.readNullIndicator(input) ? null : input.readInt();
            }
            return result;
        }
    };

    /**
     * Uses the same indicator-then-value layout as INTEGER_ARRAY, with each present element
     * written as a long.
     */
    public static final Serializer<Long[]> LONG_ARRAY = new ObjectSerializer<Long[]>() {
        @Override
        protected void serializeObject(@NotNull SerializationContext context, @NotNull SerializerOutput output,
                @NotNull Long[] arr) throws IOException {
            output.writeInt(arr.length);

            for (Long val : arr) {
                if (!SerializationUtils.writeNullIndicator(output, val)) output.writeLong(val);
            }
        }

        @NotNull
        @Override
        protected Long[] deserializeObject(@NotNull SerializationContext context, @NotNull SerializerInput input,
                int versionNumber) throws IOException {
            final int length = input.readInt();
            final Long[] result = new Long[length];
            for (int i = 0; i < length; i++) {
                result[i] = SerializationUtils.readNullIndicator(input) ? null : input.readLong();
            }
            return result;
        }
    };

    /**
     * Uses the same indicator-then-value layout, with each present element written as a float.
     */
    public static final Serializer<Float[]> FLOAT_ARRAY = new ObjectSerializer<Float[]>() {
        @Override
        protected void serializeObject(@NotNull SerializationContext context, @NotNull SerializerOutput output,
                @NotNull Float[] arr) throws IOException {
            output.writeInt(arr.length);

            for (Float val : arr) {
                if (!SerializationUtils.writeNullIndicator(output, val)) output.writeFloat(val);
            }
        }

        @NotNull
        @Override
        protected Float[] deserializeObject(@NotNull SerializationContext context, @NotNull SerializerInput input,
                int versionNumber) throws IOException {
            final int length = input.readInt();
            final Float[] result = new Float[length];
            for (int i = 0; i < length; i++) {
                result[i] = SerializationUtils.readNullIndicator(input) ? null : input.readFloat();
            }
            return result;
        }
    };

    /**
     * Uses the same indicator-then-value layout, with each present element written as a double.
     */
    public static final Serializer<Double[]> DOUBLE_ARRAY = new ObjectSerializer<Double[]>() {
        @Override
        protected void serializeObject(@NotNull SerializationContext context, @NotNull SerializerOutput output,
                @NotNull Double[] arr) throws IOException {
            output.writeInt(arr.length);

            for (Double val : arr) {
                if (!SerializationUtils.writeNullIndicator(output, val)) output.writeDouble(val);
            }
        }

        @NotNull
        @Override
        protected Double[] deserializeObject(@NotNull SerializationContext context, @NotNull SerializerInput input,
                int versionNumber) throws IOException {
            final int length = input.readInt();
            final Double[] result = new Double[length];
            for (int i = 0; i < length; i++) {
                result[i] = SerializationUtils.readNullIndicator(input) ? null : input.readDouble();
            }
            return result;
        }
    };
}
