package spry.reader.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import spry.input.DataRecord;

/**
 * The STDF V4 record types and their fields, one table for reading and writing.
 * <p>
 * Values: U1, U2, I1, I2, I4, B1 and N1 are Integer; U4 is Long; R4 Float; R8 Double; C1 and Cn
 * String (one char per byte); Bn is a byte[] of the data bytes without the count byte; Dn a byte[]
 * of the data bytes without the bit count (written back as 8 bits per byte); arrays are a List of
 * their element type, a kxN1 array one Integer per nibble; a GDR's Vn entries are Object[]
 * {Integer type code, value}, the value null for a pad byte (code 0).
 * <p>
 * A field entry is {name, type} or, for an array, {name, type, name of the count field}.
 */
public class StdfRecordTypes {
	/**
	 * Each line is the name, rec_typ, rec_sub, then name and type pairs. The line order gives
	 * getId's numbers.
	 */
	private static final String[] TABLE = {
		"FAR 0 10 cpu_type U1 stdf_ver U1",
		"ATR 0 20 mod_tim U4 cmd_line Cn",
		"MIR 1 10 setup_t U4 start_t U4 stat_num U1 mode_cod C1 rtst_cod C1 prot_cod C1 burn_tim U2 cmod_cod C1"
				+ " lot_id Cn part_typ Cn node_nam Cn tstr_typ Cn job_nam Cn job_rev Cn sblot_id Cn oper_nam Cn"
				+ " exec_typ Cn exec_ver Cn test_cod Cn tst_temp Cn user_txt Cn aux_file Cn pkg_typ Cn famly_id Cn"
				+ " date_cod Cn facil_id Cn floor_id Cn proc_id Cn oper_frq Cn spec_nam Cn spec_ver Cn flow_id Cn"
				+ " setup_id Cn dsgn_rev Cn eng_id Cn rom_cod Cn serl_num Cn supr_nam Cn",
		"MRR 1 20 finish_t U4 disp_cod C1 usr_desc Cn exc_desc Cn",
		"PCR 1 30 head_num U1 site_num U1 part_cnt U4 rtst_cnt U4 abrt_cnt U4 good_cnt U4 func_cnt U4",
		"HBR 1 40 head_num U1 site_num U1 hbin_num U2 hbin_cnt U4 hbin_pf C1 hbin_nam Cn",
		"SBR 1 50 head_num U1 site_num U1 sbin_num U2 sbin_cnt U4 sbin_pf C1 sbin_nam Cn",
		"PMR 1 60 pmr_indx U2 chan_typ U2 chan_nam Cn phy_nam Cn log_nam Cn head_num U1 site_num U1",
		"PGR 1 62 grp_indx U2 grp_nam Cn indx_cnt U2 pmr_indx kxU2",
		"PLR 1 63 grp_cnt U2 grp_indx kxU2 grp_mode kxU2 grp_radx kxU1 pgm_char kxCn rtn_char kxCn"
				+ " pgm_chal kxCn rtn_chal kxCn",
		"RDR 1 70 num_bins U2 rtst_bin kxU2",
		"SDR 1 80 head_num U1 site_grp U1 site_cnt U1 site_num kxU1 hand_typ Cn hand_id Cn card_typ Cn"
				+ " card_id Cn load_typ Cn load_id Cn dib_typ Cn dib_id Cn cabl_typ Cn cabl_id Cn cont_typ Cn"
				+ " cont_id Cn lasr_typ Cn lasr_id Cn extr_typ Cn extr_id Cn",
		"WIR 2 10 head_num U1 site_grp U1 start_t U4 wafer_id Cn",
		"WRR 2 20 head_num U1 site_grp U1 finish_t U4 part_cnt U4 rtst_cnt U4 abrt_cnt U4 good_cnt U4"
				+ " func_cnt U4 wafer_id Cn fabwf_id Cn frame_id Cn mask_id Cn usr_desc Cn exc_desc Cn",
		"WCR 2 30 wafr_siz R4 die_ht R4 die_wid R4 wf_units U1 wf_flat C1 center_x I2 center_y I2 pos_x C1"
				+ " pos_y C1",
		"PIR 5 10 head_num U1 site_num U1",
		"PRR 5 20 head_num U1 site_num U1 part_flg B1 num_test U2 hard_bin U2 soft_bin U2 x_coord I2"
				+ " y_coord I2 test_t U4 part_id Cn part_txt Cn part_fix Bn",
		"TSR 10 30 head_num U1 site_num U1 test_typ C1 test_num U4 exec_cnt U4 fail_cnt U4 alrm_cnt U4"
				+ " test_nam Cn seq_name Cn test_lbl Cn opt_flag B1 test_tim R4 test_min R4 test_max R4"
				+ " tst_sums R4 tst_sqrs R4",
		"PTR 15 10 test_num U4 head_num U1 site_num U1 test_flg B1 parm_flg B1 result R4 test_txt Cn"
				+ " alarm_id Cn opt_flag B1 res_scal I1 llm_scal I1 hlm_scal I1 lo_limit R4 hi_limit R4 units Cn"
				+ " c_resfmt Cn c_llmfmt Cn c_hlmfmt Cn lo_spec R4 hi_spec R4",
		"MPR 15 15 test_num U4 head_num U1 site_num U1 test_flg B1 parm_flg B1 rtn_icnt U2 rslt_cnt U2"
				+ " rtn_stat jxN1 rtn_rslt kxR4 test_txt Cn alarm_id Cn opt_flag B1 res_scal I1 llm_scal I1"
				+ " hlm_scal I1 lo_limit R4 hi_limit R4 start_in R4 incr_in R4 rtn_indx jxU2 units Cn units_in Cn"
				+ " c_resfmt Cn c_llmfmt Cn c_hlmfmt Cn lo_spec R4 hi_spec R4",
		"FTR 15 20 test_num U4 head_num U1 site_num U1 test_flg B1 opt_flag B1 cycl_cnt U4 rel_vadr U4"
				+ " rept_cnt U4 num_fail U4 xfail_ad I4 yfail_ad I4 vect_off I2 rtn_icnt U2 pgm_icnt U2"
				+ " rtn_indx jxU2 rtn_stat jxN1 pgm_indx kxU2 pgm_stat kxN1 fail_pin Dn vect_nam Cn time_set Cn"
				+ " op_code Cn test_txt Cn alarm_id Cn prog_txt Cn rslt_txt Cn patg_num U1 spin_map Dn",
		"BPS 20 10 seq_name Cn",
		"EPS 20 20",
		"GDR 50 10 fld_cnt U2 gen_data kxVn",
		"DTR 50 30 text_dat Cn",
	};

