/*
 * Writes the run settings to the given stream as commented properties-style text, one section per
 * topic, and then closes the stream. Each setting is copied by key from the given Properties. The
 * exception is the data directory, which is written as an absolute path.
 */
package gaia.matisse.io;

import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Properties;

public class PropertySaver {
	/**
	 * A key missing from properties is printed as the text null, because getProperty returns null
	 * and string concatenation writes it that way.
	 */
	public static void save (PrintStream stream, Properties properties) {
		
		// Resolved against the working directory, so a relative data_dir is saved as a full path.
		// File rejects a null path, so this key must be present.
		String mainDir = new File(properties.getProperty("gaia.matisse.data_dir")).getAbsolutePath();
		Calendar calendar = Calendar.getInstance();
		stream.println("PROPERTY FILE FOR MATISSE V3");
		// Stamps the time of saving in the Date text form of the default time zone.
		stream.println("file made on : " + calendar.getTime().toString());
		// println of "\n" gives two line breaks, one from the string and one from println, which
		// act as blank spacer lines.
		stream.println("\n");
		stream.println("############ Directory Path #################");
		stream.println("# Data directory path (the data are stored in that directory)");
		// The three trailing newlines plus the one println adds leave three blank lines before the
		// next section.
		stream.println("gaia.matisse.data_dir=" +  mainDir + "\n\n\n");
		
		stream.println("############ Spectra to be Analysed #########");
		stream.println("# Spectra to treat (the total number is equal to file_dimension-1)");
		stream.println("gaia.matisse.spectra_subdir=" + properties.getProperty("gaia.matisse.spectra_subdir"));
		stream.println("\n");
		stream.println("# File name containing the input spectra");
		stream.println("gaia.matisse.spectra_filename=" + properties.getProperty("gaia.matisse.spectra_filename"));
		stream.println("# Initial spectrum to treat");
		// initspec and finalspec are written exactly as given, and nothing here checks that they
		// form a range.
		stream.println("gaia.matisse.initspec="+ properties.getProperty("gaia.matisse.initspec"));
		stream.println("# Final spectrum to treat");
		stream.println("gaia.matisse.finalspec="+ properties.getProperty("gaia.matisse.finalspec"));
		stream.println();
		stream.println("############ Algorithm ########");
		stream.println("(B0/B0Bf/Degas/DegasBf/GaussNewton/BfGaussNewton/Photometry)");
		stream.println("gaia.matisse.algorithm=" + properties.getProperty("gaia.matisse.algorithm"));
		stream.println("\n");
		stream.println("\n");
		stream.println("############ B functions ########");
		stream.println("# Algorithm mode for B0/Bf computation (MATISSE1 / MATISSE2)");
		stream.println("gaia.matisse.mode=" + properties.getProperty("gaia.matisse.mode"));
		stream.println("# Coeff regr parameter stored in");
		stream.println("matisse.data.CoeffRegr_dir=" + properties.getProperty("matisse.data.CoeffRegr_dir"));
		stream.println("# B functions stored in ");
		stream.println("matisse.data.Bfunction_dir=" + properties.getProperty("matisse.data.Bfunction_dir"));
		// The embedded newline splits this text into two comment lines. Each method group then
		// lists its Teff, Logg, Meta and Alfa keys in the same order.
		stream.println("#B0\n# B0_Teff (Landweber/InvDirect)");
		stream.println("gaia.matisse.B0methodTeff=" + properties.getProperty("gaia.matisse.B0methodTeff"));
		stream.println("gaia.matisse.B0methodLogg=" + properties.getProperty("gaia.matisse.B0methodLogg"));
		stream.println("gaia.matisse.B0methodMeta=" + properties.getProperty("gaia.matisse.B0methodMeta"));
		stream.println("gaia.matisse.B0methodAlfa=" + properties.getProperty("gaia.matisse.B0methodAlfa"));
		stream.println("#Bf\n# Bf_Teff (Landweber/InvDirect)");
		// The same four parameters as the B0 group, under the Bf prefix.
		stream.println("gaia.matisse.BfmethodTeff=" + properties.getProperty("gaia.matisse.BfmethodTeff"));
		stream.println("gaia.matisse.BfmethodLogg=" + properties.getProperty("gaia.matisse.BfmethodLogg"));
		stream.println("gaia.matisse.BfmethodMeta=" + properties.getProperty("gaia.matisse.BfmethodMeta"));
		stream.println("gaia.matisse.BfmethodAlfa=" + properties.getProperty("gaia.matisse.BfmethodAlfa"));
		stream.println("\n");
		stream.println("# Number of iterations for the Bf");
		// The iteration count is copied as text, without parsing or bounds checks.
		stream.println("gaia.matisse.iteration=" + properties.getProperty("gaia.matisse.iteration"));
		stream.println("\n");
		stream.println("############ Degas parameters ##############");
		stream.println("#scale");
		stream.println("gaia.matisse.degas.scale=" + properties.getProperty("gaia.matisse.degas.scale"));
		stream.println();
		stream.println("############ measure file for bayesian analysis ################");
		stream.println("gaia.matisse.measure_filename=" + properties.getProperty("gaia.matisse.measure_filename"));
		stream.println("\n");
		stream.println("############ Training grid ################\n\n");
		stream.println("# Nominal spectra file for the grid");
		stream.println("gaia.matisse.nominal_spectra_filename="+ properties.getProperty("gaia.matisse.nominal_spectra_filename"));
		stream.println("# Spectra grid parameters stored in");
		stream.println("gaia.matisse.data.grid_parameters_subdir="+ properties.getProperty("gaia.matisse.data.grid_parameters_subdir"));
		stream.println("# File containing the grid parameters");
		stream.println("gaia.matisse.grid_parameters_filename="+ properties.getProperty("gaia.matisse.grid_parameters_filename"));
		stream.println("\n");
		stream.println("############# Signal to Noise Ratio ######### Flag : SNR input data for internal error determination");
		stream.println("gaia.matisse.snr="+ properties.getProperty("gaia.matisse.snr"));
		// The SNR file name is written whatever value the snr flag holds.
		stream.println("# SNR file read if the SNR flag is true ==> the file has to be in gaia.matisse.spectra_subdir");
		stream.println("gaia.matisse.snr_filename="+ properties.getProperty("gaia.matisse.snr_filename"));
		stream.println("\n");
		stream.println("############ Spectra Normalization ######## flag for input spectrum normalisation");
		stream.println("gaia.matisse.normalization="+ properties.getProperty("gaia.matisse.normalization"));
		stream.println("\n");
		stream.println("############ Photometric Input ##############Files for photometric (or other) initial input");
		stream.println("# Available photometry-based APs ? (true/false)");
		// Properties keys are case-sensitive, so the capital P here and in OutputFile below are
		// written exactly as they are looked up.
		stream.println("gaia.matisse.Photometry="+ properties.getProperty("gaia.matisse.Photometry"));
		stream.println("# Photometry data sub directory");
		stream.println("gaia.matisse.photometry_subdir=" + properties.getProperty("gaia.matisse.photometry_subdir"));
		stream.println("gaia.matisse.photometryFile="+ properties.getProperty("gaia.matisse.photometryFile"));
		stream.println("\n");
		stream.println("\n");
		stream.println("############ Output files ####################### Output file name");
		stream.println("gaia.matisse.OutputFile="+ properties.getProperty("gaia.matisse.OutputFile"));
		stream.println("# Recontructed spectra file name (2 last reconstructed spectra in FITS table)");
		stream.println("gaia.matisse.reconstruction_filename="+ properties.getProperty("gaia.matisse.reconstruction_filename"));
		stream.println("# the evolution parameters filename");
		stream.println("gaia.matisse.evolution_filename="+ properties.getProperty("gaia.matisse.evolution_filename"));
	    // Closing flushes the output, and the caller's stream cannot be written to after save
	    // returns.
	    stream.close();

	}
}
