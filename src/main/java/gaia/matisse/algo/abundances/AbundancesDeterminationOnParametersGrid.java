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
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.struct.grid.SortedGridParametersMap;
import gaia.matisse.util.MathUtils;
import gaia.matisse.util.Normalization;
import gaia.matisse.util.QuickSort;

import java.util.Vector;
import java.util.logging.Logger;

import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.stat.StatUtils;

/*
 * The algorithm to estimate the abundances.
 *
 * For each chemical element, the algorithm performs:
 * - An optional second normalization around the line
 * - The estimation of the dex by a minimum distance approach over the grid values
 * - A Gauss-Newton refinement on a 1D grid built from the modeled lines
 * - The computation of the error on the dex
 * - The computation of the upper limit from the local SNR of the line
 * - The computation of the similarity estimator (SIM) which is the chi2 between the input line
 * and the interpolated modeled line
 * - The flags to qualify the relevance of the estimation
 */
public class AbundancesDeterminationOnParametersGrid extends AbundancesDetermination {

  /**
   * The interpolation grid
   */
  private final GridParameters gridParameters;

  /**
   * The logger to trace the algorithm
   */
  private static final Logger LOG = Logger.getLogger(AbundancesDeterminationOnParametersGrid.class.getName());

  /**
   * The number of dex values
   */
  private int nDexValues;
  /**
   * The counter used to number the output plots
   */
  private static int count = -1;

  /**
   * The spectrum id used to reset the counter
   */
  private static int id = -1;


  /**
   * Constructor for the algorithms
   *
   * @param gridParameters the interpolation grid
   * @param nDexValues     the number of metallicity values used in the interpolation
   */
  public AbundancesDeterminationOnParametersGrid(GridParameters gridParameters, int nDexValues) {
    this.gridParameters = gridParameters;
    this.nDexValues = nDexValues;
    this.isPlot = true;
  }


