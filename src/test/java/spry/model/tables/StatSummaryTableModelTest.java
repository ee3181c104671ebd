/*
 * Saves scan-level statistics for the sample file, which carry counts but no values. The test
 * checks that loading them shows no detailed stats, then has updateAllStats recompute mean, min
 * and max from the file. A second test checks that the test-condition table takes test 200's name,
 * units, limits and scale from its first PTR.
 */
package spry.model.tables;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteOrder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.input.DataFile;
import spry.input.TestStdf;
import spry.model.BasicSummaryList;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.output.DatabaseConnectionManager;

class StatSummaryTableModelTest {

    // count, fails, mean, min, max of test 100 at head 1 and the site
    private static Object[] test100(StatSummaryTableModel model, int site) {
        for (int row=0;row<model.getRowCount();row++) {
            if (model.getValueAt(row,2).equals(site)&&model.getValueAt(row,3).equals(100L)) {
                return new Object[] {model.getValueAt(row,8),model.getValueAt(row,9),model.getValueAt(row,10),
                        model.getValueAt(row,12),model.getValueAt(row,13)};
            }
        }
        return null;
    }

    private static double[] numbers(Object[] values) {
        double[] numbers=new double[values.length];
        for (int i=0;i<values.length;i++) {
            // Counts come back as integers and statistics as floating values, so both are widened
            // to double for one comparison.
            numbers[i]=((Number)values[i]).doubleValue();
        }
        return numbers;
    }

    @Test
    void scanCountsAreRecomputedIntoStatistics(@TempDir File dir) throws Exception {
        File stdf=TestStdf.write(new File(dir,"a.stdf"),ByteOrder.BIG_ENDIAN);
        List<DataFile> files=List.of(new DataFile(stdf));
        // The flag is off only for the load and back on before the table model is built.
        BasicSummaryList.setUseSummaryStatsGenerator(false);
        LotInsertion li=DataStoreFactory.getInstance().loadDataFile(files.get(0)).getLotInsertions().get(0);
        BasicSummaryList.setUseSummaryStatsGenerator(true);
        StatSummaryTableModel scanned=new StatSummaryTableModel(true);
        scanned.setSummaries(li.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values(),stdf.getAbsolutePath());
        scanned.saveToDb();

        StatSummaryTableModel model=StatSummaryTableModel.loadForFiles(files,false,true);
        assertFalse(model.hasDetailedStats());
        // Site 2's test 100 ran twice with one fail. Mean, min and max are null until the stats
        // are recomputed.
        assertArrayEquals(new Object[] {2,1,null,null,null},test100(model,2));

        // Recomputes the detailed statistics for every row from the data. The reload then shows 4
        // rows, for 2 sites × 2 tests.
        model.updateAllStats(null);
        model=StatSummaryTableModel.loadForFiles(files,false,true);
        assertTrue(model.hasDetailedStats());
        assertEquals(4,model.getRowCount());
        // Site 1 had values 1.5 and 1.2, so the mean is 1.35, the min 1.2 and the max 1.5. Site 2
        // had 2.5 and 1.8, so the mean is 2.15.
        assertArrayEquals(new double[] {2,0,1.35,1.2,1.5},numbers(test100(model,1)),1e-6);
        assertArrayEquals(new double[] {2,1,2.15,1.8,2.5},numbers(test100(model,2)),1e-6);
    }

    @Test
    void testConditionsComeFromTheFirstPtr(@TempDir File dir) throws Exception {
        File stdf=TestStdf.write(new File(dir,"b.stdf"),ByteOrder.LITTLE_ENDIAN);
        RecordBasedDataStore ds=DataStoreFactory.getInstance().loadDataFile(new DataFile(stdf));
        TestConditionTableModel.makeForDataStore(ds);
        // Selects test 200 rows for this file only; the File column is keyed by canonical path.
        String query="select \"Test Name\",\"Units\",\"Low Limit\",\"High Limit\",\"Result Scale\" from TestConditionTableModel where \"File\"=? and \"Test Number\"=200";
        try (PreparedStatement ps=DatabaseConnectionManager.getInstance().getCurrentConnection().prepareStatement(query)) {
            ps.setString(1,stdf.getCanonicalPath());
            try (ResultSet rs=ps.executeQuery()) {
                assertTrue(rs.next());
                // Test 200 is IDD in A, with limits 0 to 0.01 and scale 0. The high limit is read
                // as a float so that it compares equal to 0.01f.
                assertArrayEquals(new Object[] {"IDD","A",0.0,0.01f,0},new Object[] {rs.getString(1),rs.getString(2),rs.getDouble(3),rs.getFloat(4),rs.getInt(5)});
                // Exactly one row per file and test number.
                assertFalse(rs.next());
            }
        }
    }
}
