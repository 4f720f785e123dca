/*
 * Runs the console entry point on the synthetic data set and checks the parameters recovered for
 * each star in results.txt.
 */
package gaia.matisse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunnerTest {

    @TempDir
    File dir;

    @Test
    void consoleRunRecoversTheParametersOfEachSpectrum() throws Exception {
        Properties p = SyntheticData.write(dir, SyntheticData.STARS, false);
        Runner.main(new String[] {SyntheticData.store(dir, p)});

        LinkedHashMap<Integer, double[]> rows = SyntheticData.results(new File(dir, "results.txt"));
        assertEquals(SyntheticData.STARS.length, rows.size());
        for (int id = 0; id < SyntheticData.STARS.length; id++) {
            double[] star = SyntheticData.STARS[id];
            double[] row = rows.get(id);
            for (int k = 0; k < 4; k++) {
                // Parameter k is read from column 1 + 2k after the id, with a tolerance of a
                // thousandth of its scale: 1 K for Teff and 0.001 for the others.
                assertEquals(star[k], row[1 + 2 * k], 1e-3 * SyntheticData.SCALE[k]);
            }
        }
    }
}
