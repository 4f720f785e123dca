package gaia.matisse.struct.grid;

import java.util.logging.Logger;

/**
 * This is the class of data structure which contains the parameters and the spectra
 * of the Matisse model.
 * It is able to interpolate new spectra corresponding to the values of new parameters.
 */
public class SortedGridParametersMap<T> extends GridParameters<T> {

    /**
     * Holds the node last chosen by a subclass's interpolate. It is overwritten on every call.
     */
    protected GridNodeParameters<T> nearGridNode;
    private static final Logger LOG = Logger.getLogger("matisse");
    
    public SortedGridParametersMap(Class<T> t) {
        this.isInit = false;
        this.t = t;
    }
    
    public SortedGridParametersMap(Class<T> t, double[] delta) {
        this.t = t;
        this.delta = delta;
    }

    @Override
    public int getPreviousNode(T type, GridNodeParameters<T> g) {
        return search(type, g, -1);

    }

    @Override
    public int where(GridNodeParameters<T> g) {
        // dichotomic method to find the index of the instance
        // Pre: SortedGridParametersMap has to be in ascendant order
        // of the node parameters
        int bas = 0;
        // The same binary search as RegularGridParametersMap.where, for example with 4 nodes the
        // first probe is index 1. Keys must run 0..size-1 in ascending node order.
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

    @Override
    public int getNextNode(T type, GridNodeParameters<T> g) {
        return this.search(type, g, 1);
    }
}
