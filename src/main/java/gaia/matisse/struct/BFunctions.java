package gaia.matisse.struct;

import java.util.HashMap;

public class BFunctions extends HashMap<ThetaType, ProjectionData> {

	public BFunctions() {
		super();
	}
	
	/**
	 * Counts only the TEFF entry, so the map must hold a TEFF entry.
	 */
	public int getNElems() {
		return ((ProjectionData)get(ThetaType.TEFF)).getbfunctions().size();
	}

}
