package gaia.matisse.algo.abundances;

import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.MatisseException;
import gaia.matisse.exception.OutOfGridException;
import gaia.matisse.exception.OutOfWavelengthDomainException;
import gaia.matisse.gui.plot.PlotterUtil;
import gaia.matisse.struct.AbundanceParameter;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.ChemicalElement;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.GridElement;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.struct.grid.ChemicalElementGrid;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.struct.grid.RegularGridParametersMap;
import gaia.matisse.util.MathUtils;
import gaia.matisse.util.Normalization;
import gaia.matisse.util.QuickSort;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.commons.math3.exception.NotStrictlyPositiveException;
import org.apache.commons.math3.stat.StatUtils;

/**
 * <p>
 * compute the objective function, determine the best parameters grid elements
 * (Z and alpha fixed calculate a new spectrum for each ChemicalElement with the
 * corresponding Xs, initiate the computing for each element on the list of
 * ChemicalElement)using the Gauss-Newton method.
 * </p>
 */
public class AbundancesDeterminationOnGridElements extends AbundancesDetermination {

    private final ChemicalElementGrid gridElements;
    private static final Logger LOG = Logger.getLogger("matisse");
    /**
     * Shared by all instances: id holds the last spectrum seen and count numbers the plot files
     * for it.
     */
    private static int id = -1;
    private static int count = -1;

    /**
     * Constructor.
     *
     * @param gridElements the chemical element grid
     */
    public AbundancesDeterminationOnGridElements(ChemicalElementGrid gridElements) {
        this.gridElements = gridElements;
	isPlot = true;
	}

