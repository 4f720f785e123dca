package gaia.matisse;

import gaia.matisse.algo.AbstractAlgorithm;
import gaia.matisse.algo.abundances.AbundancesDetermination;
import gaia.matisse.algo.dib.DibAlgorithm;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.MatisseException;
import gaia.matisse.struct.AbundanceParameter;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.ChemicalElement;
import gaia.matisse.struct.ClaireNormalization;
import gaia.matisse.struct.DibParameters;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.NormalizationMethod;
import gaia.matisse.struct.NormalizeResult;
import gaia.matisse.struct.Statistics;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.util.MathUtils;
import gaia.matisse.util.Normalization;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Runs atmospheric parameter extraction on one spectrum. Optional steps are normalization, DIB,
 * abundances, Bayesian correction and McMC error estimation. Results stay in fields until the next
 * call overwrites them.
 */
public class SpectralAnalysis
{

  /* result */
  private FinalAps result;
  private FinalAps abundancesResult;
  private Vector<FinalAps> stellarParametersEvolution;
  private AbstractAlgorithm algorithm;
  private boolean isNormalization = false;
  private boolean isBayesianCorrection = false;
  private AbundancesDetermination algorithmAbundance;
  private ArraySpectrum inputSpectrum;
  private final boolean normalizationCompleted;
  private DibAlgorithm dibAlgorithm;
  private DibParameters dibResult;
  private int mcmcIterations;
  private String directoryPlot;
  private boolean isVisible;
  private ArraySpectrum normalizedSpectrum;
  private NormalizationMethod normalizationMethod;

  /** Default constructor */
  public SpectralAnalysis()
  {
    this.normalizationCompleted = false;
    this.mcmcIterations = 0;
    this.directoryPlot = "";
  }

  /**
   * Set the normalizationMethod object
   * 
   * @param normalizationMethod normalization algorithm
   */
  public void setNormalizationMethod(NormalizationMethod normalizationMethod)
  {

    this.normalizationMethod = normalizationMethod;

  }

  /**
   * Set plot directory for normalization debug
   * 
   * @param directoryPlot output plot directory
   */
  public void setDirectoryPlot(String directoryPlot)
  {
    this.directoryPlot = directoryPlot;
  }

  /**
   * Set plot windows visible
   * 
   * @param isVisible visible plot windows
   */
  public void setVisible(boolean isVisible)
  {
    this.isVisible = isVisible;
  }

  /**
   * Set mcmc iterations
   * 
   * @param mcmcIterations set mcmc number of iterations
   */
  public void setMcmcIterations(int mcmcIterations)
  {
    this.mcmcIterations = mcmcIterations;
  }

  /**
   * return if normalisation was completed
   * 
   * @return boolean normalization status
   */
  public boolean isNormalizationCompleted()
  {
    return normalizationCompleted;
  }

  /**
   * Return atmospheric parameters
   * 
   * @return atmospheric parameters
   */
  public FinalAps getResult()
  {
    return result;
  }

  /**
   * Return DIB component
   * 
   * @return DIB component
   */
  public DibParameters getDibResult()
  {
    return dibResult;
  }

  /**
   * Return abundances parameters
   * 
   * @return abundances parameters
   */
  public FinalAps getAbundancesResult()
  {
    return abundancesResult;
  }

  /**
   * Set normalization flag
   * 
   * @param isNormalization set or unset normalization
   */
  public void setIsNormalization(boolean isNormalization)
  {
    this.isNormalization = isNormalization;
  }

  /**
   * Set Bayesian correction flag
   * 
   * @param isBayesianCorrection set or unset patching
   */
  public void setIsBayesianCorrection(boolean isBayesianCorrection)
  {
    this.isBayesianCorrection = isBayesianCorrection;
  }

  /**
   * Set DIB algorithm
   * 
   * @param dibAlgorithm DIB algorithm to set
   */
  public void setDibAlgorithm(DibAlgorithm dibAlgorithm)
  {
    this.dibAlgorithm = dibAlgorithm;
  }

  /**
   * Set atmospheric parameters algorithm
   * 
   * @param algorithm Atmospheric parameters algorithm
   */
  public void setAlgorithm(AbstractAlgorithm algorithm)
  {
    this.algorithm = algorithm;
  }

