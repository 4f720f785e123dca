package gaia.matisse.struct.grid;

import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.ChemicalElement;
import gaia.matisse.struct.ThetaType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * This data structure is a map of possible gridParameters for every chemical element.
 * The key is a ChemicalElement and the value is a LinkedHashMap whose key is a dex value.
 * The value is a GridParameter.
 * Thus, for every chemical element and every different dex there is a different GridParameter.
 */
public class ChemicalElementGrid extends LinkedHashMap<ChemicalElement, LinkedHashMap<Double,
        GridParameters<ThetaType>>> {

    public void setNominalSpectra(LinkedHashMap<ChemicalElement, Vector<ArraySpectrum>>
                                          nominalSpectra) {
        // Every ChemicalElement needs an entry in this map. Otherwise get returns null and the key
        // iteration throws NullPointerException.
        for (ChemicalElement e : ChemicalElement.values()) {
            LinkedHashMap<Double, GridParameters<ThetaType>>  dexLinkWithGrid4d =
                    this.get(e);
            Iterator<Double> it = dexLinkWithGrid4d.keySet().iterator();
            while(it.hasNext()) {
                double dexVal = it.next();
                // All dex grids of one element receive the same spectra Vector.
                dexLinkWithGrid4d.get(dexVal).setGridSpectra(nominalSpectra.get(e));
            }

        }
    }

}
