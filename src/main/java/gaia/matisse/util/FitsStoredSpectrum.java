package gaia.matisse.util;

import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.MatisseException;
import gaia.matisse.struct.ArraySpectrum;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.ImageHDU;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;

/**
 * FitsStoredSpectrum is a simple object that stores spectra in memory from MATISSE fits spectra files.
 *
 */
public class FitsStoredSpectrum implements Iterable<ArraySpectrum> {
	private int nbSpectrum;
	/**
	 * Indexed [spectrum][pixel], whatever the layout in the file.
	 */
	private double[][] spectra;
	private int spectrumSize;
	/**
	 * Stays NaN when the file has no HDU 1, and readSpectrum then builds spectra without a
	 * wavelength axis.
	 */
	private double lambdaMin = Double.NaN;
	private double lambdaStep = Double.NaN;
	
	private static final Logger LOG = Logger.getLogger("matisse");
	
	/**
	 * Inits the file. 
	 * @param fits the fits file.
	 * @param permuted if true, the spectra are stored transposed in the fits file and are permuted on reading.
	 * @throws MatisseException if the file can't be read
	 */
	public FitsStoredSpectrum(File fits, boolean permuted) throws MatisseException {
		this(fits.getAbsolutePath(), permuted);
	}
	
	/**
	 * Inits the storage with an array of spectra (as double !). The array is copied (not by reference !!)
	 * @param spectra the array to store
	 */
	public FitsStoredSpectrum(double[][] spectra) {
		nbSpectrum = spectra.length;
		// Needs at least one row. Every row is sized from the first, so a longer row makes
		// arraycopy throw.
		spectrumSize = spectra[0].length;
		this.spectra = new double[nbSpectrum][spectrumSize];
		for(int i = 0; i < spectra.length; i++) {
			System.arraycopy(spectra[i], 0, this.spectra[i], 0,  spectra[i].length);
		}
	}
	