  /**
   * Get input normalized spectrum
   * 
   * @return spectrum input array spectrum
   */
  public ArraySpectrum getInputSpectrum()
  {
    return inputSpectrum;
  }

  /**
   * Set abundances algorithm
   * 
   * @param algorithmAbundance Abundances algorithm
   */
  public void setAlgorithmAbundance(AbundancesDetermination algorithmAbundance)
  {
    this.algorithmAbundance = algorithmAbundance;
  }

  /**
   * Get normalized spectrum
   * 
   * @return normalizedSpectrum normalized ArraySpectrum
   */
  public ArraySpectrum getNormalizedSpectrum()
  {
    return normalizedSpectrum;
  }

  /**
   * Get stellar parameters evolution
   * 
   * @return stellar parameters of each iteration
   */
  public Vector<FinalAps> getStellarParametersEvolution()
  {
    return stellarParametersEvolution;
  }

  /**
   * Compute McMC on noise-perturbed copies of the spectrum
   * 
   * @param spectrum input spectrum
   * @param nIter number of iterations for McMC
   * @throws ExtractorException extractor exception
   */
  private void extractStellarParametersMcMc(ArraySpectrum spectrum, int nIter) throws ExtractorException
  {
    List<FinalAps> atmRes = new ArrayList<>();
    List<FinalAps> abundRes = null;
    List<DibParameters> dibRes = null;
    double snr = spectrum.getSNR();

    if (algorithmAbundance != null)
      abundRes = new ArrayList<>();

    // DIB runs are collected only when extractStellarParameters produced a DIB result. That
    // happens only when a DIB algorithm is set.
    if (dibResult != null)
      dibRes = new ArrayList<>();

    // The fixed seed gives the same perturbations on every run, so repeated runs on the same
    // spectrum give the same bounds.
    Random rand = new Random(10000000);
    for (int i = 0; i < nIter; i++)
    {
      double[] varSpec = new double[spectrum.size()];
      for (int j = 0; j < spectrum.getFlux().length; j++)
      {
        double gaussianVal = rand.nextGaussian();
        // Draws are resampled until they fall within [-1, 1], so each pixel moves by at most one
        // error unit.
        while (Math.abs(gaussianVal) > 1)
        {
          gaussianVal = rand.nextGaussian();
        }

        // Pixels with zero or negative flux stay at 0 in the perturbed copy.
        if (spectrum.getFlux()[j] > 0)
        {
          // The noise uses the per-pixel flux error when there is one, and 1/SNR otherwise. For
          // example, SNR 50 shifts a pixel by at most 0.02.
          if (spectrum.getFluxError() != null)
          {
            varSpec[j] = spectrum.getFlux()[j] + gaussianVal * spectrum.getFluxError()[j];
          }
          else
          {
            varSpec[j] = spectrum.getFlux()[j] + gaussianVal / snr;
          }
        }
      }

      ArraySpectrum sp = new ArraySpectrum(spectrum.getId(), varSpec, spectrum.getFluxError(), spectrum.getLambdaMin(), spectrum.getLambdaStep());
      FinalAps resmcmc = algorithm.extract(sp);

      atmRes.add(resmcmc);
      if (algorithmAbundance != null)
        abundRes.add(algorithmAbundance.compute(sp, resmcmc));

      if (dibResult != null)
        dibRes.add(dibAlgorithm.compute(sp, resmcmc));
    }

    computeStats(atmRes, abundRes, dibRes);
  }

