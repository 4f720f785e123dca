/*
 * Orders number strings by their value as parsed in the default locale, so "9" sorts before "10".
 * If either string fails to parse, plain string order is used instead.
 */
package gaia.matisse.gui.table.sorter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Comparator;

public class DoubleComparator implements Comparator<String> {

	public int compare(String o1, String o2) {
		NumberFormat format = NumberFormat.getInstance();
		try {
			double d1 = format.parse(o1).doubleValue();
		    double d2 = format.parse(o2).doubleValue();
		    return Double.valueOf(d1).compareTo(Double.valueOf(d2));
		} catch (ParseException e) {
		
			return o1.compareTo(o2);
		}

	    
	}

}
