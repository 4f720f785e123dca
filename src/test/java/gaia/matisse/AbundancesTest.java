/*
 * Runs console jobs through Runner.main that determine chemical abundances and their MCMC errors,
 * and checks the columns of results.txt against the line values written into the input spectra.
 * The method write builds each job's inputs in the temporary directory: star spectra with element
 * lines, an elements file and, if asked, one 5-D grid per element. assertAbundances then reads
 * each star's row by its column label. One test calls AbundancesDeterminationOnParametersGrid
 * directly to check that its grid-limit flag is set afresh on each error computation.
 */
package gaia.matisse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import gaia.matisse.algo.abundances.AbundancesDetermination;
import gaia.matisse.algo.abundances.AbundancesDeterminationOnParametersGrid;
import gaia.matisse.struct.ArraySpectrum;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chemical abundances and MCMC errors of a console run, on the synthetic data set. */
class AbundancesTest {

    /**
     * The [Fe/H] of the Fe line and the [alpha/Fe] of the Mg line of each star; the second Fe line,
     * normalized a second time, has the star's own [Fe/H].
     */
    static final double[][] LINES = {{-0.2, 0.3}, {0.35, 0.05}};
    /**
     * KEYS, LABELS and AXIS share one index per element. Element e has file key KEYS[e], result
     * column LABELS[e] and grid axis AXIS[e]. LINES and WINDOWS cover only the first two elements,
     * so the third element, FE2, reads the star's own flux.
     */
    static final String[] KEYS = {"FE1", "MG", "FE2"};
    static final String[] LABELS = {"Fe_850.5", "Mg_848.0", "Fe_853.5"};
    /** The pixels written with the line's value, and the grid axis each element follows. */
    static final double[][] WINDOWS = {{850.1, 850.9}, {847.6, 848.4}};
    /**
     * A star vector is ordered Teff, logG, [Fe/H], [Alpha/Fe], as
     * mcmcBoundsSurroundEachParameterAndElement labels it. Axis 2 is therefore [Fe/H] for both Fe
     * lines and axis 3 is [Alpha/Fe] for Mg.
     */
    static final int[] AXIS = {2, 3, 2};

    /**
     * JUnit gives each test a fresh directory, so every job writes its results.txt and plots from
     * scratch.
     */
    @TempDir
    File dir;

    /**
     * Cloning keeps the shared STARS rows unchanged. For example, withAxis({4500, 3, -0.5, 0.2},
     * 2, -0.2) returns {4500, 3, -0.2, 0.2} and leaves the argument as it was.
     */
    static double[] withAxis(double[] star, int axis, double value) {
        double[] p = star.clone();
        p[axis] = value;
        return p;
    }

    /**
     * Writes the data set, with input spectra whose element lines have the LINES values, the
     * elements list (the Fe line with a normalization window) and, for grid elements, a 5-D grid
     * per element along its axis, listed in the given order.
     */
    static Properties write(File dir, double[][] stars, double noise, boolean gridElements, String... order) throws Exception {
        // The false argument is the flag that matisse2ProjectsAroundTheNearestNode sets to true to
        // get MATISSE2 mode. This call overwrites the plain input spectra with the ones built
        // below.
        Properties p = SyntheticData.write(dir, stars, false);
        // A fixed seed gives the same noise on every run, so the tolerances in the assertions do
        // not vary from run to run.
        Random random = new Random(3);
        List<double[]> input = new ArrayList<>();
        for (int s = 0; s < stars.length; s++) {
            // Each star's spectrum starts as its own flux. Then, for each of the two line
            // elements, pixels inside that element's window take the flux of the star with the
            // element's axis set to the LINES value. For star 0, the pixels between 850.1 and
            // 850.9 nm come from the star with [Fe/H] = -0.2.
            double[] f = SyntheticData.flux(stars[s]);
            for (int e = 0; e < 2; e++) {
                double[] line = SyntheticData.flux(withAxis(stars[s], AXIS[e], LINES[s][e]));
                for (int i = 0; i < f.length; i++) {
                    double lambda = SyntheticData.LAMBDA_MIN + i * SyntheticData.LAMBDA_STEP;
                    // The bounds are strict, so a pixel exactly at a window edge keeps the star's
                    // flux. The elements-file windows, such as 850.3 to 850.7, lie inside these
                    // windows.
                    if (lambda > WINDOWS[e][0] && lambda < WINDOWS[e][1]) {
                        f[i] = line[i];
                    }
                }
            }
            // Noise is added after the lines are written. A noise of 0 leaves every pixel exact.
            for (int i = 0; i < f.length; i++) {
                f[i] += noise * random.nextGaussian();
            }
            input.add(f);
        }
        SyntheticData.saveSpectra(new File(dir, "spectra/input.fits"), input);
        // Each line holds a key, a column label and a wavelength window. Only FE2 also has 851.0,
        // 856.0 and true, and Fe_853.5 is the only label whose logchi2SecNorm column
        // assertAbundances expects to be finite.
        SyntheticData.writeLines(new File(dir, "grid5d/elements.txt"),
                Arrays.asList("FE1 Fe_850.5 850.3 850.7", "MG Mg_848.0 847.8 848.2", "FE2 Fe_853.5 853.3 853.7 851.0 856.0 true"));
        p.setProperty("gaia.matisse.data.grid_5d_parameters.subdir", "grid5d");
        p.setProperty("gaia.matisse.elements_filename_list", "elements.txt");
        if (gridElements) {
            List<String> gridList = new ArrayList<>();
            List<String> spectraList = new ArrayList<>();
            // For each element, the grid repeats every node of SyntheticData.AXES once for each
            // value on that element's axis. It writes the four node parameters plus that value as
            // the fifth coordinate, and computes the spectrum with the axis replaced by that
            // value.
            for (int e = 0; e < 3; e++) {
                List<String> grid = new ArrayList<>();
                List<double[]> spectra = new ArrayList<>();
                for (double dex : SyntheticData.AXES[AXIS[e]]) {
                    for (double[] n : SyntheticData.nodes(SyntheticData.AXES)) {
                        // spectra.size() is read before the spectrum is added, so each grid line's
                        // first field is the 0-based index of its own spectrum in the FITS file.
                        grid.add(spectra.size() + " " + n[0] + " " + n[1] + " " + n[2] + " " + n[3] + " " + dex);
                        spectra.add(SyntheticData.flux(withAxis(n, AXIS[e], dex)));
                    }
                }
                SyntheticData.writeLines(new File(dir, "grid5d/" + KEYS[e] + "_grid.txt"), grid);
                SyntheticData.saveSpectra(new File(dir, "grid5d/" + KEYS[e] + "_spec.fits"), spectra);
            }
            // The grid and spectra lists follow the order argument, not the elements file. The
            // tests pass orders such as MG, FE2, FE1 to check that elements are matched by key.
            for (String key : order) {
                gridList.add(key + ":" + key + "_grid.txt");
                spectraList.add(key + ":" + key + "_spec.fits");
            }
            p.setProperty("gaia.matisse.is_grid_elements_use", "true");
            p.setProperty("gaia.matisse.grid_elements_filename_list", String.join(",", gridList));
            p.setProperty("gaia.matisse.spectra_elements_filename_list", String.join(",", spectraList));
        }
        return p;
    }

