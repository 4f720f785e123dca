/*
 * Each test writes the synthetic data set to a temporary directory, changes properties to enable
 * one feature, runs one console job through run, and checks the rows of results.txt. Parameter k
 * of a row is read at column 1 + 2k, so Teff is at 1 and [Alpha/Fe] at 7. Column 2 holds the Teff
 * error given in the photometry file, column 10 the SNR and column 11 the log chi2. A test may
 * rerun with changed properties, because each run rewrites the results file.
 */
package gaia.matisse;

import static gaia.matisse.SyntheticData.STARS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gaia.matisse.exception.MatisseException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.util.FitsStoredSpectrum;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.BufferedDataOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Console runs through Runner, one job each, on the synthetic data set. */
class ConsoleRunTest {

    /** Stars within a tenth of a grid step of node (4500, 3, -0.5, 0.2). */
    static final double[][] NEAR_NODE = {{4520, 2.96, -0.48, 0.19}, {4510, 3.04, -0.47, 0.21}};

    @TempDir
    File dir;

    /**
     * The properties are stored in dir and their path is passed to Runner.main. The returned map
     * is keyed by spectrum id in file order.
     */
    LinkedHashMap<Integer, double[]> run(Properties p) throws Exception {
        Runner.main(new String[] {SyntheticData.store(dir, p)});
        return SyntheticData.results(new File(dir, "results.txt"));
    }

