package spry.model.tables;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import spry.input.DataFile;
import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestStats;

/**
 * Test statistics per file, head, site and test, kept in the table StatSummaryTableModel. Rows
 * made from a scan's summaries hold counts and fails; the mean, standard deviation, minimum,
 * maximum and Cpk are there only when the summaries kept statistics.
 */
public class StatSummaryTableModel extends FileRowsTableModel {
    /**
     * Position of "Mean"; a row has detailed statistics when it is not null.
     */
    private static final int MEAN=10;
    private final boolean saveable;
    /**
     * The files that updateAllStats reads again; only loadForFiles fills this set.
     */
    private Set<DataFile> dataFiles=new LinkedHashSet<>();

    /**
     * @param saveable whether saveToDb writes to the database
     */
    public StatSummaryTableModel(boolean saveable) {
        this.saveable=saveable;
        makeColumnLists();
    }

    @Override
    public void makeColumnLists() {
        columnNames=new String[] {"File","Head","Site","Test Number","Test Name","Units","Low Limit","High Limit",
                "Count","Fails","Mean","Std Dev","Min","Max","Cpk"};
        columnTypes=new Class[] {String.class,Integer.class,Integer.class,Long.class,String.class,String.class,
                Double.class,Double.class,Integer.class,Integer.class,Double.class,Double.class,Double.class,
                Double.class,Double.class};
    }

    /**
     * Adds a row for each test of each summary; path names the file they come from.
     */
    public void setSummaries(Collection<BasicSummary<TesterHeadSite>> summaries, String path) {
        // The path is made canonical so that the rows match what saveToDb deletes and loadForFiles
        // selects by "File".
        String file=DataFile.canonicalPath(new File(path));
        for (BasicSummary<TesterHeadSite> summary:summaries) {
            for (TestStats t:summary.getTestStats()) {
                // Rows are appended, so calling this twice for the same path adds its rows twice.
                rows.add(new Object[] {file,summary.getKey().getHead(),summary.getKey().getSite(),t.getNumber(),
                        t.getName(),t.getUnits(),t.getLoLimit(),t.getHiLimit(),t.getExecutions(),t.getFails(),
                        t.getMean(),t.getStdDev(),t.getMin(),t.getMax(),cpk(t)});
            }
        }
        fireTableDataChanged();
    }

    @Override
    public void saveToDb() {
        if (saveable) {
            super.saveToDb();
        }
    }

    /**
     * Saves the statistics of a loaded file, replacing those saved before. They are as detailed
     * as the file's lot insertions kept them.
     */
    public static void makeForDataStore(RecordBasedDataStore ds) {
        StatSummaryTableModel model=new StatSummaryTableModel(true);
        // Each lot insertion adds its rows under the data store's source path.
        model.addDataStore(ds);
        model.saveToDb();
    }

    private void addDataStore(RecordBasedDataStore ds) {
        for (LotInsertion li:ds.getLotInsertions()) {
            setSummaries(li.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values(),
                    ds.getDataFile().getSourceFile().getPath());
        }
    }

    /**
     * The saved rows of the files.
     *
     * @param recompute whether to compute the statistics from the files when the rows lack them
     * @param saveable whether the model saves what it computes
     */
    public static StatSummaryTableModel loadForFiles(Collection<DataFile> files, boolean recompute, boolean saveable) throws IOException {
        StatSummaryTableModel model=new StatSummaryTableModel(saveable);
        model.dataFiles.addAll(files);
        Set<String> paths=new LinkedHashSet<>();
        for (DataFile df:files) {
            paths.add(DataFile.canonicalPath(df.getSourceFile()));
        }
        // On an SQL error the model simply has no saved rows; no exception reaches the caller.
        withConnection(conn -> {
            model.createTable(conn);
            for (String path:paths) {
                model.rows.addAll(model.selectRows(conn,"File",path));
            }
            return null;
        });
        // An empty result also has no detailed statistics and is recomputed.
        if (recompute&&!model.hasDetailedStats()) {
            model.updateAllStats(null);
        }
        return model;
    }

    /**
     * Whether the rows hold more than counts and fails.
     */
    public boolean hasDetailedStats() {
        for (Object[] row:rows) {
            if (row[MEAN]!=null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes the statistics again from the files the model was loaded for, then saves them.
     *
     * @param owner not read
     */
    public void updateAllStats(Object owner) throws IOException {
        boolean keptStats=BasicSummaryList.isUseSummaryStatsGenerator();
        // Statistics are turned on so the reloaded summaries carry mean and deviation. The finally
        // block restores the old setting even if a load throws.
        BasicSummaryList.setUseSummaryStatsGenerator(true);
        // Cleared first so the recomputed rows replace the loaded ones rather than joining them.
        rows.clear();
        try {
            for (DataFile df:dataFiles) {
                RecordBasedDataStore ds=DataStoreFactory.getInstance().loadDataFile(df);
                addDataStore(ds);
                // Each loaded file is cleared once its rows are taken, before the next is loaded.
                ds.clear();
            }
        } finally {
            BasicSummaryList.setUseSummaryStatsGenerator(keptStats);
        }
        // This writes only when the model is saveable.
        saveToDb();
    }

    private static Double cpk(TestStats t) {
        // Null when there is no spread or no limit; a zero deviation would divide by zero.
        if (t.getMean()==null||t.getStdDev()==null||t.getStdDev()==0||(t.getLoLimit()==null&&t.getHiLimit()==null)) {
            return null;
        }
        // Starting at MAX_VALUE makes a test with only a high limit take the high side alone.
        double cpk=Double.MAX_VALUE;
        if (t.getLoLimit()!=null) {
            // Mean 5, deviation 1, limits 2 and 11: low side (5-2)/3 = 1.0, high side (11-5)/3 =
            // 2.0, so Cpk is 1.0.
            cpk=(t.getMean()-t.getLoLimit())/(3*t.getStdDev());
        }
        if (t.getHiLimit()!=null) {
            cpk=Math.min(cpk,(t.getHiLimit()-t.getMean())/(3*t.getStdDev()));
        }
        return cpk;
    }
}