  /**
   * Extract features from input spectrum
   * 
   * @param spectrum input spectrum
   * @throws ExtractorException extractor exception
   */
  public void extractStellarParameters(ArraySpectrum spectrum) throws ExtractorException
  {
    spectrum = spectrum.copy();

    // Rejects any NaN before extraction starts, so no partial result is stored for this spectrum.
    for (double f : spectrum.getFlux())
    {
      if (Double.isNaN(f))
      {
        throw new ExtractorException("input flux contains NaN's : skip");
      }
    }

    /* extract parameters */
    result = algorithm.extract(spectrum);

    /* normalize spectrum */
    if (isNormalization)
    {
      // Normalization replaces both the parameters and the spectrum. Everything below, including
      // DIB, abundances and McMC, works on the normalized data.
      NormalizeResult normalization = normalize(spectrum);
      result = normalization.getParameters();
      spectrum = normalization.getSpectrum();
      normalizedSpectrum = spectrum.copy();
    }
    else
    {
      // The reset keeps a previous spectrum's normalized flux from leaking into this one.
      normalizedSpectrum = null;
    }

    /* compute DIB and abundance */
    if (dibAlgorithm != null)
    {
      dibResult = dibAlgorithm.compute(spectrum, result);
    }
    else
    {
      // The reset keeps a previous spectrum's DIB result from leaking into this one. It also
      // switches off DIB collection in the McMC step.
      dibResult = null;
    }

    if (algorithmAbundance != null)
    {
      abundancesResult = algorithmAbundance.compute(spectrum, result);
    }
    else
    {
      abundancesResult = null;
    }

    /* Bayesian correction */
    if (isBayesianCorrection)
    {

      // A failed correction leaves the uncorrected parameters in place and does not abort the
      // spectrum.
      try
      {
        result = algorithm.bayesianCorrection(result, spectrum);
      }
      catch (ExtractorException e)
      {
        // keep the uncorrected result
      }

    }

    /* dump stellar parameters progression, before the McMC copies run their own extractions */
    Vector<FinalAps> ev = algorithm.getStellarParametersEvolution();

    // McMC runs last, so its bounds surround the final (possibly corrected) theta values.
    if (mcmcIterations > 0)
    {
      extractStellarParametersMcMc(spectrum, mcmcIterations);
    }

    // When normalization is on, this holds the normalized spectrum, not the caller's input.
    this.inputSpectrum = spectrum;
    // The last evolution entry is replaced by the final result. The vector must be non-empty.
    ev.set(ev.size() - 1, result);
    stellarParametersEvolution = ev;
  }

  /**
   * Compute statistics over the McMC results
   * 
   * @param atmoList list of atmospheric parameters
   * @param abundList list of abundances
   * @param dibList list of DIB
   */
  private void computeStats(List<FinalAps> atmoList, List<FinalAps> abundList, List<DibParameters> dibList)
  {
    // Rows are parameters and columns are McMC iterations; for example, 3 parameters and 100
    // iterations give a 3x100 array. atmoList must be non-empty, which holds because McMC runs
    // only when mcmcIterations > 0.
    double[][] atmArray = new double[atmoList.get(0).getSpectralParameters().getParametersArray().length][atmoList.size()];
    for (int i = 0; i < atmoList.size(); i++)
    {
      for (int j = 0; j < atmoList.get(i).getSpectralParameters().getParametersArray().length; j++)
      {
        atmArray[j][i] = atmoList.get(i).getSpectralParameters().getParametersArray()[j];
      }
    }

    Statistics atm = MathUtils.computeStatsForParameters(atmArray);

    if (abundList != null)
    {
      // One row per ChemicalElement, read back by ordinal. Row j holds the element whose ordinal
      // is j, whatever the order of the result; rows of elements absent from a result stay 0.
      double[][] abundArray = new double[ChemicalElement.values().length][abundList.size()];
      for (int i = 0; i < abundList.size(); i++)
      {
        for (ChemicalElement p : ChemicalElement.values())
        {
          StellarParameter param = abundList.get(i).getSpectralParameters().get(p);
          if (param != null)
          {
            abundArray[p.ordinal()][i] = param.getTheta();
          }
        }
      }

      Statistics abund = MathUtils.computeStatsForParameters(abundArray);
      StellarParametersSet set = new StellarParametersSet<ChemicalElement>(ChemicalElement.class);

      for (ChemicalElement p : ChemicalElement.values())
      {
        // Only elements present in the single-pass abundance result are kept. Their non-McMC
        // fields are copied from it.
        AbundanceParameter param = (AbundanceParameter) abundancesResult.getSpectralParameters().get(p);
        if (param != null)
        {
          set.put(p, new AbundanceParameter(param.getTheta(), param.getThetaError(), abund.get(p.ordinal()).get(MathUtils.STATISTICS.R16),
              abund.get(p.ordinal()).get(MathUtils.STATISTICS.R84), abund.get(p.ordinal()).get(MathUtils.STATISTICS.MEAN), abund.get(p.ordinal()).get(MathUtils.STATISTICS.R50), param.getSupThetaError(),
              param.getChi2(), param.getChi2SecondNorm(), param.getUpperLimit(), param.getSigUpperLimit(), param.getMadUpperLimit(), param.isBadDetermination(), param.isGridBorder(),
              param.isMinDistVal(), param.getQ50(), param.getQ70(), param.getQ90(), param.getMeanDifferences(), param.getErrorFlagForGridLimit()));
        }
      }

      abundancesResult = new FinalAps(set, 0);
    }

    if (dibList != null)
    {
      // One row holds the equivalent width of every run. Only the confidence bounds of dibResult
      // change.
      double[][] dibArray = new double[1][dibList.size()];
      for (int i = 0; i < dibList.size(); i++)
      {
        dibArray[0][i] = dibList.get(i).getEquivalentWidth();
      }

      Statistics dib = MathUtils.computeStatsForParameters(dibArray);
      dibResult.setLowerConf(dib.get(0).get(MathUtils.STATISTICS.R16));
      dibResult.setUpperConf(dib.get(0).get(MathUtils.STATISTICS.R84));
    }

    StellarParametersSet set = new StellarParametersSet<ThetaType>(ThetaType.class);

    // Every ThetaType must be present in result. Theta and its error come from the single-pass
    // result, and the rest comes from the McMC statistics.
    for (ThetaType p : ThetaType.values())
    {
      set.put(p,
          new StellarParameter(result.getSpectralParameters().get(p).getTheta(), result.getSpectralParameters().get(p).getThetaError(), atm.get(p.ordinal()).get(MathUtils.STATISTICS.R84),
              atm.get(p.ordinal()).get(MathUtils.STATISTICS.R16), atm.get(p.ordinal()).get(MathUtils.STATISTICS.MEAN)));
    }

    // The iteration count, chi2 and spectrum are carried over from the single-pass result.
    result = new FinalAps(set, result.getNumIter(), result.getChi2(), result.getSpectrum());

  }