    /**
     * The expected values for each star are its Fe and Mg line values from LINES and, for FE2, the
     * star's own [Fe/H]. Rows are keyed by star index and cells are found by column label.
     */
    void assertAbundances(double[][] stars, double tolerance) throws Exception {
        File results = new File(dir, "results.txt");
        LinkedHashMap<Integer, double[]> rows = SyntheticData.results(results);
        // Both modes name the upper error column alike.
        assertTrue(SyntheticData.column(results, "Mg_848.0_Sup_Error") > 0);
        for (int s = 0; s < stars.length; s++) {
            double[] expected = {LINES[s][0], LINES[s][1], stars[s][2]};
            for (int e = 0; e < 3; e++) {
                assertEquals(expected[e], rows.get(s)[SyntheticData.column(results, LABELS[e])], tolerance, "star " + s + " " + LABELS[e]);
            }
            // Only the second Fe line is normalized a second time.
            assertTrue(rows.get(s)[SyntheticData.column(results, "Fe_853.5_logchi2SecNorm")] < -5);
            assertTrue(Double.isNaN(rows.get(s)[SyntheticData.column(results, "Mg_848.0_logchi2SecNorm")]));
            assertTrue(Double.isNaN(rows.get(s)[SyntheticData.column(results, "Fe_850.5_logchi2SecNorm")]));
        }
    }

    @Test
    void twoElementsOnTheParametersGridAreEachRecovered() throws Exception {
        // Without grid elements, the abundances are found on the parameters grid. The two plot
        // properties make the job write the files checked at the end.
        Properties p = write(dir, SyntheticData.STARS, 0, false);
        new File(dir, "plots").mkdir();
        p.setProperty("gaia.matisse.is_plot", "true");
        p.setProperty("gaia.matisse.is_plot_debug", "true");
        p.setProperty("gaia.matisse.plot_directory", "plots");
        Runner.main(new String[] {SyntheticData.store(dir, p)});
        assertAbundances(SyntheticData.STARS, 0.03);
        // The plots of each spectrum are numbered from 0.
        assertTrue(new File(dir, "plots/1_secondNorm_0.fits").exists());
        assertTrue(new File(dir, "plots/1_Fe_850.5_mcItetaion_0.fits").exists());
    }

    @Test
    void aLaterRunHoldsOnlyTheElementsOfItsOwnFile() throws Exception {
        // The second job's properties name no elements file. results.txt still has exactly two
        // rows and no Fe_850.5 column, since column returns -1 for that label, so the file is
        // rewritten rather than added to.
        Runner.main(new String[] {SyntheticData.store(dir, write(dir, SyntheticData.STARS, 0, false))});
        Runner.main(new String[] {SyntheticData.store(dir, SyntheticData.write(dir, SyntheticData.STARS, false))});
        File results = new File(dir, "results.txt");
        assertEquals(2, SyntheticData.results(results).size());
        assertEquals(-1, SyntheticData.column(results, LABELS[0]));
    }

