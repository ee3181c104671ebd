/*
 * Saves the sample file's lot insertion to the database and loads it into a fresh
 * LotInsertionTableModel. The test checks all 34 columns of its row, then saves a comment, reloads
 * it and deletes the row. The row is always found by the canonical STDF file.
 */
package spry.model.tables;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.ByteOrder;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.input.DataFile;
import spry.input.TestStdf;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;

class LotInsertionTableModelTest {

    @Test
    void savedLotInsertionLoadsUpdatesAndDeletes(@TempDir File dir) throws Exception {
        // The canonical file is used both for lookups and as the expected source and STDF file
        // values.
        File stdf=TestStdf.write(new File(dir,"a.stdf"),ByteOrder.LITTLE_ENDIAN).getCanonicalFile();
        LotInsertion li=DataStoreFactory.getInstance().loadDataFile(new DataFile(stdf)).getLotInsertions().get(0);
        LotInsertionTableModel.saveLotInsertion(li);

        LotInsertionTableModel model=new LotInsertionTableModel();
        model.loadFromDb();
        int row=model.getRowForFile(stdf);
        // 0.75f is the yield, 3 good out of 4 parts, and 25.0 is the average test time. The null
        // at column 19 is the not-yet-set comment.
        Object[] expected={false,"LOT1","SUB1",new Date(1700000100000L),new Date(1700000200000L),stdf,stdf,
                "PROG1","REV1","PART1",0.75f,4,3,2,"NODE1","FT1",stdf.length(),"a.stdf","TESTER1",null,
                "HANDLER1","PROC1","FAC1","P",25.0,"CARD1","N","UTXT",2,"FLOW1","1","OP1","25","W1"};
        Object[] actual=new Object[34];
        for (int col=0;col<34;col++) {
            actual[col]=model.getValueAt(row,col);
        }
        assertArrayEquals(expected,actual);
        assertEquals(stdf.getPath(),model.getRowUnit(row).getSourceFile().getStdfFile());

        // Column 19 is the comment, written back to the database with updateInDb.
        model.setValueAt("checked",row,19);
        model.updateInDb(row,19);
        LotInsertionTableModel reloaded=new LotInsertionTableModel();
        reloaded.loadFromDb();
        // the comment has no lot insertion field, so the row must travel with the list
        model.setLotInsertionList(reloaded.getLotInsertionList());
        assertEquals("checked",model.getValueAt(model.getRowForFile(stdf),19));

        // After the delete, neither the live model nor a fresh reload has a row for the file.
        model.deleteInDb(stdf);
        reloaded.loadFromDb();
        assertEquals(-1,model.getRowForFile(stdf));
        assertEquals(-1,reloaded.getRowForFile(stdf));
    }
}
