package gaia.matisse.algo.abundances;

import gaia.matisse.algo.gaussnewton.GaussNewton;
import gaia.matisse.algo.gaussnewton.Generator;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.OutOfGridException;
import gaia.matisse.exception.OutOfWavelengthDomainException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.GridElement;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.util.QuickSort;

import java.util.Vector;
import java.util.logging.Logger;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.exception.NonMonotonicSequenceException;
import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.exception.OutOfRangeException;
import org.apache.commons.math3.stat.StatUtils;

/**
 * Abstract abundances determination.
 * Used to allow for different implementations of abundance determination algorithms, the algorithm to use is defined by the configuration.
 *
 */
public abstract class AbundancesDetermination {

	/** Logger. */
	private static final Logger LOG = Logger.getLogger("AbunancesDetermination");

	/** isPlot boolean. */
	protected boolean isPlot;

	/** isVisible boolean. */
	protected boolean isVisible;

	/** isDebug boolean. */
	protected boolean isDebug;

	/** directoryPlot. */
	protected String directoryPlot;

	/** Plot extension. */
	protected String outputFormat;

	/**
	 * "0" means both error bounds were interpolated, "1" means the +std side left the spline
	 * range, "2" means the -std side did, and "3" means both did. Only the double[] computeError
	 * resets it to "0".
	 */
	protected String errorFlagForGridLimit = "0";

	/**
	 * Computing abundances with abundance determination algorithm.
	 *
	 * @param spectrum measured spectra
	 * @param apsWithEstimate aps containing estimate stellar parameters
	 * @return aps with abundances
	 */
	public abstract FinalAps compute(final ArraySpectrum spectrum, final FinalAps apsWithEstimate);

	/**
	 * Activate the plot.
	 *
	 * @param isPlot true: plot, false: no plot.
	 */
	public void setPlot(final boolean isPlot) {
		this.isPlot = isPlot;
	}

	public String getErrorFlagForGridLimit() {
		return errorFlagForGridLimit;
	}

