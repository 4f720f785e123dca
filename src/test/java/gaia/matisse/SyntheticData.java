package gaia.matisse;

import gaia.matisse.io.DataManager;
import gaia.matisse.struct.ArraySpectrum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Writes a synthetic data set: a 3x3x3x3 grid of spectra linear in the parameters,
 * f = 0.9 + 0.05 sum_k u_k g_k with u = ((Teff-5000)/1000, logg-3, [M/H], [alpha/Fe]), the
 * B functions that project a spectrum exactly on u, and input spectra built the same way.
 */
public class SyntheticData {
    public static final int NPIX = 200;
    public static final double LAMBDA_MIN = 847.0;
    public static final double LAMBDA_STEP = 0.12;
    public static final double[][] AXES = {{4500, 5000, 5500}, {2, 3, 4}, {-0.5, 0, 0.5}, {0, 0.2, 0.4}};
    public static final double[] CENTRE = {5000, 3, 0, 0};
    public static final double[] SCALE = {1000, 1, 1, 1};
    public static final String[] TYPES = {"Teff", "Logg", "Meta", "Alfa"};
    /** Two stars inside the grid box. */
    public static final double[][] STARS = {{4730, 2.6, -0.37, 0.13}, {5210, 3.4, 0.21, 0.27}};

    /** Pattern k: zero-mean, and flat where the DIB band is looked for (859.5 to 865 nm). */
    static double pattern(int k, int i) {
        return wave(k, i) - MEANS[k];
    }

    static final double[] MEANS = new double[4];
    static {
        for (int k = 0; k < 4; k++) {
            for (int j = 0; j < NPIX; j++) {
                MEANS[k] += wave(k, j) / NPIX;
            }
        }
    }

    static double wave(int k, int i) {
        double lambda = LAMBDA_MIN + i * LAMBDA_STEP;
        if (lambda > 859.5 && lambda < 865) {
            return 0;
        }
        double x = 2 * Math.PI * i / NPIX;
        switch (k) {
            case 0: return Math.sin(7 * x);
            case 1: return Math.cos(11 * x);
            case 2: return Math.sin(13 * x);
            default: return Math.cos(17 * x);
        }
    }

    public static double[] flux(double[] p) {
        double[] f = new double[NPIX];
        for (int i = 0; i < NPIX; i++) {
            f[i] = 0.9;
            for (int k = 0; k < 4; k++) {
                f[i] += 0.05 * (p[k] - CENTRE[k]) / SCALE[k] * pattern(k, i);
            }
        }
        return f;
    }

    /** b_k = (s_k/0.05) sum_j [(G G^T)^-1]_kj g_j, so that sum_i (f_i - 0.9) b_k(i) = p_k - centre_k. */
    static double[][] bFunctions() {
        RealMatrix g = MatrixUtils.createRealMatrix(4, NPIX);
        for (int k = 0; k < 4; k++) {
            for (int i = 0; i < NPIX; i++) {
                g.setEntry(k, i, pattern(k, i));
            }
        }
        RealMatrix b = MatrixUtils.inverse(g.multiply(g.transpose())).multiply(g);
        double[][] result = b.getData();
        for (int k = 0; k < 4; k++) {
            for (int i = 0; i < NPIX; i++) {
                result[k][i] *= SCALE[k] / 0.05;
            }
        }
        return result;
    }

    /** The nodes of the lattice of the given axes, shuffled. */
    public static List<double[]> nodes(double[][] axes) {
        List<double[]> nodes = new ArrayList<>();
        for (double t : axes[0]) for (double g : axes[1]) for (double m : axes[2]) for (double a : axes[3]) {
            nodes.add(new double[] {t, g, m, a});
        }
        Collections.shuffle(nodes, new Random(1));
        return nodes;
    }

    public static void saveSpectra(File file, List<double[]> fluxes) throws Exception {
        LinkedHashMap<Integer, ArraySpectrum> spectra = new LinkedHashMap<>();
        for (double[] f : fluxes) {
            spectra.put(spectra.size(), new ArraySpectrum(spectra.size(), f, LAMBDA_MIN, LAMBDA_STEP));
        }
        file.getParentFile().mkdirs();
        DataManager.saveSpectra(file, spectra, "fits");
    }

