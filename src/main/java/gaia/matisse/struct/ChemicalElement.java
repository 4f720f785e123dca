/*
 * Describes one chemical element by a label, a wavelength window, a center, an optional
 * normalization window and a feElement flag. The static ALL map, keyed by string, is the registry
 * behind values(), ordinal() and toString(). The constructors shown never add to it, so an element
 * must be put into ALL before those three methods can find it.
 */
package gaia.matisse.struct;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChemicalElement {

	public static final HashMap<String, ChemicalElement> ALL = new HashMap<String, ChemicalElement>();

	private final String label;
	private final double lambdaMin, lambdaMax, lambdaCenter, lambdaNormMin, lambdaNormMax;
	private final boolean feElement;

	public ChemicalElement(String label, double lambdaMin, double lambdaMax, double lambdaCenter) {
		this.label = label;
		this.lambdaMin = lambdaMin;
		this.lambdaMax = lambdaMax;
		this.lambdaCenter = lambdaCenter;
		// NaN marks that no normalization window was given.
		this.lambdaNormMin = Double.NaN;
		this.lambdaNormMax = Double.NaN;
		feElement = false;
	}

	public ChemicalElement(String label, double lambdaMin, double lambdaMax, double lambdaCenter, boolean feElement) {
		this.label = label;
		this.lambdaMin = lambdaMin;
		this.lambdaMax = lambdaMax;
		this.lambdaCenter = lambdaCenter;
		this.lambdaNormMin = Double.NaN;
		this.lambdaNormMax = Double.NaN;
		this.feElement = feElement;
	}

	public ChemicalElement(String label, double lambdaMin, double lambdaMax, double lambdaNormMin, double lambdaNormMax, 
			double lambdaCenter) {
		this.label = label;
		this.lambdaMin = lambdaMin;
		this.lambdaMax = lambdaMax;
		this.lambdaCenter = lambdaCenter;
		this.lambdaNormMin = lambdaNormMin;
		this.lambdaNormMax = lambdaNormMax;
		feElement = false;
	}

	public ChemicalElement(String label, double lambdaMin, double lambdaMax, double lambdaNormMin, double lambdaNormMax, 
			double lambdaCenter, boolean feElement) {
		this.label = label;
		this.lambdaMin = lambdaMin;
		this.lambdaMax = lambdaMax;
		this.lambdaCenter = lambdaCenter;
		this.lambdaNormMin = lambdaNormMin;
		this.lambdaNormMax = lambdaNormMax;
		this.feElement = feElement;
	}

	/**
	 * Counts elements in values() order until the labels match. HashMap order is not insertion
	 * order, and a label missing from ALL returns ALL.size().
	 */
	public int ordinal(){
		int i=0;
		for(ChemicalElement e : ChemicalElement.values()){
			if(this.label.equals(e.label)) break;
			i++;
		}
		return i;
	}

	public static ChemicalElement[] values(){
		ChemicalElement[] array = new ChemicalElement[ChemicalElement.ALL.size()];
		return ALL.values().toArray(array);
	}

	public String getLabel() {
		return label;
	}

	public double getLambdaMin() {
		return lambdaMin;
	}

	public double getLambdaMax() {
		return lambdaMax;
	}

	public double getLambdaNormMin() {
		return lambdaNormMin;
	}

	public double getLambdaNormMax() {
		return lambdaNormMax;
	}

	public double getLambdaCenter() {
		return lambdaCenter;
	}

	public boolean isFeElement() {
		return feElement;
	}

	/**
	 * Returns the ALL key whose value equals this object. equals is not overridden, so the match
	 * is by identity, and null comes back when the object is not in ALL.
	 */
	public String toString(){
		Iterator<Map.Entry<String, ChemicalElement>> it = ChemicalElement.ALL.entrySet().iterator();
		Map.Entry<String, ChemicalElement> entry;
		while(it.hasNext()){
			entry = it.next();
			if(entry.getValue().equals(this)){
				return entry.getKey();
			}
		}
		return null;
	}

}