	/**
	 * Inits the storage with a named fits file
	 * @param fitsFilename the name of the fits file to read
	 * @param isPermuted if true, the spectra are stored transposed in the fits file
	 * @throws MatisseException an error occurred whilst reading the spectra
	 */
	public FitsStoredSpectrum(String fitsFilename, boolean isPermuted) throws MatisseException {
		String errMsg = "failed to read file " + fitsFilename;
		Fits fits = null;
		
		try {
			LOG.info("reading file : " + new File(fitsFilename).getAbsolutePath());
			fits = new Fits(fitsFilename);
			
			// HDU 1 holds lambdaMin at [0][0] and lambdaStep at [1][0].
			if (fits.getHDU(1) != null) {
				ImageHDU hduLambda = (ImageHDU) fits.getHDU(1);
				try {
					lambdaMin = ((double[][]) hduLambda.getData().getData())[0][0];
					lambdaStep = ((double[][]) hduLambda.getData().getData())[1][0];
				}
				catch (java.lang.ClassCastException e) { // this happens if matrix in fits is of type -32 (i.e. float)
					lambdaMin = ((float[][]) hduLambda.getData().getData())[0][0];
					lambdaStep = ((float[][]) hduLambda.getData().getData())[1][0];
	
				}
			    // Rounds to 8 decimals to drop storage noise, e.g. 846.99999999997 becomes 847.0.
			    lambdaMin = Math.round(lambdaMin*1e8)/1e8;
			    lambdaStep = Math.round(lambdaStep*1e8)/1e8;
			}
			else {
				LOG.warning("NO WAVELENGTH DOMAIN DEFINED IN FITS FILE");
			}
			
			
			ImageHDU hdu = (ImageHDU) fits.getHDU(0);
			int coding = hdu.getBitPix();
			int dims[] = hdu.getAxes();
			
			if (dims.length == 2) { // 2D -> more than one spectrum
				if (!isPermuted) {
					// Unpermuted 2-D data: the first axis counts spectra and the second counts
					// pixels.
					nbSpectrum = dims[0];
					spectrumSize = dims[1];
					if (coding == -64) {
						// The double data is used as is. Float data below is widened into a new
						// double array.
						spectra = (double[][]) hdu.getData().getData();
					}
					else if (coding == -32) {
				         float[][] copy = (float[][]) hdu.getData().getData();
				         spectra = new double[copy.length][copy[0].length];
				         for (int i = 0; i < copy.length; i++) {
				            for (int j = 0; j < copy[i].length; j++) {
				               spectra[i][j] = copy[i][j];
				            }
				         }
					}
				}
				else {
					// Permuted data has pixels on the first axis, so it is transposed to
					// [spectrum][pixel].
					spectrumSize = dims[0];
					nbSpectrum = dims[1];
					if (coding == -64) {
						spectra =  new Array2DRowRealMatrix((double[][]) hdu.getData().getData()).transpose().getData();
					}
					else if (coding == -32) {
				         float[][] copy = (float[][]) hdu.getData().getData();
				         spectra = new double[copy[0].length][copy.length];
				         for (int i = 0; i < copy.length; i++) {
				            for (int j = 0; j < copy[i].length; j++) {
				               spectra[j][i] = copy[i][j];
				            }
				         }
					}
				}
			}
			else if (dims.length == 1) {
				nbSpectrum = 1;
				spectrumSize = dims[0];
				spectra = new double[nbSpectrum][spectrumSize];
				// A single spectrum is read as double[] only.
				double flux[] = (double[]) hdu.getData().getData();
				spectra[0] = flux;
			}
			else {
				throw new MatisseException("dimension pb on fits spectra. fits dim =  " + dims.length);
			}
		 // Last wavelength, e.g. 847 + (1000 - 1) * 0.1 = 946.9.
		 double lambdaMax = lambdaMin+(spectrumSize-1)*lambdaStep;
		 lambdaMax = Math.round(lambdaMax*1e8)/1e8;
		 LOG.info("SPECTRA : numbers = " + nbSpectrum);
		 LOG.info("SPECTRA : nb Pixels = " + spectrumSize);
		 LOG.info("SPECTRA : lambdaMin = " + lambdaMin + " nm");
		 LOG.info("SPECTRA : lambdaMax = " + lambdaMax + " nm");
		 LOG.info("SPECTRA : lambdaStep = " + lambdaStep + " nm");
		 
		} catch (FitsException e) {
			throw new MatisseException("Fits error " + errMsg + e.getMessage(), e);
		} catch (IOException e) {
			throw new MatisseException("IO error : " + errMsg + e.getMessage(), e);
		} finally {
			// The stream is closed even when reading failed. Errors on close are ignored.
			if (fits != null) {
				try {
					fits.getStream().close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * Gets the number of spectra.
	 * @return the number of spectra in memory
	 */
	public int getSize() {
		return nbSpectrum;
	}
	/**
	 * Gets the size of a single spectrum.
	 * @return the size of one spectrum (all have the same size)
	 */
	public int getSpectrumSize() {
		return spectrumSize;
	}
	
	 public Iterator<ArraySpectrum> iterator() {
		 return	new SpectrumIterator();
	 }
	
	 private class SpectrumIterator implements Iterator<ArraySpectrum> {
		private int myIndex = 0;
	
		public SpectrumIterator() {
		}
		
		public boolean hasNext() {
			return myIndex < nbSpectrum;
		}
	
		public ArraySpectrum next() {
			if(!hasNext())
				throw new NoSuchElementException("no more spectrum");
			try {
				// The index advances even if the read fails, so the next call moves on to the
				// following spectrum.
				return readSpectrum(myIndex++);
			} catch (MatisseException e) {
				throw new NoSuchElementException("failed to extract spectrum");
			}
		}
		
		public void remove() {
			throw new UnsupportedOperationException("can't remove spectra from fits file (yet)");
		}
	
	}
	
	
	/**
	 * Gets a specific spectrum.
	 * @param idNum the spectrum to extract (starts at 0 !)
	 * @return the ArraySpectrum with a proper ID.
	 * @throws ExtractorException if there is no spectrum at this index
	 */
	public ArraySpectrum readSpectrum(Integer idNum) throws ExtractorException {
		double data[] = null;
		try {
			// An index outside the array becomes an ExtractorException. The row array is passed on
			// without a copy.
			data = spectra[idNum];
		}
		catch (ArrayIndexOutOfBoundsException e) {
			  throw new ExtractorException("no spectrum index : " + idNum);
		}
		if (!Double.isNaN(lambdaMin)) {
			return new ArraySpectrum(idNum, data, lambdaMin, lambdaStep); 
		}
		else {
			return new  ArraySpectrum(idNum, data);
		}
		
	}

	/**
	 * Sorts the spectra to match the order of the parameters grid (sorted too). It rearranges the spectra in RAM !! 
	 * @param permuted a 1-D array with numbers of the spectra to extract.
	 */
	public void sort(int[] permuted) {
		// Only the row references are copied, and the rows allocated here are replaced by
		// arraycopy. Position i receives old row permuted[i], e.g. {2,0,1} puts old row 2 first.
		// Rows past permuted.length keep their place.
		double[][] copy = new double[spectra.length][spectra[0].length];
		System.arraycopy(spectra, 0, copy, 0, spectra.length);
		for(int i = 0; i < permuted.length; i++) {
				spectra[i] = copy[permuted[i]];
		}
	}
	
}
