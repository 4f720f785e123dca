/*
 * Builds a regular four-axis node set over effective temperature, log g, metallicity and alpha
 * from user-given min, max and step values. It interpolates a spectrum at each node from a loaded
 * grid and writes the successful nodes and spectra to two files in the working directory. All the
 * work happens in the constructor; main only loads the properties file and parses the twelve
 * numeric arguments. Nodes whose interpolation fails are skipped, so the output can hold fewer
 * nodes than the loops visit.
 */
package gaia.matisse.util;

import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.OutOfGridException;
import gaia.matisse.io.DataManager;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.struct.grid.SortedGridParametersMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import nom.tam.fits.FitsException;

import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Builds a regular grid by interpolating the spectra of an existing grid, and saves it to
 * filledGrid.param and filledNomSpec.fits.
 */
public class GridFiller {

	private static final Logger LOG = Logger.getLogger("GridFiller");

	/**
	 * Constructor 
	 * @param properties
	 * @param tMin temperature min
	 * @param tMax temperature max
	 * @param tStep temperature step
	 * @param lMin log g min
	 * @param lMax log g max
	 * @param lStep log g step
	 * @param mMin metallicity min
	 * @param mMax metallicity max
	 * @param mStep metallicity step
	 * @param aMin alpha min
	 * @param aMax alpha max
	 * @param aStep alpha step
	 * @throws IOException
	 * @throws ExtractorException
	 * @throws FitsException
	 */
	public GridFiller(Properties properties, double tMin, double tMax, double tStep,
			double lMin, double lMax, double lStep,
			double mMin, double mMax, double mStep,
			double aMin, double aMax, double aStep) throws IOException, ExtractorException, FitsException {

		DataManager manager = new DataManager(properties);

		// The grid is loaded with its sorting option fixed to true; the command line gives no way
		// to change it here.
		GridParameters<ThetaType> grid = (GridParameters<ThetaType>) manager.loadGridParam(ThetaType.class, false,true);


		// NaN marks an axis with no step limit. Each slot, in the order Teff, log g, metal, alpha,
		// is replaced only when its property is present, and a non-numeric value makes parseDouble
		// throw and aborts construction.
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
		
		// The limits have to be set before the interpolate3 calls below so that they apply to
		// every node.
		grid.setStepLimit(stepLimit);

		Vector<ArraySpectrum>  gridSpectra = grid.getGridSpectra();
		GridParameters<ThetaType> filled = new SortedGridParametersMap<ThetaType>(ThetaType.class);

		LinkedHashMap<Integer, ArraySpectrum> spectra = new LinkedHashMap<Integer, ArraySpectrum>();
		// Every output spectrum reuses the wavelength start and step of the first grid spectrum,
		// so an empty grid makes get(0) throw.
		double lmin = gridSpectra.get(0).getLambdaMin() ;
		double lstep = gridSpectra.get(0).getLambdaStep();

		// gridElem counts every visited node, count counts successful ones, interpolated counts
		// successful nodes absent from the grid, and fail counts skipped ones, so count plus fail
		// ends equal to gridElem.
		int gridElem = 0;

		int interpolated = 0;
		int count = 0;
		int fail = 0 ;

		// Node count per axis, e.g. 4000 to 6000 in steps of 250 gives 8 + 1 = 9. The quotient is
		// rounded, so 0 to 0.3 in steps of 0.1 (2.9999999999999996) gives 4 nodes.
		int iLoop = (int) Math.round((tMax-tMin)/tStep) + 1 ;
		int jLoop = (int) Math.round((lMax-lMin)/lStep) + 1 ;
		int kLoop = (int) Math.round((mMax-mMin)/mStep) + 1 ;
		int kkLoop = (int) Math.round((aMax-aMin)/aStep) + 1 ;

		for (int i=0; i<iLoop; i++ ) {
			for (int j=0; j<jLoop; j++ ) {
				for (int k=0; k<kLoop; k++ ) {
					for (int kk=0; kk<kkLoop; kk++ ) {
						// Rounding to 12 decimals removes accumulated float error, e.g. 0 + 3*0.1
						// = 0.30000000000000004 becomes 0.3, so nodes that lie on the grid compare
						// equal to its values.
						double t = Math.round( (tMin+i*tStep)*1e12)/1e12;
						double l = Math.round( (lMin+j*lStep)*1e12)/1e12;
						double m = Math.round( (mMin+k*mStep)*1e12)/1e12;
						double a = Math.round( (aMin+kk*aStep)*1e12)/1e12;
						GridNodeParameters g = new GridNodeParameters<ThetaType>(ThetaType.class, t, l,m,a);
						// The check runs before the increment, so progress prints 0, 1000, 2000
						// and so on.
						if( gridElem%1000==0)
							System.out.println(gridElem);

						gridElem ++;

						try {
							double[] interpol = grid.interpolate3(g);
							// The same key count indexes both the spectrum and its node, which
							// keeps the two saved files aligned.
							spectra.put(count, new ArraySpectrum(count, interpol, lmin, lstep));
							filled.put(count, g) ;
							count ++;
							// A node counts as interpolated when where reports -1 for it, that is
							// when it is not found among the grid's own nodes.
							if( grid.where(g)== -1 )
								interpolated++;
						} catch (OutOfGridException | ExtractorException | SingularMatrixException e) {
							// count is not incremented on failure, so output ids stay contiguous
							// from 0 to count-1.
							fail++;
						}
					}
				}
			}
		}

		// The names are fixed and relative, so each run overwrites earlier output in the working
		// directory.
		DataManager.saveGridParam(new File("filledGrid.param"), filled);
		DataManager.saveSpectra(new File("filledNomSpec.fits"), spectra, "fits");
		LOG.info("output grid size : " +  count   );
		LOG.info("interpolated : " +  interpolated    );
		LOG.info("failed : " + fail );
		LOG.info("end");
	}



	public static void main(String[] args) throws IOException, ExtractorException, FitsException {


		Properties properties = new Properties();
		try (FileInputStream stream = new FileInputStream(args[0])) {
			properties.load(stream);
		}

		// Arguments 1 to 12 give min, max and step per axis; fewer than 13 arguments throw
		// ArrayIndexOutOfBoundsException.
		new GridFiller(properties, 
				/* Teff  */ Double.parseDouble(args[1]),Double.parseDouble(args[2]),Double.parseDouble(args[3]),
				/* log g  */ Double.parseDouble(args[4]),Double.parseDouble(args[5]),Double.parseDouble(args[6]),
				/* metal  */ Double.parseDouble(args[7]),Double.parseDouble(args[8]),Double.parseDouble(args[9]),
				/* alpha  */ Double.parseDouble(args[10]),Double.parseDouble(args[11]),Double.parseDouble(args[12]));
	}

}