	/**
	 * Set the extension plot.
	 *
	 * @param outputFormat plot extension
	 */
	public void setOutputFormat(final String outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * set the plot directory where scan output are stored.
	 *
	 * @param directoryPlot plot directory
	 */
	public void setDirectoryPlot(final String directoryPlot) {
		this.directoryPlot = directoryPlot;
	}

	public void setDebug(final boolean isDebug) {
		this.isDebug = isDebug;
	}

	public void setVisible(final boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	/**
	 * Gauss Newton Algorithm.
	 *
	 * @param grid1d           grid of input parameter
	 * @param spectrumLine     line used to perform abundance estimation
	 * @param dex0             metallicity offset
	 */
	protected double[] computeGaussNewtonOnGrid1d(final GridParameters<GridElement> grid1d, final double[] spectrumLine, final double dex0)
			throws ExtractorException, OutOfGridException {

		// create Ft = T * grid
		// firstly T: create the T Function

		double[][][] tFunctions;
		try {
			// Index errors while building the T functions usually mean the 1D grid is malformed,
			// so they are reported as an ExtractorException.
			tFunctions = Generator.buildTfunctions(grid1d);
		} catch (final ArrayIndexOutOfBoundsException e) {
			throw new ExtractorException("pb with T functions building using grid 1d ", e);
		}

		final GaussNewton gaussNewton = new GaussNewton();
		gaussNewton.setGrid(grid1d);
		gaussNewton.setTfunctions(tFunctions);
		// Gauss-Newton is performed starting at dex0.
		gaussNewton.compute(spectrumLine, new double[] { dex0 });

		return gaussNewton.getParameters();
	}
	
	/**
	 * Compute upper limit using given SNR line and minimum flux.
	 *
	 * @param snrSpec     snr of target star in the considered line
	 * @param sortedValDex delta metallicity values
	 * @param minValue    fluxes
	 * @return            dex metallicity offset flux minima
	 */
	protected double computeUpperLimit(final double snrSpec, final Vector<Double> sortedValDex, double[] minValue) {

		// Fluxes are sorted ascending and the dex values are reordered with the same permutation,
		// so both arrays must have the same length.
		final QuickSort sorter = new QuickSort(minValue);
		minValue = sorter.sort();
		final int[] perm = sorter.argSort();

		final double[] sortedAlpha = new double[sortedValDex.size()];
		for (int m = 0; m < sortedAlpha.length; m++) {
			sortedAlpha[m] = sortedValDex.get(perm[m]);
		}

		// If no depth difference is resolvable at this SNR, the dex value of the lowest flux is
		// kept.
		double upperLimit = sortedAlpha[0];
		final int nElems = minValue.length;
		for (int ii = 0; ii < minValue.length; ii++) {
			// At ii = 0 the difference is zero and snr is infinite, so the test never passes
			// there. With sorted fluxes [0.5, 0.8, 0.9], ii = 1 gives 1/(0.9-0.8) = 10, so an
			// snrSpec of 20 returns the dex value paired with 0.8.
			final double snr = 1 / (minValue[nElems - 1] - minValue[nElems - 1 - ii]);
			if (snrSpec > snr) {
				upperLimit = sortedAlpha[nElems - 1 - ii];
				break;
			}
		}
		return upperLimit;
	}
	
	/**
	 * Compute error on abundance.
	 *
	 * @param lines           lines
	 * @param alphaValuesVec    abundance variation
	 * @param dex0            central value
	 * @param alphaFeMin      dex lower limit abundance
	 * @param alphaFeMax      dex upper limit abundance
	 * @param input           observed spectrum
	 * @param synth           synthetic spectrum
	 * @param lambdaCenter    center wavelength
	 * @return error on alpha/Fe
	 */
	 protected double[] computeError(final Vector<ArraySpectrum> lines, final Vector<Double> alphaValuesVec, final double dex0, final double alphaFeMin, final double alphaFeMax,
			final ArraySpectrum input, final ArraySpectrum synth, final double lambdaCenter) {

		return computeErrorForPosition(lines, alphaValuesVec, dex0, alphaFeMin, alphaFeMax, input, synth, lambdaCenter);
	}

	

	
	/**
	 * Compute error on abundance (incl. left and right side individually),
	 * using the flux at the center wavelength.
	 *
	 * @param lines           lines
	 * @param alphaValuesVec    abundance variation
	 * @param dex0            central value
	 * @param alphaFeMin      dex lower limit abundance
	 * @param alphaFeMax      dex upper limit abundance
	 * @param input           observed spectrum
	 * @param synth           synthetic spectrum
	 * @param lambdaCenter    center wavelength
	 * @return error on alpha/Fe
	 */
	public double[] computeErrorForPosition(final Vector<ArraySpectrum> lines, final Vector<Double> alphaValuesVec, final double dex0, final double alphaFeMin, final double alphaFeMax,
			final ArraySpectrum input, final ArraySpectrum synth, final double lambdaCenter) {

		errorFlagForGridLimit = "0";
		double[] fluctuations = new double[input.size()];
		double[] alphaValues  = new double[alphaValuesVec.size()];
		double[] sortedAlpha  = new double[alphaValuesVec.size()];

		// make array of alphaFe values and reverse sector (to fulfill assumptions
		// for spline interpolation )
		for (int i = 0; i < alphaValues.length; i++) {
			// Alpha values and lines are both read in reverse so that their indices stay paired.
			alphaValues[i] = alphaValuesVec.get(alphaValues.length - 1 - i);
		}

		double[] f = new double[lines.size()];
		for (int i = 0; i < f.length; i++) {
			try {
				f[i] = lines.get(f.length - 1 - i).getFlux(lambdaCenter);
			} catch (OutOfWavelengthDomainException ex) {
				// A NaN flux marks a line that does not cover lambdaCenter.
				f[i] = Double.NaN;
			}

		}

		// sort flux and alpha values
		final QuickSort sorter = new QuickSort(f);
		// The spline needs strictly increasing abscissae. Equal fluxes raise
		// NonMonotonicSequenceException, and fewer than three points raise
		// NumberIsTooSmallException, so either case returns NaN errors.
		f = sorter.sort();
		final int[] perm = sorter.argSort();
		for (int m = 0; m < sortedAlpha.length; m++) {
			sortedAlpha[m] = alphaValues[perm[m]];
		}

		// interpolation
		// find interpolation for assumption f(alpha+std) and f(alpha-std)

		// find value for synthetic spectrum at center wavelength

		double fSynth;
		try {
			fSynth = synth.getFlux(lambdaCenter);
		} catch (OutOfWavelengthDomainException ex) {
			fSynth = Double.NaN;
		}

		// find std:
		for (int i = 0; i < fluctuations.length; i++) {
			// The synthetic flux array must have at least as many points as the input.
			fluctuations[i] = input.getFlux()[i] - synth.getFlux()[i];
		}

		// This is the sample standard deviation of the residuals. A single point gives 0.
		final double std = Math.sqrt(StatUtils.variance(fluctuations));
		// interpolate
		try {
			final SplineInterpolator interpolator = new SplineInterpolator();

			final PolynomialSplineFunction function = interpolator.interpolate(f, sortedAlpha);

			double alpha1 = 0, alpha2 = 0;

			try {
				alpha1 = function.value(fSynth + std);

			} catch (OutOfRangeException ex) {
				errorFlagForGridLimit = "1";

				// Outside the interpolated flux range, the bound is clamped to the smallest alpha.
				alpha1 = StatUtils.min(sortedAlpha);
			}
			try {
				alpha2 = function.value(fSynth - std);

			} catch (OutOfRangeException ex) {
				if ("1".equals(errorFlagForGridLimit)) {
					errorFlagForGridLimit = "3";
				} else {
					errorFlagForGridLimit = "2";
				}
				alpha2 = StatUtils.max(sortedAlpha);
			}

			// The result holds the left and right error separately, each measured from dex0.
			return new double[] { Math.abs(dex0 - alpha1), Math.abs(dex0 - alpha2) };
		} catch (NonMonotonicSequenceException | NumberIsTooSmallException e) {
			LOG.fine(e.getMessage());
			return new double[] { Double.NaN, Double.NaN };
		}

	}

	/**
	 * Compute error on for the abundance.
	 * 
	 *
	 * @param lines           lines
	 * @param alphaValuesVec  abundance variation
	 * @param dex0            central value
	 * @param alphaFeMin      dex lower limit abundance
	 * @param alphaFeMax      dex upper limit abundance
	 * @param input           observed spectrum
	 * @param synth           synthetic spectrum
	 * @return error on abundance
	 */
	protected double computeError(final Vector<double[]> lines, final Vector<Double> alphaValuesVec, final double dex0, final double alphaFeMin, final double alphaFeMax,
			final double[] input, final double[] synth) {

		errorFlagForGridLimit = "0";
		double[] fluctuations = new double[input.length];
		double[] alphaValues = new double[alphaValuesVec.size()];
		double[] sortedAlpha = new double[alphaValuesVec.size()];

		// make array of alphaFe values and reverse sector (to fulfill assumptions
		// for spline interpolation )
		for (int i = 0; i < alphaValues.length; i++) {
			alphaValues[i] = alphaValuesVec.get(alphaValues.length - 1 - i);
		}

		double[] f = new double[lines.size()];
		for (int i = 0; i < f.length; i++) {
			// Each line is represented by its deepest point, the minimum flux.
			f[i] = StatUtils.min(lines.get(f.length - 1 - i));
		}

		// sort flux and alpha values
		final QuickSort sorter = new QuickSort(f);
		f = sorter.sort();
		final int[] perm = sorter.argSort();
		for (int m = 0; m < sortedAlpha.length; m++) {
			sortedAlpha[m] = alphaValues[perm[m]];
		}

		// interpolation
		// find interpolation for assumption f(alpha+std) and f(alpha-std)

		final double fSynth = StatUtils.min(synth);

		// find std:
		for (int i = 0; i < fluctuations.length; i++) {
			fluctuations[i] = input[i] - synth[i];
		}

		final double std = Math.sqrt(StatUtils.variance(fluctuations));
		// interpolate
		try {
			final SplineInterpolator interpolator = new SplineInterpolator();

			final PolynomialSplineFunction function = interpolator.interpolate(f, sortedAlpha);

			double alpha1 = 0, alpha2 = 0;

			try {
				// Only half a standard deviation is applied on each side here.
				alpha1 = function.value(fSynth + std / 2);

			} catch (OutOfRangeException ex) {
				errorFlagForGridLimit = "1";

				// Out of range clamps to the alpha paired with the highest flux.
				alpha1 = sortedAlpha[sortedAlpha.length - 1];
			}
			try {
				alpha2 = function.value(fSynth - std / 2);

			} catch (OutOfRangeException ex) {
				if ("1".equals(errorFlagForGridLimit)) {
					errorFlagForGridLimit = "3";
				} else {
					errorFlagForGridLimit = "2";
				}
				alpha2 = sortedAlpha[0];
			}

			// Only the larger of the two side errors is returned.
			return Math.max(Math.abs(dex0 - alpha1), Math.abs(dex0 - alpha2));
		} catch (NonMonotonicSequenceException | NumberIsTooSmallException ex) {
			LOG.fine(ex.getMessage());
			return Double.NaN;
		}

	}

	protected double upperLimit(int index, double[] interpolatedFlux, double[] dexValues) {
		return 0;
	}
	




}