  /**
   * Computes the abundance of each chemical element
   *
   * @param spectrum   , the spectrum to be processed
   * @param estimation , the estimation of the stellar parameters
   * @return the result of the abundance estimation
   */
  @Override
  public FinalAps compute(ArraySpectrum spectrum, FinalAps estimation) {
    if (spectrum.getId() != id) {
      count = -1;
      id = spectrum.getId();
    }
    count++; //a counter to number the output plot
    // This copy is the source used to restore the spectrum after each second normalization.
    ArraySpectrum copy = spectrum.copy(); //to not corrupt the copy

    //the output abundances for each chemical element
    StellarParametersSet abundances = new StellarParametersSet<>(GridElement.class);

    //the original AP
    //if no AP, create the default AP
    if (estimation.getSpectrum() == null) {
      // Without a reconstructed spectrum, every element gets NaN values with the bad determination
      // flag set.
      for (ChemicalElement e : ChemicalElement.values()) { //to create an abundance for each chemical element
        abundances.put(e, new AbundanceParameter(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
            Double.NaN, Double.NaN, true, false, false, Double.NaN, Double.NaN, Double.NaN, Double.NaN, "0"));
      }
      return new FinalAps(abundances, 0); //the AP estimation failed then the abundance calculation fail
    }

    ArraySpectrum spectrumCopy = spectrum.copy(); //to not corrupt the copy
    ArraySpectrum spectrumRecCopy = estimation.getSpectrum().copy(); //to not corrupt the copy


    //takes the min wavelength value
    double lambdaMin = spectrum.getLambdaMin();
    double lambdaStep = spectrum.getLambdaStep();


    //LOOP over chemical element
    for (ChemicalElement e : ChemicalElement.values()) {
      String flag = "0";
      // A copy for each element, so that changing the dex during the grid scan leaves the input
      // estimation unchanged and each element starts from the star's parameters.
      StellarParametersSet paramInterp = estimation.getSpectralParameters().copy(); //the param of the input spectrum

      boolean isGridBorder = false; //the index is set to max or min value (close to the grid border)
      boolean isMinDistVal = false; //the index is same value than the theoretical value for the minimum distance but
      // not necessarily this value (because the GN starting point)
      boolean badDetermination = false; //bad determination if two computed distances are equal
      boolean isSecondNorm = false; //second norm is applied
      double chi2 = Double.NaN;
      double chi2SecondNorm = Double.NaN;

      //the residual line
      ArraySpectrum spectrumLineNonSecondNorm = null;

      Vector<Double> distancesList = new Vector<>(); //list of computed distance
      // The index selects both the column of the grid min/max values and the ThetaType axis that
      // is varied, so both must refer to the same parameter.
      int index = ThetaType.ALFA.ordinal(); //by default the [Alpha/Fe] position

      //FE elements use the [Fe/H] position
      if (e.toString().startsWith("FE") || e.isFeElement()) {
        index = ThetaType.META.ordinal();
      }

      //dex max and dex min for the currently evaluate index
      double dexMax = gridParameters.getMaxValues()[index];
      double dexMin = gridParameters.getMinValues()[index];


      //the chemical name
      String element = e.getLabel();

      //the interpolated solution (if error on dex is computed)
      ArraySpectrum interpolatedSolution = null;


      //SECOND NORM
      //second norm based on the wavelength range located in ChemicalElement
      //NaN means no second norm
      if (!Double.isNaN(e.getLambdaNormMin()) && !Double.isNaN(e.getLambdaNormMax())) {
        isSecondNorm = true;
        double lNormMin = Double.NaN;
        double lNormMax = Double.NaN;

        for (int i = 0; i < spectrumCopy.getFlux().length; i++) {
          double lcurrent = lambdaMin + i * lambdaStep;
          // Takes the first sampled wavelength strictly above the lower normalization bound; if no
          // sample lies above it, lNormMin stays NaN.
          if (lcurrent > e.getLambdaNormMin()) {
            lNormMin = lcurrent;
            break;
          }
        }

        for (int i = 0; i < spectrumCopy.getFlux().length; i++) {
          double lcurrent = lambdaMin + i * lambdaStep;
          // Same rule for the upper bound: the first sample strictly above it, otherwise NaN.
          if (lcurrent > e.getLambdaNormMax()) {
            lNormMax = lcurrent;
            break;
          }
        }

        //tries to normalize on the line
        try {
          // Taken from spectrumCopy before normalization, so it keeps the original flux of the
          // line for the residual chi2 computed later.
          spectrumLineNonSecondNorm = new ArraySpectrum(0, spectrumCopy.getFlux(e.getLambdaMin(), e.getLambdaMax())); //the non normalized spectrum

          double snr = spectrum.getSNR();
          ArraySpectrum lineNorm = new ArraySpectrum(spectrum.getId(), spectrumCopy.getFlux(lNormMin, lNormMax), lNormMin, lambdaStep);
          ArraySpectrum lineNormEst = new ArraySpectrum(0, spectrumRecCopy.getFlux(lNormMin, lNormMax), lNormMin, lambdaStep);
          Normalization norm = new Normalization(lineNorm, lineNormEst);
          // The working spectrum is replaced by the normalized one, so the line extracted for the
          // distance search below uses the normalized flux; it is restored from the copy at the
          // end of the element loop.
          spectrum = norm.compute();
          // The SNR is set again on the normalized spectrum so that the fixed-SNR upper limit
          // further down reads the input value.
          spectrum.setSNR(snr);

          //the output plot
          if (isPlot) {
            PlotterUtil.plotSecondNormalization(directoryPlot, lineNorm, lineNormEst, spectrum, isVisible, isDebug, outputFormat,
                AbundancesDeterminationOnParametersGrid.count);
          }
        } catch (MatisseException | NullPointerException | NumberIsTooSmallException | OutOfWavelengthDomainException ex) {
          LOG.fine("can not normalize around the line");
        }

      }


      //
      //KNN for ABUNDANCE ESTIMATION
      //

      //creates a grid of solution which is composed by only the current element
      //the best node of the grid
      gridParameters.setDebug(false);

      //the list of interpolated modeled line corresponding on the modeled dex
      Vector<double[]> lines = new Vector<>();

      //a static grid with only the current param
      GridParameters grid1d = new SortedGridParametersMap<>(GridElement.class);

      //takes the domain of the chemical element lambdaMin; lambdaMax
      double l1 = e.getLambdaMin();
      double l2 = e.getLambdaMax();
      //the center
      double lambdaCenter = e.getLambdaCenter();

      LOG.fine("--------------------------------");
      LOG.fine("--- element  " + e.getLabel() + "------");
      LOG.fine("--- domain --- [" + l1 + ", " + l2 + "] -----");
      LOG.fine("--- center --- " + lambdaCenter + " -----");
      LOG.fine("--------------------------------");


      try {

        //the current line
        Vector<ArraySpectrum> linesArraySpec = new Vector<>();
        double[] inputLine = spectrum.getFlux(l1, l2);
        // This line starts at the lower bound of the element domain, with the same step as the
        // input spectrum.
        ArraySpectrum inputSelectedLine = new ArraySpectrum(spectrum.getId(), inputLine, l1, lambdaStep);

        double dMax = Double.POSITIVE_INFINITY; //the distance
        double dex0 = Double.NaN; //the located dex

        Vector<Double> dexValuesVec = new Vector<>(); //the dex list of models for which the dist is computed
        Vector<Double> snrForDexVec = new Vector<>();
        Vector<Double> dexList = new Vector<>();
        Vector<ArraySpectrum> gridSpectra = new Vector<>(); //the grid values from which the Gauss-Newton is applied


        int count = 0;
        // The parameter list must hold a double array for this axis.
        double[] allDex = (double[]) gridParameters.getParametersList().get(ThetaType.values()[index]);
        // Sorts the array in place; the QuickSort instance itself is not kept.
        new QuickSort(allDex);

        for (int i = 0; i < allDex.length; i++) {
          dexList.addElement(allDex[i]);
        }

        // The number of dex values is taken from the grid axis, replacing the value given to the
        // constructor.
        nDexValues = dexList.size();

        double[] minValue = new double[nDexValues];

        // Assumes evenly spaced dex nodes, e.g. dexMin -1, dexMax 1 and 5 values give a step of
        // 0.5; it is only used by the border check, which needs at least 3 nodes.
        double gridStep = (dexMax - dexMin) / (nDexValues - 1);


        //=======================================================================================================
        // LOOP over the dex VALUES
        //=======================================================================================================
        for (int i = 0; i < dexList.size(); i++) { //dex values
          try {

            double dex = dexList.get(i);


            LOG.fine("check dex : " + dex);


            //modify the parameter list in the interpolation
            paramInterp.put(ThetaType.values()[index], new StellarParameter(dex, 0.d));

            //interpolate
            double[] spec = gridParameters.interpolate(new GridNodeParameters(paramInterp));

            ArraySpectrum interpolatedSpectrum = new ArraySpectrum(0, spec, lambdaMin, lambdaStep);

            //the interpolated modeled line
            double[] line = interpolatedSpectrum.getFlux(l1, l2);


            // Without a central wavelength, the deepest point of the modeled line is used as the
            // line depth for the upper limit.
            if (Double.isNaN(lambdaCenter)) {
              //Takes the minimum of the line as snr criteria
              minValue[i] = StatUtils.min(line);
            } else {
              //Takes the flux at central wavelength as snr criteria
              minValue[i] = interpolatedSpectrum.getFlux(lambdaCenter);
            }


            //add this node to the 1D grid
            GridNodeParameters pp = new GridNodeParameters(GridElement.class, dex);
            dexValuesVec.addElement(dex);
            grid1d.put(count++, pp);
            snrForDexVec.addElement(minValue[i]);
            lines.addElement(line);
            linesArraySpec.addElement(new ArraySpectrum(i, line, l1, lambdaStep));
            gridSpectra.addElement(new ArraySpectrum(0, line, l1, spectrum.getLambdaStep()));


            //the square of the euclidean distance
            double distance = 0;
            double[] diff = new double[line.length];


            // Runs over the input line length, so each modeled line must have at least as many
            // points as the input line.
            for (int j = 0; j < inputLine.length; j++) {
              diff[j] = inputLine[j] - line[j];
              distance = distance + Math.pow(diff[j], 2);
            }


            LOG.fine("dex -> " + dex + " --->  min value " + interpolatedSpectrum.getFlux(lambdaCenter));
            LOG.fine("dex -> " + dex + " --->  chi2 = " + distance + "\n");

            // Exact equality of two distances marks the determination as ambiguous.
            if (distancesList.contains(distance)) {
              badDetermination = true;
            }

            distancesList.add(distance); //the list of computed distances



            // The strict comparison keeps the first dex reached among equal minimum distances.
            if (distance < dMax) { //do not include the fact that dist can be equal to dMax
              dMax = distance;
              dex0 = dex;
              LOG.fine("select " + dex0);
            }//distance


          } catch (ExtractorException | OutOfGridException ex) {
            LOG.fine(ex.getMessage());
          }
        } //for dex

        LOG.fine("selected dex0 : " + dex0);
        gridParameters.setDebug(false);


        //Checks if the dexValuesVec length > 2
        if (dexValuesVec.size() > 2) {
          //At least 3 points to be able to fit the polynome and calculate the hessian matrix

          double gnsol = Double.NaN;
          double upper = Double.NaN;
          double sigUpper = Double.NaN;
          double madUpper = Double.NaN;


          //=======================================================================================================
          // GAUSS-NEWTON on the 1D grid
          //=======================================================================================================
          try {
            grid1d.setGridSpectra(gridSpectra);
            grid1d.init();

            try {
              double[] gnSolution = super.computeGaussNewtonOnGrid1d(grid1d, inputLine, dex0);


              StellarParametersSet<GridElement> finalParamInterp = new StellarParametersSet<GridElement>(GridElement.class);
              // The first component of the Gauss-Newton solution is the refined dex.
              finalParamInterp.put(GridElement.X, new StellarParameter(gnSolution[0], 0.d));

              double[] inter = grid1d.interpolate(new GridNodeParameters(finalParamInterp));
              interpolatedSolution = new ArraySpectrum(0, inter, l1, lambdaStep);


              //computes upper limit of abundances for this element
              ArraySpectrum spectrumLine = new ArraySpectrum(spectrum.getId(), inputLine, e.getLambdaMin(),
                  spectrum.getLambdaStep());

              double[] upperLimits = new double[inputLine.length]; //a list of upper limit (one for each point of the input line)
              double[] normalizedDifferences = new double[inputLine.length];


              for (int up = 0; up < upperLimits.length; up++) {
                double diff = Math.abs(interpolatedSolution.getFlux()[up] - spectrumLine.getFlux()[up]);
                // The local SNR is the inverse of the absolute residual, e.g. a residual of 0.02
                // gives 50; a zero residual gives infinity.
                double localSnr = 1 / diff;
                // For a spectrum with a fixed SNR, the global SNR replaces the local estimate at
                // every point.
                if (spectrum.isFixed()) {
                  localSnr = spectrum.getSNR();
                }
                upperLimits[up] = super.computeUpperLimit(localSnr, dexList, minValue);
                // The residual relative to the model flux, e.g. 0.02 against a model flux of 0.8
                // gives 0.025.
                normalizedDifferences[up] = (diff) / interpolatedSolution.getFlux()[up];
              }


              //takes the upper quantity (median and its variance)
              upper = StatUtils.percentile(upperLimits, 50);

              // Commons Math returns the bias-corrected sample variance.
              sigUpper = Math.sqrt(StatUtils.variance(upperLimits));
              madUpper = MathUtils.mad(upperLimits);

              double meanDiff = StatUtils.mean(normalizedDifferences);
              double q50 = StatUtils.percentile(normalizedDifferences, 50.);
              double q70 = StatUtils.percentile(normalizedDifferences, 70.);
              double q90 = StatUtils.percentile(normalizedDifferences, 90.);


              //computes error on dex estimation (compute min error position)
              double[] err1 = super.computeError(linesArraySpec, dexValuesVec, gnSolution[0], dexMin, dexMax, spectrumLine, interpolatedSolution, lambdaCenter);
              // Read right after computeError, which sets the flag returned here.
              flag = super.getErrorFlagForGridLimit();


              //the GN solution is the minimum distance value
              if (Math.abs(gnSolution[0] - dex0) < 1e-15) {
                isMinDistVal = true;
              }

              //close to the grid border
              if (Math.abs(Math.abs(gnSolution[0] - dex0) - gridStep) < 1e-15) {
                isGridBorder = true;
              }


              gnsol = gnSolution[0];

              //SIM
              if (isSecondNorm) {
                //computes the chi2 on the normalize line
                chi2SecondNorm = inputSelectedLine.chi2(interpolatedSolution);
                //chi2 on residual line
                if (spectrumLineNonSecondNorm != null) {
                  chi2 = spectrumLineNonSecondNorm.chi2(interpolatedSolution);
                }
              } else {
                //chi2 with the original line
                chi2 = inputSelectedLine.chi2(interpolatedSolution);
              }

              //add parameter Error, UpperLimits of abundances
              abundances.put(e, new AbundanceParameter(gnSolution[0], err1[0], err1[1], chi2, chi2SecondNorm,
                  upper, sigUpper, madUpper, badDetermination, isGridBorder, isMinDistVal, q50, q70, q90, meanDiff, flag)); //local optimum
            } catch (OutOfGridException ex) {
              //set isGridBorder
              isGridBorder = true;
              // Outside the grid, the minimum distance dex is kept and its errors are NaN.
              abundances.put(e, new AbundanceParameter(dex0, Double.NaN, Double.NaN, chi2, chi2SecondNorm, upper,
                  sigUpper, madUpper, badDetermination, isGridBorder, isMinDistVal, Double.NaN, Double.NaN, Double.NaN,
                  Double.NaN, flag));
            } catch (ExtractorException ex) {
              // When the solution can not be extracted, the minimum distance dex is kept and
              // marked as such.
              isMinDistVal = true;
              abundances.put(e, new AbundanceParameter(dex0, Double.NaN, Double.NaN, chi2, chi2SecondNorm,
                  upper, sigUpper, madUpper, badDetermination, isGridBorder, isMinDistVal, Double.NaN, Double.NaN,
                  Double.NaN, Double.NaN, flag)); //local optimum
            }

          } catch (NullPointerException ex) {
            //cannot apply GN, keeps the minimum distance value
            LOG.fine("can not apply GN : keep min dist param p = " + dex0);
            // Any null reached during the Gauss-Newton step falls back to the minimum distance
            // dex.
            abundances.put(e, new AbundanceParameter(dex0, Double.NaN, Double.NaN, chi2, chi2SecondNorm, upper,
                sigUpper, madUpper, badDetermination, isGridBorder, isMinDistVal, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                flag)); //local optimum
          }


          //the output plot
          if (isPlot) {
            // The dex values are copied into a primitive array for the plot.
            double[] dexVal = new double[dexValuesVec.size()];

            int c = 0;
            for (Double val : dexValuesVec) {
              dexVal[c++] = val;
            }

            PlotterUtil.plotElementLines(directoryPlot, inputSelectedLine, interpolatedSolution, gridSpectra,
                dexVal, element, dex0, gnsol, isVisible, isDebug, outputFormat, AbundancesDeterminationOnParametersGrid.count);

          }//if is plot

        } else {//the dexValuesVec length > 2, else
          LOG.fine("not enough points to estimate errors and perform GN correction");
          //not enough points means not robust abundances
          abundances.put(e, new AbundanceParameter(dex0, Double.NaN, Double.NaN, chi2, chi2SecondNorm, Double.NaN,
              Double.NaN, Double.NaN, badDetermination, isGridBorder, isMinDistVal, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
              flag)); //local optimum
        }
      } catch (OutOfWavelengthDomainException ex) {
        //means the line does not exists in the wavelength range
        LOG.fine(e.getLabel() + " : " + ex.getMessage());
        // The line is outside the wavelength range of the spectrum, so no dex is estimated for
        // this element.
        abundances.put(e, new AbundanceParameter(Double.NaN, Double.NaN, Double.NaN, chi2, chi2SecondNorm,
            Double.NaN, Double.NaN, Double.NaN, badDetermination, isGridBorder, isMinDistVal, Double.NaN, Double.NaN, Double.NaN,
            Double.NaN, flag));
      }

      //if the element has been normalized the spectrum is overwritten in order to not disrupt other elements
      if (isSecondNorm) {
        // Restores the spectrum from the copy taken before any element was processed, so the
        // normalization of one element does not carry over to the next.
        spectrum = copy.copy(); //to not corrupt the copy
      }


    }//for z


    return new FinalAps(abundances, 0);
  }

}
