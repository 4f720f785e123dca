package gaia.matisse.struct.grid;

import java.util.Iterator;
import java.util.Map;

/**
 * This is the class of data structure which contains the parameters and the spectra
 * of the Matisse model.
 * It is able to interpolate new spectra corresponding to the values of new parameters.
 */
public class GridParametersMap<T> extends GridParameters<T> {
    
    /**
     * Only this constructor resets isInit. The delta constructor leaves it untouched.
     */
    public GridParametersMap(Class<T> t) {
        this.t = t;
        this.isInit = false;
    }
    
    public GridParametersMap(Class<T> t, double[] delta) {
        this.t = t;
        this.delta = delta;
    }

    @Override
    public int getPreviousNode(T type, GridNodeParameters<T> g) {
        return search(type, g, -1);

    }

    @Override
    public int getNextNode(T type, GridNodeParameters<T> g) {
        return search(type, g, 1);
    }

    @Override
    public int where(GridNodeParameters<T> g) {
        // Linear scan in map iteration order returning the first tolerance-equal node's key, or -1
        // when there is none, an empty map included.
        int result = -1;
        Iterator<Map.Entry<Integer, GridNodeParameters<T>>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, GridNodeParameters<T>> entry = it.next();
            if (g.equals(entry.getValue())) {
                return entry.getKey();
            }            
        }
        return result;
    }
}