	/** Field types of the GDR Vn entries by type code. */
	private static final String[] GEN_TYPES = {"B0", "U1", "U2", "U4", "I1", "I2", "I4", "R4", "R8", null,
			"Cn", "Bn", "Dn", "N1"};

	private static final Map<String, List<String[]>> fields = new HashMap<String, List<String[]>>();
	private static final Map<Integer, String> names = new HashMap<Integer, String>();
	private static final Map<String, Integer> codes = new HashMap<String, Integer>();
	private static final List<String> order = new ArrayList<String>();

	static {
		for (String line : TABLE) {
			String[] words = line.split(" ");
			List<String[]> list = new ArrayList<String[]>();
			int firstArray = -1;
			// Records with a jx array have two count fields: j before k.
			boolean hasJ = line.contains(" jx");
			for (int i = 3; i < words.length; i += 2) {
				String[] field = {words[i], words[i + 1]};
				// kx and jx types are arrays. Their count field is added as the third entry.
				if (field[1].contains("x")) {
					if (firstArray < 0)
						firstArray = list.size();
					// The count fields come just before the first array: j then k.
					int back = hasJ && field[1].startsWith("j") ? 2 : 1;
					// In an MPR, firstArray points at rtn_stat: j arrays take rtn_icnt (2 back)
					// and k arrays take rslt_cnt (1 back). Every later array uses the same two
					// counts.
					field = new String[] {field[0], field[1], list.get(firstArray - back)[0]};
				}
				list.add(field);
			}
			// PTR 15 10 gives 15 << 8 | 10 = 3850.
			int code = Integer.parseInt(words[1]) << 8 | Integer.parseInt(words[2]);
			fields.put(words[0], list);
			names.put(code, words[0]);
			codes.put(words[0], code);
			order.add(words[0]);
		}
	}