    /**
     * The tolerance is scaled by SCALE[k] for each parameter, so one relative tolerance fits Teff
     * and the dex axes alike.
     */
    static void assertParameters(double[][] stars, LinkedHashMap<Integer, double[]> rows, double tolerance) {
        assertEquals(stars.length, rows.size());
        for (int id = 0; id < stars.length; id++) {
            for (int k = 0; k < 4; k++) {
                assertEquals(stars[id][k], rows.get(id)[1 + 2 * k], tolerance * SyntheticData.SCALE[k], "id " + id + " parameter " + k);
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"MatisseGauguin", "Auto", "B0"})
    void algorithmsEndingOnBFunctionsOrGaussNewtonRecoverTheStars(String algorithm) throws Exception {
        Properties p = SyntheticData.write(dir, STARS, false);
        p.setProperty("gaia.matisse.algorithm", algorithm);
        // For each of the four parameter types, this writes a one-row B function FITS file under
        // bfun and a one-line coefficient file under coeff. Both are named after the type, with
        // the B0_InvDirect_ and _MinErr parts.
        double[][] b = SyntheticData.bFunctions();
        for (int k = 0; k < 4; k++) {
            Fits fits = new Fits();
            fits.addHDU(FitsFactory.hduFactory(new double[][] {b[k]}));
            // The try-with-resources block closes the stream, so each FITS file is complete before
            // the job reads it.
            try (BufferedDataOutputStream out = new BufferedDataOutputStream(new FileOutputStream(
                    new File(dir, "bfun/B0_InvDirect_" + SyntheticData.TYPES[k] + "_MinErr.fit")))) {
                fits.write(out);
            }
            SyntheticData.writeLines(new File(dir, "coeff/CoeffB0_InvDirect_" + SyntheticData.TYPES[k] + "_MinErr"),
                    Arrays.asList("1 0 " + SyntheticData.CENTRE[k]));
        }
        LinkedHashMap<Integer, double[]> rows = run(p);
        assertParameters(STARS, rows, 1e-4);
        // A log chi2 below -20 at column 11 means the model matches the first spectrum almost
        // exactly.
        assertTrue(rows.get(0)[11] < -20, "log chi2 " + rows.get(0)[11]);
    }

    @Test
    void degasGivesTheNearestNodeAndGauguinConvergesFromIt() throws Exception {
        // The NEAR_NODE stars sit near one node, so Degas must return that node for both stars
        // within 1e-6. Gauguin, run next on the same properties, must reach the stars themselves.
        Properties p = SyntheticData.write(dir, NEAR_NODE, false);
        p.setProperty("gaia.matisse.algorithm", "Degas");
        assertParameters(new double[][] {{4500, 3, -0.5, 0.2}, {4500, 3, -0.5, 0.2}}, run(p), 1e-6);
        p.setProperty("gaia.matisse.algorithm", "Gauguin");
        assertParameters(NEAR_NODE, run(p), 1e-4);
    }

    @Test
    void aGridWithASingleAlphaValueIsSearchedOnTheOtherAxes() throws Exception {
        // The alpha axis has the single value 0.2, and the stars use it. The other three axes must
        // still be found, both by the default algorithm and by Gauguin.
        double[][] axes = {SyntheticData.AXES[0], SyntheticData.AXES[1], SyntheticData.AXES[2], {0.2}};
        double[][] stars = {{4520, 2.96, -0.48, 0.2}, {4510, 3.04, -0.47, 0.2}};
        Properties p = SyntheticData.write(dir, axes, stars, false);
        assertParameters(stars, run(p), 1e-4);
        p.setProperty("gaia.matisse.algorithm", "Gauguin");
        assertParameters(stars, run(p), 1e-4);
    }

    @Test
    void matisse2ProjectsAroundTheNearestNode() throws Exception {
        // The true flag is what sets MATISSE2 mode, as the assertion checks.
        Properties p = SyntheticData.write(dir, STARS, true);
        assertEquals("MATISSE2", p.getProperty("gaia.matisse.mode"));
        assertParameters(STARS, run(p), 1e-4);
    }

    @Test
    void photometryGivesTheFileValuesOrTheFirstGuessOfMatisse() throws Exception {
        Properties p = SyntheticData.write(dir, STARS, false);
        // Each line gives an id and then value and error pairs for Teff, logG, [Fe/H] and
        // [Alpha/Fe]. With the Photometry algorithm these values become the result, and column 2
        // is the Teff error of 100.
        SyntheticData.writeLines(new File(dir, "photometry/phot.txt"), Arrays.asList(
                "0 4600 100 2.5 0.2 -0.4 0.1 0.1 0.05", "1 5300 100 3.5 0.2 0.3 0.1 0.3 0.05"));
        p.setProperty("gaia.matisse.photometry_subdir", "photometry");
        p.setProperty("gaia.matisse.photometryFile", "phot.txt");
        p.setProperty("gaia.matisse.algorithm", "Photometry");
        LinkedHashMap<Integer, double[]> rows = run(p);
        assertParameters(new double[][] {{4600, 2.5, -0.4, 0.1}, {5300, 3.5, 0.3, 0.3}}, rows, 1e-6);
        assertEquals(100, rows.get(0)[2], 1e-6);

        // With Matisse and the Photometry flag set, the results must equal STARS rather than the
        // file values.
        p.setProperty("gaia.matisse.algorithm", "Matisse");
        p.setProperty("gaia.matisse.Photometry", "true");
        assertParameters(STARS, run(p), 1e-4);
    }

    @Test
    void aFunctionsOfTheRightNodeModelTheSpectrumExactly() throws Exception {
        // A functions are exact only at node (4500, 3, -0.5, 0.2); elsewhere they are scaled by 2,
        // so a node taken in grid-file order instead of sorted order gives a poor model.
        Properties p = SyntheticData.write(dir, NEAR_NODE, false);
        List<double[]> nodes = SyntheticData.nodes(SyntheticData.AXES);
        double[][] b = SyntheticData.bFunctions();
        for (int k = 0; k < 4; k++) {
            List<double[]> bf = new ArrayList<>();
            for (double[] n : nodes) {
                // Only the node (4500, 3, -0.5, 0.2) keeps c = 1. Every other node's A functions
                // are doubled.
                double c = Arrays.equals(n, new double[] {4500, 3, -0.5, 0.2}) ? 1 : 2;
                double[] scaled = b[k].clone();
                for (int i = 0; i < scaled.length; i++) {
                    scaled[i] *= c;
                }
                bf.add(scaled);
            }
            SyntheticData.saveSpectra(new File(dir, "bfunA/Bf_InvDirect_" + SyntheticData.TYPES[k] + ".fit"), bf);
            // Centered coefficients whose offset and mean cancel: both enter the weight.
            double offset = 0.05 * SyntheticData.SCALE[k];
            // The file has one coefficient line per node. For a scale of 1000, each line reads "1
            // 50.0 -50.0".
            SyntheticData.writeLines(new File(dir, "coeffA/CoeffBf_InvDirect_" + SyntheticData.TYPES[k]),
                    Collections.nCopies(nodes.size(), "1 " + offset + " " + (-offset)));
        }
        p.setProperty("gaia.matisse.is_Afunctions_use", "true");
        p.setProperty("matisse.data.Bfunction_A_dir", "bfunA");
        p.setProperty("matisse.data.CoeffRegr_A_dir", "coeffA");
        // The plot folder is created before the run. solutionInput.fits read back must start at
        // LAMBDA_MIN, so the solution spectrum keeps the input's wavelength start.
        new File(dir, "plots").mkdir();
        p.setProperty("gaia.matisse.is_plot", "true");
        p.setProperty("gaia.matisse.plot_directory", "plots");
        LinkedHashMap<Integer, double[]> rows = run(p);
        assertParameters(NEAR_NODE, rows, 1e-4);
        assertTrue(rows.get(0)[11] < -20, "log chi2 " + rows.get(0)[11]);
        ArraySpectrum solution = new FitsStoredSpectrum(new File(dir, "plots/solutionInput.fits"), true).readSpectrum(0);
        assertEquals(SyntheticData.LAMBDA_MIN, solution.getLambdaMin(), 1e-9);
    }

    @ParameterizedTest
    @ValueSource(strings = {"CLAIRE,3,2", "CLAIRE,3,2,2,3.0", "CLAIRE,3,2,2", "GUILLAUME,3,2", "UNKNOWN,3,2"})
    void normalizationRemovesASmoothContinuum(String method) throws Exception {
        Properties p = SyntheticData.write(dir, STARS, false);
        List<double[]> input = new ArrayList<>();
        for (double[] star : STARS) {
            double[] f = SyntheticData.flux(star);
            for (int i = 0; i < f.length; i++) {
                // 0.05 * i is evaluated first as a double, so the factor ramps from 1.1 up to
                // nearly 1.15. For example, halfway along it is 1.125. Writing i / f.length alone
                // would be integer division and give 0.
                f[i] *= 1.1 + 0.05 * i / f.length;
            }
            input.add(f);
        }
        SyntheticData.saveSpectra(new File(dir, "spectra/input.fits"), input);
        p.setProperty("gaia.matisse.normalization", "true");
        // Each value is a method name followed by numbers. Even the unrecognized name UNKNOWN must
        // recover the stars within 2e-3 of scale.
        p.setProperty("gaia.matisse.norm_method", method);
        assertParameters(STARS, run(p), 2e-3);
    }

    @Test
    void snrFromTheFileIsTheOneWritten() throws Exception {
        Properties p = SyntheticData.write(dir, STARS, false);
        // Each line is a spectrum id and its SNR. The job must write these values unchanged into
        // column 10.
        SyntheticData.writeLines(new File(dir, "spectra/snr.txt"), Arrays.asList("0 100", "1 50"));
        p.setProperty("gaia.matisse.snr", "true");
        p.setProperty("gaia.matisse.snr_filename", "snr.txt");
        LinkedHashMap<Integer, double[]> rows = run(p);
        assertEquals(100, rows.get(0)[10], 1e-9);
        assertEquals(50, rows.get(1)[10], 1e-9);
    }

    @Test
    void measuresCorrectAnUnconvergedGauguinResult() throws Exception {
        // From Degas' node, Gauguin's bounded steps stop at (4550, 2.9, -0.45, 0.18) for star 0;
        // the measures map that estimate onto the star.
        Properties p = SyntheticData.write(dir, STARS, false);
        p.setProperty("gaia.matisse.algorithm", "Gauguin");
        // Without a measures file, Gauguin stops at Teff 4550 for star 0. The second run must map
        // that result onto STARS[0] within 1e-4 of scale for all four parameters.
        assertEquals(4550, run(p).get(0)[1], 1e-6);
        SyntheticData.writeLines(new File(dir, "grid/measures.txt"), Arrays.asList("100", "1000 1 1 1",
                "4730 2.6 -0.37 0.13 4550 2.9 -0.45 0.18"));
        p.setProperty("gaia.matisse.measure_filename", "measures.txt");
        double[] row = run(p).get(0);
        for (int k = 0; k < 4; k++) {
            assertEquals(STARS[0][k], row[1 + 2 * k], 1e-4 * SyntheticData.SCALE[k]);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"fits", "csv"})
    void outputsHoldTheEvolutionReconstructionSpectraAndPlots(String format) throws Exception {
        Properties p = SyntheticData.write(dir, STARS, false);
        new File(dir, "plots").mkdir();
        p.setProperty("gaia.matisse.normalization", "true");
        p.setProperty("gaia.matisse.is_plot", "true");
        p.setProperty("gaia.matisse.is_plot_visible", "false");
        p.setProperty("gaia.matisse.is_plot_debug", "true");
        p.setProperty("gaia.matisse.plot_directory", "plots");
        p.setProperty("gaia.matisse.output_format_spectra", format);
        p.setProperty("gaia.matisse.reconstruction.saved", "true");
        p.setProperty("gaia.matisse.reconstruction_filename", "recon." + format);
        run(p);

        List<String> evolution = Files.readAllLines(new File(dir, "evolution.txt").toPath());
        // From the third line on, evolution.txt has one six-field line per spectrum, with 0 and
        // then 1 in the second field.
        assertEquals(0, Integer.parseInt(evolution.get(2).trim().split("\\s+")[1]));
        assertEquals(6, evolution.get(2).trim().split("\\s+").length);
        assertEquals(1, Integer.parseInt(evolution.get(3).trim().split("\\s+")[1]));
        assertTrue(new File(dir, "recon." + format).exists());
        // A saved reconstruction also writes a second file whose name ends in _N-1.
        assertTrue(new File(dir, "recon." + format + "_N-1").exists());
        assertTrue(new File(dir, "plots/0_final_input_normalized_loop1.png").length() > 0);
        assertTrue(new File(dir, "plots/solutionInput." + format).exists());
        assertTrue(new File(dir, "plots/normalized." + format).exists());
    }

    @Test
    void anInputWithAnotherWavelengthStepGivesNoResults() throws Exception {
        Properties p = SyntheticData.write(dir, STARS, false);
        LinkedHashMap<Integer, ArraySpectrum> input = new LinkedHashMap<>();
        // The input step of 0.1 differs from the data set's LAMBDA_STEP. The job must throw a
        // MatisseException whose message mentions "step" and must write no results.txt.
        input.put(0, new ArraySpectrum(0, SyntheticData.flux(STARS[0]), SyntheticData.LAMBDA_MIN, 0.1));
        gaia.matisse.io.DataManager.saveSpectra(new File(dir, "spectra/input.fits"), input, "fits");
        MatisseException e = assertThrows(MatisseException.class, () -> run(p));
        assertTrue(e.getMessage().contains("step"), e.getMessage());
        assertFalse(new File(dir, "results.txt").exists());
    }
}
