package gaia.matisse.tools;

import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.MatisseException;
import gaia.matisse.exception.OutOfGridException;
import gaia.matisse.io.DataManager;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.util.Props;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import nom.tam.fits.FitsException;

/**
 * Interpolates spectra from a MATISSE grid to a discrete set of parameters.
 */

public class Interpolator {
	/**
	 * Read again by each compute call and by DataManager, so the same settings apply to both the
	 * grid load and the step limits.
	 */
	private final Properties properties;
	private LinkedHashMap<Integer,ArraySpectrum> spectra;
	private Vector<StellarParametersSet> parameterSets;
	private static final Logger LOG = Logger.getLogger("matisse");
	private GridParameters paramGrid;

	/**
	 * Performs the single-thread computation
	 * 
	 * @param args
	 * <ul>
	 * <li> args[0] : a properties file with the grid and spectra names as well as interpolation limits if required
	 * <li> args[1] : output filename, or with only two arguments either the output filename or true/false for the grid sorting option
	 * <li> args[2] : true/false for the grid sorting option, better efficiency if true (optional)
	 * </ul>
	 * 
	 */
	public static void main(String[] args) throws IOException, MatisseException, FitsException {
		FileInputStream stream =new FileInputStream(args[0]);
		Properties properties = new Properties();
		properties.load(stream);
		stream.close();

		Interpolator interpolator = new Interpolator(properties);
		boolean isSorting = true;
		// args[0] is always the properties file. With two arguments, an exact "true" or "false"
		// sets the sorting flag and writes to output.fits, and anything else is taken as the
		// output filename with sorting left true. Any other count prints the usage line and
		// computes nothing.
		switch (args.length) {
		case 2:
			// Only lowercase "true" and "false" match, so "TRUE" is used as a filename.
			if(args[1].equals("true") || args[1].equals("false")  ){
				isSorting = Boolean.parseBoolean(args[1]);
				LOG.info("sorting option for grid (better efficiency if true ) : " + isSorting );
				interpolator.compute(isSorting);
				interpolator.save("output.fits");
			} else {
				LOG.info("sorting option for grid (better efficiency if true): " + isSorting );
				interpolator.compute(isSorting);
				interpolator.save(args[1]);
			}

			break;
		case 3:
			// parseBoolean gives false for anything but "true" in any case, so a mistyped flag
			// turns sorting off.
			isSorting = Boolean.parseBoolean(args[2]);
			LOG.info("sorting option for grid (better efficiency if true) : " + isSorting );
			interpolator.compute(isSorting);
			interpolator.save(args[1]);
			break;
		default:
			System.out.println("Interpolator takes two or three arguments"); 

		}

	}

	public Interpolator(Properties properties) {
		super();
		this.properties = properties;


	}



