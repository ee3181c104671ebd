/*
 * Converts a DataFile to and from a JSON object holding its source file path and its STDF name.
 */
package spry.model.util;

import java.io.File;
import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import spry.input.DataFile;

/**
 * Writes a DataFile as its source file's path and its STDF name.
 */
public class DataFileTypeAdapter implements JsonSerializer<DataFile>, JsonDeserializer<DataFile> {

	@Override
	public JsonElement serialize(DataFile file, Type type, JsonSerializationContext context) {
		JsonObject o = new JsonObject();
		o.addProperty("sourceFile", file.getSourceFile().getPath());
		o.addProperty("stdfFile", file.getStdfFile());
		return o;
	}

	@Override
	public DataFile deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		JsonObject o = json.getAsJsonObject();
		JsonElement stdfFile = o.get("stdfFile");
		// "sourceFile" is required; an object without "stdfFile" gives a DataFile whose STDF name
		// is null.
		return new DataFile(new File(o.get("sourceFile").getAsString()), stdfFile == null ? null : stdfFile.getAsString());
	}
}
