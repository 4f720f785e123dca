/*
 * Ranks or picks grid rows by closeness to a target parameter vector. getNearestIdFamily scores
 * every row with a scaled squared distance and returns the index order that QuickSort's argSort
 * yields for those scores. getNearestId keeps a single best row. Rows with four values go through
 * range filters, an inverse-temperature distance and a tie-break on the alpha gap, while other
 * rows use the scaled squared distance. Both methods overwrite the distance field, which
 * getDistance then reports.
 */
package gaia.matisse.algo.bfunctions.extractor;

import static java.lang.Math.abs;
import static java.lang.Math.pow;

import gaia.matisse.struct.ThetaType;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.util.QuickSort;

import java.util.logging.Logger;

/**
 * class for identification of the simplex ids (rows) of a given spectral
 * parameter. This is estimated by minimizing the euclidian distance between the
 * parameter and the parameters/spectra in the learning base.
 *
 */
public class NearestIdExtractor {

    private static final Logger logger = Logger.getLogger("Near");

    private final double[][] gridParamMap;
    private double euclidianDistance;

    /**
     * After either search this holds the distance of the last row scored, not the minimum.
     */
    private double distance;

    public NearestIdExtractor(double[][] gridParamMap) {
        super();
        this.gridParamMap = gridParamMap;
        this.distance = 0.;
    }

    public double getDistance() {
        return distance;
    }

    public int[] getNearestIdFamily(GridNodeParameters spectralParameters) {

        double distances[] = new double[gridParamMap.length];

        int idResult = 0;
        double minDistance = 999999.;
        double minDistanceAlpha = 1.;

        double alphaDistance = 0.;

        double[] specParams = spectralParameters.getParamsAsArray();

        for (int id = 0; id < gridParamMap.length; id++) {

            double[] params = gridParamMap[id];

            distance = euclidianDistance(params, specParams);
            distances[id] = distance;
            if (distance <= minDistance) {
                minDistance = distance;
                idResult = id;
            }
        }

        QuickSort sort = new QuickSort(distances);

        sort.sort();
        return sort.argSort();
    }

    public int getNearestId(GridNodeParameters spectralParameters) {

        int idResult = 0;
        double minDistance = 999999.;
        double minDistanceAlpha = 1.;

        double alphaDistance = 0.;

        double[] specParams = spectralParameters.getParamsAsArray();

        for (int id = 0; id < gridParamMap.length; id++) {

            double[] params = gridParamMap[id];

            // check if we have all parameters especially alpha/Fe
            if ((params.length) == 4) {
                // The differences are signed: rows whose temperature or gravity lies below the
                // target always pass, while rows above it must be within 10000 and 50
                // respectively.
                if (params[ThetaType.TEFF.ordinal()] - specParams[ThetaType.TEFF.ordinal()] < 10000.) {
                    if (params[ThetaType.LOGG.ordinal()] - specParams[ThetaType.LOGG.ordinal()] < 50.) {
                        distance = distance(params, specParams);
                        if (distance <= minDistance) {

                            // With a known target alpha, rows tied on distance are settled by the
                            // smallest alpha gap. A strictly closer row resets that bound to 1, so
                            // it becomes the result only if its own alpha gap is below 1, though
                            // minDistance moves to it either way.
                            if (!Double.isNaN(specParams[ThetaType.ALFA.ordinal()])) {
                                alphaDistance = abs(params[ThetaType.ALFA.ordinal()] - specParams[ThetaType.ALFA.ordinal()]);

                                if (distance < minDistance) {
                                    minDistanceAlpha = 1.;
                                }

                                minDistance = distance;

                                if ((alphaDistance < minDistanceAlpha)) {
                                    minDistanceAlpha = alphaDistance;
                                    idResult = id;
                                }

                            } else {
                                // Without a target alpha, the last row at the smallest distance
                                // wins, since the test uses <=.
                                logger.fine("min : " + id + " -> d " + distance);
                                minDistance = distance;
                                idResult = id;
                            }
                        }

                    }
                }

            } else {

                // Rows of any other length use the scaled squared distance, again with ties going
                // to the later row.
                distance = euclidianDistance(params, specParams);
                if (distance <= minDistance) {
                    minDistance = distance;
                    idResult = id;
                }
            }

        }
        return idResult;
    }

    private double euclidianDistance(double[] params, double[] specParams) {
        double d = 0.;
        for (int index = 0; index < params.length; index++) {
            double delta = 0.5;
            // Index 0 is scaled by 250 and every other index by 0.5; for example, a gap of 500 at
            // index 0 and 0.25 at index 1 add 4 + 0.25 = 4.25. The row's length drives the loop,
            // so specParams must be at least as long.
            if (index == 0) {
                delta = 250.;
            }

            d += pow(((specParams[index] - params[index]) / delta), 2.);
        }

        return d;
    }

    private double distance(double[] params, double[] specParams) {
        double x2 = 0., y2 = 0., xy = 0.;

        // At the TEFF index, values are inverted as coef over value, and other indices are
        // multiplied by coef, so the 0 weight at index 3 adds nothing. x2 + y2 − 2xy is the sum of
        // squared differences of the transformed values, so with coefficient 5040, 5040 against
        // 5600 adds (1 − 0.9)² = 0.01. NaN target values are skipped.
        double[] coef = {5040., 0.4, 1.0, 0.};

        for (int index = 0; index < params.length; index++) {
            double value = specParams[index];
            if (!Double.isNaN(value)) {
                double p = params[index];
                if (index == ThetaType.TEFF.ordinal()) {
                    x2 += pow((coef[index] / value), 2.0);
                    y2 += pow((coef[index] / p), 2.0);
                    xy += (coef[index] / value) * (coef[index] / p);
                } else {
                    x2 += pow((value * coef[index]), 2.0);
                    y2 += pow((p * coef[index]), 2.0);
                    xy += (value * coef[index]) * (p * coef[index]);
                }

            }
        }

        return x2 + y2 - 2.0 * xy;
    }

}
