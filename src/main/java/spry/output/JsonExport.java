/*
 * Turns a list of lot insertions into one JSON array on the caller's writer through Gson, with
 * custom adapters registered for bin summaries, part result holders, part insertions and data
 * files; the caller owns the writer.
 */
package spry.output;

import java.io.Writer;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.model.bin.BinSummaryList;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.util.BinSummaryListGsonAdapter;
import spry.model.util.DataFileTypeAdapter;
import spry.model.util.DefaultPartResultHolderTypeAdapter;
import spry.model.util.PartInsertionTypeAdapter;

/**
 * Writes lot insertions as a JSON array, with the type adapters StdfScanClient.readJsonFile
 * reads them back with (as ActualLotInsertion[]).
 */
public class JsonExport {

	public static void exportLi(List<? extends LotInsertion> insertions, Writer writer) {
		// A new Gson is built on each call; serializeSpecialFloatingPointValues lets NaN and
		// infinite doubles, which Gson rejects by default, be written as NaN and Infinity.
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(BinSummaryList.class, new BinSummaryListGsonAdapter()).registerTypeAdapter(DefaultPartResultHolder.class, new DefaultPartResultHolderTypeAdapter()).registerTypeAdapter(PartInsertion.class, new PartInsertionTypeAdapter()).registerTypeAdapter(DataFile.class, new DataFileTypeAdapter()).serializeSpecialFloatingPointValues().create();
		gson.toJson(insertions, writer);
	}
}
