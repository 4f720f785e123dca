/*
 * Holds two vectors passed in together: the bfunctions arrays and the Coefficients list. The
 * getters return the same vectors rather than copies, so edits reach the stored data.
 */
package gaia.matisse.struct;

import java.util.Vector;

/**
 * Data about all found projections of a set of stars.
 */
public class ProjectionData {

    private final Vector<Coefficients> allcoeffs;
    private final Vector<double[]> bfunctions;

    public ProjectionData(Vector<double[]> bfunctions, Vector<Coefficients> allcoeffs) {
        this.bfunctions = bfunctions;
        this.allcoeffs = allcoeffs;
    }


    public Vector<double[]> getbfunctions() {
        return bfunctions;
    }

    public Vector<Coefficients> getcoeffs() {
        return allcoeffs;
    }

}
