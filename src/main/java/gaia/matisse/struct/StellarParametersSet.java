/*
 * Keeps one StellarParameter per key of type E in insertion order, together with the key class so
 * that key arrays can be built and enum constants listed. Callers fill the set with put, then read
 * values by key, as a key set, or as a theta array in the same order. The key class must be an
 * enum for toString, which walks its constants.
 */
package gaia.matisse.struct;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StellarParametersSet<E> {

    private final LinkedHashMap<E, StellarParameter> parameter;
    private final Class<E> classType;

    public StellarParametersSet(Class<E> classType) {
        this.classType = classType;
        this.parameter = new LinkedHashMap<>();
    }

    public Class getClassType() {
        return classType;
    }

    /**
     * Each copied entry is a new StellarParameter built from theta and error only. As a result,
     * upper, lower, mean and median become NaN and any bad-value flag is cleared.
     */
    public StellarParametersSet copy() {
        StellarParametersSet copy = new StellarParametersSet<>(classType);
        Iterator<Map.Entry<E, StellarParameter>> it = this.parameter.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<E, StellarParameter> entry = it.next();
            E key = entry.getKey();
            StellarParameter value = entry.getValue();
            StellarParameter cop = new StellarParameter(value.getTheta(), value.getThetaError());
            copy.put(key, cop);
        }
        return copy;
    }

    public StellarParameter get(E p) {
        return this.parameter.get(p);
    }

    public void put(E p, StellarParameter s){
        this.parameter.put(p, s);
    }

    public Set<E> getKeys(){
        return this.parameter.keySet();
    }

    public E[] getKeysArray(){
        // A generic E[] cannot be created with new, so the array is made by reflection from the
        // stored key class.
        E[] res = (E[]) java.lang.reflect.Array.newInstance(classType, this.parameter.size());
        Iterator<E> it = this.parameter.keySet().iterator();
        int i = 0;
        while(it.hasNext()) {
            res[i++] = it.next();
        }
        return res;
    }

    public double[] getParametersArray() {
        Iterator<StellarParameter> it = this.parameter.values().iterator();
        // Entries follow key insertion order, so result[i] is the theta of the i-th key from
        // getKeys or getKeysArray.
        double[] result = new double[this.parameter.values().size()];
        int i = 0;
        while(it.hasNext()) {
            result[i++] = it.next().getTheta();
        }
        return result;
    }

    @Override
    public String toString() {
        String msg = "";
        if(parameter != null){
            // Lists every constant of classType, not only the stored keys. Constants that are absent print
            // NaN, so there is always one line per constant.
            for (E type : classType.getEnumConstants()) {
                msg = msg.concat(type.toString()).concat(" = ");
                if (get(type) != null){
                    msg = msg.concat(get(type).toString()).concat("\n");
                }
                else{
                    msg = msg.concat("NaN").concat("\n");
                }
            }
        }
        return msg;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null){
            return false;
        }

        if(getClass() != o.getClass()){
            return false;
        }

        StellarParametersSet set = (StellarParametersSet) o;

        // Only this set's keys are checked. A key absent from the other set gives null there,
        // which makes the sets unequal.
        for(E type : getKeys()){
            if(! get(type).equals(set.get(type))){
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // The hash is always 155 whatever the contents, which keeps it consistent with the
        // tolerance-based equals.
        hash = 31 * hash;
        return hash;
    }
}
