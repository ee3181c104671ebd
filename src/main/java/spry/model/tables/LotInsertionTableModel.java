/*
 * Shows lot insertions as table rows and stores them in the table LotInsertionTableModel. Each
 * LotInsertion in lotInsertions has the row at the same index in rows; setLotInsertionList
 * rebuilds both lists together and deleteInDb removes from both at the same index, which keeps
 * them aligned. loadFromDb reads every stored row and wraps each in a StoredLotInsertion, whose
 * kept row is reused by the following setLotInsertionList. saveLotInsertion and updateInDb find
 * database rows by the "File" column, while deleteInDb finds them by "Containing File".
 */
package spry.model.tables;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.Program;
import spry.util.FileUtils;

/**
 * One row per lot insertion, kept in the table LotInsertionTableModel whose columns are colNames.
 * "Containing File" holds the canonical path of the file in the data store, "File" the STDF
 * itself; a row is found in the database by its "File".
 */
public class LotInsertionTableModel extends AbstractDataStoreBasedTableModel<LotInsertion> {
    /**
     * This order is the order of every row array and of the SQL columns; the indices in COL_TYPES,
     * the constants below, makeRow and makeLotInsertion all depend on it, so adding a column
     * shifts them all.
     */
    public static final List<String> colNames=ImmutableList.of("Use File","Lot","Sublot","Start Time","Finish Time",
            "Containing File","File","Program","Revision","Part Type","Yield","Parts","Good Parts","Tests","Tester",
            "Test Code","File_Size","Normalized_File_Name","Tester Type","Comment","Handler","Proc ID","Facility",
            "Mode Code","Avg Test Time","Probe Card","Retest Code","User Text","Sites","Test Step","Station",
            "Operator","Temperature","Wafer");
    /**
     * Every entry defaults to String, and the entries below override by index; for example index
     * 10 ("Yield") is Float and index 16 ("File_Size") is Long.
     */
    private static final Class[] COL_TYPES=new Class[colNames.size()];
    static {
        Arrays.fill(COL_TYPES,String.class);
        COL_TYPES[0]=Boolean.class;
        COL_TYPES[3]=Date.class;
        COL_TYPES[4]=Date.class;
        COL_TYPES[5]=File.class;
        COL_TYPES[6]=File.class;
        COL_TYPES[10]=Float.class;
        COL_TYPES[11]=Integer.class;
        COL_TYPES[12]=Integer.class;
        COL_TYPES[13]=Integer.class;
        COL_TYPES[16]=Long.class;
        COL_TYPES[24]=Double.class;
        COL_TYPES[28]=Integer.class;
    }
    private static final int CONTAINING_FILE=5;
    private static final int FILE=6;

    /**
     * lotInsertions and rows are parallel lists: entry i of each describes the same table row.
     */
    private List<LotInsertion> lotInsertions=new ArrayList<>();
    private List<Object[]> rows=new ArrayList<>();

    public LotInsertionTableModel() {
        makeColumnLists();
    }

    /**
     * A lot insertion read back from the database; it keeps its row, so values that the lot
     * insertion has no field for, such as the comment, survive setLotInsertionList.
     */
    private static class StoredLotInsertion extends ActualLotInsertion {
        /**
         * The row exactly as selectRows returned it, holding Use File, Yield and Comment, which
         * makeLotInsertion does not copy into fields.
         */
        private final Object[] row;

        StoredLotInsertion(Object[] row) {
            this.row=row;
        }
    }

    public static String getColName(int col) {
        return colNames.get(col);
    }