    /**
     * Compute the abundances for each chemical element on the grid.
     *
     * @param spectrum the input spectrum
     * @param parameters the spectral parameters
     * @return the final APs
     */
    @Override
    public FinalAps compute(ArraySpectrum spectrum, FinalAps parameters){


	// If the input spectrum has changed
	// Set count (used for plot filename) to -1
	if(spectrum.getId() != id){
	    // A new spectrum restarts plot numbering, so its first call writes files with count 0.
	    count = -1;
		id = spectrum.getId();
	}
	// Increment count
	count ++;

	// Deep copy of the original input spectrum (the one modified by second normalization)
	ArraySpectrum copy = spectrum.copy();
	// Deep copy of stellar parameters
	StellarParametersSet<ThetaType> paramInterp = parameters.getSpectralParameters().copy();

	Iterator<Map.Entry<ChemicalElement, LinkedHashMap<Double, GridParameters<ThetaType>>>> it 
	    = gridElements.entrySet().iterator();
	StellarParametersSet set = new StellarParametersSet<>(ChemicalElement.class);

	while (it.hasNext()){
	    String flag = "0";
	    // The state of each element starts afresh.
	    boolean isGridBorder = false;
	    boolean isMinDistVal = false;
	    boolean badDetermination = false;
	    boolean secondNorm = false;
	    double chi2 = Double.NaN;
	    double chi2SecondNorm = Double.NaN;

	    ArraySpectrum nonNormalizedInput = null;
	    ArraySpectrum interpolatedSolution = null;
	    ArraySpectrum spectrumLine = null;
	    Map.Entry<ChemicalElement,LinkedHashMap<Double,GridParameters<ThetaType>>> entry = it.next();
	    ChemicalElement e = entry.getKey();
	    LOG.fine("compute element: "+ e.getLabel());

	    double lambdaMin = e.getLambdaMin();
	    double lambdaMax = e.getLambdaMax();
	    double lambdaCenter = e.getLambdaCenter();

	    if(!Double.isNaN(e.getLambdaNormMin()) && !Double.isNaN(e.getLambdaNormMax())){
		secondNorm = true;

			double lNormMin = e.getLambdaNormMin();
			double lNormMax = e.getLambdaNormMax();

		if(lNormMin < spectrum.getLambdaMin()){
		    lNormMin = spectrum.getLambdaMin();
		}
		// Clamps the upper normalization bound to the last sampled wavelength, rounded to 12
		// decimals; e.g. lambdaMin 500, step 0.1, size 11 gives 501.0.
		if(lNormMax > spectrum.getLambdaMin() + (spectrum.size() - 1) * spectrum.getLambdaStep()){
 		    lNormMax =
			(Math.round((spectrum.getLambdaMin() + (spectrum.size() - 1) * spectrum.getLambdaStep()) * 1e12)) / 1e12;
		}

		try {
		    double waveNormMin = 0;
		    // Finds the first sample at or above lNormMin, comparing at 1e-8 precision, to start
		    // the normalization window; if none qualifies, the last sample's wavelength is kept.
		    for (int i = 0; i < spectrum.size(); i++) {
			waveNormMin =
			    (Math.round((spectrum.getLambdaMin() + (i * spectrum.getLambdaStep()))*1e8))/1e8;
			if(spectrum.getLambdaMin() + i * spectrum.getLambdaStep() >= 
			   Math.round(lNormMin*1e8)/1e8){
			    break;
			}
		    }

		    double[] fl = spectrum.getFlux(lambdaMin,lambdaMax);
		    double stp = spectrum.getLambdaStep();
		    // Captured before normalization so a chi2 against the raw flux can still be reported
		    // below.
		    nonNormalizedInput = new ArraySpectrum(0, fl, lambdaMin, stp);

		    // SNR and the fixed flag are saved here because the normalized spectrum is a new
		    // object and they are restored onto it after compute().
		    double snr = spectrum.getSNR();
		    boolean isFixed = spectrum.isFixed();
		    spectrum.getFlux(lNormMin, lNormMax);
		    parameters.getSpectrum().getFlux(lNormMin, lNormMax);

		    ArraySpectrum lineNorm = new ArraySpectrum(spectrum.getId(),
							       spectrum.getFlux(lNormMin, lNormMax),
							       waveNormMin,
							       spectrum.getLambdaStep());
		    ArraySpectrum lineNormEst = new ArraySpectrum(spectrum.getId(), 
								  parameters.getSpectrum().getFlux(lNormMin, lNormMax),
								  waveNormMin, 
								  spectrum.getLambdaStep());

		    Normalization norm = new Normalization(lineNorm, lineNormEst);
		    // From here spectrum covers only the normalization window; the line flux below is read
		    // from it, and the original is restored at the end of the element.
		    spectrum = norm.compute();
		    spectrum.setSNR(snr);
		    spectrum.setFixedSNR(isFixed);

		    if(isPlot){
			PlotterUtil.plotSecondNormalization(directoryPlot, lineNorm, lineNormEst, spectrum,
							    isVisible, isDebug, outputFormat, count);
		    }
		}catch(OutOfWavelengthDomainException | MatisseException | NullPointerException
		       | NotStrictlyPositiveException ex){
		    // On failure spectrum keeps its unnormalized flux and the element is still fitted.
		    LOG.info("can not normalize around the line");
		}
	    }
	   
	    try{

		// Without a synthetic spectrum the element is recorded with NaN values by the outer catch.
		if(parameters.getSpectrum() == null)
		    throw new OutOfWavelengthDomainException("no synthetic spectrum defined");

		double[] inputLine = spectrum.getFlux(lambdaMin,lambdaMax);

		Vector<double[]> lines = new Vector<double[]>();
		Vector<ArraySpectrum>linesArraySpec = new Vector<ArraySpectrum>();
		Vector<Double>alphaValuesVec = new Vector<Double>();

		LinkedHashMap<Double,GridParameters<ThetaType>> dexValueWithGrid = entry.getValue();
		GridParameters<GridElement> grid1d = new RegularGridParametersMap(GridElement.class);
		Vector <ArraySpectrum> gridSpectra = new Vector<ArraySpectrum>();

		Iterator<Map.Entry<Double,GridParameters<ThetaType>>> it2 = dexValueWithGrid.entrySet().iterator();
		int i = 0;
		double dMax = Double.POSITIVE_INFINITY;
		double dex0 = 0;

		Vector<Double> minValueVec = new Vector();
		Vector<Double> sortedValDexVec = new Vector();
		Vector<ArraySpectrum> sortedSpecVec = new Vector();
		Vector<Double> distancesList = new Vector();

		while(it2.hasNext()){
		    try{		
			Map.Entry<Double,GridParameters<ThetaType>> entry2 = it2.next();
			double dexVal = entry2.getKey();
			GridParameters<ThetaType> grid4d = entry2.getValue();

			// Interpolates this abundance node's 4D grid at the copied stellar parameters.
			double[] inter = grid4d.interpolate(new GridNodeParameters(paramInterp));
			double waveNomMin = grid4d.getGridSpectra().get(0).getLambdaMin();
			double waveNomStep = grid4d.getGridSpectra().get(0).getLambdaStep();
			
			ArraySpectrum interpolatedSpectrum = new ArraySpectrum(i,inter,waveNomMin,waveNomStep);
			double[] line = interpolatedSpectrum.getFlux(lambdaMin,lambdaMax);

			// Step is derived from the extracted length; e.g. 500 to 501 with 11 points gives 0.1.
			double lambdaStep = (lambdaMax-lambdaMin)/(line.length-1);
			ArraySpectrum interpolatedRayLine = new ArraySpectrum(i,line,e.getLambdaMin(), lambdaStep);

			sortedValDexVec.addElement(dexVal);
			sortedSpecVec.addElement(interpolatedRayLine);
			lines.addElement(line);
			linesArraySpec.addElement(interpolatedRayLine);
			alphaValuesVec.addElement(dexVal);

			if(Double.isNaN(lambdaCenter)){
			    minValueVec.addElement(StatUtils.min(line));
			}else{			
			    try{
				minValueVec.addElement(interpolatedSpectrum.getFlux(lambdaCenter));
			    }catch(ArrayIndexOutOfBoundsException ex){
				// Line center outside the interpolated spectrum: fall back to the line minimum
				minValueVec.addElement(StatUtils.min(line));
			    }
			}

			double distance = 0;
			double[] diff = new double[line.length];
			
			// Runs over inputLine's length, so the synthetic line must be at least as long as the
			// input line.
			for (int j = 0;j < inputLine.length; j++) {
			    diff[j] = inputLine[j] - line[j];
			    distance += Math.pow(diff[j],2);
			}

			// An identical distance already stored means
			// the minimum is sub-optimal
			
			if(distancesList.contains(distance)){
			    badDetermination = true;
			}
			distancesList.add(distance);

			LOG.fine("alpha -> "+ dexVal + " ---> "+ distance + "  min : " + minValueVec.lastElement());

			// Strict comparison keeps the first dex value in map order when distances tie.
			if(distance < dMax){
			    dMax = distance;
			    dex0 = dexVal;
			}
			i++;
		    }catch(ExtractorException|OutOfGridException|OutOfWavelengthDomainException ee){
			LOG.fine(ee.getMessage());
		    }
		}

		double[] minValue = new double[minValueVec.size()];
		double[] sortedValDex = new double[minValue.length];
		ArraySpectrum[] sortedSpec = new ArraySpectrum[minValue.length];
		for(int ii = 0; ii < minValue.length;ii++){
		    minValue[ii] = minValueVec.get(ii);
		    sortedValDex[ii] = sortedValDexVec.get(ii);
		    sortedSpec[ii] = sortedSpecVec.get(ii);
		}

		LOG.fine("selected dex0 : " + dex0);

		// Grid nodes must be in ascending dex order; argSort keeps each spectrum paired with its
		// dex value.
		QuickSort sort = new QuickSort(sortedValDex);
		sortedValDex = sort.sort();
		int[] permutation = sort.argSort();

		for(int j = 0; j < permutation.length; j++) {
		    grid1d.put(j,new GridNodeParameters<GridElement>(GridElement.class,
								     sortedValDex[j]));
		    gridSpectra.addElement(sortedSpec[permutation[j]]);
		}

		grid1d.setGridSpectra(gridSpectra);
		grid1d.init();

		double gnsol = Double.NaN;
		double upper = Double.NaN;
		double sigUpper = Double.NaN;
		double madUpper = Double.NaN;

		try {
		    int indexVal = 0;

		    // Locates dex0 in the sorted values; if no match within 1e-15, indexVal ends equal to
		    // the array length.
		    for(indexVal = 0; indexVal < sortedValDex.length; indexVal++){
				if(Math.abs(dex0 - sortedValDex[indexVal]) < 1e-15)break;
		    }
	
		    // Starts Gauss-Newton from the grid node with the smallest squared distance.
		    double[] gnSolution = super.computeGaussNewtonOnGrid1d(grid1d, inputLine, dex0);
		    gnsol = gnSolution[0]; // Do not delete Is used in PlotterUtil.plotElementLines

		    StellarParametersSet<GridElement> finalParamInterp = new StellarParametersSet<GridElement>(GridElement.class);
		    finalParamInterp.put(GridElement.X, new StellarParameter(gnSolution[0],0));

		    interpolatedSolution = new ArraySpectrum(0, 
												grid1d.interpolate(new GridNodeParameters<GridElement>(finalParamInterp)), 
												e.getLambdaMin(), 
												spectrum.getLambdaStep());

		    spectrumLine = new ArraySpectrum(spectrum.getId(), inputLine, e.getLambdaMin(), spectrum.getLambdaStep());

		    double[] upperLimits = new double[inputLine.length];
		    double[] normalizedDifferences = new double[inputLine.length];

		    // For each point in the spectrum, calculate the upper limit on
		    // abundance at the SNR for this point in the synthetic spectrum
		    for(int up = 0; up < upperLimits.length;up++){
			// Per-point residual between the fitted synthetic line and the input line.
			double diff = Math.abs(interpolatedSolution.getFlux()[up] - spectrumLine.getFlux()[up]);

			// Residual taken as a noise level; e.g. diff 0.02 gives SNR 50, and diff 0 gives
			// infinity.
			double localSnr = 1.0/diff;

			upperLimits[up] = super.computeUpperLimit(localSnr, alphaValuesVec, minValue);
			normalizedDifferences[up] = diff/interpolatedSolution.getFlux()[up];
		    }			

		    // The median over points is the reported upper limit; the standard deviation and MAD
		    // of the same values follow.
		    upper = StatUtils.percentile(upperLimits,50);
		   	
			sigUpper = Math.sqrt(StatUtils.variance(upperLimits));
	    madUpper = MathUtils.mad(upperLimits);

		double meanDiff = StatUtils.mean(normalizedDifferences);
			double q50 = StatUtils.percentile(normalizedDifferences,50);
			double q70 = StatUtils.percentile(normalizedDifferences,70);
			double q90 = StatUtils.percentile(normalizedDifferences,90);

		    double[] err1 = super.computeError(linesArraySpec, alphaValuesVec, gnSolution[0], 
													sortedValDex[0], sortedValDex[sortedValDex.length - 1],
													spectrumLine, interpolatedSolution, lambdaCenter);

			flag = super.getErrorFlagForGridLimit();

			if(Math.abs(gnSolution[0] - dex0) < 1e-15){
				isMinDistVal = true;
			}
			
			// Solution equal to a neighbour of the best node marks a grid border; a missing
			// neighbour at either end is ignored.
			try{
			if(Math.abs(gnSolution[0]-sortedValDex[indexVal + 1]) < 1e-15){
				isGridBorder = true;
	    	}
			}catch(ArrayIndexOutOfBoundsException ex){
			}
			try{
			if(Math.abs(gnSolution[0]-sortedValDex[indexVal - 1]) < 1e-15){
				isGridBorder = true;
	    	}
	    	}catch(ArrayIndexOutOfBoundsException ex){
	    	}

		    // With second normalization both chi2 values are kept: against the normalized line and
		    // against the raw flux.
		    if(secondNorm && nonNormalizedInput != null){
			chi2SecondNorm = spectrumLine.chi2(interpolatedSolution);
			chi2 = nonNormalizedInput.chi2(interpolatedSolution);
		    }else{
			chi2 = spectrumLine.chi2(interpolatedSolution);
	    }

	set.put(e,new AbundanceParameter(gnSolution[0], // delta
					     err1[0], // error
					     err1[1], // std error
					     chi2,  // chi2 of the non-normalized input spectrum
					     chi2SecondNorm,  // chi2 of the second normalized input spectrum
					     upper, // Upper limit
						 sigUpper, // standard dev. upper limit
						madUpper, // median absolute deviation of the upper limit
					     badDetermination, // Is the chi-square minimum sub-optimal? (is there an identical chi2)
					     isGridBorder, // Is the solution on the border of the grid
					     isMinDistVal, // Is the minimum distance is the same than the minimal dex grid spectrum
					     q50,
						 q70,
					     q90,
						 meanDiff,
					     flag // flag
						 ));	
		} catch(OutOfGridException ex){
		    // Solution left the grid: the best grid node is reported with NaN errors.
		    isGridBorder = true;

			set.put(e,new AbundanceParameter(dex0, // delta
					     Double.NaN, // error
					     Double.NaN, // std error
					     chi2,
					     chi2SecondNorm,
					     upper, // Upper limit
						 sigUpper,// standard dev. upper limit
						madUpper, // median absolute deviation of the upper limit
					     badDetermination, // Is the chi-square minimum sub-optimal? (is there an identical chi2)
					     isGridBorder, // Is the solution on the border of the grid
					     isMinDistVal, // Is the minimum distance is the same than the minimal dex grid spectrum
					     Double.NaN,
						 Double.NaN,
					     Double.NaN,
						 Double.NaN,
					     flag
						 ));	
		}catch(ExtractorException ex){
		    // Extraction failure: the best grid node is reported and the minimum-distance flag
		    // set.
		    isMinDistVal = true;
			set.put(e,new AbundanceParameter(dex0,
					     Double.NaN,
					     Double.NaN,
					     chi2,
					     chi2SecondNorm,
					     upper,
						 sigUpper, // standard dev. upper limit
						madUpper, // median absolute deviation of the upper limit
					     badDetermination,
					     isGridBorder,
					     isMinDistVal,
					     Double.NaN,
						 Double.NaN,
					     Double.NaN,
						 Double.NaN,
					     flag
						 ));
		}

		// Plots only when a solution spectrum was computed.
		if(isPlot && spectrumLine != null && interpolatedSolution != null){
		    PlotterUtil.plotElementLines(directoryPlot, spectrumLine, interpolatedSolution, gridSpectra, 
							  sortedValDex, e.getLabel(), dex0, gnsol, isVisible, isDebug, outputFormat, count);
		}
	    } catch(OutOfWavelengthDomainException ex){
		// Element outside the wavelength domain is still recorded, with NaN abundance.
		LOG.info(ex.getMessage());
				set.put(e,new AbundanceParameter(Double.NaN,
				     Double.NaN,
				     Double.NaN,
				     chi2,
				     chi2SecondNorm,
				     Double.NaN,
				     Double.NaN,
						 Double.NaN,
				     badDetermination,
				     isGridBorder,
				     isMinDistVal,
				     Double.NaN,
				     Double.NaN,
				     Double.NaN,
				     Double.NaN,
				     flag
								
				));
	    }
	    // Restores the full spectrum so the next element is not read from this element's
	    // normalization window.
	    if(secondNorm){
		spectrum = copy.copy();
	    }
	}

	// One entry per element that the grid iteration reached, including failed ones.
	return new FinalAps(set,0);
    }
}