    @Test
    void gridLimitFlagOfOneErrorDoesNotStickToTheNext() {
        // The three line spectra are flat at 0.9, 0.8 and 0.7 for dex 0, 0.2 and 0.4, over pixels
        // at 850, 850.1 and 850.2. The synthetic spectrum is flat at 0.8, equal to the middle
        // line.
        AbundancesDetermination abundances = new AbundancesDeterminationOnParametersGrid(null, 3);
        Vector<ArraySpectrum> lines = new Vector<>();
        for (int i = 0; i < 3; i++) {
            lines.add(new ArraySpectrum(i, new double[] {0.9 - 0.1 * i, 0.9 - 0.1 * i, 0.9 - 0.1 * i}, 850, 0.1));
        }
        Vector<Double> dex = new Vector<>(Arrays.asList(0.0, 0.2, 0.4));
        ArraySpectrum synth = new ArraySpectrum(0, new double[] {0.8, 0.8, 0.8}, 850, 0.1);
        ArraySpectrum far = new ArraySpectrum(0, new double[] {0.3, 1.3, 0.8}, 850, 0.1);
        ArraySpectrum near = new ArraySpectrum(0, new double[] {0.79, 0.81, 0.8}, 850, 0.1);

        // The far spectrum sets the grid-limit flag to "3". The next call with the near spectrum
        // must report "0", so the flag is computed on each call rather than kept from the last
        // one.
        abundances.computeErrorForPosition(lines, dex, 0.2, 0, 0.4, far, synth, 850.1);
        assertEquals("3", abundances.getErrorFlagForGridLimit());
        double[] errors = abundances.computeErrorForPosition(lines, dex, 0.2, 0, 0.4, near, synth, 850.1);
        assertEquals("0", abundances.getErrorFlagForGridLimit());
        assertEquals(0.02, errors[0], 1e-3);
    }

    @Test
    void mcmcBoundsSurroundEachParameterAndElement() throws Exception {
        // The grid elements are listed in another order than the elements file.
        Properties p = write(dir, SyntheticData.STARS, 0.002, true, "MG", "FE2", "FE1");
        p.setProperty("gaia.matisse.algorithm", "MatisseGauguin");
        String props = SyntheticData.store(dir, p);
        Runner.main(new String[] {props});
        // The first job runs without mcmc_iterations set. The second job, with 10 iterations, must
        // write the same evolution.txt, so the MCMC draws do not alter it.
        List<String> evolution = Files.readAllLines(new File(dir, "evolution.txt").toPath());
        p.setProperty("gaia.matisse.mcmc_iterations", "10");
        Runner.main(new String[] {SyntheticData.store(dir, p)});
        // The evolution is the real spectrum's, not that of a perturbed copy.
        assertEquals(evolution, Files.readAllLines(new File(dir, "evolution.txt").toPath()));

        File results = new File(dir, "results.txt");
        LinkedHashMap<Integer, double[]> rows = SyntheticData.results(results);
        String[] parameters = {"Teff", "logG", "[Fe/H]", "[Alpha/Fe]"};
        for (int s = 0; s < 2; s++) {
            double[] row = rows.get(s);
            double[] star = SyntheticData.STARS[s];
            // The seven true values are the four star parameters followed by the three elements in
            // LABELS order, with FE2 equal to the star's [Fe/H].
            double[] truth = {star[0], star[1], star[2], star[3], LINES[s][0], LINES[s][1], star[2]};
            for (int k = 0; k < 7; k++) {
                // Parameters are checked against their Mean column and elements against their
                // Median column, each between its LowerConf and UpperConf.
                String label = k < 4 ? parameters[k] : LABELS[k - 4];
                double lower = row[SyntheticData.column(results, label + "LowerConf")];
                double upper = row[SyntheticData.column(results, label + "UpperConf")];
                double mean = row[SyntheticData.column(results, label + (k < 4 ? "Mean" : "Median"))];
                assertTrue(lower < mean && mean < upper, label + ": " + lower + " " + mean + " " + upper);
                // The tolerance is five times the interval width plus 1% of a scale, and elements
                // use the [Fe/H] scale SCALE[2]. For example, an interval 0.02 wide with a scale
                // of 1 allows 5 × 0.02 + 0.01 = 0.11.
                assertEquals(truth[k], mean, 5 * (upper - lower) + 0.01 * SyntheticData.SCALE[k < 4 ? k : 2], label);
            }
        }
    }

    @Test
    void twoElementsOnTheirOwnGridsAreEachRecovered() throws Exception {
        // This grid order also differs from the elements file, and here no MCMC run is made.
        Runner.main(new String[] {SyntheticData.store(dir, write(dir, SyntheticData.STARS, 0, true, "FE2", "FE1", "MG"))});
        assertAbundances(SyntheticData.STARS, 0.03);
    }
}
