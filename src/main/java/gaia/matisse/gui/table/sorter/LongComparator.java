/*
 * Orders number strings by their parsed value taken as a long, which drops any fraction, so "1.9"
 * and "1.2" compare equal. If either string fails to parse, plain string order is used.
 */
package gaia.matisse.gui.table.sorter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Comparator;

public class LongComparator implements Comparator<String> {

	public int compare(String o1, String o2) {
		NumberFormat format = NumberFormat.getInstance();
		try {
			long d1 = format.parse(o1).longValue();
		    long d2 = format.parse(o2).longValue();
		    return Long.valueOf(d1).compareTo(Long.valueOf(d2));
		} catch (ParseException e) {
			return o1.compareTo(o2);	
		}

	    
	}

}
