/*
 * Loads B functions from FITS files and pairs them with regression coefficients, giving one
 * ProjectionData per ThetaType. apply must run first: it asks the DataManager for the B function
 * directory, then calls compute for each type. For each parameter type, compute builds the file
 * and coefficient names from bType and bMethod, reads the flux of every stored spectrum and checks
 * that the two counts match. getData returns the collected BFunctions.
 */
package gaia.matisse.io;

import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.MatisseException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.BFunctions;
import gaia.matisse.struct.Coefficients;
import gaia.matisse.struct.ProjectionData;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.util.FitsStoredSpectrum;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

public class ConvertBFunctionsFromFits {

	private final String bType, bMethod;

	private File BfuncDir;

	private final DataManager dataManager;

	/**
	 * Null until apply runs, and replaced on each call to apply.
	 */
	private BFunctions data;

	private static final Logger LOG = Logger.getLogger("matisse");

	public ConvertBFunctionsFromFits(final String bType, final String bMethod, final Properties properties,
			final DataManager dataManager) {
		super();
		this.bMethod = bMethod;
		this.bType = bType;
		this.dataManager = dataManager;
	}

	public void apply() throws ExtractorException {
		this.data = new BFunctions();
		try {
			this.BfuncDir = dataManager.getBFctDir();
					
		} catch (final IOException e) {
			throw new ExtractorException("can not read file : " + e.getMessage());
		}

		// If one type fails, the exception leaves data holding only the types finished before it.
		for (ThetaType type : ThetaType.values()) {
			ProjectionData proj = compute(type);
			this.data.put(type, proj);
		}
	}

	public BFunctions getData() {
		return this.data;
	}

	private ProjectionData compute(ThetaType type) throws ExtractorException {
		try {
			
			String IDINIT = "_MinErr";
			
			String typeStr = type.toString();
			// Keeps the first letter and lowercases the rest, so a name LOGG becomes Logg.
			typeStr = typeStr.substring(0, 1) + (typeStr.substring(1)).toLowerCase();
			boolean permuted = true;
			final String coeffRegrFilename, B_filename;
			final File Bfile;
			// Any bType other than "Bf" takes the B0 names with the _MinErr suffix and reads the
			// file unpermuted. For example, bType B0, method M and type Teff give
			// B0_M_Teff_MinErr.fit and CoeffB0_M_Teff_MinErr.
			if (this.bType.equals("Bf")){ // Bf case
				coeffRegrFilename = "Coeff" + this.bType + "_" + this.bMethod + "_" + typeStr ;
				B_filename = this.bType + "_" + this.bMethod + "_" + typeStr + ".fit";
				Bfile = new File(this.BfuncDir, B_filename);
			} else { // B0 case
				coeffRegrFilename = "Coeff" + this.bType + "_" + this.bMethod + "_" + typeStr + IDINIT;
				B_filename = this.bType + "_" + this.bMethod + "_" + typeStr + IDINIT + ".fit";
				Bfile = new File(this.BfuncDir, B_filename);
				permuted = false;
			}

			String msg = "build from Bfile " + Bfile.getAbsolutePath() + "\n";
			msg += "build from coefficients file " + coeffRegrFilename;
			ConvertBFunctionsFromFits.LOG.fine(msg);

			final FitsStoredSpectrum bfunctions = new FitsStoredSpectrum(Bfile, permuted);
			
			final Vector<Coefficients> allcoeffs = dataManager.loadCoefficients(coeffRegrFilename);
		
			final Vector<double[]> speclist = new Vector<double[]>();
			final Iterator<ArraySpectrum> it = bfunctions.iterator();
			ArraySpectrum spec;
			while (it.hasNext()) {
				spec = it.next();
				ConvertBFunctionsFromFits.LOG.fine("processing " + type.getLabel() + " B function id :" + spec.getId());
				// Fluxes are kept in file order, so the i-th flux pairs with the i-th coefficient
				// set.
				speclist.addElement(spec.getFlux());
			}
			ConvertBFunctionsFromFits.LOG.fine("B functions stored : " + speclist.size());			
			if (allcoeffs.size() != speclist.size()) {
				throw new ExtractorException(B_filename + "\n" + coeffRegrFilename + "\n"
						+ "mismatch in size elements :\n" + "B functions : " + speclist.size() + "\n"
						+ "coefficients : " + allcoeffs.size());
			}

			return new ProjectionData(speclist, allcoeffs);
		} catch (MatisseException | IOException e) {
			throw new ExtractorException("Failed to extract " + e.getMessage(), e);
		}
		
	}

}