	/**
	 * @return 1 FAR, 2 ATR, 3 MIR, 4 MRR, ... 25 DTR in the specification's order; 0 when unknown
	 */
	public static byte getId(short rectype, short recsub) {
		// indexOf gives -1 for an unknown type, so the id is 0.
		return (byte) (order.indexOf(getName(rectype, recsub)) + 1);
	}

	/**
	 * @return the record's name ("MIR"), or null when unknown
	 */
	public static String getName(short rectype, short recsub) {
		// rectype and recsub must be 0 to 255, as StdfReader passes them, for the key to match.
		return names.get(rectype << 8 | recsub);
	}

	/**
	 * @return the fields in specification order, or null for an unknown type
	 */
	public static List<String[]> getFields(String type) {
		return fields.get(type);
	}

	/**
	 * @param body the record body: position 0, limit the record length, byte order set
	 * @return the record, or null for an unknown type
	 */
	public static DataRecord decode(short rectype, short recsub, ByteBuffer body) {
		String name = getName(rectype, recsub);
		if (name == null)
			return null;
		DataRecord r = new DataRecord(name);
		readFields(r, body);
		return r;
	}

	/**
	 * Reads the fields of r's type; optional fields the body ends before stay absent.
	 */
	static void readFields(DataRecord r, ByteBuffer b) {
		try {
			for (String[] f : fields.get(r.getType())) {
				// The body has ended, so this field and the rest are absent.
				if (!b.hasRemaining())
					return;
				if (f.length == 2) {
					r.set(f[0], read(b, f[1]));
					continue;
				}
				// The count field comes before its array, so it has been read whenever this line
				// is reached.
				int count = ((Number) r.get(f[2])).intValue();
				// Drops the "kx" or "jx" prefix.
				String type = f[1].substring(2);
				List<Object> list = new ArrayList<Object>();
				if (type.equals("N1")) {
					// Two nibbles per byte, low first: a count of 3 reads 2 bytes and skips the
					// last high nibble.
					for (int i = 0; i < count; i += 2) {
						int nibbles = b.get() & 0xff;
						list.add(nibbles & 0xf);
						if (i + 1 < count)
							list.add(nibbles >> 4);
					}
				}
				else {
					for (int i = 0; i < count; i++)
						list.add(read(b, type));
				}
				r.set(f[0], list);
			}
		} catch (BufferUnderflowException e) {
			// the record ends inside a field: that field and the rest are absent
		}
	}

	private static Object read(ByteBuffer b, String type) {
		switch (type) {
		// Unsigned values are widened: U1 byte 0xFF gives 255, and U4 0xFFFFFFFF gives the long
		// 4294967295.
		case "U1": case "B1": case "N1": return b.get() & 0xff;
		case "U2": return b.getShort() & 0xffff;
		case "U4": return b.getInt() & 0xffffffffL;
		case "I1": return (int) b.get();
		case "I2": return (int) b.getShort();
		case "I4": return b.getInt();
		case "R4": return b.getFloat();
		case "R8": return b.getDouble();
		// ISO-8859-1 maps every byte to one char and back, so text survives a round trip
		// unchanged.
		case "C1": return new String(bytes(b, 1), StandardCharsets.ISO_8859_1);
		case "Cn": return new String(bytes(b, b.get() & 0xff), StandardCharsets.ISO_8859_1);
		case "Bn": return bytes(b, b.get() & 0xff);
		// The bit count is rounded up to whole bytes: 9 bits read 2 bytes.
		case "Dn": return bytes(b, ((b.getShort() & 0xffff) + 7) / 8);
		case "Vn":
			int code = b.get() & 0xff;
			// Code 0 is a pad byte with no value.
			return new Object[] {code, code == 0 ? null : read(b, GEN_TYPES[code])};
		default: throw new IllegalArgumentException(type);
		}
	}

