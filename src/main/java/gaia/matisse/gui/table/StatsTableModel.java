/*
 * Builds a read-only Swing table of summary statistics over a set of results, with one mean row
 * and one std row. The first column holds the row labels, followed by a value column and an error
 * column for each spectral parameter. The map-taking constructor gathers everything into vectors,
 * then copies them into the fixed data and columnName arrays that the AbstractTableModel getters
 * read. The no-argument constructor fills a fixed two-by-two placeholder instead.
 */
package gaia.matisse.gui.table;

import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.ThetaType;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class StatsTableModel extends AbstractTableModel {
	
	/**
	 * Indexed [row][column]: row 0 is the mean row, row 1 the std row, and column 0 holds their
	 * labels.
	 */
	private Object[][] data;

	private final String[] columnName;

	private final static String meanLabel = "mean";

	private final static String stdLabel  = "std";

	/**
	 * Placeholder table with empty headers, a mean of 1.0 and a std of 0.0.
	 */
	public StatsTableModel() {
		this.data = new Object[2][2];
		data[0][0] = meanLabel;
		data[0][1] = 1.0;
		data[1][0] = stdLabel;
		data[1][1] = 0.0;
		this.columnName = new String[2];
		columnName[0] = "";
		columnName[1] = "";
	}

	/**
	 * Only the last FinalAps of each entry is used. Cells are strings formatted in the default
	 * locale with at most three fraction digits. An empty map leaves one empty header and no rows.
	 */
	public StatsTableModel(LinkedHashMap <Integer, Vector<FinalAps>> result) {
		 NumberFormat format =  NumberFormat.getInstance();
	     format.setMaximumFractionDigits(3);

	     Iterator<Integer> it1 = result.keySet().iterator();
	     Iterator<ThetaType> it;
		Vector <Vector<Object>> obj = new Vector<Vector<Object>>();
		Vector <String> column = new Vector<String>();
		Vector <Object> mean = new Vector<Object>();
		Vector <Object> std  = new Vector<Object>();
		mean.addElement(meanLabel);
		std.addElement(stdLabel);
		column.addElement("");
		
		if (it1.hasNext()) {
			int id = it1.next();	
			// The parameter keys of the first entry decide the columns, and every other entry's
			// last element is looked up by those same keys.
			it = result.get(id).lastElement().getSpectralParameters().getKeys().iterator();
			while (it.hasNext()) {
				ThetaType t = it.next();
				column.addElement(t.getLabel());
				column.addElement("error");
				
				// Restarted for each parameter, because the outer iterator was already consumed;
				// count ends as the number of entries, which is at least one inside this branch.
				it1 = result.keySet().iterator();
				double sum = 0, sum2 = 0, sumError = 0, sumError2 = 0;
				int count = 0;
				while (it1.hasNext()) {
					StellarParameter param = result.get(it1.next()).lastElement().getSpectralParameters().get(t);
					sum   += param.getTheta();
					sum2  += Math.pow(param.getTheta(), 2);
					sumError += param.getThetaError();
					sumError2   += Math.pow(param.getThetaError(), 2);
					count++;
				}

				/* mean */
				mean.addElement(format.format(sum/count));
				// The mean of the errors fills the matching error column.
				mean.addElement(format.format(sumError/count));
			
				// Population std as E[x²] - mean²: values 1 and 3 give 10/2 - 2² = 1, so std 1. A
				// rounding below zero, as for equal values, counts as 0.
				std.addElement(format.format(Math.sqrt(Math.max(0, sum2/count - Math.pow(sum/count, 2)))));
				std.addElement(format.format(Math.sqrt(Math.max(0, sumError2/count - Math.pow(sumError/count, 2)))));
		}
			obj.addElement(mean);
			obj.addElement(std);
		}
		
		this.data = new Object[obj.size()][column.size()];
		this.columnName = new String [column.size()];
		for (int j = 0; j < column.size(); j++) {
			columnName[j] = column.get(j);
			for(int i = 0; i < obj.size(); i++) {
				this.data[i][j] = obj.get(i).get(j);
			}
		}
	}
	
	public int getRowCount() {
		return data.length;
	}

	public int getColumnCount() {
		return columnName.length;
	}

	public String getColumnName(int col) {
		return this.columnName[col];
	}

	public Object getValueAt(int row, int col) {
		return this.data[row][col];
	}
}
