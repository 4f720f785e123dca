/*
 * Rescales an input spectrum so that its continuum follows that of an estimated spectrum on the
 * same pixel grid. The constructor builds the wavelength grid from the input's start and step, and
 * a pixel-wise estimated/input ratio. compute() and computeGuillaume() then select continuum
 * pixels through successive clipping passes, fit a polynomial to the estimated/input ratio on
 * those pixels, and multiply the input flux by the result. The clipping in compute() relies on
 * continuum(), an iterative clipped polynomial; both methods use fit2(), and computeGuillaume()
 * also uses meanClip(). A static counter, reset by the constructor and raised at the end of the
 * six-argument compute(), numbers the optional debug plots, which are drawn only when a display is
 * available.
 */
package gaia.matisse.util;

import gaia.matisse.exception.MatisseException;
import gaia.matisse.struct.ArraySpectrum;

import herschel.ia.gui.plot.LayerXY;
import herschel.ia.gui.plot.PlotXY;
import herschel.ia.gui.plot.SymbolShape;
import herschel.ia.numeric.Double1d;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.exception.NotStrictlyPositiveException;
import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.exception.OutOfRangeException;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.stat.StatUtils;

/**
 * Class for computation of the normalization of a spectrum and its continuum.
 */
public class Normalization {
    /**
     * Logger used only by the constructor; plot messages go to LOG instead.
     */
    private final static Logger logger = Logger.getLogger("Normalization");

    /**
     * Pixel-wise ratio estimated/input built by the constructor, with 1 at non-positive input
     * pixels; read only by computeGuillaume().
     */
    private final ArraySpectrum residu;
    /**
     * Estimated spectrum, rewrapped by the constructor into a new ArraySpectrum with the same id,
     * flux, start and step.
     */
    private ArraySpectrum estimated;
    /**
     * Input spectrum whose flux is rescaled; its id and wavelength grid are reused for every
     * returned spectrum.
     */
    private final ArraySpectrum spectrum;

    /**
     * Wavelength of each input pixel, lambdaMin + i * lambdaStep, with one entry per input pixel.
     */
    private final double[] inputWave;

    /**
     * Builds the residual between the estimated and the input spectra.
     * 
     * @param spectrum
     * @param estimated
     * @throws MatisseException
     */
    public Normalization(final ArraySpectrum spectrum, final ArraySpectrum estimated) throws MatisseException {
	// The counter is static, so all instances share it; every new instance restarts the loop
	// numbering used in plot titles and file names at 1.
	counter = 1;
	this.spectrum = spectrum;
	this.estimated = estimated;
	this.inputWave = new double[spectrum.size()];

	final double[] resFlux = new double[spectrum.size()];
	final double[] estimatedFlux = estimated.getFlux();

	// Both spectra must have the same pixel count, because the ratios and plots below pair them
	// index by index.
	if (resFlux.length != estimatedFlux.length) {
	    throw new MatisseException("input and synthetic spectra have different pixels size");
	}
	if (estimatedFlux == null) {
	    logger.fine("estimated NULL");
	    throw new MatisseException("estimated spectrum null");
	}

	// After the size check, this bound equals the input size. Example: lambdaMin 4000 and step 0.5
	// give 4000, 4000.5, 4001 and so on.
	for (int i = 0; i < estimatedFlux.length; i++) {
	    this.inputWave[i] = spectrum.getLambdaMin() + i * spectrum.getLambdaStep();
	}
	this.estimated = new ArraySpectrum(estimated.getId(), estimatedFlux, estimated.getLambdaMin(),
		estimated.getLambdaStep());
	// Pixels with zero or negative input flux get a neutral ratio of 1, so there is no division by
	// zero or by a negative flux. Otherwise the ratio is estimated / input, for example 2.0 / 4.0
	// = 0.5.
	for (int i = 0; i < spectrum.size(); i++) {
	    if (spectrum.getFlux()[i] <= 0.0) {
		resFlux[i] = 1.0;
	    } else {
		resFlux[i] = estimated.getFlux()[i] / spectrum.getFlux()[i];
	    }
	}
	this.residu = new ArraySpectrum(spectrum.getId(), resFlux, spectrum.getLambdaMin(), spectrum.getLambdaStep());
    }

