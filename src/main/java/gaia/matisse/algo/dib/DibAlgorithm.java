/*
 * Measures an absorption band in a window of 8605 to 8640 on a wavelength grid scaled by ten.
 * compute normalizes the observed flux to its continuum and cuts it to that window. preDetect then
 * flags whether the deepest dip below a straight baseline beats 3/snr. If it does, the dip is
 * fitted: cool stars get two sampler runs, on all points and on masked points; hot stars get one
 * sampler run, a continuum chosen among six fits and a Levenberg-Marquardt refit. The larger
 * equivalent width is kept, with scatter and error estimates. Each temperature branch has its own
 * Mcmc field, reused across calls.
 */
package gaia.matisse.algo.dib;

import gaia.matisse.exception.EmceeNoInitGuessException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.DibParameters;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.ThetaType;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.stat.StatUtils;

/**
 * This is the main class for the DIB detection algorithm.<br/>
 * 
 * It takes <i>observed fluxes</i> as inputs.
 */
public class DibAlgorithm {
	/**
	 * Used only when teff < 7000, and run twice per call, once on all window points and once on
	 * masked points; hotmcmc serves the other branch.
	 */
	private final Mcmc coolmcmc;
	private final Mcmc hotmcmc;

	/**
	 * Constructor.
	 * 
	 * @param nWalkers
	 *            number of walkers used by fitting algorithm to find the absorption peak
	 */
	public DibAlgorithm(int nWalkers) {
		coolmcmc = new Mcmc(nWalkers);
		hotmcmc = new Mcmc(nWalkers);
	}


