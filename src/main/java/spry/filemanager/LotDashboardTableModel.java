/*
 * Presents a 13-column, mostly read-only view over a LotInsertionTableModel. Row numbers pass
 * straight through to the insertion model, which holds all the data. Several columns combine two
 * insertion columns into a String[2] pair. Only column 0, the use-file flag, can be edited, and it
 * is written back to insertion column 0.
 */
package spry.filemanager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import spry.model.tables.LotInsertionTableModel;

public class LotDashboardTableModel extends AbstractTableModel{


	/**
	 * Order must stay in step with the case numbers in getColumnClass and getValueAt.
	 */
	private String[] columns = {"Use File","Part Type","Program/Rev","Lotid","Sublotid","TC/Temp","TestStep","Tester/Oper","Handler/Card",
			"Start/Finish","Parts","Good Parts","Yield"};

	private LotInsertionTableModel insertionModel = null;

	public LotDashboardTableModel(LotInsertionTableModel lt){
		insertionModel = lt;
	}
	@Override
	public int getRowCount() {
		// No rows are stored here, so the row count always equals the insertion model's.
		return insertionModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int columnIndex){
		return columns[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch(columnIndex){
		case 0:  return Boolean.class;
		case 1:  return String.class; //part type
		case 2:  return String[].class; //prog / rev
		case 3:  return String.class; // lotId
		case 4:  return String.class; //subLotId
		case 5:  return String[].class; //tc & temp
		case 6:  return String.class; //test step
		case 7:  return String[].class; // test operator
		case 8:  return String[].class; // part handler/cardid
		case 9:  return String[].class; // start/finish
		case 10: return Integer.class; //parts
		case 11: return Integer.class; //gp
		case 12: return Float.class; //yield
		default: return Object.class;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex){
		if( columnIndex == 0 ) return true;
		return false;
	}

	@Override
	public Object getValueAt(int row, int columnIndex) {
		try {
			switch(columnIndex){
			// Program name comes from insertion column 7 and revision from column 8.
			case 2:{
				String[] prValues = new String[2];
				prValues[0]=(String)insertionModel.getValue(row, 7); //input prog_nam
				prValues[1]=(String)insertionModel.getValue(row, 8); //input job_rev
				return prValues;
			}

			case 3: return insertionModel.getValue(row, 1); //lot id
			case 4: return insertionModel.getValue(row, 2); //sub lot id
			case 5: {  //tc & temp
				String[] tcValues = new String[2];
				tcValues[0]=(String)insertionModel.getValue(row, 15); //tst_cod
				tcValues[1]=(String)insertionModel.getValue(row,32); // test temperature
				return tcValues;
			}
			case 6: return insertionModel.getValue(row, 29);  //Teststep
			case 0: return insertionModel.getValue(row, 0);   //use file check column
			case 1: return insertionModel.getValue(row, 9);   //part type
			case 7: { //tester type / test operator
				String[] testOpValues = new String[2];
				testOpValues[0]=(String)insertionModel.getValue(row, 14); //input nodeName
				testOpValues[1]=(String)insertionModel.getValue(row,31); //input opId
				return testOpValues;
			}
			case 8: {  //handler_type / prober serial number    							
				String[] handlerCardValues = new String[2];
				Object handler = insertionModel.getValue(row, 20);
				// A missing handler becomes an empty string, while a missing probe card below
				// stays null.
				handlerCardValues[0]= (handler == null) ? "" : handler.toString();
				Object probeCard = insertionModel.getValue(row, 25);
				handlerCardValues[1]= (probeCard == null) ? null : probeCard.toString();
				return handlerCardValues;
			}
			case 9: { //mir start time / end time
				String[] dates = new String[2];
				// Start and finish come from insertion columns 3 and 4, and a null date gives an
				// empty string.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date start = (Date)insertionModel.getValue(row, 3);
				dates[0]= (start == null) ? "" :df.format(start);
				Date end = (Date)insertionModel.getValue(row, 4);
				dates[1]= (end == null) ? "" :df.format(end);
				return dates;
			}
			// Parts come from column 11 and good parts from 12, while yield comes from column 10,
			// so the display order differs from the source order.
			case 10: return insertionModel.getValue(row, 11);
			case 11: return insertionModel.getValue(row, 12);
			case 12: return insertionModel.getValue(row, 10);
			default: return null; //should never get here
			}
		} catch(Throwable t ){
			Logger logger = Logger.getLogger("spry.filemanager");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			String sStackTrace = sw.toString(); // stack trace as a string
			logger.warning(sStackTrace);
			return null;
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int colIndex){
		// Writes to any other column are ignored.
		if( colIndex == 0 ) insertionModel.setValue(aValue, rowIndex, colIndex);
	}

}