    /**
     * Compute the continuum.
     * 
     * @param factor
     * @param degree
     * @param debug
     * @param isVisible
     * @param directoryPlot
     * @return the spectrum
     * @throws MatisseException
     */
    public ArraySpectrum computeGuillaume(final double factor, final int degree, final boolean debug,
	    final boolean isVisible, final String directoryPlot) throws MatisseException {
	// This normalization works in five steps. It keeps pixels whose estimated flux exceeds its
	// sigma-clipped mean (clip width 1 sigma, at most 5 passes). Among those, it drops pixels
	// whose input flux lies more than factor standard deviations below their mean. It then fits a
	// polynomial of the given degree to the ratio against wavelength at the kept pixels. Finally,
	// it multiplies the input flux by that polynomial over the whole grid.
	double clip = 1.;
	//
	// initial data
	final double[] inFlux = new double[this.spectrum.getFlux().length];
	System.arraycopy(this.spectrum.getFlux(), 0, inFlux, 0, inFlux.length);
	final double[] resFlux = new double[this.residu.getFlux().length];
	System.arraycopy(this.residu.getFlux(), 0, resFlux, 0, resFlux.length);
	final double[] esFlux = new double[this.estimated.getFlux().length];
	System.arraycopy(this.estimated.getFlux(), 0, esFlux, 0, esFlux.length);
	final double[] inWave = new double[this.inputWave.length];
	System.arraycopy(this.inputWave, 0, inWave, 0, inWave.length);

	// The rows of r0 are copies: 0 holds the ratio, 1 the input flux, 2 the estimated flux and 3
	// the wavelength. Every selection below indexes all four rows with the same pixel index.
	final double[][] r0 = { resFlux, inFlux, esFlux, inWave };

	//
	// selection on estimated to keep only continuum points
	final double[] stats = meanClip(5, clip, r0[2]);
	// Only the clipped mean is used here; the clipped standard deviation in stats[1] is ignored.
	double mean = stats[0];

	final Vector<Integer> index = new Vector<>();

	// The comparison is strict, so pixels equal to the mean are dropped. A NaN mean, which occurs
	// when meanClip clipped every value away, selects nothing.
	for (int i = 0; i < r0[2].length; i++) {
	    if (r0[2][i] > mean) {
		index.add(i);
	    }
	}
	final double[] rfit = new double[index.size()];
	final double[] lfit = new double[index.size()];
	final double[] sfit = new double[index.size()];
	final double[] recfit = new double[index.size()];

	// Gather the four rows at the selected pixels into parallel arrays, so that rfit[k], sfit[k],
	// recfit[k] and lfit[k] describe the same pixel.
	for (int i = 0; i < index.size(); i++) {
	    rfit[i] = r0[0][index.get(i)];
	    sfit[i] = r0[1][index.get(i)];
	    recfit[i] = r0[2][index.get(i)];
	    lfit[i] = r0[3][index.get(i)];

	}

	// Debug plot of the first selection: the selected points are drawn as diamonds over the full
	// estimated, input and ratio curves. When isVisible is false, the plot is saved as
	// <id>_synth_spec_continuum.png in directoryPlot. File.mkdir creates only the last path
	// element, so the parent of directoryPlot must exist. A failed write is logged and the
	// computation goes on.
	if (debug) {

	    final LayerXY l1 = new LayerXY(new Double1d(lfit), new Double1d(recfit));

	    l1.setSymbolShape(SymbolShape.DIAMOND);
	    l1.setLine(0);
	    l1.setSymbolSize(10);

	    final LayerXY l2 = new LayerXY(new Double1d(r0[3]), new Double1d(r0[2]));
	    l2.setName("estimated");

	    final LayerXY l3 = new LayerXY(new Double1d(r0[3]), new Double1d(r0[1]));
	    l3.setName("input");

	    final LayerXY l4 = new LayerXY(new Double1d(lfit), new Double1d(sfit));
	    l4.setSymbolShape(SymbolShape.DIAMOND);
	    l4.setLine(0);
	    l4.setSymbolSize(10);

	    final LayerXY l5 = new LayerXY(new Double1d(r0[3]), new Double1d(r0[0]));
	    l5.setName("residu");
	    if (!GraphicsEnvironment.isHeadless()) {
		final PlotXY p = new PlotXY();

		p.setVisible(isVisible);
		p.addLayer(l1);
		p.addLayer(l2);
		p.addLayer(l3);
		p.setTitleText("synth spec continuum\nmean : " + mean);
		p.addLayer(l4);
		p.addLayer(l5);
		if (!isVisible) {
		    try {
			String name = this.spectrum.getId() + "_synth_spec_continuum.png";
			File f = new File(directoryPlot);
			// Create the output directory if it doesn't exist
			if (!f.exists() && !f.mkdir()) {
			    throw new IOException("can not create directory for plots");
			}

			f = new File(f, name);
			name = f.getAbsolutePath();
			p.saveAsPNG(name);
		    } catch (final IOException e) {
			LOG.info("can not write plot " + Integer.toString(this.spectrum.getId()));
		    } finally {
			p.close();
		    }
		}
	    } else {
		LOG.warning("no X11 display");
	    }
	}

	// new sigma clipping on data
	mean = StatUtils.mean(sfit);
	// Subtracting the mean leaves the sample variance unchanged, so std is the standard deviation
	// of the selected input fluxes.
	final double[] centeredMean = new double[sfit.length];
	for (int i = 0; i < centeredMean.length; i++) {
	    centeredMean[i] = sfit[i] - mean;
	}
	final double std = Math.sqrt(StatUtils.variance(centeredMean));

	final Vector<Integer> index2 = new Vector<>();

	// This is only a lower cut: input fluxes below mean - factor * std are dropped. Example: mean
	// 100, std 10 and factor 2 keep fluxes above 80.
	for (int i = 0; i < sfit.length; i++) {
	    if (sfit[i] > (mean - factor * std)) {
		index2.add(i);
	    }
	}
	final double[] rfit2 = new double[index2.size()];
	final double[] lfit2 = new double[index2.size()];
	final double[] sfit2 = new double[index2.size()];
	final double[] recfit2 = new double[index2.size()];

	for (int i = 0; i < index2.size(); i++) {
	    rfit2[i] = rfit[index2.get(i)];
	    sfit2[i] = sfit[index2.get(i)];
	    recfit2[i] = recfit[index2.get(i)];
	    lfit2[i] = lfit[index2.get(i)];
	}

	//
	// final fit
	final double[] normalized = new double[r0[1].length];
	double[] finalRes = null;
	final double[] fit = new double[normalized.length];

	// fit2 fits the ratio against wavelength at the kept pixels and evaluates the polynomial on
	// the whole grid, so finalRes has one value per pixel. If the fitter throws
	// NotStrictlyPositiveException, the input flux is returned unchanged and fit stays all zeros.
	try {
	    finalRes = fit2(lfit2, rfit2, inWave, degree);
	    for (int i = 0; i < finalRes.length; i++) {
		normalized[i] = r0[1][i] * finalRes[i];
		fit[i] = 1. / finalRes[i];
	    }
	} catch (final NotStrictlyPositiveException e) {
	    // can not normalized
	    System.arraycopy(r0[1], 0, normalized, 0, r0[1].length);
	}
	// Second debug plot, saved as <id>_complete_synth_spec_continuum.png when not visible. The
	// ratio fit layer is added only when the fit succeeded. The mean and k*std in the title are
	// those of the input-flux cut.
	if (debug) {
	    if (!GraphicsEnvironment.isHeadless()) {

		final PlotXY pp = new PlotXY();
		pp.setVisible(isVisible);

		final LayerXY l0 = new LayerXY(new Double1d(lfit2), new Double1d(sfit2));
		l0.setSymbolShape(SymbolShape.CIRCLE);
		l0.setLine(0);
		l0.setSymbolSize(10);
		l0.setInLegend(true);
		l0.setName("selected");

		final LayerXY l1 = new LayerXY(new Double1d(lfit2), new Double1d(recfit2));
		l1.setSymbolShape(SymbolShape.DIAMOND);
		l1.setLine(0);
		l1.setSymbolSize(10);

		final LayerXY l2 = new LayerXY(new Double1d(r0[3]), new Double1d(r0[2]));
		l2.setName("estimated");

		final LayerXY l3 = new LayerXY(new Double1d(r0[3]), new Double1d(r0[1]));

		final LayerXY l4 = new LayerXY(new Double1d(r0[3]), new Double1d(fit));

		final LayerXY l5 = new LayerXY(new Double1d(r0[3]), new Double1d(fit));

		l3.setName("input");
		l4.setName("slope");

		if (finalRes != null) {
		    final LayerXY l6 = new LayerXY(new Double1d(r0[3]), new Double1d(finalRes));
		    l6.setName("final residu");
		    pp.addLayer(l6);
		}
		l5.setName("norm");

		l3.setName("input");
		pp.addLayer(l0);
		pp.addLayer(l1);
		pp.addLayer(l2);
		pp.addLayer(l3);
		pp.addLayer(l4);
		pp.addLayer(l5);
		final double facStd = factor * std;
		pp.setTitleText(
			"final : keep cont subsamples where input > mean- k*std \nmean = " + mean + "\nk*std = " + facStd);

		if (!isVisible) {
		    try {
			String name = this.spectrum.getId() + "_complete_synth_spec_continuum.png";
			File f = new File(directoryPlot);
			// Create the output directory if it doesn't exist
			if (!f.exists() && !f.mkdir()) {
			    throw new IOException("can not create directory for plots");
			}

			f = new File(f, name);
			name = f.getAbsolutePath();
			pp.saveAsPNG(name);
		    } catch (final IOException e) {
			LOG.info("can not write plot " + Integer.toString(this.spectrum.getId()));
		    } finally {
			pp.close();
		    }
		}
	    } else {
		LOG.warning("no X11 display");
	    }
	}
	// The result keeps the input's id and wavelength grid.
	return new ArraySpectrum(this.spectrum.getId(), normalized, this.spectrum.getLambdaMin(),
		this.spectrum.getLambdaStep());
    }

