/*
 * Filters LotInsertionTableModel rows by file path. A row is kept when the canonical path of its
 * file in column 6 matches the regular expression stored under key 6 of the filter map. A null map
 * or no key 6 keeps every row. A path that cannot be resolved excludes the row.
 */
package spry.filemanager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.RowFilter;

import spry.model.tables.LotInsertionTableModel;

public class PathComparer extends RowFilter<LotInsertionTableModel,Integer>{

	private Map<Integer,Object> currentFilter;

	public PathComparer(Map<Integer,Object> filter){
		currentFilter = filter;	
	}

	@Override
	public boolean include(Entry<? extends LotInsertionTableModel,? extends Integer> entry) {
		File rowFile = (File)entry.getModel().getValueAt(entry.getIdentifier(), 6);
		String rowPath = "";
		// A row without a file keeps an empty path, which is then tested against the pattern.
		if(rowFile != null) try {
			rowPath = rowFile.getCanonicalPath();
		} catch (IOException e) {
			return false;
		}
		String filterPath = (currentFilter==null) ? null : (String)currentFilter.get(6);
		
		 System.out.format("%s %s\n",rowPath, filterPath );

		if( filterPath != null ) {
			// String.matches needs the whole path to match. Example: "/data/.*" keeps
			// "/data/a.stdf", while "data" alone keeps nothing.
			if( !rowPath.matches(filterPath) ) return false;
		}
		return true;
	}

}
