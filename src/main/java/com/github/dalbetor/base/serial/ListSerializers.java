package com.github.dalbetor.base.serial;

import com.github.dalbetor.shaded.com.twitter.serial.serializer.SerializationContext;
import com.github.dalbetor.shaded.com.twitter.serial.serializer.Serializer;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerInput;
import com.github.dalbetor.shaded.com.twitter.serial.stream.SerializerOutput;
import com.github.dalbetor.shaded.com.twitter.serial.util.InternalSerialUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
public class ListSerializers {
	// Both factories share one layout: an int count, then each item written through
	// itemSerializer.
	public static <T> Serializer<List<T>> getMsgpackValue(Serializer<T> itemSerializer) {
		return new MsgpackValueSerializer<List<T>>() {
			@Override
			protected void serializeValue(SerializationContext context, SerializerOutput output, List<T> list)
					throws IOException {
				serializeList(context, output, list, itemSerializer);
			}

			@Override
			protected List<T> deserializeValue(SerializationContext context, SerializerInput input)
					throws IOException, ClassNotFoundException {
				return InternalSerialUtils.checkIsNotNull(deserializeList(context, input, itemSerializer));
			}
		};
	}

	public static <T> Serializer<List<T>> getMsgpackObject(Serializer<T> itemSerializer) {
		return new MsgpackObjectSerializer<List<T>>() {
			@Override
			protected void serializeObject(SerializationContext context, SerializerOutput output, List<T> list)
					throws IOException {
				serializeList(context, output, list, itemSerializer);
			}

			@Override
			protected List<T> deserializeObject(SerializationContext context, SerializerInput input, int versionNumber)
					throws IOException, ClassNotFoundException {
				return InternalSerialUtils.checkIsNotNull(deserializeList(context, input, itemSerializer));
			}
		};
	}

	/**
	 * Helper for serializing lists.
	 *
	 * @param output
	 *            The output to write the length to and invoke the serializers
	 *            with.
	 * @param list
	 *            The list to serialize
	 * @param serializer
	 *            The serializer to call on each item in the list
	 */
	private static <T> void serializeList(SerializationContext context, SerializerOutput output, List<T> list,
			Serializer<T> serializer) throws IOException {
		// The count is written first, and deserializeList reads exactly that many items.
		output.writeInt(list.size());
		for (T item : list) {
			serializer.serialize(context, output, item);
		}
	}

	/**
	 * Helper for deserializing lists.
	 *
	 * @param input
	 *            The input to read the length from and invoke the serializers
	 *            with.
	 * @param serializer
	 *            The serializer to call on each item in the list
	 * @return The read list
	 */
	private static <T> List<T> deserializeList(SerializationContext context, SerializerInput input,
			Serializer<T> serializer) throws IOException, ClassNotFoundException {
		int size = input.readInt();

		// if list size smaller then 1 return empty list
		if (size <= 0) {
			// This empty list is immutable, while non-empty results are ArrayLists. Adding to a
			// deserialized empty list throws UnsupportedOperationException.
			return Collections.emptyList();
		}

		// Capacity comes straight from the stream count.
		List<T> list = new ArrayList<T>(size);
		for (int i = 0; i < size; i++) {
			list.add(serializer.deserialize(context, input));
		}
		return list;
	}
}