    /**
     * Compute a new mean taking into account for a sigma clipping.
     * 
     * @param maxIter
     * @param clip
     * @param function
     * @return the mean and the sigma.
     */
    private double[] meanClip(final int maxIter, final double clip, final double[] function) {
	// Iterative sigma clipping around the median. Each pass takes the median, mean and sample
	// standard deviation of the remaining values and keeps those within clip * sigma of the
	// median. Passes stop after maxIter, or when the kept count changes by less than 2% of the
	// previous count. The start values c1 = 1 and c2 = 0 make the first pass always run when
	// maxIter > 0. The method returns the mean and standard deviation of the survivors, both NaN
	// if none remain.
	int iter = 0;
	double sig = 0;

	double[] fun = new double[function.length];
	System.arraycopy(function, 0, fun, 0, fun.length);

	double mean = 0;
	double medVal = 0;

	double convergeNum = 0.02;
	int lastCt;
	double c1 = 1.;
	double c2 = 0.;
	int ct = fun.length;

	// iterate until the number of kept points changes by less than 2%
	while (c1 >= c2 && iter < maxIter) {
	    lastCt = ct;
	    medVal = StatUtils.percentile(fun, 50.);

	    mean = StatUtils.mean(fun);

	    final double[] centered = new double[fun.length];
	    for (int j = 0; j < centered.length; j++) {
		centered[j] = fun[j] - mean;
	    }

	    double reverse = StatUtils.variance(centered);
	    sig = Math.sqrt(reverse);
	    convergeNum = 0.02;
	    {
		final Vector<Integer> index = new Vector<>();
		for (int i = 0; i < fun.length; i++) {
		    // The comparison is strict. With sig 0 (all values equal, or a single value) no value
		    // passes, and later passes see an empty array.
		    if (Math.abs(fun[i] - medVal) < clip * sig) {
			index.addElement(i);
		    }
		}
		ct = index.size();
		final double[] fun2 = new double[index.size()];
		for (int i = 0; i < fun2.length; i++) {
		    fun2[i] = fun[index.get(i)];
		}
		fun = new double[fun2.length];
		System.arraycopy(fun2, 0, fun, 0, fun2.length);
		// Example: if 97 of 100 values survive, c1 = 3 and c2 = 2, so another pass runs. With 99
		// survivors, c1 = 1 < 2 and the loop ends.
		c1 = Math.abs(ct - lastCt);
		c2 = convergeNum * lastCt;
	    }
	    iter++;
	}

	// The statistics are recomputed on the final survivors, so the returned values match the kept
	// set rather than the last pass's input.
	mean = StatUtils.mean(fun);
	final double[] centered = new double[fun.length];
	for (int j = 0; j < centered.length; j++) {
	    centered[j] = fun[j] - mean;
	}
	final double std = Math.sqrt(StatUtils.variance(centered));

	return new double[] { mean, std };
    }

    /**
     * compute the continuum.
     * 
     * @return the spectrum
     * @throws MatisseException
     */
    public ArraySpectrum compute() throws MatisseException {
	// Defaults: continuum polynomial degree 5, ratio fit degree 4, final clip factor 0.25, no
	// plots.
	return compute(5, 4, 0.25, false, false, null);
    }

    /**
     * @param debug
     * @param isVisible
     * @param directoryPlot
     * @return the spectrum
     * @throws MatisseException
     */
    public ArraySpectrum compute(final boolean debug, final boolean isVisible, final String directoryPlot)
	    throws MatisseException {
	// Same defaults as compute(), with the caller's plot settings.
	return compute(5, 4, 0.25, debug, isVisible, directoryPlot);
    }

    /**
     * Loop number shown in debug plot titles and file names. It is shared by all instances, reset
     * by each constructor and raised by each completed six-argument compute().
     */
    private static int counter;

