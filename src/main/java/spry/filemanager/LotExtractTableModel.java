/*
 * Lists extract files with the lot and sublot of the LotInsertion each one maps to. A static map
 * links each known report name, with spaces replaced by underscores, to its display name, plus
 * ".json" to "json". The constructor classifies each file by the first map key its name contains.
 * Rows follow the key order of the given map when the model is built.
 */
package spry.filemanager;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

import spry.model.LotInsertion;

public class LotExtractTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private static final String[]  COLUMNS = {"File Path", "File Name","Extract Type","Lotid", "Sublotid"};
	private static Map<String,String> extractNames;
	static {
		// Example: a report name "A B" becomes key "A_B", and a file name containing "A_B" gets
		// type "A B".
		List<String> knownExtracts = ReportRunner.knownExtracts;
		extractNames = Maps.newHashMap();
		for(String name : knownExtracts) {
			String cleanedName = name.replaceAll(" ", "_");
			extractNames.put(cleanedName, name);
		}
		extractNames.put(".json","json");
	}
	private Map<File,LotInsertion> insertionExtracts = null;
	private List<File> files;
	private List<String> extractTypes = Lists.newArrayList();

	public LotExtractTableModel(Map<File, LotInsertion> values) 
	{
		// A null map gives an empty TreeMap and zero rows.
		if( values == null ) insertionExtracts = new TreeMap<>();
		else insertionExtracts = values;

		// files and extractTypes are parallel lists indexed by row, filled once here.
		files = new ArrayList<>(insertionExtracts.keySet());
		for(File f : files) {
			String name = f.getName();
			boolean found = false;
			// The keys are iterated in HashMap order, so if a name contains several keys, which
			// one wins is not fixed.
			for(String reportName : extractNames.keySet()) {
				if( name.contains(reportName)) {
					extractTypes.add(extractNames.get(reportName));
					found = true;
					break;
				}
			}
			// The empty type keeps extractTypes aligned with files.
			if( !found) extractTypes.add("");
		}
	}

	@Override
	public int getRowCount() {
		return insertionExtracts.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return COLUMNS[columnIndex];
	}


	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		File rowFile = files.get(rowIndex);
		if( rowFile == null ) return null;

		switch(columnIndex){
		case 0: return rowFile.getParent();
		case 1: return rowFile.getName();
		case 2: return extractTypes.get(rowIndex);
		// Lot and sublot share the same lookup of the row's LotInsertion, and either gives null
		// when that is missing.
		case 3:
		case 4: {
			LotInsertion insertion = insertionExtracts.get(rowFile);
			if( insertion == null ) return null;
			if( columnIndex == 3) {
				if( insertion.getLot() == null ) return null;
				return insertion.getLot().toString();
			} else if( columnIndex == 4 ) 
				return insertion.getSubLotLabel();
		}
		}
		return null;

	}

	public File getExtractFile(int row){
		return files.get(row);
	}

	/**
	 * Left empty; no cell can be edited, since isCellEditable keeps its default.
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex){
	}

}