  /* normalize spectrum using stellar parameters */
  private NormalizeResult normalize(ArraySpectrum spectrum)
  {
    /* normalize spectrum */
    int nIterations = normalizationMethod.getIterations();

    boolean debug = normalizationMethod.getDebugMode();
    ArraySpectrum normalized = spectrum;
    FinalAps parameters = getResult();

    // Index 0 holds the input spectrum and the initial parameters. Index j + 1 holds the output of
    // pass j.
    ArraySpectrum[] spec = new ArraySpectrum[nIterations + 1];
    FinalAps[] aps = new FinalAps[nIterations + 1];
    aps[0] = getResult();
    spec[0] = spectrum;

    for (int j = 0; j < nIterations; j++)
    {
      try
      {
        // Each pass normalizes the original spectrum again against the previous pass's solution
        // spectrum, so passes do not stack.
        Normalization norm = new Normalization(spec[0], aps[j].getSpectrum());
        int degree = normalizationMethod.getOrderContinuumFit();

        if (normalizationMethod instanceof ClaireNormalization)
        {
          int residuOrder = ((ClaireNormalization) normalizationMethod).getOrderResiduFit();
          double clip3d = ((ClaireNormalization) normalizationMethod).getSigmaClippingFactor();

          spec[j + 1] = norm.compute(degree, residuOrder, clip3d, debug, isVisible, directoryPlot);
        }
        else
        {

          spec[j + 1] = norm.computeGuillaume(1, degree, debug, isVisible, directoryPlot);
        }

        aps[j + 1] = algorithm.extract(spec[j + 1]);
        parameters = aps[j + 1];
        normalized = spec[j + 1];
      }
      catch (MatisseException | NullPointerException e)
      {
        parameters = aps[j];
        normalized = spec[j];
        break;
      }
    }

    // The fixed-SNR flag, and the SNR value when it is fixed, are copied from the input so
    // normalization does not lose them.
    normalized.setFixedSNR(spectrum.isFixed());
    if (spectrum.isFixed())
      normalized.setSNR(spectrum.getSNR());

    return new NormalizeResult(parameters, normalized);

  }

}