    /**
     * @param continuumFitDegree
     * @param residuFitDegree
     * @param clip3da
     * @param debug
     * @param isVisible
     * @param directoryPlot
     * @return the spectrum
     * @throws MatisseException
     */
    public ArraySpectrum compute(final int continuumFitDegree, final int residuFitDegree, final double clip3da,
	    final boolean debug, final boolean isVisible, final String directoryPlot) throws MatisseException {
	// Four selection steps narrow down the pixels used to fit the estimated/input ratio. Step 1
	// keeps a clipped-continuum band on the ratio; step 2 keeps a narrower band on the survivors;
	// step 3 applies a lower cut on input flux scaled by the ratio's relative noise; step 4
	// applies a lower cut on estimated flux scaled by clip3da. Each step builds parallel arrays
	// (ratio, input, wavelength, estimated) from the surviving positions, so index k refers to the
	// same pixel in all of them.
	double resid_cont1[], lam_nonzero[], cut_rec1[], cut_wave1[], cut_obj1[], nfrc, sigobs, resid_cont3a[],
		resid_cont2[];
	double cut_obj3a[], cut_wave3a[], cut_rec3a[];
	double[] res_fit2, con_obj2, res_fit1, resid_cont, spec_nonzero, cut_obj2, cut_wave2, cut_rec2, cut_rescon,
		fintconfitwave, cut_resfit, spec_interp, lamint_slice, respec_slice, finconfitwave, objfluxnormscale,
		con_rec3a;
	double sres1, sres1c, mres1c2, sres1c2;
	double clip1u, clip1d, clip2u, clip2d, clip3d;

	// construction de variables utiles pour les
	// calcules, a fenetre
	// d'ajustement, pics d'emission et points
	// caracteristiques pour la renormalization.
	// calcule les continu
	respec_slice = new double[this.estimated.getFlux().length];
	lamint_slice = new double[this.inputWave.length];
	spec_interp = new double[this.spectrum.getFlux().length];

	System.arraycopy(this.estimated.getFlux(), 0, respec_slice, 0, respec_slice.length);
	System.arraycopy(this.inputWave, 0, lamint_slice, 0, lamint_slice.length);
	System.arraycopy(this.spectrum.getFlux(), 0, spec_interp, 0, spec_interp.length);
	// sauvegarde spectre non nul
	final Vector<Double> nonZeroVec = new Vector<>();
	final Vector<Double> nonZeroLam = new Vector<>();
	// Pixels with strictly positive input flux become spline knots. Zero or negative pixels are
	// filled by interpolation below.
	for (int i = 0; i < spec_interp.length; i++) {
	    if (spec_interp[i] > 0) {
		nonZeroVec.addElement(spec_interp[i]);
		nonZeroLam.addElement(lamint_slice[i]);
	    }
	}
	if (spec_interp[0] <= 0) {
	    // if signal =0 at 1st pixel Interpolation
	    // is lost, so all zeros and zeros at
	    // edges is the plan... may be also fill
	    // zero with where_mask_zeroedge
	    // from continuum
	    nonZeroLam.insertElementAt(lamint_slice[0], 0);
	    nonZeroVec.insertElementAt(1., 0);
	}
	// The last wavelength is anchored with flux 1 in the same way when its flux is not positive.
	// With both ends covered, the spline domain spans the whole grid. Example: fluxes 0, 2, 3, 0,
	// 5 at wavelengths 10 to 14 give knots (10,1), (11,2), (12,3), (14,5), and pixel 13 is
	// interpolated.
	if (spec_interp[lamint_slice.length - 1] <= 0) {
	    nonZeroLam.addElement(lamint_slice[lamint_slice.length - 1]);
	    nonZeroVec.addElement(1.);
	}
	lam_nonzero = new double[nonZeroLam.size()];
	spec_nonzero = new double[nonZeroLam.size()];
	for (int i = 0; i < lam_nonzero.length; i++) {
	    lam_nonzero[i] = nonZeroLam.get(i);
	    spec_nonzero[i] = nonZeroVec.get(i);
	}
	// Spline interpolation over the non zero pixels
	final SplineInterpolator interpolator0 = new SplineInterpolator();
	// SplineInterpolator needs at least three knots. Fewer raise NumberIsTooSmallException, which
	// is reported as MatisseException.
	try {
	    final PolynomialSplineFunction function0 = interpolator0.interpolate(lam_nonzero, spec_nonzero);
	    for (int i = 0; i < lamint_slice.length; i++) {
		spec_interp[i] = function0.value(lamint_slice[i]);
	    }
	} catch (final NumberIsTooSmallException e) {
	    throw new MatisseException(e.getMessage());
	}
	// calcule calibration continuum
	resid_cont = new double[respec_slice.length];
	// The ratio uses the gap-filled input, so pixels that were zero in the input take the
	// interpolated flux as denominator.
	for (int i = 0; i < resid_cont.length; i++) {
	    resid_cont[i] = respec_slice[i] / spec_interp[i];
	}

	// Get rid of emission lines
	// parameters: clipping from the bottom in sigma and clipping from the
	// top in sigma (emission lines)
	res_fit1 = continuum(continuumFitDegree, 10, 0.5, 5, resid_cont);
	StatUtils.mean(resid_cont);
	sres1 = Math.sqrt(StatUtils.variance(resid_cont));

	clip1u = 5;
	clip1d = 3;
	final Vector<Integer> ires1cutvec = new Vector<>();
	for (int i = 0; i < resid_cont.length; i++) {
	    // Keep pixels whose ratio lies strictly within (fit - 3 * sres1, fit + 5 * sres1).
	    // Example: fit 1.0 and sres1 0.02 keep ratios in (0.94, 1.10).
	    if ((resid_cont[i] > res_fit1[i] - clip1d * sres1) && (resid_cont[i] < res_fit1[i] + clip1u * sres1)) {
		ires1cutvec.addElement(i);
	    }
	}

	// vectorisation
	// Changement de variable
	resid_cont1 = new double[ires1cutvec.size()];
	cut_obj1 = new double[ires1cutvec.size()];
	cut_wave1 = new double[ires1cutvec.size()];
	cut_rec1 = new double[ires1cutvec.size()];

	// Build the parallel step-1 arrays. index is the original pixel, so ratio, gap-filled input,
	// wavelength and estimated flux stay aligned.
	for (int i = 0; i < resid_cont1.length; i++) {
	    final int index = ires1cutvec.get(i);
	    resid_cont1[i] = resid_cont[index];
	    cut_obj1[i] = spec_interp[index];
	    cut_wave1[i] = lamint_slice[index];
	    cut_rec1[i] = respec_slice[index];
	}

	// Debug plot of the step-1 selection, saved as <id>_synth_spec_continuum_loop<counter>.png
	// when not visible. Any exception while saving is caught and logged.
	if (debug) {
	    if (!GraphicsEnvironment.isHeadless()) {
		final LayerXY l1 = new LayerXY(new Double1d(cut_wave1), new Double1d(cut_rec1));

		l1.setSymbolShape(SymbolShape.DIAMOND);
		l1.setLine(0);
		l1.setSymbolSize(10);

		final LayerXY l2 = new LayerXY(new Double1d(this.inputWave), new Double1d(this.estimated.getFlux()));
		l2.setName("estimated");

		final LayerXY l3 = new LayerXY(new Double1d(this.inputWave), new Double1d(this.spectrum.getFlux()));
		l3.setName("input");

		final LayerXY l4 = new LayerXY(new Double1d(cut_wave1), new Double1d(cut_obj1));
		l4.setSymbolShape(SymbolShape.DIAMOND);
		l4.setLine(0);
		l4.setSymbolSize(10);
		final PlotXY p = new PlotXY();
		p.setVisible(isVisible);
		p.addLayer(l1);
		p.addLayer(l2);
		p.addLayer(l3);
		p.setTitleText("loop " + counter + " : synth spec continuum selected  - step 1");
		p.addLayer(l4);
		p.setLegendVisible(true);
		if (!isVisible) {
		    try {
			String name = this.spectrum.getId() + "_synth_spec_continuum_loop" + counter + ".png";
			File f = new File(directoryPlot);
			// Create the output directory if it doesn't exist
			if (!f.exists() && !f.mkdir()) {
			    throw new IOException("can not create directory for plots");
			}

			f = new File(f, name);
			name = f.getAbsolutePath();
			p.saveAsPNG(name);
		    } catch (final Exception e) {
			LOG.info("can not write plot " + Integer.toString(this.spectrum.getId()));
		    } finally {
			p.close();
		    }
		}
	    } else {
		LOG.warning("no X11 display");
	    }
	}

	StatUtils.mean(resid_cont1);
	sres1c = Math.sqrt(StatUtils.variance(resid_cont1));
	// Step 2: refit on the survivors, now indexed by position in the shortened array rather than
	// by original pixel. Keep values within ±2 sres1c of that fit, where sres1c is the standard
	// deviation of the step-1 ratios.
	res_fit2 = continuum(continuumFitDegree, 10, 1., 2, resid_cont1);
	clip2u = 2;
	clip2d = 2;

	final Vector<Integer> ires1cut2vec = new Vector<>();
	for (int i = 0; i < resid_cont1.length; i++) {
	    if ((resid_cont1[i] > res_fit2[i] - clip2d * sres1c) && (resid_cont1[i] < res_fit2[i] + clip2u * sres1c)) {
		ires1cut2vec.addElement(i);
	    }
	}

	// vectorization
	// Changement de variable

	resid_cont2 = new double[ires1cut2vec.size()];
	cut_obj2 = new double[ires1cut2vec.size()];
	cut_wave2 = new double[ires1cut2vec.size()];
	cut_rec2 = new double[ires1cut2vec.size()];
	// Indices here point into the step-1 arrays, not into the full grid.
	for (int i = 0; i < resid_cont2.length; i++) {
	    final int index = ires1cut2vec.get(i);
	    resid_cont2[i] = resid_cont1[index];
	    cut_obj2[i] = cut_obj1[index];
	    cut_wave2[i] = cut_wave1[index];
	    cut_rec2[i] = cut_rec1[index];
	}

	// Debug plot of the step-2 selection, saved as
	// <id>_residu_spec_continuum_step2_loop<counter>.png when not visible.
	if (debug) {
	    if (!GraphicsEnvironment.isHeadless()) {
		final LayerXY l1 = new LayerXY(new Double1d(cut_wave2), new Double1d(cut_rec2));

		l1.setSymbolShape(SymbolShape.DIAMOND);
		l1.setLine(0);
		l1.setSymbolSize(10);
		final LayerXY l2 = new LayerXY(new Double1d(this.inputWave), new Double1d(this.estimated.getFlux()));
		l2.setName("estimated");
		l2.setInLegend(true);
		final LayerXY l3 = new LayerXY(new Double1d(this.inputWave), new Double1d(this.spectrum.getFlux()));
		l3.setName("input");
		l3.setInLegend(true);

		final LayerXY l4 = new LayerXY(new Double1d(cut_wave2), new Double1d(cut_obj2));
		l4.setSymbolShape(SymbolShape.DIAMOND);
		l4.setLine(0);
		l4.setSymbolSize(10);
		final PlotXY p = new PlotXY();
		p.setVisible(isVisible);
		p.addLayer(l1);
		p.addLayer(l2);
		p.addLayer(l3);
		p.setTitleText("loop " + counter + " residu spec continuum selected  - step 2");
		p.addLayer(l4);
		p.setLegendVisible(true);
		if (!isVisible) {
		    try {
			String name = this.spectrum.getId() + "_residu_spec_continuum_step2_loop" + counter + ".png";
			File f = new File(directoryPlot);
			// Create the output directory if it doesn't exist
			if (!f.exists() && !f.mkdir()) {
			    throw new IOException("can not create directory for plots");
			}

			f = new File(f, name);
			name = f.getAbsolutePath();
			p.saveAsPNG(name);
		    } catch (final Exception e) {
			LOG.info("can not write plot " + Integer.toString(this.spectrum.getId()));
		    } finally {
			p.close();
		    }
		}
	    } else {
		LOG.warning("no X11 display");
	    }
	}

	// Mean and standard deviation of the step-2 ratios; their quotient scales the flux cut of step
	// 3.
	mres1c2 = StatUtils.mean(resid_cont2);
	sres1c2 = Math.sqrt(StatUtils.variance(resid_cont2));
	// Suppression des zones de bruits forts

	nfrc = sres1c2 / mres1c2;
	// noise/signal ratio
	sigobs = nfrc * StatUtils.max(cut_obj2);
	// modifier la valeur de clip peut permettre de
	// traiter les emissions
	// spectrales.
	con_obj2 = continuum(5, 10, 1., 5, cut_obj2);
	// Step 3: sigobs = (std / mean of the step-2 ratios) * the largest step-2 input flux. con_obj2
	// is a degree-5 clipped continuum of the input flux, whatever continuumFitDegree is. Only a
	// lower cut applies. Example: ratio mean 1.0, std 0.05 and max flux 200 give sigobs 10, so
	// points more than 2 below the continuum are dropped.
	clip3d = 0.2;
	final Vector<Integer> iconobsvec = new Vector<>();
	for (int i = 0; i < cut_obj2.length; i++) {
	    if (cut_obj2[i] > con_obj2[i] - clip3d * sigobs) {
		iconobsvec.addElement(i);
	    }
	}

	// vectorization
	// Changement de variable
	resid_cont3a = new double[iconobsvec.size()];
	cut_obj3a = new double[iconobsvec.size()];
	cut_wave3a = new double[iconobsvec.size()];
	cut_rec3a = new double[iconobsvec.size()];
	for (int i = 0; i < resid_cont3a.length; i++) {
	    final int index = iconobsvec.get(i);
	    resid_cont3a[i] = resid_cont2[index];
	    cut_obj3a[i] = cut_obj2[index];
	    cut_wave3a[i] = cut_wave2[index];
	    cut_rec3a[i] = cut_rec2[index];
	}

	// Debug plot of the step-3 selection, saved as
	// <id>_residu_spec_continuum_step3_loop<counter>.png when not visible.
	if (debug) {
	    if (!GraphicsEnvironment.isHeadless()) {
		final LayerXY l1 = new LayerXY(new Double1d(cut_wave3a), new Double1d(cut_rec3a));

		l1.setSymbolShape(SymbolShape.DIAMOND);
		l1.setLine(0);
		l1.setSymbolSize(10);

		final LayerXY l2 = new LayerXY(new Double1d(this.inputWave), new Double1d(this.estimated.getFlux()));
		l2.setName("estimated");
		l2.setInLegend(true);

		final LayerXY l3 = new LayerXY(new Double1d(this.inputWave), new Double1d(this.spectrum.getFlux()));
		l3.setName("input");
		l3.setInLegend(true);

		final LayerXY l4 = new LayerXY(new Double1d(cut_wave3a), new Double1d(cut_obj3a));
		l4.setSymbolShape(SymbolShape.DIAMOND);
		l4.setLine(0);
		l4.setSymbolSize(10);
		final PlotXY p = new PlotXY();
		p.setVisible(isVisible);
		p.addLayer(l1);
		p.addLayer(l2);
		p.addLayer(l3);
		p.setTitleText("loop " + counter + " residu spec continuum selected  - step 3");
		p.addLayer(l4);
		p.setLegendVisible(true);
		if (!isVisible) {
		    try {
			String name = this.spectrum.getId() + "_residu_spec_continuum_step3_loop" + counter + ".png";
			File f = new File(directoryPlot);
			// Create the output directory if it doesn't exist
			if (!f.exists() && !f.mkdir()) {
			    throw new IOException("can not create directory for plots");
			}

			f = new File(f, name);
			name = f.getAbsolutePath();
			p.saveAsPNG(name);
		    } catch (final Exception e) {
			LOG.info("can not write plot " + Integer.toString(this.spectrum.getId()));
		    } finally {
			p.close();
		    }
		}
	    } else {
		LOG.warning("no X11 display");
	    }
	}

	// Changement de variable
	// recherche des points clairs
	final Vector<Integer> iconrec3a_ter = new Vector<>();
	// Step 4: a clipped continuum of the estimated flux (5 passes), with a lower cut clip3da *
	// sigobs below it. With clip3da 0.25 and sigobs 10, the cut lies 2.5 below the continuum.
	con_rec3a = continuum(continuumFitDegree, 5, 1., 5, cut_rec3a);

	for (int i = 0; i < cut_rec3a.length; i++) {
	    if (cut_rec3a[i] > con_rec3a[i] - clip3da * sigobs) {
		iconrec3a_ter.addElement(i);
	    }
	}

	if (iconrec3a_ter.isEmpty()) {
	    // Clipping on the continuum consumed all the points: keep every non NaN point
	    for (int i = 0; i < cut_rec3a.length; i++) {
		if (cut_rec3a[i] == cut_rec3a[i]) {
		    iconrec3a_ter.addElement(i);
		}
	    }
	}

	// vectorization
	// Changement de variable
	final double[] resid_cont3 = new double[iconrec3a_ter.size()];
	final double[] cut_obj3 = new double[iconrec3a_ter.size()];
	final double[] cut_wave3 = new double[iconrec3a_ter.size()];
	final double[] cut_rec3 = new double[iconrec3a_ter.size()];
	// The final selection indexes the step-3 arrays.
	for (int i = 0; i < resid_cont3.length; i++) {
	    final int index = iconrec3a_ter.get(i);
	    resid_cont3[i] = resid_cont3a[index];
	    cut_obj3[i] = cut_obj3a[index];
	    cut_wave3[i] = cut_wave3a[index];
	    cut_rec3[i] = cut_rec3a[index];
	}

	// Debug plot of the step-4 selection, saved as <id>_residu_spec_continuum_step4<counter>.png
	// when not visible; the title shows clip3da.
	if (debug) {
	    if (!GraphicsEnvironment.isHeadless()) {
		final LayerXY l1 = new LayerXY(new Double1d(cut_wave3), new Double1d(cut_rec3));

		l1.setSymbolShape(SymbolShape.DIAMOND);
		l1.setLine(0);
		l1.setSymbolSize(10);

		final LayerXY l2 = new LayerXY(new Double1d(this.inputWave), new Double1d(this.estimated.getFlux()));
		l2.setName("estimated");
		l2.setInLegend(true);

		final LayerXY l3 = new LayerXY(new Double1d(this.inputWave), new Double1d(this.spectrum.getFlux()));
		l3.setName("input");
		l3.setInLegend(true);

		final LayerXY l4 = new LayerXY(new Double1d(cut_wave3), new Double1d(cut_obj3));
		l4.setSymbolShape(SymbolShape.DIAMOND);
		l4.setLine(0);
		l4.setSymbolSize(10);

		final PlotXY p = new PlotXY();
		p.setVisible(isVisible);
		p.addLayer(l1);
		p.addLayer(l2);
		p.addLayer(l3);
		p.setTitleText("loop " + counter + " residu spec continuum selected  - step 4\nclipping factor : "
			+ clip3da);
		p.addLayer(l4);
		p.setLegendVisible(true);
		if (!isVisible) {
		    try {
			String name = this.spectrum.getId() + "_residu_spec_continuum_step4" + counter + ".png";
			File f = new File(directoryPlot);
			// Create the output directory if it doesn't exist
			if (!f.exists() && !f.mkdir()) {
			    throw new IOException("can not create directory for plots");
			}

			f = new File(f, name);
			name = f.getAbsolutePath();
			p.saveAsPNG(name);
		    } catch (final Exception e) {
			LOG.info("can not write plot " + Integer.toString(this.spectrum.getId()));
		    } finally {
			p.close();
		    }
		}
	    } else {
		LOG.warning("no X11 display");
	    }
	}

	//
	// Refine object normalization
	cut_rescon = new double[cut_rec3.length];
	// Ratio at the kept pixels, with a neutral 1 where the input is zero. Otherwise it equals the
	// values in resid_cont3, since both are estimated over gap-filled input.
	for (int i = 0; i < cut_rescon.length; i++) {
	    if (cut_obj3[i] == 0) {
		cut_rescon[i] = 1.;
	    } else {
		cut_rescon[i] = cut_rec3[i] / cut_obj3[i];
	    }
	}

	// Adding edges values to not extrapolate when interpolate
	fintconfitwave = new double[cut_wave3.length];
	System.arraycopy(cut_wave3, 0, fintconfitwave, 0, cut_wave3.length);

	final Vector<Double> cut_resfitVec = new Vector<>();
	final Vector<Double> fintconfitwaveVec = new Vector<>();
	final Vector<Double> cut_input = new Vector<>();

	// Vectors let the edge anchors be prepended or appended before conversion back to arrays.
	for (int i = 0; i < cut_wave3.length; i++) {
	    cut_resfitVec.addElement(cut_rescon[i]);
	    cut_input.addElement(cut_obj3[i]);
	    fintconfitwaveVec.addElement(fintconfitwave[i]);
	}
	// If the kept wavelengths stop short of the grid's first or last wavelength, an anchor is
	// added there with the full-grid ratio at that end (resid_cont[0] or its last value), so the
	// spline later spans the whole grid. cut_input receives the nearest kept input flux at each
	// added anchor; it is used only for plotting.
	if (cut_wave3[0] > StatUtils.min(this.inputWave)) {
	    if (cut_wave3[cut_wave3.length - 1] < StatUtils.max(this.inputWave)) {
		// add spectra edges values to interpolate on the
		// same wave range
		cut_resfitVec.add(0, resid_cont[0]);
		cut_resfitVec.addElement(resid_cont[resid_cont.length - 1]);
		cut_input.add(0, cut_obj3[0]);
		cut_input.addElement(cut_obj3[cut_obj3.length - 1]);
		fintconfitwaveVec.add(0, StatUtils.min(this.inputWave));
		fintconfitwaveVec.addElement(StatUtils.max(this.inputWave));
	    } else {
		cut_resfitVec.add(0, resid_cont[0]);
		cut_input.add(0, cut_obj3[0]);
		fintconfitwaveVec.add(0, StatUtils.min(this.inputWave));
	    }
	} else {
	    if (cut_wave3[cut_wave3.length - 1] < StatUtils.max(this.inputWave)) {
		cut_resfitVec.addElement(resid_cont[resid_cont.length - 1]);
		cut_input.addElement(cut_obj3[cut_obj3.length - 1]);
		fintconfitwaveVec.addElement(StatUtils.max(this.inputWave));
	    }
	}
	cut_resfit = new double[cut_resfitVec.size()];
	final double[] cut_in = new double[cut_input.size()];
	fintconfitwave = new double[cut_resfitVec.size()];
	// All three vectors have the same length, because each anchor was added to all of them.
	for (int i = 0; i < cut_resfit.length; i++) {
	    cut_resfit[i] = cut_resfitVec.get(i);
	    cut_in[i] = cut_input.get(i);
	    fintconfitwave[i] = fintconfitwaveVec.get(i);

	}
	finconfitwave = fintconfitwave;

	try {
	    // Replace the ratios at the knots by a polynomial of degree residuFitDegree in wavelength,
	    // evaluated at the same knots. The spline below then interpolates these smoothed values
	    // instead of the raw ratios.
	    cut_resfit = fit2(finconfitwave, cut_resfit, residuFitDegree);
	} catch (final NotStrictlyPositiveException e) {
	    throw new MatisseException("not enough selected points to perform a fit");
	}

	objfluxnormscale = new double[lamint_slice.length];
	final SplineInterpolator interpolator = new SplineInterpolator();
	double[] resfit_full = new double[lamint_slice.length];
	try {
	    // The spline through the smoothed knots gives the ratio at every grid pixel. Fewer than
	    // three knots raise NumberIsTooSmallException, which is reported as MatisseException.
	    final PolynomialSplineFunction function = interpolator.interpolate(finconfitwave, cut_resfit);
	    for (int i = 0; i < resfit_full.length; i++) {
		try {
		    resfit_full[i] = function.value(lamint_slice[i]);
		} catch (final OutOfRangeException ex) {
		    // outside the fitting range, keep the residual itself
		    resfit_full[i] = resid_cont[i];
		}
	    }
	    // Final flux is the gap-filled input times the fitted ratio. Example: input 50 with ratio
	    // 1.2 gives 60.
	    for (int i = 0; i < resfit_full.length; i++) {
		objfluxnormscale[i] = spec_interp[i] * resfit_full[i];

	    }
	} catch (final NumberIsTooSmallException e) {
	    throw new MatisseException("can not interpolate", e);
	}

	// Two debug plots: p shows the knots and the fitted ratio, while q shows the normalized,
	// estimated, input and selected fluxes. Only q is saved, as
	// <id>_final_input_normalized_loop<counter>.png, and both are closed afterwards.
	if (debug) {
	    if (!GraphicsEnvironment.isHeadless()) {

		final LayerXY l1 = new LayerXY(new Double1d(finconfitwave), new Double1d(cut_resfit));

		l1.setSymbolShape(SymbolShape.DIAMOND);
		l1.setLine(0);
		l1.setSymbolSize(10);
		l1.setName("residu");
		l1.setInLegend(true);
		final LayerXY l2 = new LayerXY(new Double1d(lamint_slice), new Double1d(resfit_full));
		l2.setName("fitted residu");
		l2.setInLegend(true);
		final LayerXY l3 = new LayerXY(new Double1d(lamint_slice), new Double1d(objfluxnormscale));
		l3.setName("normalized");
		l3.setInLegend(true);
		final LayerXY l4 = new LayerXY(new Double1d(this.inputWave), new Double1d(this.estimated.getFlux()));
		l4.setName("estimated");
		l4.setInLegend(true);
		final LayerXY l5 = new LayerXY(new Double1d(this.inputWave), new Double1d(this.spectrum.getFlux()));
		l5.setName("input");
		l5.setInLegend(true);

		final LayerXY l6 = new LayerXY(new Double1d(finconfitwave), new Double1d(cut_in));
		l6.setName("selected norm");
		l6.setInLegend(true);
		l6.setSymbolShape(SymbolShape.DIAMOND);
		l6.setLine(0);
		l6.setSymbolSize(10);
		final PlotXY p = new PlotXY();
		p.setVisible(isVisible);
		p.setTitleText("fit on residu - order :" + residuFitDegree);
		p.setLegendVisible(true);
		p.addLayer(l1);
		p.addLayer(l2);

		final PlotXY q = new PlotXY();
		q.setVisible(isVisible);
		q.setLegendVisible(true);
		q.addLayer(l3);

		p.setTitleText("loop " + counter + " final : residu + fit");
		q.addLayer(l4);
		q.addLayer(l5);
		q.addLayer(l6);
		q.setTitleText("loop " + counter + " final : input- normalized - estimated");
		if (!isVisible) {
		    try {
			String name = this.spectrum.getId() + "_final_input_normalized_loop" + counter + ".png";
			File f = new File(directoryPlot);
			// Create the output directory if it doesn't exist
			if (!f.exists() && !f.mkdir()) {
			    throw new IOException("can not create directory for plots");
			}

			f = new File(f, name);
			name = f.getAbsolutePath();
			q.saveAsPNG(name);
		    } catch (final Exception e) {
			LOG.info("can not write plot " + Integer.toString(this.spectrum.getId()));
		    } finally {
			p.close();
			q.close();
		    }
		}
	    } else {
		LOG.warning("no X11 display");
	    }
	}

	// Raised only when the computation completes; an exception thrown earlier leaves the loop
	// number unchanged.
	counter++;
	// The result keeps the input's id and wavelength grid.
	return new ArraySpectrum(this.spectrum.getId(), objfluxnormscale, this.spectrum.getLambdaMin(),
		this.spectrum.getLambdaStep());
    }

