/*
 * Lets the user set STDF lot attributes on a list of files, and edit a file's user comment. run
 * shows a non-modal dialog with one text field per attribute. On OK, editValues turns each filled
 * field into a ReplaceFilter for a record type and field, then handles the files one at a time.
 * Each file is rewritten through StdfFixer, its database entry is deleted, and the file is
 * rescanned in a subprocess before the store list reloads. When every file is done, the
 * dashboard's reports are recreated. addFileComment works on its own, prompting once for each
 * selected dashboard row.
 */
package spry.filemanager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import spry.input.DataFile;
import spry.input.ReplaceFilter;
import spry.stdf.converter.StdfFixer;

public class LotAttributeEditor {

	/**
	 * Used to delete and reload file entries after a file is rewritten.
	 */
	private DataStoreList storeList;
	private List<DataFile> fileList;
	private AnalysisDashboard dashboard;
	private Logger logger = Logger.getLogger("spry.filemanager");
	
	public LotAttributeEditor(List<DataFile> fileList,  DataStoreList sl, AnalysisDashboard dashboard) {
		this.storeList = sl;		
		this.fileList = fileList;
		this.dashboard = dashboard;
	}

	public void run() {
		// A null or empty selection only shows a message, and no dialog is built.
		if(fileList==null || fileList.size()==0) {
			JOptionPane.showMessageDialog(null, "Select some files before editing attributes");
			return;
		}
		
		JDialog dialog = new JDialog();
		dialog.setTitle("Edit Lot Attributes");
		// Fields are keyed by their label text, and editValues looks them up by the same strings.
		// A label changed in one place must be changed in the other too.
		Map<String,JTextField> editFields = new TreeMap<String, JTextField>();
		JPanel panel = new JPanel();
		Box vbox = Box.createVerticalBox();
		Box hbox= Box.createHorizontalBox();
		
		panel.add(vbox);
		vbox.add(hbox);
		JLabel header = new JLabel("Values Set Here Will Be Applied To All Selected Files");
		hbox.add(header);
		
		vbox.add(makeEditField("Lot ID",editFields));
		vbox.add(makeEditField("Sublot ID",editFields));
		vbox.add(makeEditField("Testcode",editFields));
		vbox.add(makeEditField("Wafer ID",editFields));
		vbox.add(makeEditField("User Text",editFields));
		vbox.add(makeEditField("Flow ID",editFields));
		vbox.add(makeEditField("Proc ID",editFields));
		vbox.add(makeEditField("Mode Code",editFields));
		vbox.add(makeEditField("Retest Code",editFields));
		vbox.add(makeEditField("Temperature",editFields));
		vbox.add(makeEditField("Part Type",editFields));
		vbox.add(makeEditField("Test Program Name",editFields));
		vbox.add(makeEditField("Test Program Revision",editFields));
		Box wrrBox = Box.createHorizontalBox();
		vbox.add(wrrBox);
		// Declared final because the anonymous OK action captures it.
		final JCheckBox wrrCheckBox = new JCheckBox("Insert WRR If Missing");
		wrrBox.add(wrrCheckBox);
		
		Box buttonBox = Box.createHorizontalBox();
		vbox.add(buttonBox);
		JButton ok = new JButton(new AbstractAction("OK"){
			public void actionPerformed(ActionEvent e) {
				// Runs inside the button's action handler, so the dialog is disposed only after
				// every file has been rewritten and rescanned.
				editValues(fileList, editFields, wrrCheckBox);
				dialog.dispose();
			}
		});
		buttonBox.add(ok);
		
		JButton cancel = new JButton(new AbstractAction("Cancel"){
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		buttonBox.add(cancel);
		
		dialog.getContentPane().add(panel);
		dialog.pack();
		// The dialog is not modal, so run returns as soon as it is shown.
		dialog.show();
	}

	/**
	 * Builds one row: a 40px strut, a right-aligned label of 140x20, two 20px struts, a 30-column
	 * text field and glue. It also registers the field under its label. Setting the maximum size
	 * to the preferred size keeps the field from stretching across the box.
	 */
	private Box makeEditField(String labelText,  Map<String,JTextField> editFields) {
		Box hb = Box.createHorizontalBox();
		hb.add(Box.createHorizontalStrut(40));
		JLabel txt = new JLabel();
		txt.setText(labelText);
		txt.setPreferredSize(new Dimension(140,20));
		txt.setHorizontalAlignment(SwingConstants.RIGHT);
		hb.add(txt);
		hb.add(Box.createHorizontalStrut(20));
		hb.add(Box.createHorizontalStrut(20));
		JTextField tf = new JTextField();
		tf.setColumns(30);
		hb.add(tf);
		hb.add(Box.createHorizontalGlue());
		editFields.put(labelText,tf);
		tf.setMaximumSize(tf.getPreferredSize());
		return hb;
	}
	
	private ReplaceFilter  makeReplaceFilter(JTextField value,  String recordType,  String recordField) {
		// A blank field gives null, which leaves that attribute untouched because editValues drops
		// nulls.
		if( value==null || value.getText().isEmpty()) return null;
		return(new ReplaceFilter(recordType,recordField,value.getText()));
	}
	
	/**
	 * Wafer ID produces two filters, one for WIR and one for WRR. Example: with only Lot ID and
	 * Temperature filled, two filters remain, and their toString texts are joined by one space.
	 * Ticking the WRR box adds a further description phrase and passes true to filterFile.
	 */
	private void editValues(List<DataFile> fileList, Map<String,JTextField> editFields,JCheckBox wrrCheckBox) {
		List<ReplaceFilter> filters = new ArrayList<ReplaceFilter>();
		filters.add(makeReplaceFilter(editFields.get("Lot ID"),"MIR","lot_id"));
		filters.add(makeReplaceFilter(editFields.get("Sublot ID"),"MIR","sblot_id"));
		filters.add(makeReplaceFilter(editFields.get("Testcode"),"MIR","test_cod"));
		filters.add(makeReplaceFilter(editFields.get("Wafer ID"),"WIR","wafer_id"));
		filters.add(makeReplaceFilter(editFields.get("Wafer ID"),"WRR","wafer_id"));
		filters.add(makeReplaceFilter(editFields.get("User Text"),"MIR","user_txt"));
		filters.add(makeReplaceFilter(editFields.get("Flow ID"),"MIR","flow_id"));
		filters.add(makeReplaceFilter(editFields.get("Proc ID"),"MIR","proc_id"));
		filters.add(makeReplaceFilter(editFields.get("Mode Code"),"MIR","mode_cod"));
		filters.add(makeReplaceFilter(editFields.get("Retest Code"),"MIR","rtst_cod"));
		filters.add(makeReplaceFilter(editFields.get("Temperature"),"MIR","tst_temp"));
		filters.add(makeReplaceFilter(editFields.get("Part Type"),"MIR","part_typ"));
		filters.add(makeReplaceFilter(editFields.get("Test Program Name"),"MIR","job_nam"));
		filters.add(makeReplaceFilter(editFields.get("Test Program Revision"),"MIR","job_rev"));
		List<ReplaceFilter> finalFilterList = new ArrayList<>();
		StringBuilder filterStr = new StringBuilder();
		for(ReplaceFilter filter : filters) {
			if(filter == null ) continue;
			if(filterStr.length()>0) filterStr.append(" ");
			finalFilterList.add(filter);
			filterStr.append(filter.toString());
		}
		if(wrrCheckBox.isSelected()) filterStr.append(" ").append("Append WRR if missing");

		// Per file, the old database entry is removed before the rewritten file is scanned back
		// in. The store list reloads after every file, not once at the end.
		for(DataFile file : fileList) {
			StdfFixer.filterFile(finalFilterList, file.getSourceFile(), filterStr.toString(), wrrCheckBox.isSelected(), false);
			storeList.getFileTableModel().deleteInDb(file.getSourceFile());
			List<File> files = new ArrayList<File>(1);
			files.add(file.getSourceFile());
			StdfScanClient.readInSubProcess(files);
			storeList.reload();
		}
		// Reports are rebuilt once, after all files are done.
		dashboard.recreateReports();
	}
	

	/**
	 * Add or change an existing user comment associated with a file.
	 * 
	 * @param dashboard Only use the selected rows in the insertionTable.
	 */
	public static void addFileComment(final AnalysisDashboard dashboard) 
	{
		// Column 6 holds the file and column 19 the comment. A cancelled prompt returns null and
		// leaves the comment as it is.
		dashboard.changeSelectedFiles(row -> {
			DataStoreList storeList = dashboard.getStoreList();
			File file = (File)storeList.getFileTableModel().getValueAt(row, 6);
			// The third argument is the prompt's title, so each selected row gets a prompt titled
			// with its file name.
			String comment = JOptionPane.showInputDialog(null, "New file description:", file.getName(),JOptionPane.QUESTION_MESSAGE);
			if (comment == null)
				return;
			storeList.getFileTableModel().setValueAt(comment, row, 19);
			// The new comment is first set in the table model, then written to the database for
			// column 19.
			storeList.getFileTableModel().updateInDb(row, 19);
		}, 
		true);	
	}


}
