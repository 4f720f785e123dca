/*
 * Checks rules that the console jobs depend on, using objects built in memory or a data set in a
 * temporary directory. The tests cover grid sorting and interpolation, the per-axis step and
 * maximum found by init, clipping of a wavelength range to a spectrum's samples, and that
 * extracting parameters leaves the caller's spectrum untouched.
 */
package gaia.matisse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gaia.matisse.algo.DegasAlgorithm;
import gaia.matisse.exception.OutOfWavelengthDomainException;
import gaia.matisse.io.DataManager;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.struct.grid.GridParametersMap;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules that the console jobs rest on, on objects built in memory. */
class AnalysisRulesTest {

    @TempDir
    File dir;

    @Test
    void sortedGridKeepsEachSpectrumWithItsNodeAndInterpolatesOnTwoValueAxes() throws Exception {
        // Two values per axis give 16 nodes. Each is put under key grid.size() and its spectrum is
        // added at the same index, so key i and spectrum i belong together before sorting.
        List<double[]> nodes = SyntheticData.nodes(new double[][] {{4500, 5500}, {2, 4}, {-0.5, 0.5}, {0, 0.4}});
        GridParametersMap<ThetaType> grid = new GridParametersMap<>(ThetaType.class);
        Vector<ArraySpectrum> spectra = new Vector<>();
        for (double[] n : nodes) {
            grid.put(grid.size(), new GridNodeParameters<>(ThetaType.class, n));
            spectra.add(new ArraySpectrum(spectra.size(), SyntheticData.flux(n)));
        }
        // The spectra are attached before init and sort, and the check below requires that sorting
        // moves each spectrum along with its node.
        grid.setGridSpectra(spectra);
        grid.init();
        GridParameters<ThetaType> sorted = grid.sort(false);

        // After sorting, spectrum j must still equal the flux of node j. Each neighbour pair must
        // compare as -1, so the nodes are strictly ascending.
        for (int j = 0; j < sorted.size(); j++) {
            double[] node = sorted.get(j).getParamsAsArray();
            assertArrayEquals(SyntheticData.flux(node), sorted.getGridSpectra().get(j).getFlux(), 1e-12);
            if (j > 0) {
                assertEquals(-1, sorted.get(j - 1).compareTo(sorted.get(j)));
            }
        }
        // Interpolating at a star between the nodes must reproduce that star's flux within 1e-9,
        // with only two values on each axis.
        double[] star = SyntheticData.STARS[0];
        assertArrayEquals(SyntheticData.flux(star),
                sorted.interpolate(new GridNodeParameters<>(ThetaType.class, star)), 1e-9);
    }

    @Test
    void gridInitMeasuresEachAxisInItsOwnSlot() throws Exception {
        // logg has a single value and [M/H] only negative ones.
        GridParametersMap<ThetaType> grid = new GridParametersMap<>(ThetaType.class);
        for (double[] n : SyntheticData.nodes(new double[][] {{4500, 5000, 5500}, {3}, {-1.5, -1, -0.5}, {0, 0.2, 0.4}})) {
            grid.put(grid.size(), new GridNodeParameters<>(ThetaType.class, n));
        }
        grid.init();
        assertArrayEquals(new double[] {500, 1, 0.5, 0.2}, grid.getDelta(), 1e-12);
        assertArrayEquals(new double[] {5500, 3, -0.5, 0.4}, grid.getMaxValues(), 1e-12);
    }

    @Test
    void aWavelengthRangeIsClippedToTheSamples() throws Exception {
        // The samples are 1, 2, 3 and 4 at 500, 500.5, 501 and 501.5 nm. The range 501 to 503 is
        // clipped to the last two samples, 499 to 500.5 to the first two, and 502 to 503 lies past
        // every sample, so it throws.
        ArraySpectrum spectrum = new ArraySpectrum(0, new double[] {1, 2, 3, 4}, 500, 0.5);
        assertArrayEquals(new double[] {3, 4}, spectrum.getFlux(501, 503), 0);
        assertArrayEquals(new double[] {1, 2}, spectrum.getFlux(499, 500.5), 0);
        assertThrows(OutOfWavelengthDomainException.class, () -> spectrum.getFlux(502, 503));
    }

    @Test
    void extractionLeavesTheCallersSpectrumUnchanged() throws Exception {
        DataManager data = new DataManager(SyntheticData.write(dir, SyntheticData.STARS, false));
        GridParameters<ThetaType> grid = data.loadGridParam(ThetaType.class, false, true);
        SpectralAnalysis analysis = new SpectralAnalysis();
        analysis.setAlgorithm(new DegasAlgorithm<>(grid, 0.15));
        ArraySpectrum spectrum = new ArraySpectrum(0, SyntheticData.flux(SyntheticData.STARS[0]),
                SyntheticData.LAMBDA_MIN, SyntheticData.LAMBDA_STEP);
        // The SNR is set before extraction and must still be 42 afterwards. Teff must equal 4500,
        // the Degas result for STARS[0] on this grid.
        spectrum.setSNR(42);
        analysis.extractStellarParameters(spectrum);
        assertEquals(42, spectrum.getSNR());
        assertEquals(4500, analysis.getResult().getSpectralParameters().get(ThetaType.TEFF).getTheta());
    }
}