    /**
     * calcule and return continuum of the spectrum.
     * 
     * @param order
     * @param nIter
     * @param lowRes
     * @param highRes
     * @param flux
     * @return the continuum
     * @throws NotStrictlyPositiveException
     */
    private double[] continuum(int order, int nIter, double lowRes, double highRes, double[] flux)
	    throws NotStrictlyPositiveException {
	// Iterative clipped polynomial. Here x is the position 0..n-1 in flux, not a wavelength. Each
	// of the nIter passes fits a polynomial of the given order to the current y and takes sigma as
	// the square root of the summed squared residuals over n - order - 1. Values below fit -
	// lowRes * sigma or above fit + highRes * sigma are replaced by the fit. Example with lowRes
	// 0.5 and highRes 5: a point 0.6 sigma below is replaced, one 4 sigma above is kept.
	double[] x;
	double[] y;
	y = new double[flux.length];
	// y is a copy, so the caller's array is left unchanged.
	System.arraycopy(flux, 0, y, 0, flux.length);

	x = new double[y.length];

	for (int i = 0; i < y.length; i++) {
	    x[i] = i;
	}

	for (int iter = 0; iter < nIter; iter++) {
	    double[] yfit = fit2(x, y, order);
	    final double[] diff = new double[yfit.length];
	    double sigma = 0;
	    for (int i = 0; i < diff.length; i++) {
		sigma += Math.pow(yfit[i] - y[i], 2) / (x.length - order - 1);
	    }
	    sigma = Math.sqrt(sigma);

	    // replace the points outside the clipping band by the fit
	    for (int i = 0; i < y.length; i++) {
		if (y[i] < yfit[i] - lowRes * sigma || y[i] > yfit[i] + highRes * sigma) {
		    y[i] = yfit[i];
		}
	    }
	}

	// The returned array is the clipped data after the last pass, not the last fit. Callers
	// compare their original values against it.
	return y;
    }

