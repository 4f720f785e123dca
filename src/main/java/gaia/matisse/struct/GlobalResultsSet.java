/*
 * Builds a fixed-width text table of per-star fit results, kept in insertion order and keyed by
 * integer id. The header has one value and error column pair per ThetaType, then iteration and
 * Chi2 columns, then a pair per ChemicalElement. Each row reads a star's atmospheric parameter
 * set, its iteration count and Chi2, and then its individual abundance set.
 */
package gaia.matisse.struct;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This is a data structure which contains a set of GlobalResults objects, one by star.
 * It has been implemented like a hash map using the star identification (Integer value) as
 * its key.
 */
public class GlobalResultsSet extends LinkedHashMap<Integer, GlobalResults> {

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        String msg = "\n                  id";
        for(ThetaType t : ThetaType.values()) {
            msg = msg.concat(String.format(Locale.US, "%11s", t.getLabel())).concat("           error     ");
        }
        msg = msg.concat("iterations      Chi2 ");
        for (ChemicalElement t : ChemicalElement.values()) {
            msg = msg.concat(String.format(Locale.US,"%11s", t.getLabel())).concat("           error     ");
        }
        msg = msg.concat("\n");
        Iterator<Map.Entry<Integer, GlobalResults>> it = this.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<Integer, GlobalResults> entry = it.next();
            int id = entry.getKey();
            StellarParametersSet param = entry.getValue().getAtmosphericalParameters().getSpectralParameters();
            int iterations = entry.getValue().getAtmosphericalParameters().getNumIter();
            double chi2 = entry.getValue().getAtmosphericalParameters().getChi2();
            msg = msg.concat(String.format(Locale.US, "%20d",id));
            // Cells follow the set's own key order, so they sit under the header columns only when
            // the set holds every constant in declaration order.
            Iterator<ThetaType> it2 = param.getKeys().iterator();
            while (it2.hasNext()) {
                ThetaType t = it2.next();
                msg = msg.concat(String.format(Locale.US, "%11.3f     ", param.get(t).getTheta()));
                msg = msg.concat(String.format(Locale.US, "%11.5f     ", param.get(t).getThetaError()));
            }
            msg = msg.concat(String.format(Locale.US, "%9d   ", iterations));
            // Chi2 is printed in exponential form with two decimals, so 1234.5 becomes 1.23e+03.
            msg = msg.concat(String.format(Locale.US, "%7.2e ", chi2));
            // The same param variable is reused for the abundance set, whose keys are
            // ChemicalElement values.
            param = entry.getValue().getIndividualAbundances().getSpectralParameters();
            Iterator<ChemicalElement> it3 = param.getKeys().iterator();
            while (it3.hasNext()) {
                ChemicalElement t = it3.next();
                msg = msg.concat(String.format(Locale.US, "%11.3f     ", param.get(t).getTheta()));
                msg = msg.concat(String.format(Locale.US, "%11.5f     ", param.get(t).getThetaError()));
            }
            msg = msg.concat("\n");

        }
        return msg;
    }
}
