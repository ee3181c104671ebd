package spry.model.tables;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A table model whose rows are value arrays and whose column 0, "File", holds the canonical path
 * of the file a row comes from.
 */
abstract class FileRowsTableModel extends AbstractDataStoreBasedTableModel<Object[]> {
    List<Object[]> rows=new ArrayList<>();

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    protected Object getValue(int row, int col) {
        return rows.get(row)[col];
    }

    @Override
    protected void setValue(Object value, int row, int col) {
        rows.get(row)[col]=value;
    }

    @Override
    public Object[] getRowUnit(int row) {
        return rows.get(row);
    }

    /**
     * Replaces the database rows of the files this model has rows for with its rows. The table is
     * made when missing.
     */
    public void saveToDb() {
        // Each file's stored rows are deleted once, whatever number of rows it has here.
        Set<Object> files=new LinkedHashSet<>();
        for (Object[] row:rows) {
            files.add(row[0]);
        }
        withConnection(conn -> {
            createTable(conn);
            for (Object file:files) {
                // Deleting before inserting keeps a second save from doubling the rows. Files with
                // no rows in this model keep their stored rows, and an empty model deletes
                // nothing.
                deleteRows(conn,"File",file);
            }
            insertRows(conn,rows);
            return null;
        });
    }
}
