/*
 * Converts a PartInsertion by its fields alone, using a separate Gson.
 */
package spry.model.util;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import spry.model.part.PartInsertion;

/**
 * Writes a part by its own fields; its test records (transient) are left out.
 */
public class PartInsertionTypeAdapter implements JsonSerializer<PartInsertion>, JsonDeserializer<PartInsertion> {
	/**
	 * A plain Gson without the caller's adapters, so converting here does not call back into this
	 * adapter; by Gson's default it skips transient fields.
	 */
	private static final Gson plain = new Gson();

	@Override
	public JsonElement serialize(PartInsertion part, Type type, JsonSerializationContext context) {
		return plain.toJsonTree(part);
	}

	@Override
	public PartInsertion deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		return plain.fromJson(json, PartInsertion.class);
	}
}
