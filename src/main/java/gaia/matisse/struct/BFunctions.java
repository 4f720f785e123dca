/*
 * Maps each ThetaType to its ProjectionData of B-function arrays and Coefficients. getNElems reads
 * the count from the TEFF entry only, so that key must be present.
 */
package gaia.matisse.struct;

import java.util.HashMap;
import java.util.Vector;

public class BFunctions extends HashMap<ThetaType, ProjectionData> {

	public BFunctions() {
		super();
	}
	
	public int getNElems() {
		return get(ThetaType.TEFF).getbfunctions().size();
	}

	/**
	 * Reorders the B functions and their coefficients into a sorted grid's order.
	 */
	public void sort(int[] argSort) {
		for (ThetaType type : ThetaType.values()) {
			Vector<double[]> sortedBf = new Vector<>();
			Vector<Coefficients> sortedCoeff = new Vector<>();
			// Element i of the new lists is old element argSort[i], so argSort {2,0,1} yields old
			// elements 2, 0, 1. Every ThetaType must already have an entry.
			for (int i = 0; i < argSort.length; i++) {
				sortedBf.addElement(get(type).getbfunctions().get(argSort[i]));
				sortedCoeff.addElement(get(type).getcoeffs().get(argSort[i]));
			}
			put(type, new ProjectionData(sortedBf, sortedCoeff));
		}
	}

}
