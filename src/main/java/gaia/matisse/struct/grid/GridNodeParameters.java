/*
 * Describes one grid node as parameter values keyed by enum constant, stored twice: in a map in
 * insertion order and in a parallel double array. A node is built either from raw values or from
 * the thetas of a StellarParametersSet, and copy rebuilds it through a set with zero errors.
 * equals matches values to 12 decimals. compareTo orders nodes by their first four array values so
 * that sorted grids can search them by bisection.
 */
package gaia.matisse.struct.grid;

import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is the data structure which contains the value related to one node of the
 * grid in parameter space of the Matisse input grid.
 */
public class GridNodeParameters<T> implements Comparable<T> {

    // TODO make GridNodeParameters as inheritance of StellarParameterSet
    private final LinkedHashMap<T, Double> parameters;
    private final Class t;
    private final double[] params;

    /**
     * vals must hold at least one value per constant of t, assigned in declaration order. If there
     * are more values than constants, params keeps the length of vals, but its extra slots stay
     * zero and the map ignores them.
     */
    public GridNodeParameters(Class<T> t, double... vals ) {
        this.t = t;
        this.parameters = new LinkedHashMap<>();
        params = new double[vals.length];
        int i = 0;
        for(T elem : t.getEnumConstants()) {
            this.parameters.put(elem, vals[i]);
            params[i] = vals[i];
            i++;
        }
    }

    public GridNodeParameters(StellarParametersSet<T> parameters){
        this.t = parameters.getClassType();
        this.parameters = new LinkedHashMap<>();
        Iterator<T> it = parameters.getKeys().iterator();
        // The array is sized from the set's theta array and filled in the same key order, so
        // params and the map line up.
        params = new double[parameters.getParametersArray().length];
        int i = 0;
        while(it.hasNext()){
            T key = it.next();
            double value = parameters.get(key).getTheta();
            this.parameters.put(key, value);
            params[i++] = value;
        }

    }

    public GridNodeParameters copy(){
        StellarParametersSet set = new StellarParametersSet<>(t);

        Iterator<Map.Entry<T, Double>> it = this.getParamNode().entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<T, Double> entry = it.next();
            // Errors are set to zero because a node carries only values; the rebuilt node gets new
            // map and array instances.
            set.put(entry.getKey(), new StellarParameter(entry.getValue(), 0.));
        }

        return new GridNodeParameters<>(set);
    }

    public LinkedHashMap<T, Double> getParamNode(){
        return this.parameters;
    }

    public double[] getParamsAsArray() {
        return this.params;
    }
    /**
     * Only the map changes; params, which compareTo and getParamsAsArray use, keeps the old value.
     */
    public void setParamNode(T t, double val){
        this.parameters.put(t, val);
    }

    @Override
    public String toString() {
        String msg = " {";
        Iterator<T> it = parameters.keySet().iterator();
        while(it.hasNext()) {
            T param = it.next();
            msg = msg + param.toString() + " = " + this.parameters.get(param) +", ";
        }
        msg = msg +"}\n";
        return msg;
    }

    @Override
    public boolean equals(Object b) {
        boolean result = true;
        if (b instanceof GridNodeParameters) {
            GridNodeParameters<T> p  = (GridNodeParameters) b;
            Iterator<Map.Entry<T, Double>> it = this.parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<T, Double> entry = it.next();
                T type = entry.getKey();
                // Both sides are rounded to 12 decimals before the 1e-12 check, so 0.1+0.2
                // (0.30000000000000004) matches 0.3.
                double value = Math.round(entry.getValue()*1e12)/1e12;
                double compValue = Math.round(p.getParamNode().get(type)*1e12)/1e12;
                if (Math.abs(compValue - value) > 1e-12) {
                    result = false;
                }
            }
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + (this.parameters != null ? this.parameters.hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(Object o) {
        // Nodes are ordered lexicographically by params[0] to params[3]. The first differing entry
        // decides, entries equal within 1e-15 pass on to the next one, and a full tie returns 0.
        // Both arrays need four entries unless an earlier entry differs.
        double[] p2 = ((GridNodeParameters) o).getParamsAsArray();
        double[] p1 = this.getParamsAsArray();
        if (p1[0] > p2[0]) {
            return 1;
        }
        else if (p1[0] < p2[0]) {
            return -1;
        }
        else if (Math.abs(p1[0] - p2[0]) < 1e-15) {
            if (p1[1] > p2[1]) {
                return 1;
            }
            else if (p1[1] < p2[1]) {
                return -1;
            }
            else if (Math.abs(p1[1] - p2[1]) < 1e-15) {
                if (p1[2] > p2[2]) {
                    return 1;
                }
                else if (p1[2] < p2[2]) {
                    return -1;
                }
                else if (Math.abs(p1[2] - p2[2]) < 1e-15) {
                    if (p1[3] > p2[3]) {
                        return 1;
                    }
                    else if (p1[3] < p2[3]) {
                        return -1;
                    }
                }
            }
        }
        return 0;
    }
}
