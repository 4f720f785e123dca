/*
 * Holds the program's release number, release date label and change log as string constants that
 * can be read without creating any object.
 */
package gaia.matisse;

/**
 * Fields declared in an interface are implicitly public, static and final, so callers read them
 * directly as Version.NUMBER and so on.
 */
public interface Version
{
  String NUMBER = "4.9.34";
  String DATE = "23 april 2023";
  /**
   * The change log is built by joining string literals at compile time into a single constant, and
   * most entries end with a newline escape so it prints one entry per line.
   */
  String HISTORY =

      "update version of matisse : V4.9.5 using correction on grid1d with Fe element\"\n"
          + "update version of matisse: V4.9.6 correction on SNR output (value set in estimated)\"\n"
          + "update version of matisse: V4.9.7 correction on limit val estimations + correction on GaussNewton algorithm (did not converge) + correction on output plots name for grid5D\"\n"
          + "update version of matisse: V4.9.8 correction on error value of element for grid5D\"\n"
          + "update version of matisse: V4.9.9 correction on flag estimation of isGridBorder and isMinDistVal\"\n"
          + "update version of matisse : V4.9.10 : bug in normalization method : output parameters were still non normalized (set parameters = aps[j+1] in norm method)+ bug on ArraySpectrum get flux corrected (if lambda is not in the spectrum domain -> exception)\"\n"
          + "update version of matisse : v4.9.11.jar : correction in abundances determinations from grid 4d : bug in lambdaMin value of line not fixed (use lambdaMin of input Spectrum instead of element line) + property to save normalized spectra and solution spectra from grid inperpolation as fits files (using gaia.matisse.is_output_fits true or false)\"\n"
          + "update version of matisse V4.9.12 : bug correction on Normalization : java.util.concurrent.ExecutionException : org.apache.commons.math3.exception.NumberIsTooSmallException: nombre de points (2)\"\n"
          + "minor corrections : in spectrum.getFlux : round with 1e8 instead of 1e12 (too much decimals -> different size between nomi nal and input spec pixels\" \n"
          + "run matisse : set property file path as argument. If you want to run GUI version, set -gui option before property file name\"\n"
          + "\n"
          + "update of matisseV4.9.13 : for each line compute chi2 and chi2 with second normalization and save results in output file\"\n"
          + "if you have not enough memory, adjust -Xmx value in script (5000m means 5 Mo)\"\n"
          + "update of matisseV4.9.15 : for each element, compute upper limit (mean on each pixel line), chi2 , chi2 from second normalization, error (mean on each pixel)\"\n"
          + "update on version 4.9.16 : correction in chi2 estimation -> delete removal contribution from gaussian noise\"\n"
          + "update on version 4.9.16 : adding of a flag in abundance error determination to check whether or not a value is out of grid domain\"\n"
          + "update on matisseV4.9.17 : correction on search node son grid : ad constraint on max number of steps\"\n"
          + "update on matisseV4.9.18 : redefine hypercube building. If no successor node exists, abort constructions and interpolation (throw an OutOfGridException)\"\n"
          + "add a limit domain on interpolation (with bug correction on grid 1d when gn is used -> stepLimit was null)\" \n"
          + "update on V4.9.19 : correction on hypercube building and in gauguin algorithm + correction on abundances selection in 4d mode\"\n"
          + "V4.9.20 : rounding corrections error for second normalization (replace lamnormmin by good value of lambda) + include subsampling 2400->800pix for special case of cu6 spectra vs 800 pix grid ; correction on snr file ingestion when snr file option enabled\" \n"
          + "V4.9.21 : add correction on 5D grid abundances computation : check whether 4d interpolation line is not possible for a dex value -> in that case do not store the result and skip to the next dex value\"\n"
          + "V4.9.22 : add mcmc and dib computations ; add error msg if mismatch input-4d-5d grids spectra sampling ; plot final normalization adding : residu+fit\n"
          + "\"\n"
          + "echo\"V4.9.24 : add mcmc execution for photometry mode (abundances) ; correct bug in computeStats : change ChemicalElements.values() by abundList.get(i).getSpectralParameters().getParametersArray() in computation ; change getParamsAsArray() method in StellarParametersSet; add mcmc counter on plots ; correct bug : now run mcmc for all algorithms ; catchexception for Tfunctions genration\"\n"
          + "echo\"V4.9.24 : bug in Gauguin for the case where the grid is equals 1 (only one point: in that case GridParameters getNearest pount returns 0 for index since there is only one point)\" \n"
          + "V4.9.25  : reverse correction in upperLimi and madUpperlim computation in case where snr is given as input : we change nothing, since snrLocal is a loal snr value from input spectrum pixel and not a global snr value\" \n"
          + "V4.9.26 : add median field in StellarParameters : change mean by median value for mcmc estimation abundance\"\n"
          + "V4.9.27 : correction in checkResampleTo800Pix : fix lambdaMin to 846.01 instead of 846.0; add a new property : gaia.matisse.data.grid_5d_parameters.subdir to fix the relative location of 5d grids : propagate correction in loadNominalSpectraElements and loadGridElements by setting property GRID_SUBDIR to gaia.matisse.data.grid_5d_parameters.subdir before loading grid and 5d nominal spectra (resetting it by default GRID_SUBDIR after)\"\n"
          + "V4.9.27 : correct location of file elements list -> set in GridDir instead of Grid5dDir\"\n"
          + "V4.9.28 : output plots cna be wtitten as png files in gaia.matisse.plot_directory by setting gaia.matisse.is_plot=true and/or gaia.matisse.plot_debug\"\n"
          + "V4.9.29 : output results files can be in relative or absolute mode\n"
          + "V4.9.33 : output plot results files can be saved either in fits or in csv\n"
          + "V4.9.34 : correction on iterated saving files : check for null pointer in numIter-1 ; catch Headless and send a log message ; correction in GridParameters ; remove bad test conditions  : if idMin==idMax -> idMin=0";

}
