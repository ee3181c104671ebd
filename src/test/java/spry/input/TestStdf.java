/*
 * Builds one small STDF file in a chosen byte order for the tests to read back. It holds a header,
 * one wafer of four parts on two sites with two parametric tests each, and the bin, part and
 * per-test summaries. Each record is given as alternating field names and values, which become a
 * DataRecord. StdfRecordTypes encodes that record and it is written at once, so records land in
 * the file in call order. A second helper gzips a finished file.
 */
package spry.input;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import spry.reader.stdf.StdfRecordTypes;

/**
 * Writes the sample STDF that the tests share.
 */
public class TestStdf {
	/**
	 * Same as the three-argument form with the WRR included, giving 29 records.
	 */
	public static File write(File file, ByteOrder order) throws IOException {
		return write(file, order, true);
	}

	/**
	 * @param withWrr false leaves out the WRR
	 */
	public static File write(File file, ByteOrder order, boolean withWrr) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			// Values run name, value, name, value, so an even count is required.
			Writer w = (type, values) -> {
				DataRecord r = new DataRecord(type);
				for (int i = 0; i < values.length; i += 2)
					r.set((String) values[i], values[i + 1]);
				// every string field the sample names is present, empty when not given
				for (String[] f : StdfRecordTypes.getFields(type))
					if ((type.equals("MIR") || type.equals("SDR")) && f[1].equals("Cn") && r.get(f[0]) == null)
						r.set(f[0], "");
				// Every record is encoded in the same order that the FAR's cpu_type announces.
				out.write(StdfRecordTypes.encode(r, order));
			};
			// In STDF, cpu_type 1 marks big-endian data and 2 marks little-endian data, so a
			// reader can choose the byte order from the first record.
			w.rec("FAR", "cpu_type", order == ByteOrder.BIG_ENDIAN ? 1 : 2, "stdf_ver", 4);
			w.rec("MIR", "setup_t", 1700000000L, "start_t", 1700000100L, "stat_num", 1, "mode_cod", "P",
					"rtst_cod", "N", "prot_cod", " ", "burn_tim", 65535, "cmod_cod", " ", "lot_id", "LOT1",
					"part_typ", "PART1", "node_nam", "NODE1", "tstr_typ", "TESTER1", "job_nam", "PROG1",
					"job_rev", "REV1", "sblot_id", "SUB1", "oper_nam", "OP1", "exec_typ", "EXEC", "exec_ver", "1",
					"test_cod", "FT1", "tst_temp", "25", "user_txt", "UTXT", "facil_id", "FAC1", "proc_id", "PROC1",
					"flow_id", "FLOW1");
			w.rec("SDR", "head_num", 1, "site_grp", 1, "site_cnt", 2, "site_num", Arrays.asList(1, 2),
					"hand_id", "HANDLER1", "card_id", "CARD1");
			w.rec("WIR", "head_num", 1, "site_grp", 255, "start_t", 1700000110L, "wafer_id", "W1");
			// Row t holds test t's results for parts 1 to 4. For test 100, site 1 gets 1.5 and 1.2
			// and site 2 gets 2.5 and 1.8.
			float[][] results = {{1.5f, 2.5f, 1.2f, 1.8f}, {0.001f, 0.002f, 0.003f, 0.004f}};
			for (int p = 1; p <= 4; p++) {
				// Odd parts go to site 1 and even parts to site 2: p=1 gives 1, p=2 gives 2, p=3
				// gives 1 and p=4 gives 2.
				int site = 2 - p % 2;
				w.rec("PIR", "head_num", 1, "site_num", site);
				// The test numbers are 100 (VDD) and 200 (IDD). Only part 2's test 100 carries the
				// 0x80 fail flag, since its 2.5 is above the 2.0 high limit.
				for (int t = 0; t < 2; t++)
					w.rec("PTR", "test_num", 100L + 100 * t, "head_num", 1, "site_num", site, "test_flg",
							p == 2 && t == 0 ? 0x80 : 0, "parm_flg", 0,
							"result", results[t][p - 1],
							"test_txt", t == 0 ? "VDD" : "IDD", "alarm_id", "", "opt_flag", 0, "res_scal", 0,
							"llm_scal", 0, "hlm_scal", 0, "lo_limit", t == 0 ? 1.0f : 0f,
							"hi_limit", t == 0 ? 2.0f : 0.01f, "units", t == 0 ? "V" : "A", "c_resfmt", "",
							"c_llmfmt", "", "c_hlmfmt", "", "lo_spec", 0f, "hi_spec", 0f);
				// Only part 2 fails, with part flag 8 and bins 2. The coordinates run (0,0),
				// (1,0), (0,1), (1,1) and the test times run 10, 20, 30, 40.
				w.rec("PRR", "head_num", 1, "site_num", site, "part_flg", p == 2 ? 8 : 0, "num_test", 2,
						"hard_bin", p == 2 ? 2 : 1, "soft_bin", p == 2 ? 2 : 1, "x_coord", 1 - p % 2,
						"y_coord", (p - 1) / 2, "test_t", 10L * p, "part_id", "" + p);
			}
			// Leaving out the WRR drops the file to 28 records.
			if (withWrr)
				w.rec("WRR", "head_num", 1, "site_grp", 255, "finish_t", 1700000190L, "part_cnt", 4L,
						"rtst_cnt", 0L, "abrt_cnt", 0L, "good_cnt", 3L, "wafer_id", "W1");
			for (String bin : new String[] {"HBR", "SBR"}) {
				// The field prefixes are hbin_ and sbin_. Soft-bin names get a leading S, giving
				// SPASS and SFAIL, so the two bin sets can be told apart.
				String pre = bin.substring(0, 1).toLowerCase() + "bin_";
				String s = bin.equals("SBR") ? "S" : "";
				w.rec(bin, "head_num", 255, "site_num", 0, pre + "num", 1, pre + "cnt", 3L, pre + "pf", "P",
						pre + "nam", s + "PASS");
				w.rec(bin, "head_num", 255, "site_num", 0, pre + "num", 2, pre + "cnt", 1L, pre + "pf", "F",
						pre + "nam", s + "FAIL");
			}
			// These counts agree with the parts above: 4 tested and 3 good.
			w.rec("PCR", "head_num", 255, "site_num", 0, "part_cnt", 4L, "rtst_cnt", 0L, "abrt_cnt", 0L,
					"good_cnt", 3L, "func_cnt", 0L);
			// fail_cnt 1 - t gives test 100 one fail and test 200 none.
			for (int t = 0; t < 2; t++)
				w.rec("TSR", "head_num", 255, "site_num", 0, "test_typ", "P", "test_num", 100L + 100 * t,
						"exec_cnt", 4L, "fail_cnt", 1L - t, "alrm_cnt", 0L, "test_nam", t == 0 ? "VDD" : "IDD");
			w.rec("MRR", "finish_t", 1700000200L, "disp_cod", " ");
		}
		return file;
	}

	/**
	 * Writes a gzip of plain to gz and returns gz.
	 */
	public static File gzip(File plain, File gz) throws IOException {
		// Closing the stream at the end of the try writes the gzip trailer; the file is incomplete
		// until then.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			Files.copy(plain.toPath(), out);
		}
		return gz;
	}

	/**
	 * A local functional interface is used because the writing lambda must be able to throw
	 * IOException.
	 */
	private interface Writer {
		void rec(String type, Object... values) throws IOException;
	}
}