	/**
	 * Detects and fits the DIB absorption profile and computes statistical estimators of the fluxes dispersion
	 * (scatter around the continuum level).
	 * 
	 * @param observed
	 *            a spectrum corresponding to the observed fluxes
	 * @param parameters
	 *            a set of spectral parameters which correspond to the optimal fluxes
	 * @return	a {@link DibParameters} containing parameters describing the DIB profile
	 */
	public DibParameters compute(ArraySpectrum observed, FinalAps parameters) {
		double ra;
		double rb;
		double[] pfit;
		double wErr;
		double ew;
		double sOther;
		double xlim0 = 8605.0;
		double xlim1 = 8640.0;
		wErr = Double.NaN;
		pfit = null;
		ra = Double.NaN;
		rb = Double.NaN;
		ew = Double.NaN;
		sOther = Double.NaN;
		double snr = observed.getSNR();
		double teff = parameters.getSpectralParameters().get(ThetaType.TEFF).getTheta();

		// Stars outside 3000 to 9000 or without a model spectrum get an all-NaN result with no
		// fit.
		if ((teff < 3000) | (teff > 9000) | (parameters.getSpectrum() == null)) {
			return new DibParameters(null, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 1);
		}

		try {
			/*
			 * observed and estimated fluxes with their wavelengths
			 */
			int size = observed.size();
			double[] input = new double[size];
			double[] estimated = new double[size];
			double[] wave = new double[size];
			// No flux errors are known: the samplers take their own default uncertainty for null.
			double[] error = null;

			for (int i = 0; i < size; i++) {
				// The grid is lambdaMin + i * step, times ten; lambdaMin 846 and step 0.03 give
				// 8463 at i = 10.
				wave[i] = (observed.getLambdaMin() + i * observed.getLambdaStep()) * 10;
				input[i] = observed.getFlux()[i];
				// The model spectrum must hold at least as many fluxes as the observed one.
				estimated[i] = parameters.getSpectrum().getFlux()[i];
			}

			Vector<Double> xvec = new Vector<Double>();
			for (int i = 0; i < wave.length; i++) {
				if ((wave[i] >= xlim0) && (wave[i] <= xlim1)) {
					xvec.addElement(wave[i]);
				}
			}

			double[] x = new double[xvec.size()];
			for (int i = 0; i < x.length; i++) {
				x[i] = xvec.get(i);
			}

			double[] y = new double[x.length];

			/* define continuum */
			if (teff < 7000) {
				double[] roughResidual = new double[input.length]; // input/estimated
				for (int i = 0; i < roughResidual.length; i++) {
					roughResidual[i] = input[i] / estimated[i];
				}

				double[] cont = Util.specNorm(2, 10, 0.5, 5, wave, roughResidual)[0];
				double[] resi = new double[cont.length];
				for (int i = 0; i < cont.length; i++) {
					resi[i] = input[i] / cont[i];
					resi[i] = resi[i] / estimated[i];
				}

				// j uses the same inclusive window test that built x, so y[j] lines up with x[j].
				int j = 0;
				for (int i = 0; i < wave.length; i++) {
					if ((wave[i] >= xlim0) && (wave[i] <= xlim1)) {
						y[j++] = resi[i];
					}
				}
			} else {
				double[] norm = Util.specNorm(2, 10, 0.5, 5, wave, input)[1];
				int j = 0;
				for (int i = 0; i < wave.length; i++) {
					if ((wave[i] >= xlim0) && (wave[i] <= xlim1)) {
						y[j++] = norm[i];
					}
				}
			}

			/* pre-detection */
			double[] detectFlag = preDetect(x, y, snr);

			/* DIB detection */
			if (detectFlag[0] == 0) {
				double lowx = detectFlag[1];
				double lowy = detectFlag[2];

				if (teff < 7000) {
					CoolStarPrior starPrior = new CoolStarPrior();
					// The dip starts with a negative amplitude equal to the predetected depth, at
					// the predetected wavelength, with width 1 and offset 1.
					double[] coolStart = new double[] { -lowy, lowx, 1, 1 };

					double[] coolFit = coolmcmc.run(starPrior, x, y, error, coolStart);

					/* mask */
					Vector<Double> xmasVec = new Vector<Double>();
					Vector<Double> ymasVec = new Vector<Double>();
					for (int i = 0; i < x.length; i++) {
						// Five narrow intervals are dropped; the masked run reuses the same start.
						if ((x[i] >= 8611.3 && x[i] <= 8612.3) || (x[i] >= 8613.5 && x[i] <= 8614.5) || (x[i] >= 8615.8 && x[i] <= 8616.8)
								|| (x[i] >= 8621.1 && x[i] <= 8622.1) || (x[i] >= 8631.9 && x[i] <= 8633.6)) {
							continue;
						} else {
							xmasVec.addElement(x[i]);
							ymasVec.addElement(y[i]);
						}
					}
					double[] xmas = new double[xmasVec.size()];
					double[] ymas = new double[xmas.length];
					for (int i = 0; i < xmas.length; i++) {
						xmas[i] = xmasVec.get(i);
						ymas[i] = ymasVec.get(i);
					}

					// run coolmcmc with data that has been masked.
					double[] maskedFit = coolmcmc.run(starPrior, xmas, ymas, error, coolStart);

					/* calculate EW1 and EW2 */
					double ew1 = Math.abs(Math.sqrt(2 * Math.PI) * coolFit[0] * coolFit[2]) / coolFit[3];
					double ew2 = Math.abs(Math.sqrt(2 * Math.PI) * maskedFit[0] * maskedFit[2]) / maskedFit[3];
					sOther = Math.abs(ew1 - ew2);

					pfit = new double[5];
					// The masked fit wins only if both its width and its depth are larger; ties go
					// to the unmasked fit.
					if (ew2 > ew1 && Math.abs(maskedFit[0]) > Math.abs(coolFit[0])) {
						ew = ew2;
						System.arraycopy(maskedFit, 0, pfit, 0, 4);
						pfit[4] = -1;
					} else {
						ew = ew1;
						System.arraycopy(coolFit, 0, pfit, 0, 4);
						pfit[4] = -1;
					}

					double[] ybarRa = new double[x.length];
					Vector<Double> yForRbVec = new Vector<Double>();
					for (int i = 0; i < ybarRa.length; i++) {
						double ybar = starPrior.model(pfit, x[i]);
						ybarRa[i] = (y[i] - ybar);

						// rb uses residuals within three widths of the fitted centre; ra uses the
						// whole window.
						if (x[i] >= (pfit[1] - 3 * pfit[2]) && x[i] <= (pfit[1] + 3 * pfit[2])) {
							yForRbVec.addElement(ybarRa[i]);
						}
					}
					double[] ybarRb = new double[yForRbVec.size()];
					for (int i = 0; i < ybarRb.length; i++) {
						ybarRb[i] = yForRbVec.get(i);
					}

					ra = Math.sqrt(StatUtils.variance(ybarRa));
					rb = Math.sqrt(StatUtils.variance(ybarRb));
				} else {

					// A predetected dip outside 8617 to 8623 is replaced by the deepest point
					// inside that range. Its depth is measured from 1, not from the baseline.
					if (lowx < 8617 || lowx > 8623) {
						Vector<Integer> indices = new Vector<Integer>();
						for (int i = 0; i < x.length; i++) {
							if (x[i] >= 8617 && x[i] <= 8623) {
								indices.addElement(i);
							}
						}

						double[] xm = new double[indices.size()];
						double[] ym = new double[indices.size()];
						for (int i = 0; i < xm.length; i++) {
							xm[i] = x[indices.get(i)];
							ym[i] = y[indices.get(i)];
						}

						double ymin = StatUtils.min(ym);
						int argMin = 0;

						/*
						 * find the index where array xm and ym is at minimum
						 */
						for (argMin = 0; argMin < xm.length; argMin++) {
							if (Math.abs(ymin - ym[argMin]) < 1e-15) {
								break;
							}
						}

						lowy = Math.abs(1 - ymin);
						lowx = xm[argMin];
					}

					double[] hotStart = new double[] { -lowy, lowx, 1, 0.3, 0.15 };
					final HotStarPrior prior = new HotStarPrior(hotStart, snr);
					double[] pfit1 = hotmcmc.run(prior, x, y, error, hotStart);
					double ew1;
					double[] pfit2;
					double[] gfit;

					/* calculate ew1 */
					ew1 = Math.abs(Math.sqrt(2 * Math.PI) * pfit1[0] * pfit1[2]);

					double[] ynoise = new double[y.length];
					for (int i = 0; i < ynoise.length; i++) {
						ynoise[i] = y[i] - prior.model(pfit1, x[i]);
					}

					Vector<Integer> mask = new Vector<Integer>();
					Vector<Integer> notMaskAndNotNm = new Vector<Integer>();
					Vector<Integer> notNm = new Vector<Integer>();
					for (int i = 0; i < x.length; i++) {
						// msk marks points within three widths of the fitted centre; nm marks the
						// open interval 8628 to 8631. The continuum is fitted only to points in
						// neither set.
						final boolean msk = (x[i] >= (pfit1[1] - 3 * pfit1[2]) && x[i] <= (pfit1[1] + 3 * pfit1[2]));
						boolean nm = (x[i] > 8628 && x[i] < 8631);
						if (!msk && !nm) {
							notMaskAndNotNm.addElement(i);
						}

						if (msk) {
							mask.addElement(i);
						}

						if (!nm) {
							notNm.addElement(i);
						}
					}

					double[] xm = new double[notMaskAndNotNm.size()];
					double[] ym = new double[notMaskAndNotNm.size()];

					for (int i = 0; i < xm.length; i++) {
						xm[i] = x[notMaskAndNotNm.get(i)];
						// Adding 1 puts the residuals back around a unit continuum.
						ym[i] = ynoise[notMaskAndNotNm.get(i)] + 1;
					}

					double[] chi2 = new double[6];
					double[][] rms = new double[chi2.length][x.length];
					// Six candidate continua are built, with order arguments 1 to 6, and evaluated
					// over all of x. Each score sums (observed - fit)^2 / fit over the points used
					// for fitting.
					for (int i = 0; i < chi2.length; i++) {
						double[] params = Util.fitParam(xm, ym, i + 1);
						double[] yp = Util.fit(x, params);
						rms[i] = yp;

						double localChi2 = 0;
						for (int j = 0; j < ym.length; j++) {
							double ypNotMaskAndNotNm = yp[notMaskAndNotNm.get(j)];
							localChi2 = localChi2 + ((ym[j] - ypNotMaskAndNotNm) * (ym[j] - ypNotMaskAndNotNm)) / ypNotMaskAndNotNm;
						}
						chi2[i] = localChi2;
					}

					// The strict < keeps the earliest candidate on ties.
					int idx = 0;
					double chi2Max = Double.POSITIVE_INFINITY;
					for (int i = 0; i < chi2.length; i++) {
						if (chi2[i] < chi2Max) {
							idx = i;
							chi2Max = chi2[i];
						}
					}

					double dcont = 0;
					// The fractional depth below the continuum, times the gap to the next masked
					// point, is summed. With two masked points 0.3 apart and depth 0.05, only the
					// first counts: 0.015.
					for (int i = 0; i < mask.size() - 1; i++) {
						dcont = dcont + (rms[idx][mask.get(i)] - ynoise[mask.get(i)] - 1) / rms[idx][mask.get(i)] * (x[mask.get(i + 1)] - x[mask.get(i)]);
					}
					dcont = Math.abs(dcont);

					// The refit starts from the sampler's amplitude, centre and width, with offset
					// 1.
					double[] pp0 = new double[] { pfit1[0], pfit1[1], pfit1[2], 1 };

					double[] xnm = new double[notNm.size()];
					double[] normnm = new double[notNm.size()];
					for (int i = 0; i < xnm.length; i++) {
						xnm[i] = x[notNm.get(i)];
						// Flux is divided by the chosen continuum; only the 8628 to 8631 points
						// are excluded.
						normnm[i] = y[notNm.get(i)] / rms[idx][notNm.get(i)];
					}

					/* Levenberg-Marquardt refit of the profile on the continuum-normalized fluxes */
					LeastSquaresBuilder builder = new LeastSquaresBuilder();
					builder.model(new Model(xnm));
					builder.start(pp0);
					builder.target(normnm);
					builder.maxEvaluations(1000);
					builder.maxIterations(1000);
					LeastSquaresProblem problem = builder.build();
					LeastSquaresOptimizer.Optimum optimum = new LevenbergMarquardtOptimizer().optimize(problem);
					gfit = optimum.getPoint().toArray();

					// A trailing -1 is appended, as in the cool branch.
					pfit2 = new double[gfit.length + 1];
					System.arraycopy(gfit, 0, pfit2, 0, gfit.length);
					pfit2[pfit2.length - 1] = -1;

					double ew2 = (Math.abs(Math.sqrt(2 * Math.PI) * pfit2[0] * pfit2[2])) / pfit2[3];

					// The refit is taken only if it is absorbing, wider in equivalent width and
					// deeper. Otherwise sOther is capped by the integrated continuum deficit.
					if (pfit2[0] < 0 && ew2 > ew1 && Math.abs(pfit2[0]) > Math.abs(pfit1[0])) {
						ew = ew2;
						pfit = pfit2;
						sOther = Math.abs(ew1 - ew2);
					} else {
						ew = ew1;
						pfit = pfit1;
						sOther = Math.min(dcont, Math.abs(ew2 - ew1));
					}

					// The three-width window is recomputed around whichever fit was chosen.
					mask = new Vector<Integer>();
					for (int i = 0; i < x.length; i++) {
						if (x[i] >= (pfit[1] - 3 * pfit[2]) && x[i] <= (pfit[1] + 3 * pfit[2])) {
							mask.add(i);
						}
					}

					double[] ynoisemask = new double[mask.size()];
					for (int i = 0; i < ynoisemask.length; i++) {
						ynoisemask[i] = y[mask.get(i)];
					}

					// Here rb is the spread of the normalized flux inside the window, not of fit
					// residuals.
					ra = Math.sqrt(StatUtils.variance(ynoise));
					rb = Math.sqrt(StatUtils.variance(ynoisemask));
				}

				/* equivalent width error combining noise and fit differences */
				double sNoise = Math.sqrt(2 * Math.PI) * pfit[2] * rb;
				wErr = Math.sqrt(sNoise * sNoise + sOther * sOther);
			} else {
				// No detection: -1 marks the fit, width, ra and error, while rb stays NaN.
				pfit = new double[] { -1, -1, -1, -1, -1 };
				ew = -1;
				ra = -1;
				wErr = -1;
				rb = Double.NaN;
			}

			return new DibParameters(pfit, ew, wErr, ra, rb, 1);
		} catch (EmceeNoInitGuessException e) {
			// A sampler that cannot start yields the same all-NaN result as a rejected star.
			return new DibParameters(null, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 1);
		}
	}