    @Override
    protected void makeColumnLists() {
        // The names are copied into a new array, while columnTypes shares the static COL_TYPES
        // array.
        columnNames=colNames.toArray(new String[0]);
        columnTypes=COL_TYPES;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Object getValue(int row, int col) {
        return rows.get(row)[col];
    }

    @Override
    public void setValue(Object value, int row, int col) {
        // Changes only the in-memory row; updateInDb writes the cell to the database.
        rows.get(row)[col]=value;
        fireTableCellUpdated(row,col);
    }

    @Override
    public LotInsertion getRowUnit(int row) {
        return lotInsertions.get(row);
    }

    public List<LotInsertion> getLotInsertionList() {
        return lotInsertions;
    }

    public void setLotInsertionList(List<LotInsertion> list) {
        List<Object[]> newRows=new ArrayList<>();
        for (LotInsertion li:list) {
            // A stored row is cloned so that table edits leave the kept row untouched; any other
            // lot insertion gets a fresh row with Use File false and Comment null.
            newRows.add(li instanceof StoredLotInsertion?((StoredLotInsertion)li).row.clone():makeRow(li));
        }
        // The list passed in is kept, not a copy, so getLotInsertionList returns the caller's own
        // list.
        lotInsertions=list;
        rows=newRows;
        fireTableDataChanged();
    }

    /**
     * The row of the file in the data store, -1 if there is none.
     */
    public int getRowForFile(File f) {
        // Compared as a canonical File, because makeRow stores Containing File that way; the first
        // matching row wins.
        File canonical=new File(DataFile.canonicalPath(f));
        for (int i=0;i<rows.size();i++) {
            if (canonical.equals(rows.get(i)[CONTAINING_FILE])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Saves the lot insertion's row, replacing an earlier one for the same STDF.
     */
    public static void saveLotInsertion(LotInsertion li) {
        // A fresh model supplies only the column arrays and the table name; the rows of any open
        // model are not changed.
        LotInsertionTableModel model=new LotInsertionTableModel();
        Object[] row=makeRow(li);
        withConnection(conn -> {
            model.createTable(conn);
            // Deleting by the STDF path first means that saving the same STDF twice leaves a
            // single database row.
            model.deleteRows(conn,colNames.get(FILE),((File)row[FILE]).getPath());
            model.insertRows(conn,ImmutableList.of(row));
            return null;
        });
    }

    public void loadFromDb() {
        // The result is null with no manager or on an SQL error, and the model then keeps its
        // current rows.
        List<Object[]> loaded=withConnection(conn -> selectRows(conn,null,null));
        if (loaded==null) {
            return;
        }
        List<LotInsertion> list=new ArrayList<>();
        for (Object[] row:loaded) {
            list.add(makeLotInsertion(row));
        }
        setLotInsertionList(list);
    }

    /**
     * Deletes the rows of a file in the data store, in the database and in this model.
     */
    public void deleteInDb(File f) {
        // Made canonical so it matches the Containing File value that makeRow wrote.
        File canonical=new File(DataFile.canonicalPath(f));
        withConnection(conn -> {
            deleteRows(conn,colNames.get(CONTAINING_FILE),canonical.getPath());
            return null;
        });
        // Walks backward so that removing entry i does not shift the entries still to be checked;
        // each removed row fires its own event.
        for (int i=rows.size()-1;i>=0;i--) {
            if (canonical.equals(rows.get(i)[CONTAINING_FILE])) {
                rows.remove(i);
                lotInsertions.remove(i);
                fireTableRowsDeleted(i,i);
            }
        }
    }

    /**
     * Writes the cell's value to the row's database row.
     */
    public void updateInDb(int row, int col) {
        // Every database row whose "File" equals this row's STDF path gets the new value.
        String update="update LotInsertionTableModel set \""+colNames.get(col)+"\"=? where \""+colNames.get(FILE)+"\"=?";
        withConnection(conn -> {
            try (PreparedStatement ps=conn.prepareStatement(update)) {
                // Both values go through toDb, so a File parameter becomes the same path string
                // stored by insertRows.
                ps.setObject(1,toDb(getValue(row,col)));
                ps.setObject(2,toDb(getValue(row,FILE)));
                return ps.executeUpdate();
            }
        });
    }

    private static Object[] makeRow(LotInsertion li) {
        File stdf=new File(li.getSourceFile().getStdfFile());
        Program program=li.getProgram();
        int parts=li.getPartResultCount();
        // Yield is good parts over parts as a float, for example 45 of 50 gives 0.9, and it is
        // null when there are no parts; Use File starts false and Comment (index 19) null.
        return new Object[] {Boolean.FALSE,li.getLot()==null?null:li.getLot().getLotid(),li.getSubLot(),
                li.getStartTime(),li.getFinishTime(),new File(DataFile.canonicalPath(li.getSourceFile().getSourceFile())),stdf,
                program==null?null:program.getName(),program==null?null:program.getRevision(),li.getPartType(),
                parts==0?null:(float)li.getGoodPartCount()/parts,parts,li.getGoodPartCount(),li.getTestCount(),
                li.getNodeName(),li.getTestCode(),li.getFileSize(),FileUtils.getNameWithoutZipSuffix(stdf),
                li.getTesterType(),null,li.getHandler(),li.getProcId(),li.getFacility(),li.getModeCode(),
                li.getAvgTestTime(),li.getProbeCard(),li.getRetestCode(),li.getUserText(),li.getSiteCount(),
                li.getFlowId(),li.getStation(),li.getOperator(),li.getTemperature(),li.getWafer()};
    }

    private static LotInsertion makeLotInsertion(Object[] row) {
        LotInsertion li=new StoredLotInsertion(row);
        // The casts rely on fromDb returning the types in COL_TYPES; Use File, Yield, Comment and
        // Normalized_File_Name are not copied here and live only in the kept row.
        li.setLot(new Lot((String)row[1]));
        li.setSubLot((String)row[2]);
        li.setStartTime((Date)row[3]);
        li.setFinishTime((Date)row[4]);
        li.setSourceFile(new DataFile((File)row[CONTAINING_FILE],((File)row[FILE]).getPath()));
        li.setProgram(new Program((String)row[7],(String)row[8]));
        li.setPartType((String)row[9]);
        li.setPartResultCount((Integer)row[11]);
        li.setGoodPartCount((Integer)row[12]);
        li.setTestCount((Integer)row[13]);
        li.setNodeName((String)row[14]);
        li.setTestCode((String)row[15]);
        li.setFileSize((Long)row[16]);
        li.setTesterType((String)row[18]);
        li.setHandler((String)row[20]);
        li.setProcId((String)row[21]);
        li.setFacility((String)row[22]);
        li.setModeCode((String)row[23]);
        li.setAvgTestTime((Double)row[24]);
        li.setProbeCard((String)row[25]);
        li.setRetestCode((String)row[26]);
        li.setUserText((String)row[27]);
        li.setSiteCount((Integer)row[28]);
        li.setFlowId((String)row[29]);
        li.setStation((String)row[30]);
        li.setOperator((String)row[31]);
        li.setTemperature((String)row[32]);
        li.setWafer((String)row[33]);
        return li;
    }

}
