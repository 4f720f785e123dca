/*
 * Runs the grid tools through their own entry points on the synthetic data set. Each written FITS
 * file is read back, and every spectrum is compared with SyntheticData.flux of its parameters to
 * within 1e-9, along with its wavelength start and step. The grid filler runs in a separate JVM
 * because it writes into its working directory.
 */
package gaia.matisse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gaia.matisse.io.DataManager;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.tools.Interpolator;
import gaia.matisse.util.FitsStoredSpectrum;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The grid tools, each from its own entry point. */
class ToolsTest {

    @TempDir
    File dir;

    /**
     * The file must hold exactly one spectrum per parameter set, in the same order.
     */
    void assertSpectra(File fits, double[]... parameters) throws Exception {
        FitsStoredSpectrum spectra = new FitsStoredSpectrum(fits, true);
        assertEquals(parameters.length, spectra.getSize());
        for (int i = 0; i < parameters.length; i++) {
            ArraySpectrum s = spectra.readSpectrum(i);
            assertEquals(SyntheticData.LAMBDA_MIN, s.getLambdaMin(), 1e-9);
            assertEquals(SyntheticData.LAMBDA_STEP, s.getLambdaStep(), 1e-9);
            assertArrayEquals(SyntheticData.flux(parameters[i]), s.getFlux(), 1e-9);
        }
    }

    @Test
    void interpolationCommandWritesTheListedSpectraAndLeavesOutARowOffTheGrid() throws Exception {
        String props = SyntheticData.store(dir, SyntheticData.write(dir, SyntheticData.STARS, false));
        double[][] s = SyntheticData.STARS;
        SyntheticData.writeLines(new File(dir, "params.txt"), Arrays.asList("0 " + s[0][0] + " " + s[0][1] + " " + s[0][2] + " " + s[0][3],
                "1 7000 3 0 0.2", "2 " + s[1][0] + " " + s[1][1] + " " + s[1][2] + " " + s[1][3]));
        File out = new File(dir, "out.fits");
        Runner.main(new String[] {"-interpolation", props, new File(dir, "params.txt").getPath(), out.getPath()});
        // Only the two on-grid rows become spectra, while the .param file still has three lines.
        assertSpectra(out, s[0], s[1]);
        assertEquals(3, Files.readAllLines(new File(dir, "out.fits.param").toPath()).size());
    }

    @Test
    void interpolatorMainWritesTheSpectraOfThePhotometryFile() throws Exception {
        Properties p = SyntheticData.write(dir, SyntheticData.STARS, false);
        // The rows alternate values and errors after the id, so the first row gives Teff 4600,
        // logg 2.5, [M/H] -0.4 and [alpha/Fe] 0.1.
        SyntheticData.writeLines(new File(dir, "photometry/phot.txt"), Arrays.asList(
                "0 4600 100 2.5 0.2 -0.4 0.1 0.1 0.05", "1 5300 100 3.5 0.2 0.3 0.1 0.3 0.05"));
        p.setProperty("gaia.matisse.photometry_subdir", "photometry");
        p.setProperty("gaia.matisse.photometryFile", "phot.txt");
        File out = new File(dir, "phot.fits");
        Interpolator.main(new String[] {SyntheticData.store(dir, p), out.getPath()});
        assertSpectra(out, new double[] {4600, 2.5, -0.4, 0.1}, new double[] {5300, 3.5, 0.3, 0.3});
    }

    @Test
    void gridFillerWritesTheWholeLatticeAsAGrid() throws Exception {
        Properties p = SyntheticData.write(dir, SyntheticData.STARS, false);
        String props = SyntheticData.store(dir, p);
        // It writes into its working directory.
        Process filler = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "gaia.matisse.util.GridFiller", props, "4500", "5500", "500", "2", "4", "1", "-0.5", "0.5", "0.5", "0", "0.3", "0.1")
                .directory(dir).inheritIO().start();
        // A non-zero exit code fails the test before any output is read.
        assertEquals(0, filler.waitFor());

        // The filled grid is read back from the data directory itself, where the filler wrote it.
        p.setProperty("gaia.matisse.data.grid_parameters_subdir", ".");
        p.setProperty("gaia.matisse.grid_parameters_filename", "filledGrid.param");
        p.setProperty("gaia.matisse.nominal_spectra_filename", "filledNomSpec.fits");
        GridParameters<ThetaType> grid = new DataManager(p).loadGridParam(ThetaType.class, false, true);
        // The steps give 3 Teff, 3 logg and 3 [M/H] values and 4 [alpha/Fe] values (0 to 0.3 by
        // 0.1), so 3 * 3 * 3 * 4 = 108 nodes.
        assertEquals(3 * 3 * 3 * 4, grid.size());
        for (int j = 0; j < grid.size(); j++) {
            assertArrayEquals(SyntheticData.flux(grid.get(j).getParamsAsArray()), grid.getGridSpectra().get(j).getFlux(), 1e-9);
        }
        // The last node ends on the upper [alpha/Fe] bound of 0.3.
        assertEquals(0.3, grid.get(grid.size() - 1).getParamsAsArray()[3], 1e-9);
    }
}