	/**
	 * @param x - the wavelengths
	 * @param residu - residual array (i.e observed fluxes / expected fluxes)
	 * @param snr - signal noise ratio
	 * @return an array of doubles containing:<ul>
	 * <li><b>qf</b> 0 if a dip was detected and -1 otherwise.
	 * <li><b>lx</b> the wavelength of the detected dip.
	 * <li><b>ly</b> the depth of the detected dip.</ul>
	 */
	private static double[] preDetect(double[] x, double[] residu, double snr) {
		// Detection uses a narrower range, matching the centre bounds of the cool prior.
		double waveMin = 8610.0;
		double waveMax = 8627.0;

		Vector<Double> waveVec = new Vector<Double>();
		Vector<Double> residualVec = new Vector<Double>();
		for (int i = 0; i < x.length; i++) {
			if ((x[i] >= waveMin) && (x[i] <= waveMax)) {
				waveVec.addElement(x[i]);
				residualVec.addElement(residu[i]);
			}
		}

		double[] wave = new double[waveVec.size()];
		double[] residuals = new double[wave.length];

		for (int i = 0; i < wave.length; i++) {
			wave[i] = waveVec.get(i);
			residuals[i] = residualVec.get(i);
		}

		// copyOfRange excludes its end index, so wEnd and rEnd take the five points before the
		// last one. The window needs at least six points.
		double[] wBegin = Arrays.copyOfRange(wave, 0, 5);
		double[] wEnd = Arrays.copyOfRange(wave, wave.length - 6, wave.length - 1);
		double[] rBegin = Arrays.copyOfRange(residuals, 0, 5);
		double[] rEnd = Arrays.copyOfRange(residuals, residuals.length - 6, residuals.length - 1);

		double[] px = { StatUtils.mean(wBegin), StatUtils.mean(wEnd) };
		double[] py = { StatUtils.mean(rBegin), StatUtils.mean(rEnd) };
		// The baseline is a line through the mean positions of the two end groups.
		double slope = (py[0] - py[1]) / (px[0] - px[1]);
		double intercept = py[0] - slope * px[0];
		double[] dev = new double[wave.length];

		for (int i = 0; i < wave.length; i++) {
			double yy = slope * wave[i] + intercept;
			dev[i] = residuals[i] - yy;
		}

		// lowy is positive when the deepest point lies below the baseline; lowx takes the first
		// index matching it.
		double lowy = -1 * StatUtils.min(dev);
		int lowx = 0;

		for (int i = 0; i < wave.length; i++) {
			if (Math.abs(dev[i] - (-1 * lowy)) < 1e-15) {
				lowx = i;
				break;
			}
		}

		int qf = -1;

		// With snr 100 the threshold is 0.03; with snr 0 it is infinite, so nothing is detected.
		if (Math.abs(lowy) > 3 / snr) {
			qf = 0;
		}

		// The wavelength of the dip is returned, not its index.
		return new double[] { qf, wave[lowx], lowy };
	}
}
