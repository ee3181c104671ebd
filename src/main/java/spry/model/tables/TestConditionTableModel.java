package spry.model.tables;

import java.util.HashSet;
import java.util.Set;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.StdfLotInsertion;

/**
 * Per file and parametric test, the conditions its first PTR records: name, units, limits and
 * scaling.
 */
public class TestConditionTableModel extends FileRowsTableModel {

    /**
     * Only makeForDataStore builds this model.
     */
    private TestConditionTableModel() {
        makeColumnLists();
    }

    @Override
    protected void makeColumnLists() {
        columnNames=new String[] {"File","Test Number","Test Name","Units","Low Limit","High Limit",
                "Result Scale","Low Limit Scale","High Limit Scale"};
        columnTypes=new Class[] {String.class,Long.class,String.class,String.class,Double.class,Double.class,
                Integer.class,Integer.class,Integer.class};
    }

    /**
     * Saves the file's test conditions, replacing those saved before.
     */
    public static void makeForDataStore(RecordBasedDataStore ds) {
        TestConditionTableModel model=new TestConditionTableModel();
        String file=DataFile.canonicalPath(ds.getDataFile().getSourceFile());
        // Only the first PTR of each test number is used; later records of that test are skipped.
        Set<Long> seen=new HashSet<>();
        for (DataRecord r:ds.getRecords("PTR")) {
            long num=StdfLotInsertion.value(r,"test_num");
            if (seen.add(num)) {
                // opt_flag bits 4 and 6 (low) and 5 and 7 (high): the limit is not valid
                long opt=StdfLotInsertion.value(r,"opt_flag");
                model.rows.add(new Object[] {file,num,r.get("test_txt"),r.get("units"),
                        (opt&0x50)==0?toDouble(r.get("lo_limit")):null,(opt&0xA0)==0?toDouble(r.get("hi_limit")):null,
                        r.get("res_scal"),r.get("llm_scal"),r.get("hlm_scal")});
            }
        }
        // Replaces only this file's saved rows; a file with no PTR records leaves its earlier rows
        // in place.
        model.saveToDb();
    }

    private static Double toDouble(Object value) {
        return value==null?null:((Number)value).doubleValue();
    }
}
