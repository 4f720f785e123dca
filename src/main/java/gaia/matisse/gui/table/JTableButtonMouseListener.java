/*
 * Forwards a click on a table cell to the JButton held as that cell's model value, mapping the
 * pointer to view indices first and then to model indices.
 */
package gaia.matisse.gui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JTable;

/**
 * Forwards a click on a table cell holding a JButton to that button.
 */
public class JTableButtonMouseListener extends MouseAdapter {

	private final JTable table;

	public JTableButtonMouseListener(JTable table) {
		this.table = table;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int column = table.columnAtPoint(e.getPoint());
		int row = table.rowAtPoint(e.getPoint());
		// columnAtPoint and rowAtPoint return -1 outside every cell, such as below the last row,
		// so those clicks are ignored.
		if (row < 0 || column < 0) {
			return;
		}
		Object value = table.getModel().getValueAt(table.convertRowIndexToModel(row),
				table.convertColumnIndexToModel(column));
		if (value instanceof JButton) {
			((JButton) value).doClick();
		}
	}
}