    /**
     * Fit function
     * 
     * @param x
     * @param y
     * @param order
     * @return result of the fit
     */
    private double[] fit2(double[] x, double[] y, int order) {
	// Unweighted least-squares polynomial fit (weight 1 for each point), evaluated back at the
	// input abscissas. The coefficient array starts with the constant term, so res = sum of
	// coeff[j] * x^j. Example: coeff {1, 2} at x = 3 gives 7. Math.pow(0, 0) is 1, so the constant
	// term also counts at x = 0.
	final PolynomialCurveFitter fitter = PolynomialCurveFitter.create(order);
	final Vector<WeightedObservedPoint> vec = new Vector<>();
	for (int i = 0; i < x.length; i++) {
	    vec.addElement(new WeightedObservedPoint(1, x[i], y[i]));
	}
	double[] coeff = fitter.fit(vec);
	final double[] res = new double[x.length];
	for (int i = 0; i < x.length; i++) {
	    for (int j = 0; j < coeff.length; j++) {
		res[i] += Math.pow(x[i], j) * coeff[j];
	    }
	}
	return res;
    }

    /**
     * Fit function
     * 
     * @param x
     * @param y
     * @param inputWave
     * @param order
     * @return result of the fit
     */
    private double[] fit2(double[] x, double[] y, double[] inputWave, int order) {
	// Same fit as the three-argument fit2, but evaluated on the grid passed as inputWave (the
	// parameter, not the field). The result has one value per grid point rather than one per
	// fitted point.
	final PolynomialCurveFitter fitter = PolynomialCurveFitter.create(order);
	final Vector<WeightedObservedPoint> vec = new Vector<>();
	for (int i = 0; i < x.length; i++) {
	    vec.addElement(new WeightedObservedPoint(1, x[i], y[i]));
	}
	double[] coeff = fitter.fit(vec);
	final double[] res = new double[inputWave.length];
	for (int i = 0; i < inputWave.length; i++) {
	    for (int j = 0; j < coeff.length; j++) {
		res[i] += Math.pow(inputWave[i], j) * coeff[j];
	    }
	}
	return res;
    }

    /**
     * Logger for missing-display warnings and failed plot writes.
     */
    private static final Logger LOG = Logger.getLogger("matisse");

}