	/**
	 * Computes the interpolations
	 * Performs the single-thread computation of the interpolations, the whole process is held in memory.
	 * 
	 * @param isSorting true if grid is sorted, better efficiency
	 */
	public void compute(boolean isSorting) throws IOException, MatisseException {
		DataManager manager = new DataManager(properties);
		// Results start fresh on every call, so save writes only the most recent compute.
		spectra = new LinkedHashMap<Integer, ArraySpectrum>();
		parameterSets = new Vector<StellarParametersSet>();

		LOG.info("grid reading");
		paramGrid = (GridParameters<ThetaType>) manager.loadGridParam(ThetaType.class, false,isSorting);

		// Index order is Teff, logg, metal, alpha. An axis whose property is absent keeps NaN. A
		// value that does not parse throws NumberFormatException before any interpolation runs.
		double[] stepLimit = {  Double.NaN, Double.NaN, Double.NaN, Double.NaN};
		if( properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_TEFF)!= null){
			LOG.info("step limit for interpolation in Teff : " + properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_TEFF) );
			stepLimit[0] =Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_TEFF)) ;
		}
		if( properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_LOGG)!= null){
			LOG.info("step limit for interpolation in logg : " + properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_LOGG)  );
			stepLimit[1] =Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_LOGG)) ;
		}
		if( properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_METAL)!= null){
			LOG.info("step limit for interpolation in metal : " + properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_METAL)  );
			stepLimit[2] =Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_METAL)) ;
		}
		if( properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_ALPHA)!= null ){
			LOG.info("step limit for interpolation in alpha : " + properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_ALPHA)  );
			stepLimit[3] = Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_ALPHA)) ;

		}
		
		// Must come before the loop so every interpolation sees the same limits.
		paramGrid.setStepLimit(stepLimit);
		
		LOG.info("input parameters reading");

		LinkedHashMap<Integer, FinalAps> params = manager.loadPhotometry();
		// LinkedHashMap keeps input order, so spectra and parameterSets are filled in the order of
		// the input ids. Map keys are unique, so no id is interpolated twice.
		Iterator<Map.Entry<Integer, FinalAps>> it = params.entrySet().iterator();


		// The spectra take the grid's wavelength axis.
		double lmin = ((ArraySpectrum) paramGrid.getGridSpectra().get(0)).getLambdaMin();
		double lstep = ((ArraySpectrum) paramGrid.getGridSpectra().get(0)).getLambdaStep();
		while (it.hasNext()) {

			Map.Entry<Integer, FinalAps> entry = it.next();
			int id = entry.getKey();
			StellarParametersSet parameters = entry.getValue().getSpectralParameters();

			LOG.info("interpolate spectrum " +id+ " for parameters : " + parameters.toString());
			// A spectrum and its parameters are stored together only on success. A failed id is
			// absent from both, so they keep the same length and order for save.
			try {
				ArraySpectrum interpolated = new ArraySpectrum(id, paramGrid.interpolate(new GridNodeParameters<ThetaType>(parameters)), lmin, lstep);
				spectra.put(id, interpolated);
				parameterSets.addElement(parameters);
			} catch (ExtractorException | OutOfGridException ex) {
				LOG.warning("can not interpolate " + ex.getMessage() + " spectrum flux setting to zero");


			}

		}
	}







	/**
	 * Computes a set of interpolations off-line (the parameters file does not need to be the input
	 * photometry file). 
	 * 
	 * @param parametersFilename a list of parameters. See documentation of {@link DataManager#loadParameters(String)} for details
	 * @param isSorting true if grid is sorted, better efficiency
	 */
	public void compute(String parametersFilename,boolean isSorting) throws IOException, MatisseException {
		DataManager manager = new DataManager(properties);
		spectra = new LinkedHashMap<Integer, ArraySpectrum>();
		parameterSets = new Vector<StellarParametersSet>();

		LOG.info("grid reading");
		paramGrid = (GridParameters<ThetaType>) manager.loadGridParam(ThetaType.class, false,isSorting);

		double[] stepLimit = {  Double.NaN, Double.NaN, Double.NaN, Double.NaN};
		if( properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_TEFF)!= null){
			LOG.info("step limit for interpolation in Teff : " + properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_TEFF) );
			stepLimit[0] =Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_TEFF)) ;
		}
		if( properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_LOGG)!= null){
			LOG.info("step limit for interpolation in logg : " + properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_LOGG)  );
			stepLimit[1] =Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_LOGG)) ;
		}
		if( properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_METAL)!= null){
			LOG.info("step limit for interpolation in metal : " + properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_METAL)  );
			stepLimit[2] =Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_METAL)) ;
		}
		if( properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_ALPHA)!= null ){
			LOG.info("step limit for interpolation in alpha : " + properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_ALPHA)  );
			stepLimit[3] = Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_ALPHA)) ;
		}
		
		paramGrid.setStepLimit(stepLimit);
		
		LOG.info("input parameters reading");
		// Static load from the given file. The manager above is used here only for the grid.
		LinkedHashMap<Integer, StellarParametersSet> params =  DataManager.loadParameters(parametersFilename);
		Iterator<Map.Entry<Integer, StellarParametersSet>> it = params.entrySet().iterator();


		// The spectra take the grid's wavelength axis.
		double lmin = ((ArraySpectrum) paramGrid.getGridSpectra().get(0)).getLambdaMin();
		double lstep = ((ArraySpectrum) paramGrid.getGridSpectra().get(0)).getLambdaStep();
		while (it.hasNext()) {

			Map.Entry<Integer, StellarParametersSet> entry = it.next();
			int id = entry.getKey();
			StellarParametersSet parameters = entry.getValue();
			LOG.info("interpolate spectrum for parameters : " + parameters.toString());
			try {
				ArraySpectrum interpolated = new ArraySpectrum(id,paramGrid.interpolate(new GridNodeParameters<ThetaType>(parameters)), lmin, lstep);
				spectra.put(id, interpolated);
				parameterSets.addElement(parameters);
			} catch (ExtractorException | OutOfGridException ex) {
				LOG.warning("can not interpolate " + ex.getMessage() + " spectrum setting to zero");


			}

		}
	}


	/**
	 * 
	 * @return the list of interpolated spectra 
	 */
	public LinkedHashMap<Integer,ArraySpectrum> getSpectra(){
		// Null until compute has been called.
		return spectra;
	}
	
	
	/**
	 * 
	 * @return the paramGrid 
	 */
	public GridParameters getParamGrid() {
		return paramGrid;
	}
	

	/**
	 * 
	 * Saves the spectra to a fits file and the parameters to a <outputFilename>.param parameters file
	 * @param outputFilename the filename where to store the spectra
	 */
	public void save(String outputFilename) throws IOException, FitsException {
		// Spectra are written first. The parameter file name is the output name plus ".param",
		// e.g. "out.fits" gives "out.fits.param".
		DataManager.saveSpectra(new File(outputFilename), spectra, "fits");
		DataManager.saveParameters(outputFilename + ".param", parameterSets);
		LOG.info("spectra saved in " + new File(outputFilename).getAbsolutePath());
		LOG.info("parameters saved in " + new File(outputFilename + ".param").getAbsolutePath());
	}

}
