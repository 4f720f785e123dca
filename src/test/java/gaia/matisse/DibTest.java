package gaia.matisse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gaia.matisse.algo.dib.CoolStarPrior;
import gaia.matisse.algo.dib.Emcee;
import gaia.matisse.algo.dib.HotStarPrior;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The diffuse interstellar band near 862 nm, on a grid that holds cool and hot stars. */
class DibTest {

    static final double[][] AXES = {{6000, 7000, 8000}, {2, 3, 4}, {-0.5, 0, 0.5}, {0, 0.2, 0.4}};
    /** A cool and a hot star with a band, and a cool star without. */
    static final double[][] STARS = {{6500, 3.2, -0.1, 0.15}, {7500, 2.8, 0.1, 0.25}, {6400, 3.1, 0.2, 0.1}};
    /** Depth and width (nm) of the Gaussian band at 862 nm: its equivalent width is 0.301 A. */
    static final double DEPTH = 0.08;
    static final double SIGMA = 0.15;

    @TempDir
    File dir;

    /**
     * The parameters come from the photometry file. A hot star's band is measured on its own
     * normalized flux, so its spectrum is a flat continuum; a cool star's is divided by the model.
     */
    @Test
    void equivalentWidthIsRecoveredOnCoolAndHotStars() throws Exception {
        Properties p = SyntheticData.write(dir, AXES, STARS, false);
        List<double[]> input = new ArrayList<>();
        List<String> photometry = new ArrayList<>();
        for (int s = 0; s < STARS.length; s++) {
            double[] f = SyntheticData.flux(STARS[s]);
            for (int i = 0; i < f.length; i++) {
                double lambda = SyntheticData.LAMBDA_MIN + i * SyntheticData.LAMBDA_STEP;
                f[i] = (s == 1 ? 0.9 : f[i]) * (1 - (s < 2 ? DEPTH : 0) * Math.exp(-Math.pow(lambda - 862, 2) / (2 * SIGMA * SIGMA)));
            }
            input.add(f);
            photometry.add(s + " " + STARS[s][0] + " 50 " + STARS[s][1] + " 0.1 " + STARS[s][2] + " 0.1 " + STARS[s][3] + " 0.1");
        }
        SyntheticData.saveSpectra(new File(dir, "spectra/input.fits"), input);
        SyntheticData.writeLines(new File(dir, "photometry/phot.txt"), photometry);
        p.setProperty("gaia.matisse.photometry_subdir", "photometry");
        p.setProperty("gaia.matisse.photometryFile", "phot.txt");
        p.setProperty("gaia.matisse.algorithm", "Photometry");
        SyntheticData.writeLines(new File(dir, "spectra/snr.txt"), Arrays.asList("0 300", "1 300", "2 300"));
        p.setProperty("gaia.matisse.snr", "true");
        p.setProperty("gaia.matisse.snr_filename", "snr.txt");
        p.setProperty("gaia.matisse.finalspec", "2");
        p.setProperty("gaia.matisse.is_dib", "true");
        Runner.main(new String[] {SyntheticData.store(dir, p)});

        File results = new File(dir, "results.txt");
        LinkedHashMap<Integer, double[]> rows = SyntheticData.results(results);
        int ew = SyntheticData.column(results, "EquivWidth");
        double expected = Math.sqrt(2 * Math.PI) * DEPTH * SIGMA * 10;
        assertEquals(expected, rows.get(0)[ew], 0.03, "cool star");
        assertEquals(expected, rows.get(1)[ew], 0.02, "hot star");
        assertEquals(-1, rows.get(2)[ew], "no band");
        assertEquals(-1, rows.get(2)[ew + 1], "no band");
    }

    /**
     * Each point weighs by its own variance; a hot star's noise enters its covariance once, as a
     * variance, next to the two kernels (2/snr² on the diagonal when the points are far apart).
     */
    @Test
    void likelihoodsWeighEachPointByItsOwnNoise() throws Exception {
        double[] x = {8600, 8610, 8620, 8630};
        double[] y = {0.99, 1.02, 0.97, 1.01};
        double[] err = {0.01, 0.02, 0.01, 0.03};
        double[] cool = {-0.05, 8620, 1, 0.98};
        double[] hot = {-0.05, 8620, 1, 1, 0.15};
        CoolStarPrior coolPrior = new CoolStarPrior();
        HotStarPrior hotPrior = new HotStarPrior(new double[] {-0.05, 8620, 1}, 50);
        double coolExpected = 0;
        double hotExpected = 0;
        for (int i = 0; i < x.length; i++) {
            double r = y[i] - coolPrior.model(cool, x[i]);
            coolExpected -= 0.5 * (r * r / (err[i] * err[i]) + Math.log(err[i] * err[i]));
            double k = 2 / 50.0 / 50.0 + err[i] * err[i];
            r = y[i] - hotPrior.model(hot, x[i]);
            hotExpected -= 0.5 * (Math.log(k) + r * r / k + Math.log(2 * Math.PI));
        }
        assertEquals(coolExpected, coolPrior.logProbAndlogLikelihood(cool, x, y, err)[1], 1e-9);
        assertEquals(hotExpected, hotPrior.logProbAndlogLikelihood(hot, x, y, err)[1], 1e-9);

        // A guess outside the prior is left as the caller gave it while the walkers start near it.
        double[] guess = {0.01, 8620, 1, 0.98};
        new Emcee(10).applyEmcee(coolPrior, guess, x, y, err, 2, 2);
        assertArrayEquals(new double[] {0.01, 8620, 1, 0.98}, guess);
    }
}
