/*
 * Converts a DefaultPartResultHolder to and from {"summaries": [...]}, writing only the combined
 * summaries of its BasicSummaryList and handing each summary to the context. Reading puts each
 * summary back into a new holder's combined summaries, keyed by its own head and site.
 */
package spry.model.util;

import java.lang.reflect.Type;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import spry.model.BasicSummary;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.DefaultPartResultHolder;

/**
 * Writes a part result holder as {"summaries": [...]}, one summary per head and site; each
 * summary carries its head and site as its key.
 */
public class DefaultPartResultHolderTypeAdapter implements JsonSerializer<DefaultPartResultHolder>, JsonDeserializer<DefaultPartResultHolder> {
	/**
	 * The TypeToken keeps the generic argument, so the context picks its converters for
	 * BasicSummary<TesterHeadSite> rather than for a raw BasicSummary.
	 */
	private static final Type SUMMARY_TYPE = new TypeToken<BasicSummary<TesterHeadSite>>() {}.getType();

	@Override
	public JsonElement serialize(DefaultPartResultHolder holder, Type type, JsonSerializationContext context) {
		JsonArray summaries = new JsonArray();
		for (BasicSummary<TesterHeadSite> summary : holder.getBasicSummaryList().getCombinedSummaries().values()) {
			summaries.add(context.serialize(summary, SUMMARY_TYPE));
		}
		JsonObject o = new JsonObject();
		o.add("summaries", summaries);
		return o;
	}

	@Override
	public DefaultPartResultHolder deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		DefaultPartResultHolder holder = new DefaultPartResultHolder();
		for (JsonElement e : json.getAsJsonObject().getAsJsonArray("summaries")) {
			BasicSummary<TesterHeadSite> summary = context.deserialize(e, SUMMARY_TYPE);
			// The map key is rebuilt from the summary's own key, so a summary read without a key
			// is stored under null.
			holder.getBasicSummaryList().getCombinedSummaries().put(summary.getKey(), summary);
		}
		return holder;
	}
}
