/*
 * Converts a BinSummaryList to and from a JSON array, with one object for each bin number that has
 * a count, a name or both.
 */
package spry.model.util;

import java.lang.reflect.Type;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import spry.model.bin.BinSummaryList;

/**
 * Writes a bin list as an array of {"bin", "count", "name"}; a bin without a count or a name
 * leaves that member out.
 */
public class BinSummaryListGsonAdapter implements JsonSerializer<BinSummaryList>, JsonDeserializer<BinSummaryList> {

	@Override
	public JsonElement serialize(BinSummaryList bins, Type type, JsonSerializationContext context) {
		// The union in a TreeSet lists each bin once in ascending order; counts {3:10} and names
		// {1:"A"} give [{"bin":1,"name":"A"},{"bin":3,"count":10}].
		Set<Integer> binNumbers = new TreeSet<>(bins.getCounts().keySet());
		binNumbers.addAll(bins.getNames().keySet());
		JsonArray array = new JsonArray();
		for (int bin : binNumbers) {
			JsonObject o = new JsonObject();
			o.addProperty("bin", bin);
			if (bins.getCounts().containsKey(bin)) {
				o.addProperty("count", bins.getCounts().get(bin));
			}
			if (bins.getName(bin) != null) {
				o.addProperty("name", bins.getName(bin));
			}
			array.add(o);
		}
		return array;
	}

	@Override
	public BinSummaryList deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		BinSummaryList bins = new BinSummaryList();
		for (JsonElement e : json.getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			// Each object must hold "bin"; "count" and "name" are optional.
			int bin = o.get("bin").getAsInt();
			// A missing member leaves that bin out of the matching map, as serialize did.
			if (o.has("count")) {
				bins.getCounts().put(bin, o.get("count").getAsInt());
			}
			if (o.has("name")) {
				bins.setName(bin, o.get("name").getAsString());
			}
		}
		return bins;
	}
}
