package gaia.matisse.struct.grid;

import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;

import java.util.Iterator;
import java.util.Map;

/**
 * This is the class of data structure which contains the parameters and the spectra
 * of the Matisse model.
 * It is able to interpolate new spectra corresponding to the values of new parameters.
 */
public class RegularGridParametersMap<T> extends GridParameters<T> {

    public RegularGridParametersMap(Class t) {
        this.t = t;
    }

    @Override
    public void init() {
        super.init();
        int[] step = new int[parameters.size()];

        for(int i=0; i<step.length; i++){
            step[i] = parameters.get(t.getEnumConstants()[i]).length;
        }
    }

    /**
     * Steps the chosen parameter down by its delta, for example a delta of 100 takes TEFF 5000 to
     * 4900, then looks up that exact node. Returns -1 when the step leaves the grid. delta is
     * indexed by the position in g's map, so it must follow the same order.
     */
    @Override
    public int getPreviousNode(T type, GridNodeParameters<T> g) {
        Iterator<Map.Entry<T, Double>> it = g.getParamNode().entrySet().iterator();
        StellarParametersSet<T> p = new StellarParametersSet<>(t);
        int index = 0;
        while (it.hasNext()) {
            Map.Entry<T, Double> entry = it.next();
            T tt = entry.getKey();
            double value = entry.getValue();
            if (tt.equals(type)) {
                value -= delta[index];
            }
            index++;
            p.put(tt, new StellarParameter(value, 0.));
        }
        return where(new GridNodeParameters<>(p));
    }

    /**
     * Same lookup as getPreviousNode, with the delta added instead of subtracted.
     */
    @Override
    public int getNextNode(T type, GridNodeParameters<T> g) {
        Iterator<Map.Entry<T, Double>> it = g.getParamNode().entrySet().iterator();
        StellarParametersSet p = new StellarParametersSet<>(t);
        int index = 0;
        while (it.hasNext()) {
            Map.Entry<T, Double> entry = it.next();
            T tt = entry.getKey();
            double value = entry.getValue();
            if (tt.equals(type)) {
                value += delta[index];
            }
            index++;
            p.put(tt, new StellarParameter(value, 0.));
        }
        return where(new GridNodeParameters<>(p));
    }

    public int getNextNode(T type, GridNodeParameters<T> g, int stepLimit) {
        Iterator<Map.Entry<T, Double>> it = g.getParamNode().entrySet().iterator();
        StellarParametersSet p = new StellarParametersSet<>(t);
        int index = 0;
        while (it.hasNext()) {
            Map.Entry<T, Double> entry = it.next();
            T tt = entry.getKey();
            double value = entry.getValue();
            if (tt.equals(type)) {
                value +=  delta[index];
            }
            index++;
            p.put(tt, new StellarParameter(value, 0.));
        }
        return where(new GridNodeParameters<>(p));
    }

    /**
     * @param g
     * @return the index of the node equal to g, or -1 if there is none
     */
    @Override
    public int where(GridNodeParameters<T> g) {
        // dichotomic method to find the index of the instance
        // Pre: the map has to be in ascendant order of the node parameters
        int bas = 0;
        // Binary search that needs integer keys 0..size-1 holding nodes in ascending compareTo
        // order. On an empty map get(0) returns null and elem.equals throws NullPointerException.
        int haut = this.size() - 1;
        int result = -1;
        int milieu;
        do {
            milieu = (bas + haut) / 2;
            GridNodeParameters elem = this.get(milieu);
            if (elem.equals(g)) {
                result = milieu;
            }
            else if (elem.compareTo(g) == -1) {
                bas = milieu + 1;
            }
            else {
                haut = milieu - 1;
            }
        } while (!g.equals(this.get(milieu)) && bas <= haut);
        return result;
    }
}