    public static void writeLines(File file, List<String> lines) throws IOException {
        file.getParentFile().mkdirs();
        try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
            w.print(String.join("\n", lines));
        }
    }

    /**
     * Writes the grid, its nominal spectra, B functions for the nodes (in grid-file order) and their
     * coefficients, and input spectra for the stars, under dir; returns the properties of a Matisse
     * run on them. With centered coefficients (MATISSE2) the coefficients' mean is 0.
     */
    public static Properties write(File dir, double[][] stars, boolean centered) throws Exception {
        return write(dir, AXES, stars, centered);
    }

    public static Properties write(File dir, double[][] axes, double[][] stars, boolean centered) throws Exception {
        List<double[]> nodes = nodes(axes);
        List<String> grid = new ArrayList<>();
        List<double[]> nominal = new ArrayList<>();
        for (double[] n : nodes) {
            grid.add(grid.size() + " " + n[0] + " " + n[1] + " " + n[2] + " " + n[3]);
            nominal.add(flux(n));
        }
        writeLines(new File(dir, "grid/grid.txt"), grid);
        saveSpectra(new File(dir, "grid/nominal.fits"), nominal);
        List<double[]> input = new ArrayList<>();
        for (double[] s : stars) {
            input.add(flux(s));
        }
        saveSpectra(new File(dir, "spectra/input.fits"), input);
        double[][] b = bFunctions();
        for (int k = 0; k < 4; k++) {
            List<double[]> bf = new ArrayList<>(Collections.nCopies(nodes.size(), b[k]));
            saveSpectra(new File(dir, "bfun/Bf_InvDirect_" + TYPES[k] + ".fit"), bf);
            writeLines(new File(dir, "coeff/CoeffBf_InvDirect_" + TYPES[k]),
                    Collections.nCopies(nodes.size(), "1 0 " + (centered ? 0 : CENTRE[k])));
        }
        Properties p = new Properties();
        p.setProperty("gaia.matisse.data_dir", dir.getPath());
        p.setProperty("gaia.matisse.spectra_subdir", "spectra");
        p.setProperty("gaia.matisse.spectra_filename", "input.fits");
        p.setProperty("gaia.matisse.initspec", "0");
        p.setProperty("gaia.matisse.finalspec", String.valueOf(stars.length - 1));
        p.setProperty("gaia.matisse.algorithm", "Matisse");
        p.setProperty("gaia.matisse.mode", centered ? "MATISSE2" : "MATISSE1");
        p.setProperty("gaia.matisse.iteration", "5");
        p.setProperty("gaia.matisse.degas.scale", "0.15");
        p.setProperty("gaia.matisse.data.grid_parameters_subdir", "grid");
        p.setProperty("gaia.matisse.grid_parameters_filename", "grid.txt");
        p.setProperty("gaia.matisse.nominal_spectra_filename", "nominal.fits");
        p.setProperty("matisse.data.Bfunction_dir", "bfun");
        p.setProperty("matisse.data.CoeffRegr_dir", "coeff");
        p.setProperty("gaia.matisse.BfmethodTeff", "InvDirect");
        p.setProperty("gaia.matisse.B0methodTeff", "InvDirect");
        p.setProperty("gaia.matisse.OutputFile", "results.txt");
        p.setProperty("gaia.matisse.evolution_filename", "evolution.txt");
        return p;
    }

    /** Stores the properties as dir/matisse.properties and returns its path. */
    public static String store(File dir, Properties p) throws IOException {
        File file = new File(dir, "matisse.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        }
        return file.getPath();
    }

    /** The index of a column of a results file, from its header. */
    public static int column(File file, String name) throws IOException {
        String header = java.nio.file.Files.readAllLines(file.toPath()).get(1);
        return java.util.Arrays.asList(header.substring(1).trim().split("\\s+")).indexOf(name);
    }

    /** The data rows of a results file, as numbers where they parse (NaN otherwise), keyed by id. */
    public static LinkedHashMap<Integer, double[]> results(File file) throws IOException {
        LinkedHashMap<Integer, double[]> rows = new LinkedHashMap<>();
        for (String line : java.nio.file.Files.readAllLines(file.toPath())) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] tokens = line.trim().split("\\s+");
            double[] values = new double[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                try {
                    values[i] = Double.parseDouble(tokens[i]);
                } catch (NumberFormatException e) {
                    values[i] = Double.NaN;
                }
            }
            rows.put((int) values[0], values);
        }
        return rows;
    }
}
