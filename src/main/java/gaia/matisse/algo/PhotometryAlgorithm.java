package gaia.matisse.algo;

import gaia.matisse.exception.ExtractorException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.FinalApsSet;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.util.MathUtils;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * photometry algorithm get input photometric magnitude set in an array into an FinalAps.
 *
 */
public class PhotometryAlgorithm<T> extends AbstractAlgorithm {

	/** logger. */
	private static final Logger LOG = Logger.getLogger("matisse");

	/** The set to get the input photometric magnitude. */
	private final FinalApsSet aps;

	/**
	 * Create a new instance.
	 *
	 * @param gridParametersMap the grid parameters
	 * @param aps the aps set
	 */
	public PhotometryAlgorithm(final GridParameters<T> gridParametersMap, final FinalApsSet aps) {
		this.gridParametersMap = gridParametersMap;
		this.aps = aps;
	}

	@Override
	public AlgorithmName getAlgorithmName() {
		return AlgorithmName.PHOTOMETRY;
	}

	@Override
	public FinalAps extract(final ArraySpectrum spectrum) throws ExtractorException {

		// Reset on every call, so getStellarParametersEvolution only reports the steps of the most
		// recent extract.
		evolution = new Vector<>();

		final int id = spectrum.getId();

		if (aps.containsKey(id)) {
			try {
				final StellarParametersSet parameters = aps.get(id).getSpectralParameters();
				final FinalAps apsEst = spectrumEstimation(parameters, spectrum, 0);
				// fill stellar parameters evolution
				evolution.addElement(apsEst);

				return apsEst;
			} catch (final ExtractorException e) {
				// When estimation fails, the input aps for this id is returned unchanged, and the
				// SNR is recomputed from the raw flux so the spectrum still carries a value.
				LOG.warning(e.getMessage() + " can not build estimated spectrum");
				LOG.info("compute snr using wavelets");
				final double snr = MathUtils.computeSnrUsingWavelets(spectrum.getFlux());
				spectrum.setSNR(snr);
				// fill stellar parameters evolution
				evolution.addElement(aps.get(id));

				return aps.get(id);
			}
		}
		// Spectra whose id has no entry in the input set cannot be handled by photometry.
		throw new ExtractorException("id : " + id + " not defined for photometry");
	}

	Vector<FinalAps> evolution;

	/**
	 * {@inheritDoc}
	 *
	 */

	@Override
	public Vector<FinalAps> getStellarParametersEvolution() {
		return evolution;
	}
}
