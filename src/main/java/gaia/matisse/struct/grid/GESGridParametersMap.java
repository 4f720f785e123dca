package gaia.matisse.struct.grid;

import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.OutOfGridException;

/**
 * This is the class of data structure which contains the parameters and the spectra
 * of the Matisse model.
 * It is able to interpolate new spectra corresponding to the values of new parameters.
 */
public class GESGridParametersMap<T> extends SortedGridParametersMap<T> {

    public GESGridParametersMap(Class<T> t) {
        super(t);
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public double[] interpolate(GridNodeParameters<T> g)
            throws ExtractorException, OutOfGridException {
        // NaN is rejected first because it fails every < and > test and would slip through the
        // range check below.
        for (double p : g.getParamsAsArray()) {
            if (Double.isNaN(p)) {
                throw new OutOfGridException("one of parameter is NaN");
            }
        }
        // A point that coincides with a node returns that node's stored flux, with no
        // interpolation.
        if (where(g) != -1) {
            int index = where(g);
            return gridSpectra.get(index).getFlux();
        }
        if (!this.isInit) {
            init();
        }
        // look if there is at least one parameter of the spectrum out of range
        int p = 0;
        for (T type : t.getEnumConstants()) {
            double val = g.getParamNode().get(type);
            // The 1e-12 slack lets values on a grid edge pass despite rounding. The index p
            // assumes minValues and maxValues follow enum constant order.
            if (val > this.maxValues[p] + 1e-12 || val < this.minValues[p] - 1e-12) {
                throw new OutOfGridException(g.toString() + "is outside grid");
            }
            p++;
        }
        int[] indexes = super.getNearestIdFamily(g);
        int currentIndex = super.nearestIndex(g);
        // Candidates are tried in order: the nearest node first, then its family.
        int[] allIndexes = new int[indexes.length + 1];
        allIndexes[0] =  currentIndex;
        System.arraycopy(indexes, 0, allIndexes, 1, indexes.length);
        // take the first candidate node lying at or below the point in every parameter
        int count= 0;
        boolean found;
        do {
            found = true;
            int index;
            try {
                // Running past the last candidate means no node lies at or below the point in
                // every parameter.
                index = allIndexes[count];
            }
            catch(ArrayIndexOutOfBoundsException e) {
                throw new ExtractorException("point out of the grid");
            }
            nearGridNode = this.get(index);
            for (T type : t.getEnumConstants()) {
                double spectrumParamValue = g.getParamNode().get(type);
                double nearGridValue = nearGridNode.getParamNode().get(type);
                if (spectrumParamValue < nearGridValue) {
                    count++;
                    found = false;
                    break;
                }
            }
        } while (!found);
        // linear receives a fresh copy, not the node stored in the map.
        GridNodeParameters nearGridNodeCopy = nearGridNode.copy();
        return linear(g, nearGridNodeCopy);
    }
}