	private static byte[] bytes(ByteBuffer b, int n) {
		byte[] data = new byte[n];
		b.get(data);
		return data;
	}

	/**
	 * The whole record with its header. Fields that are null at the end are left off; a null field
	 * before a present one is written as 0, "" or an empty array (a C1 as a space).
	 */
	public static byte[] encode(DataRecord r, ByteOrder byteOrder) {
		List<String[]> list = fields.get(r.getType());
		int last = list.size() - 1;
		// Trailing null fields are left off, which STDF allows. Earlier nulls still need
		// placeholders to keep the fields in position.
		while (last >= 0 && r.get(list.get(last)[0]) == null)
			last--;
		// Room for the largest body, 65535 bytes, plus the 4-byte header.
		ByteBuffer b = ByteBuffer.allocate(4 + 0xffff).order(byteOrder);
		int code = codes.get(r.getType());
		// The length is written as 0 here and filled in once the body is known.
		b.putShort((short) 0).put((byte) (code >> 8)).put((byte) code);
		for (String[] f : list.subList(0, last + 1)) {
			Object v = r.get(f[0]);
			if (f.length == 2) {
				write(b, f[1], v);
				continue;
			}
			List<?> values = v == null ? Arrays.asList() : (List<?>) v;
			String type = f[1].substring(2);
			if (type.equals("N1")) {
				for (int i = 0; i < values.size(); i += 2) {
					int low = ((Number) values.get(i)).intValue();
					// For an odd count, the last byte's high nibble is 0.
					int high = i + 1 < values.size() ? ((Number) values.get(i + 1)).intValue() : 0;
					b.put((byte) (low | high << 4));
				}
			}
			else {
				for (Object value : values)
					write(b, type, value);
			}
		}
		// The length counts the body only: a 2-byte body gives 2.
		b.putShort(0, (short) (b.position() - 4));
		return Arrays.copyOf(b.array(), b.position());
	}

	private static void write(ByteBuffer b, String type, Object v) {
		// null and other non-Number values are written as 0.
		Number n = v instanceof Number ? (Number) v : 0;
		switch (type) {
		// Signed and unsigned values share their bits: a U1 of 255 is written as the byte -1 and
		// reads back as 255.
		case "U1": case "B1": case "N1": case "I1": b.put(n.byteValue()); break;
		case "U2": case "I2": b.putShort(n.shortValue()); break;
		// Keeps the low 32 bits: 4294967295 is written as -1 and reads back as 4294967295.
		case "U4": case "I4": b.putInt((int) n.longValue()); break;
		case "R4": b.putFloat(n.floatValue()); break;
		case "R8": b.putDouble(n.doubleValue()); break;
		// Only the first character is written. A null or empty value becomes a space.
		case "C1": b.put(v == null || v.toString().isEmpty() ? (byte) ' ' : v.toString().getBytes(StandardCharsets.ISO_8859_1)[0]); break;
		case "Cn": writeBytes(b, v == null ? new byte[0] : v.toString().getBytes(StandardCharsets.ISO_8859_1), false); break;
		case "Bn": writeBytes(b, v == null ? new byte[0] : (byte[]) v, false); break;
		case "Dn": writeBytes(b, v == null ? new byte[0] : (byte[]) v, true); break;
		case "Vn":
			Object[] gen = (Object[]) v;
			int code = ((Number) gen[0]).intValue();
			b.put((byte) code);
			if (code != 0)
				write(b, GEN_TYPES[code], gen[1]);
			break;
		default: throw new IllegalArgumentException(type);
		}
	}

	private static void writeBytes(ByteBuffer b, byte[] data, boolean bitCount) {
		// The bit count is always the number of bytes times 8, so a 9-bit field read as 2 bytes
		// comes back as 16 bits.
		if (bitCount)
			b.putShort((short) (data.length * 8));
		else
			b.put((byte) data.length);
		b.put(data);
	}
}
