/*
 * Gives each configuration property key one named string constant, so code that reads settings can
 * refer to a key through a shared name instead of repeating its text. Each constant's value is the
 * full key itself. Most keys begin with gaia.matisse., but the coefficient and B-function
 * directory keys begin with matisse.data., so a lookup must use the exact string rather than a
 * common prefix.
 */
package gaia.matisse.util;

/**
 * 
 * Utility class to group properties and assure names
 */
public class Props {

	/**
	 * The key literals below spell this prefix out in full rather than being built from it, so
	 * changing this value changes none of them.
	 */
	private static final String MATISSE = "gaia.matisse.";

	/**
	 * Directory keys: the first three share the gaia.matisse. prefix, while the next four,
	 * covering the coefficient and B-function directories and their A variants, use matisse.data.
	 * instead.
	 */
	public static final String DATA_SUBDIR = "gaia.matisse.data_dir";
	public static final String PHOTOMETRY_SUBDIR = "gaia.matisse.photometry_subdir";
	public static final String SPECTRA_SUBDIR = "gaia.matisse.spectra_subdir";
	public static final String COEFFICIENTS_SUBDIR = "matisse.data.CoeffRegr_dir";
	public static final String B_SUBDIR = "matisse.data.Bfunction_dir";
	public static final String B_Functions_A_SUBDIR = "matisse.data.Bfunction_A_dir";
	public static final String COEFFICIENTS_A_SUBDIR = "matisse.data.CoeffRegr_A_dir";
	/**
	 * Grid keys: the parameter and 5D parameter directories, the GES switch, the element file
	 * lists and the main grid and spectra file names.
	 */
	public static final String GRID_SUBDIR = "gaia.matisse.data.grid_parameters_subdir";
	public static String GRID_5D_SUBDIR = "gaia.matisse.data.grid_5d_parameters.subdir";
	public static final String IS_GES_GRID= "gaia.matisse.is.ges.grid";
	public static final String IS_GRID_ELEMENTS_USE = "gaia.matisse.is_grid_elements_use";
	public static final String GRID_ELEMENTS_FILELIST = "gaia.matisse.grid_elements_filename_list";
	public static final String SPECTRA_ELEMENTS_FILELIST = "gaia.matisse.spectra_elements_filename_list";
	public static final String ELEMENTS_FILELIST = "gaia.matisse.elements_filename_list";
	public static final String GRID_FILE = "gaia.matisse.grid_parameters_filename";
	public static final String SPECTRUM_FILE = "gaia.matisse.spectra_filename";
	/**
	 * Spectral range, iteration count and algorithm choice.
	 */
	public static final String SPEC_INIT = "gaia.matisse.initspec";
	public static final String SPEC_FINAL = "gaia.matisse.finalspec";
	public static final String ITERATIONS = "gaia.matisse.iteration";
	public static final String ALGORITHM = "gaia.matisse.algorithm";
	/**
	 * Eight method keys, one per parameter for B0 and one per parameter for Bf; the alpha keys end
	 * in Alfa, so a configuration file must use that spelling.
	 */
	public static final String B0_METHOD_TEFF = "gaia.matisse.B0methodTeff";
	public static final String B0_METHOD_LOGG = "gaia.matisse.B0methodLogg";
	public static final String B0_METHOD_META = "gaia.matisse.B0methodMeta";
	public static final String B0_METHOD_ALPHA = "gaia.matisse.B0methodAlfa";
	public static final String Bf_METHOD_TEFF = "gaia.matisse.BfmethodTeff";
	public static final String Bf_METHOD_LOGG = "gaia.matisse.BfmethodLogg";
	public static final String Bf_METHOD_META = "gaia.matisse.BfmethodMeta";
	public static final String Bf_METHOD_ALPHA = "gaia.matisse.BfmethodAlfa";
	/**
	 * Output file, weighting, photometry, SNR, normalization and reconstruction switches, plus the
	 * file names that go with them.
	 */
	public static final String OUTPUT_RESULTS = "gaia.matisse.OutputFile";
	public static final String IS_DEGAS_PONDERED="gaia.matisse.degas.ponderation";
	public static final String IS_PHOTOMETRY= "gaia.matisse.Photometry";
	public static final String IS_A_FUNCTIONS_USE = "gaia.matisse.is_Afunctions_use";
	public static final String PHOTO_FILE = "gaia.matisse.photometryFile";
	public static final String NOMINAL_SPECTRUM_FILE = "gaia.matisse.nominal_spectra_filename";
	public static final String SNR_FILE = "gaia.matisse.snr_filename";
	public static final String IS_SNR="gaia.matisse.snr";
	public static final String IS_NORMALIZATION="gaia.matisse.normalization";
	public static final String OUTPUT_FORMAT = "gaia.matisse.output_format_spectra";
	public static final String RECONSTRUCTION = "gaia.matisse.reconstruction_filename";
	public static final String IS_RECONSTRUCTION_SAVED="gaia.matisse.reconstruction.saved";
	public static final String EVOLUTION_FILE= "gaia.matisse.evolution_filename";
	public static final String MODE="gaia.matisse.mode";
	public static final String DEGAS_SCALE = "gaia.matisse.degas.scale";
	public static final String MEASURE_FILE="gaia.matisse.measure_filename";
	public static final String NORMALIZATION_METHOD="gaia.matisse.norm_method";
	/**
	 * Plot and FITS output switches; the IS_DEBUG constant holds the key is_plot_debug, not a key
	 * named after debug.
	 */
	public static String IS_PLOT="gaia.matisse.is_plot";
	public static String IS_OUTPUT_SPECTRA_FITS = "gaia.matisse.is_output_fits";
	public static String IS_PLOT_VISIBLE="gaia.matisse.is_plot_visible";
	public static String PLOT_DIRECTORY="gaia.matisse.plot_directory";
	public static String IS_DEBUG="gaia.matisse.is_plot_debug";
	/**
	 * Four interpolation limits on the grid step, one per parameter, each read from its own key.
	 */
	public static String GRID_STEP_INTERPOLATION_LIMIT_TEFF = "gaia.matisse.grid.step.interpolation.limit.teff";
	public static String GRID_STEP_INTERPOLATION_LIMIT_LOGG = "gaia.matisse.grid.step.interpolation.limit.logg";
	public static String GRID_STEP_INTERPOLATION_LIMIT_METAL = "gaia.matisse.grid.step.interpolation.limit.metal";
	public static String GRID_STEP_INTERPOLATION_LIMIT_ALPHA = "gaia.matisse.grid.step.interpolation.limit.alpha";
	/**
	 * MCMC iteration count and the DIB switch.
	 */
	public static String MCMC_ITERATIONS = "gaia.matisse.mcmc_iterations";
	public static String IS_DIB="gaia.matisse.is_dib";


}
