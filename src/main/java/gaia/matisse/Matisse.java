/*
 * Estimates stellar parameters, chemical abundances and optional DIB parameters for a batch of
 * spectra, driven entirely by a Properties configuration. run first calls loadParameters, which
 * uses DataManager to load the grid, the input spectra, optional SNR values, chemical elements,
 * Bayesian measures and B/A functions, and aligns input and grid wavelength ranges. It then builds
 * the algorithm chain named by gaia.matisse.algorithm and installs it in the shared
 * SpectralAnalysis. run then extracts each spectrum from initspec to finalspec into maps keyed by
 * spectrum id, in Auto mode keeping the lowest-chi2 result of four chains. save and saveAllResults
 * write those maps, so they must follow run.
 */
package gaia.matisse;

import gaia.matisse.algo.AbstractAlgorithm;
import gaia.matisse.algo.DegasAlgorithm;
import gaia.matisse.algo.GauguinAlgorithm;
import gaia.matisse.algo.MatisseAlgorithm;
import gaia.matisse.algo.PhotometryAlgorithm;
import gaia.matisse.algo.abundances.AbundancesDetermination;
import gaia.matisse.algo.abundances.AbundancesDeterminationOnGridElements;
import gaia.matisse.algo.abundances.AbundancesDeterminationOnParametersGrid;
import gaia.matisse.algo.afunctions.AFunctions;
import gaia.matisse.algo.bfunctions.extractor.CenteredGspSpecExtractor;
import gaia.matisse.algo.bfunctions.extractor.GspSpecExtractor;
import gaia.matisse.algo.bfunctions.extractor.SimpleGspSpecExtractor;
import gaia.matisse.algo.dib.DibAlgorithm;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.MatisseException;
import gaia.matisse.exception.OutOfWavelengthDomainException;
import gaia.matisse.io.DataManager;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.BFunctions;
import gaia.matisse.struct.ChemicalElement;
import gaia.matisse.struct.ClaireNormalization;
import gaia.matisse.struct.DibParameters;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.FinalApsSet;
import gaia.matisse.struct.GlobalResults;
import gaia.matisse.struct.GlobalResultsSet;
import gaia.matisse.struct.Measure;
import gaia.matisse.struct.NormGuillaume;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.struct.grid.ChemicalElementGrid;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.util.MathUtils;
import gaia.matisse.util.Props;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import nom.tam.fits.FitsException;

/**
 * Each run reloads the parameters and replaces every result map except normalizedSpectrum, which
 * is created only when null and never cleared, so its entries from an earlier run on the same
 * instance are kept.
 */
public class Matisse {

    private static final Logger LOG = Logger.getLogger("matisse");

//  LOADED MATISSE PARAMETERS
    private Properties properties;
    /**
     * Relative path, resolved against the working directory when initLogger reads it.
     */
    private String loggingPropertyName = "conf/logging.properties";
    
    //  MATISSE CORE COMPONENTS
    private final DataManager dataManager;
    /**
     * Single instance shared by all spectra; loadParameters configures it, and in Auto mode run
     * swaps its algorithm four times per spectrum, so its getters must be read right after each
     * extraction.
     */
    private final SpectralAnalysis spectralAnalysis;

    // MATISSE RESULTS
    private FinalApsSet result;
    /**
     * Filled from spectralAnalysis.getInputSpectrum after each extraction; LinkedHashMap keeps the
     * order in which ids were processed, which is the order written by save.
     */
    private LinkedHashMap<Integer, ArraySpectrum> inputSpectrum;
    /**
     * Solution spectrum of the selected FinalAps, per spectrum id.
     */
    private LinkedHashMap<Integer, ArraySpectrum> solutionSpectrum;
    /**
     * Null until a spectrum is processed with normalization enabled.
     */
    private LinkedHashMap<Integer, ArraySpectrum> normalizedSpectrum;
    /**
     * Per-id history returned by SpectralAnalysis.getStellarParametersEvolution, later written by
     * saveEvolutions and saveReconstruction.
     */
    private LinkedHashMap<Integer, Vector<FinalAps>> stellarParametersEvolution;
    private LinkedHashMap<Integer, FinalAps> chemicalAbundances;
    private LinkedHashMap<Integer, DibParameters> dibs;
    
    // OTHER PARAMETERS
    private LinkedHashMap<Integer, Double> snr;
    private boolean isSNR;
    /**
     * Input spectra; loadParameters may replace elements with resampled or wavelength-trimmed
     * copies before run indexes them by position.
     */
    private Vector<ArraySpectrum> spec;
    private boolean isNormalization;
    /**
     * Value of gaia.matisse.algorithm, compared in loadParameters and again in run; if the
     * property is absent, the first equals call throws NullPointerException.
     */
    private String bStructure;
    private GlobalResultsSet globalResultsSet;

    /**
     * The four algorithm fields are only assigned for the Auto structure; otherwise they stay null
     * and run uses the algorithm installed in spectralAnalysis.
     */
    private AbstractAlgorithm matisse;
    private AbstractAlgorithm matisseGauguin;
    private AbstractAlgorithm gauguin;
    private AbstractAlgorithm degas;
    
    /**
     * Stays 0 unless the MCMC iterations property is present when loadParameters runs.
     */
    private int mcmcIterations;


    /**
     * The constructor of Matisse from a property file name.
     *
     * @param propertyName the property file name
     * @throws IOException if the property file is not found or an error occurs
     * during {@link DataManager} creation.
     */
    public Matisse(String propertyName) throws IOException {
        this.properties = new Properties();
        // try-with-resources closes the stream even when load fails.
        try (FileInputStream propertyFile = new FileInputStream(propertyName)) {
            this.properties.load(propertyFile);
        } catch (IOException ex) {
            String msg = "can not find " + propertyName + " property file.";
            // Any read error, including a missing file, is rethrown with the file name in the
            // message and the original exception as cause.
            throw new IOException(msg, ex);
        }
        // DataManager gets the same Properties object, so both read one configuration.
        this.dataManager = new DataManager(properties);
        this.spectralAnalysis = new SpectralAnalysis();
        this.mcmcIterations = 0;
    }


    /**
     * The constructor of Matisse from already loaded properties.
     *
     * @param properties the {@link Properties}
     * @throws IOException if an error occurs during {@link DataManager} creation.
     */
    public Matisse(Properties properties) throws IOException {
        // The reference is stored, not copied, so caller changes made before run are seen by
        // loadParameters, which reads the properties only then.
        this.properties = properties;
        this.dataManager = new DataManager(properties);
        this.spectralAnalysis = new SpectralAnalysis();
        this.mcmcIterations = 0;
    }


    /**
     * To  init the log, it reads and sets the property with the logging property
     * file. If the file can not be read, the default logging properties are kept.
     * 
     * @throws IOException declared for callers; read errors are logged instead.
     */
    public void initLogger() throws IOException {
        try {
            // LogManager.readConfiguration() with no argument reads the file named by this system
            // property, so it must be set first; the property is JVM-wide and affects every
            // logger.
            System.setProperty("java.util.logging.config.file", loggingPropertyName);
            LogManager.getLogManager().readConfiguration();
        } catch (IOException ex) {
            LOG.warning("can not find " + loggingPropertyName + ". Use default logging properties");
        }
    }

    
    /**
     * Returns 0 before run or when the MCMC property is absent.
     */
    public int getMcmcIterations(){
        return this.mcmcIterations;
    }
    
    /**
     * Makes input and grid spectra share one wavelength range by trimming one or both lists to
     * their overlap. Only the first spectrum of each list is read, so every spectrum in a list is
     * assumed to share its sampling, and an empty list throws IndexOutOfBoundsException. Values
     * are rounded to 1e-8 before comparison so that sums like 0.030000000001 compare equal to
     * 0.03.
     */
    private void checkIn(Vector<ArraySpectrum> in, GridParameters grid) throws OutOfWavelengthDomainException {
        // nomlst
        Vector<ArraySpectrum> nominal = grid.getGridSpectra();

        double nomStep = (Math.round(nominal.get(0).getLambdaStep() * 1e8)) / (1e8);
        //inlst
        double inStep = (Math.round(in.get(0).getLambdaStep() * 1e8)) / 1e8;

        double lamMinIn = (Math.round(in.get(0).getLambdaMin() * 1e8)) / 1e8;
        // The upper bound is derived, not read: for lambdaMin 846.0, step 0.03 and 800 pixels it
        // is 846 + 799 * 0.03 = 869.97.
        double lamMaxIn = (Math.round((lamMinIn + (in.get(0).size() - 1) * inStep) * 1e8)) / 1e8;
        double lamMinNom = (Math.round(nominal.get(0).getLambdaMin() * 1e8)) / 1e8;
        double lamMaxNom = (Math.round((lamMinNom + (nominal.get(0).size() - 1) * nomStep) * 1e8)) / 1e8;

        // Differing steps are rejected because trimming cannot make two samplings match.
        if (nomStep != inStep) {
            throw new OutOfWavelengthDomainException("nominal and input spectra wavelength step differs : input step = " + inStep
                    + "; nominal step = " + nomStep);
        }
        // lambdaMin 0 with step 1 is how a spectrum with no wavelength table is recognised; when
        // both sides lack one, only a warning is logged and no trimming happens.
        if (lamMinIn == 0. && inStep == 1. && lamMinNom == 0. && nomStep == 1.) {
            LOG.warning("no wavelength domain defined in input and nominal spectra fits files.\n"
                    + "The adtmospherical parameter determination will run properly.\n"
                    + "BUT NOT THE INDIVIDUAL ABUNDANCES !!! For that, you need to define wavelength domains in fits files");

        } else {
            // Exactly one side lacking a wavelength table is an error, since no common range can
            // be computed.
            if (lamMinIn == 0.
                    && inStep == 1.) {
                throw new OutOfWavelengthDomainException("nominal spectra fits file has a defined walelength domain hdu, but input spectra fits file has not it.\n"
                        + "lamndaMin nom = " + lamMinNom + "\nlambdaStep nom = " + nomStep
                        + "\nCan not properly define a common wavelength domain for the whole spectra. Please add a hdu table with lambdaMin and lambdaStep values in input spectra fits");
            } else if (lamMinNom == 0
                    && nomStep == 1.) {
                throw new OutOfWavelengthDomainException("input spectra fits file has a defined walelength domain hdu, but nominal spectra fits file has not it.\n"
                        + "lamndaMin in = " + lamMinIn + "\nlambdaStep nom = " + inStep
                        + "\nCan not properly define a common wavelength domain for the whole spectra. Please add a hdu table with lambdaMin and lambdaStep values in moninal spectra fits");
            } else if ((lamMinIn > lamMinNom && lamMaxIn < lamMaxNom)
                    || (lamMinIn >= lamMinNom && lamMaxIn < lamMaxNom)
                    || (lamMinIn > lamMinNom && lamMaxIn <= lamMaxNom)) {
                for (int i = 0; i < nominal.size(); i++) {
                    nominal.get(i).getFlux(lamMinIn, lamMaxIn);
                    nominal.set(i, new ArraySpectrum(nominal.get(i).getId(), nominal.get(i).getFlux(lamMinIn, lamMaxIn), lamMinIn, nomStep));

                }
            } else if ((lamMinIn < lamMinNom && lamMaxIn > lamMaxNom)
                    || (lamMinIn <= lamMinNom && lamMaxIn > lamMaxNom)
                    || (lamMinIn < lamMinNom && lamMaxIn >= lamMaxNom)) {

                for (int i = 0; i < in.size(); i++) {
                    in.set(i, new ArraySpectrum(in.get(i).getId(), in.get(i).getFlux(lamMinNom, lamMaxNom), lamMinNom, inStep));

                }
            } else if ((lamMinIn < lamMinNom && lamMaxIn < lamMaxNom)
                    || (lamMinIn <= lamMinNom && lamMaxIn < lamMaxNom)
                    || (lamMinIn < lamMinNom && lamMaxIn <= lamMaxNom)) {

                for (int i = 0; i < nominal.size(); i++) {
                    nominal.set(i, new ArraySpectrum(nominal.get(i).getId(), nominal.get(i).getFlux(lamMinNom, lamMaxIn), lamMinNom, nomStep));
                }
                for (int i = 0; i < in.size(); i++) {
                    in.set(i, new ArraySpectrum(in.get(i).getId(), in.get(i).getFlux(lamMinNom, lamMaxIn), lamMinNom, inStep));

                }

            } else if ((lamMinIn > lamMinNom && lamMaxIn > lamMaxNom)
                    || (lamMinIn >= lamMinNom && lamMaxIn > lamMaxNom)
                    || (lamMinIn > lamMinNom && lamMaxIn >= lamMaxNom)) {

                for (int i = 0; i < nominal.size(); i++) {
                    nominal.set(i, new ArraySpectrum(nominal.get(i).getId(), nominal.get(i).getFlux(lamMinIn, lamMaxNom), lamMinIn, nomStep));
                }
                for (int i = 0; i < in.size(); i++) {
                    in.set(i, new ArraySpectrum(in.get(i).getId(), in.get(i).getFlux(lamMinIn, lamMaxNom), lamMinIn, inStep));

                }

            }
        }
        // Input spectra were replaced inside the caller's Vector; the trimmed grid spectra must be
        // stored back explicitly.
        grid.setGridSpectra(nominal);
    }

    /**
     * Reads every setting and builds the collaborators in a fixed order: grid, chemical elements,
     * spectra and SNR, wavelength alignment, abundances, Bayesian measures, extractor,
     * normalization, algorithm chain, MCMC and DIB, then spectralAnalysis setters.
     * Boolean.parseBoolean returns false for a missing key, so absent flags are off, while
     * Integer.parseInt on the missing iteration key throws NumberFormatException.
     */
    private void loadParameters() throws IOException, MatisseException {

        this.isNormalization = Boolean.parseBoolean(properties.getProperty("gaia.matisse.normalization"));
        this.isSNR = Boolean.parseBoolean(properties.getProperty("gaia.matisse.snr"));
        int iterations = Integer.parseInt(properties.getProperty("gaia.matisse.iteration"));
        boolean isPhotometry = Boolean.parseBoolean(properties.getProperty("gaia.matisse.Photometry"));
        boolean isAbundancesGridElem = Boolean.parseBoolean(properties.getProperty("gaia.matisse.is_grid_elements_use"));
        boolean isGesGrid = Boolean.parseBoolean(properties.getProperty("gaia.matisse.is.ges.grid"));

        boolean isPlot = Boolean.parseBoolean(properties.getProperty(Props.IS_PLOT));
        boolean isPlotVisible = Boolean.parseBoolean(properties.getProperty(Props.IS_PLOT_VISIBLE));
        boolean isDebug = false;
        boolean abundancesDetermination = false;
        String directoryPlot = "";
        if (isPlot) {
            LOG.info("plot debug mode setting");
            // The debug flag is only read when plotting is enabled; otherwise it stays false for
            // normalization and abundances.
            isDebug = Boolean.parseBoolean(properties.getProperty(Props.IS_DEBUG));
            if (isPlotVisible) {
                LOG.info("plot debug display");
            } else {
                // A plot directory is needed only when plots are saved rather than displayed.
                directoryPlot = dataManager.getPlotDir().getAbsolutePath();
                LOG.info("plots are saved in directory " + directoryPlot);

            }
        }

        if (isGesGrid) {
            LOG.info("GES Type grid. Use special implementation of grid");
        }

        // DETERMINATION OF GRID USED FOR COMPUTATION
        bStructure = properties.getProperty("gaia.matisse.algorithm");
        String mode = properties.getProperty("gaia.matisse.mode");
        if (null == mode) {
            // MATISSE1 is the default projection mode when none is configured.
            mode = "MATISSE1";
        }
        boolean isAFuncUse = Boolean.parseBoolean(properties.getProperty("gaia.matisse.is_Afunctions_use"));

        LOG.info("grid file reading");
        GridParameters paramGrid = dataManager.loadGridParam(ThetaType.class, isGesGrid, true);

        //SET STEP VALUES FOR INTERPOLATION
        double[] stepLimit = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        if (null != properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_TEFF)) {
            double val = Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_TEFF));
            LOG.info("Grid step limit for interpolation in Teff :  -> +/- " + val);
            stepLimit[0] = val;
        }
        if (null != properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_LOGG)) {
            double val = Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_LOGG));
            LOG.info("Grid step limit for interpolation in Logg :  -> +/- " + val);
            stepLimit[1] = val;
        }
        if (null != properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_METAL)) {
            double val = Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_METAL));
            LOG.info("Grid step limit for interpolation in Metal :  -> +/- " + val);
            stepLimit[2] = val;
        }
        if (null != properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_ALPHA)) {
            double val = Double.parseDouble(properties.getProperty(Props.GRID_STEP_INTERPOLATION_LIMIT_ALPHA));
            LOG.info("Grid step limit for interpolation in Alpha :  -> +/- " + val);
            stepLimit[3] = val;
        }
        paramGrid.setStepLimit(stepLimit);

        // IN CASE OF AVAILABLE, READ CHEMICAL ELEMENTS PRESENT IN GRID
        try {
            LOG.info("chemical elements reading");
            // Success here is what enables abundance determination; an IOException or
            // NullPointerException disables it without stopping the run.
            dataManager.loadChemicalElements();
            String msg = "found elements : \n";
            // The logged list is every ChemicalElement enum constant, not a list read back from
            // the loaded file.
            for (ChemicalElement e : ChemicalElement.values()) {
                msg += e.getLabel() + "\n";
            }
            abundancesDetermination = true;
            LOG.info(msg);
        } catch (IOException | NullPointerException ex) {
            LOG.warning("can not find chemical element file. No chemical determination will be applied");
        }

        LOG.info("input spectra file reading");
        // Spectra are loaded after the grid because resampling and checkIn compare them with the
        // grid spectra.
        this.spec = dataManager.loadSpecFiles();

        if (isSNR) {
            LOG.info("SNR file reading");
            snr = dataManager.loadSNR();
            // A size mismatch is only logged; spectra without an SNR entry keep their default
            // value.
            if (snr.size() != this.spec.size()) {
                LOG.warning("snr size differs from spec size. Risk of index mismatch");
            }

            // Here the SNR map is looked up by spectrum id, as in run. Only spectra with an entry
            // get the file value and are marked as fixed.
            for (int i = 0; i < this.spec.size(); i++) {
                int id = this.spec.get(i).getId();
                if (snr.containsKey(id)) {
                    this.spec.get(i).setSNR(snr.get(id)); // we overide the default snr
                    this.spec.get(i).setFixedSNR(true);
                }
            }
        }
        LOG.info("check agreement between wavelength ranges");
        try {

            LOG.info("special check cu6 spectra->800pix grid");
            for(int i  = 0;i<this.spec.size();i++){
                // Resampling runs before checkIn so that the step comparison sees the resampled
                // spectra.
                this.spec.set(i, MathUtils.checkResampleTo800Pix(this.spec.get(i),paramGrid.getGridSpectra()));
            }
            LOG.info("check agreement between wavelength ranges");
            checkIn(this.spec, paramGrid);

        } catch (OutOfWavelengthDomainException ex) {
            // Only the message is kept; the original exception is not attached as cause.
            throw new MatisseException(ex.getMessage());
        }

        // Spectra output format defaults to fits.
        String outputFormat = properties.getProperty("gaia.matisse.output_format_spectra", "fits");

        AbundancesDetermination abundances = null;
        if (abundancesDetermination) {

            // Abundances come either from a dedicated element grid or from the 4D parameter grid,
            // the latter with a fixed cap of 50 iterations.
            if (isAbundancesGridElem) {
                LOG.info("read 5D grid elements");
                ChemicalElementGrid gridElements = dataManager.loadGridElements(isGesGrid);
                abundances = new AbundancesDeterminationOnGridElements(gridElements);

            } else {
                LOG.info("elements will be computed from 4D grid with a maximal number of iterations of 50 for GN correction");
                abundances = new AbundancesDeterminationOnParametersGrid(paramGrid, 50);
            }
            abundances.setPlot(isPlot);
            abundances.setVisible(isPlotVisible);
            abundances.setDebug(isDebug);
            abundances.setDirectoryPlot(directoryPlot);
            abundances.setOutputFormat(outputFormat);

        }
        LinkedHashMap<Double, Measure> measure = null;
        try {
            LOG.info("bayesian tables reading");
            // When the Bayesian file is missing, measure stays null, corrections are switched off,
            // and the null map is still passed to every GauguinAlgorithm built below.
            measure = dataManager.loadMeasures();
        } catch (IOException ex) {
            LOG.warning("file not found. bayesian corrections will not be applied");
        }
        spectralAnalysis.setIsBayesianCorrection(measure != null);
        AbstractAlgorithm algorithm = null;

        GspSpecExtractor gspSpecExtractor = null;
        switch (mode) {
            case "MATISSE1":
                LOG.info("use matisse1 algo");
                gspSpecExtractor = new SimpleGspSpecExtractor();
                break;
            case "MATISSE2":
                LOG.info("use matisse2 algo");
                //  MATISSE2
                gspSpecExtractor = new CenteredGspSpecExtractor(paramGrid);

                break;
            // An unknown mode leaves gspSpecExtractor null; only the Degas and Photometry
            // structures, and Gauguin on its own, never pass it on.
            default:
                LOG.severe("unknown mode " + mode + " . Choose MATISSE1 or MATISSE2 in property file");
                break;
        }

        if (isNormalization) {
            String normLine = properties.getProperty("gaia.matisse.norm_method");
            if (null != normLine) {
                normLine = normLine.trim();

                // The expected format is "method,order,iter" or, for CLAIRE,
                // "method,order,iter,residuOrder,clip", for example "CLAIRE,3,5,2,3.0". Fewer than
                // three tokens makes nextToken throw NoSuchElementException. A CLAIRE line with
                // another count falls back to the default Claire method, as an unknown method does.
                StringTokenizer token = new StringTokenizer(normLine, ",");
                int nTokens = token.countTokens();
                String method = token.nextToken().toUpperCase();
                int orderContinuumFit = Integer.parseInt(token.nextToken());
                int iter = Integer.parseInt(token.nextToken());
                switch (method) {
                    case "CLAIRE":
                        // With three tokens, for example CLAIRE,3,5, the fit degree is 3 and the
                        // iteration count 5.
                        if (nTokens == 3) {
                            spectralAnalysis.setNormalizationMethod(new ClaireNormalization(orderContinuumFit, iter, isDebug));
                            LOG.info("use of Claire method for normalization : \n"
                                    + "polynomial degree of fit : " + orderContinuumFit + "\n"
                                    + "number of iterations : " + iter);
                        } else if (nTokens == 5) {
                            int residuOrder = Integer.parseInt(token.nextToken());
                            double clip3d = Double.parseDouble(token.nextToken());
                            LOG.info("use of Claire method for normalization : \n"
                                    + "polynomial degree of fit : " + orderContinuumFit + "\n"
                                    + "number of iterations : " + iter + "\n"
                                    + "residu fit order : " + residuOrder + "\n"
                                    + "final sigma clipping factor : " + clip3d
                            );
                            spectralAnalysis.setNormalizationMethod(new ClaireNormalization(orderContinuumFit, iter, residuOrder, clip3d, isDebug));

                        } else {
                            LOG.severe("the Claire method takes 3 or 5 values, not " + nTokens
                                    + "\nthe default Claire method will be used");
                            spectralAnalysis.setNormalizationMethod(new ClaireNormalization(isDebug));
                        }
                        break;
                    case "GUILLAUME":
                        // The third value is logged as a sigma-clipping factor, though it is still
                        // parsed as an int, so GUILLAUME,2,3 gives degree 2 and factor 3.
                        LOG.info("use of Guillaume method for normalization : \n"
                                + "polynomial degree of fit : " + orderContinuumFit + "\n"
                                + "factor on sigma clipping : " + iter);
                        spectralAnalysis.setNormalizationMethod(new NormGuillaume(orderContinuumFit, iter, isDebug));
                        break;
                    default:
                        LOG.severe("unknown normalization model " + method
                                + "\nthe "
                                + "Claire method will be used by " + "default");
                        spectralAnalysis.setNormalizationMethod(new ClaireNormalization(isDebug));
                        break;

                }
            } else { // default normalization method
                LOG.info("no normalization method specified in properties. Use default normalizaiton method");
                spectralAnalysis.setNormalizationMethod(new ClaireNormalization(isDebug));
            }

        }
       

        AbstractAlgorithm firstAlgorithm;
        // Degas always uses the Degas algorithm itself, ignoring the photometry flag.
        if (bStructure.equals("Degas")) {
            algorithm = createFirstAlgorithm(paramGrid, false);
        } else if (bStructure.equals("Matisse")) {

            // Matisse chains B-function projection after a first estimate from Degas or
            // photometry.
            firstAlgorithm = createFirstAlgorithm(paramGrid, isPhotometry);
            algorithm = createBFunctionsAlgorithm(paramGrid, firstAlgorithm, gspSpecExtractor, iterations, isAFuncUse);

        } else if (bStructure.equals("Gauguin")) {

            firstAlgorithm = createFirstAlgorithm(paramGrid, isPhotometry);

            // Gauguin refines the first estimate using the grid and the Bayesian measures.
            algorithm = new GauguinAlgorithm(paramGrid, measure, firstAlgorithm);
        } else if (bStructure.equals("MatisseGauguin")) {
            firstAlgorithm = createFirstAlgorithm(paramGrid, isPhotometry);
            AbstractAlgorithm bfAlgorithm = createBFunctionsAlgorithm(paramGrid, firstAlgorithm, gspSpecExtractor, iterations, isAFuncUse);
            // MatisseGauguin chains three stages: first estimate, B-function projection, then
            // Gauguin.
            algorithm = new GauguinAlgorithm(paramGrid, measure, bfAlgorithm);

        } else if (bStructure.contains("B0")) {

            algorithm = createBFunctionsAlgorithm(paramGrid, null, gspSpecExtractor, iterations, isAFuncUse);

        } else if (bStructure.equals("Photometry")) {
            LOG.info("reading photometry values");
            FinalApsSet data = dataManager.loadPhotometry();
            algorithm = new PhotometryAlgorithm<>(paramGrid, data);
        } else if (bStructure.equals("Auto")) {
            this.degas = createFirstAlgorithm(paramGrid, isPhotometry);
            this.matisse = createBFunctionsAlgorithm(paramGrid, this.degas, gspSpecExtractor, iterations, isAFuncUse);
            this.gauguin = new GauguinAlgorithm(paramGrid, measure, this.degas);
            this.matisseGauguin = new GauguinAlgorithm(paramGrid, measure, this.matisse);

        } else {
            throw new MatisseException("unknown projection algorithm method. Check for property file : "
                    + "\nB0"
                    + "\nB0Bf"
                    + "\nDegas"
                    + "\nMatisse"
                    + "\nGauguin"
                    + "\nMatisseGauguin"
                    + "\nAuto"
                    + "\nPhotometry");
        }

        // if we want to perform an MCMC computation on stellar parameters
        if(properties.getProperty(Props.MCMC_ITERATIONS)!=null){
            // The value is also kept in the field so getMcmcIterations can report it.
            mcmcIterations = Integer.parseInt(properties.getProperty(Props.MCMC_ITERATIONS));
            LOG.info("apply MCMC computation on parameters : " + mcmcIterations+ " iterations");
            spectralAnalysis.setMcmcIterations(mcmcIterations);
        }
        
        // if we want to perform the DIB search
         if(Boolean.parseBoolean(properties.getProperty(Props.IS_DIB))){
            LOG.info("perform DIB parameters - nWalkers = 100"  );
            // The DIB search uses a fixed 100 walkers.
            DibAlgorithm dib = new DibAlgorithm(100);
            spectralAnalysis.setDibAlgorithm(dib);
        }
        
        // Setters run last so spectralAnalysis receives the final algorithm, abundance object and
        // plot settings together.
        spectralAnalysis.setAlgorithm(algorithm);
        spectralAnalysis.setIsNormalization(isNormalization);
        spectralAnalysis.setAlgorithmAbundance(abundances);
        spectralAnalysis.setVisible(isPlotVisible);
        spectralAnalysis.setDirectoryPlot(directoryPlot);

    }

    /**
     * Loads B functions, checks that their element count equals the grid size, and reorders them
     * with the grid's sort indices so each function lines up with its grid node. The extractor
     * receives them as projected data. A-function loading is optional: a MatisseException or
     * NullPointerException is logged, and null is passed on. Without a first algorithm, B0
     * functions are loaded to give the initial estimate.
     */
    private AbstractAlgorithm createBFunctionsAlgorithm(GridParameters paramGrid, AbstractAlgorithm firstAlgorithm,
            GspSpecExtractor gspSpecExtractor, int iterations, boolean isAfuncUse) throws ExtractorException {

        BFunctions bf = dataManager.loadBfFunctions();

        if (bf.getNElems() != paramGrid.size()) {
            throw new ExtractorException("Bf and Grid size differs : Bf elems= " + bf.getNElems()
                    + "  grid elems = " + paramGrid.size());
        }
        // re-order the B functions from the sorted elements
        if (null != paramGrid.getArgsSort()) {
            LOG.info("sorting B functions");

            // Sorting is skipped when the grid has no sort indices, so the file order is kept.
            bf.sort(paramGrid.getArgsSort());

        }

        gspSpecExtractor.setProjectedData(bf);

        AFunctions aFunctions = null;

        if (isAfuncUse) {
            try {
                aFunctions = dataManager.loadAFunctions(paramGrid.getArgsSort());
            } catch (MatisseException | NullPointerException ex) {
                LOG.warning(ex.getMessage() + " A functions will not be used for computation of estimated spectrum");
            }

        }

        AbstractAlgorithm algorithm;

        if (null == firstAlgorithm) {
            BFunctions b0 = dataManager.loadB0Functions();
            algorithm = new MatisseAlgorithm(paramGrid, b0, bf, aFunctions, gspSpecExtractor, iterations);
        } else {
            algorithm = new MatisseAlgorithm(paramGrid, firstAlgorithm,
                    bf, aFunctions, gspSpecExtractor, iterations);
        }

        return algorithm;

    }

    /**
     * Returns the first-estimate algorithm: photometry values read from file when isPhotometry is
     * true, otherwise Degas with the configured scale. The scale is parsed in both cases, so a
     * missing gaia.matisse.degas.scale makes Double.valueOf throw NullPointerException even when
     * photometry is used.
     */
    private AbstractAlgorithm createFirstAlgorithm(GridParameters paramGrid, boolean isPhotometry) throws ExtractorException {
        AbstractAlgorithm algorithm;

        double scale = Double.valueOf(properties.getProperty("gaia.matisse.degas.scale"));
        LOG.info("applying Degas algorithm");

        if (isPhotometry) {
            LOG.info("reading photometry values and replace with degas");
            FinalApsSet data = dataManager.loadPhotometry();
            algorithm = new PhotometryAlgorithm<>(paramGrid, data);

        } else {
            algorithm = new DegasAlgorithm<>(paramGrid, scale);
        }

        return algorithm;
    }

    /**
     * Get the properties.
     *
     * @return the properties
     */
    public Properties getProperties() {
        return properties;
    }


    /**
     * Runs loadParameters, resets the result maps, then extracts every spectrum from initspec to
     * finalspec inclusive, storing results under the spectrum id. An ExtractorException skips that
     * spectrum after logging, so its id is absent from all maps; any other exception stops the
     * whole run.
     */
    public void run() throws IOException, ExtractorException, MatisseException {
        loadParameters();

        result = new FinalApsSet();
        globalResultsSet = new GlobalResultsSet();
        this.stellarParametersEvolution = new LinkedHashMap<>();
        this.chemicalAbundances = new LinkedHashMap<>();
        this.dibs = new LinkedHashMap<>();
        inputSpectrum = new LinkedHashMap<>();
        solutionSpectrum = new LinkedHashMap<>();

        int initSpec = Integer.parseInt(properties.getProperty("gaia.matisse.initspec"));

        int finalSpec = Integer.parseInt(properties.getProperty("gaia.matisse.finalspec"));

        // Only the upper bound is clamped: with 100 spectra and finalspec 500 it becomes 99; an
        // initspec above finalSpec processes nothing.
        if (this.spec.size() < finalSpec + 1) {
            int max = this.spec.size() - 1;

            LOG.warning("finalSpec limited to " + max);
            finalSpec = max;
        }

        LOG.info("run extraction : start form spectrum " + initSpec + " to spectrum " + finalSpec);
        for (int i = initSpec; i <= finalSpec; i++) {
            try {
                ArraySpectrum spectrum = this.spec.get(i);

                int id = spectrum.getId();
                LOG.info("processing spectrum id : " + id);
                if (isSNR) {
                    try {
                        // Here the SNR map is looked up by spectrum id, as in loadParameters. A
                        // missing id is only logged.
                        spectrum.setSNR(snr.get(id));
                    } catch (NullPointerException ex) {
                        LOG.warning("snr not defined for spectrum id " + id);

                    }
                }
                ArraySpectrum normalized = null;

                FinalAps parameters = null;
                FinalAps chem = null;
                DibParameters dib = null;

                Vector<FinalAps> evol = null; 

                // In Auto, each chain runs on the same spectrum, and its results are read before
                // the next chain overwrites them. A NaN chi2 becomes positive infinity so it never
                // wins a comparison. Degas wins only when all three other chi2 values are
                // infinite; Degas's own chi2 is never compared.
                if (this.bStructure.equals("Auto")) {

                    this.spectralAnalysis.setAlgorithm(this.degas);
                    this.spectralAnalysis.extractStellarParameters(spectrum);
                    FinalAps parametersDegas = this.spectralAnalysis.getResult();
                    DibParameters dibDegas = this.spectralAnalysis.getDibResult();
                    Vector<FinalAps> evolDegas = this.spectralAnalysis.getStellarParametersEvolution();
                    FinalAps chemDegas = this.spectralAnalysis.getAbundancesResult();

                    this.spectralAnalysis.setAlgorithm(this.matisse);
                    this.spectralAnalysis.extractStellarParameters(spectrum);
                    FinalAps parametersMatisse = this.spectralAnalysis.getResult();
                    DibParameters dibMatisse = this.spectralAnalysis.getDibResult();
                    Vector<FinalAps> evolMatisse = this.spectralAnalysis.getStellarParametersEvolution();
                    FinalAps chemMatisse = this.spectralAnalysis.getAbundancesResult();
                    double chi2Matisse = parametersMatisse.getChi2();
                    if (Double.isNaN(chi2Matisse)) {
                        chi2Matisse = Double.POSITIVE_INFINITY;
                    }

                    this.spectralAnalysis.setAlgorithm(this.gauguin);
                    this.spectralAnalysis.extractStellarParameters(spectrum);
                    FinalAps parametersGauguin = this.spectralAnalysis.getResult();
                    DibParameters dibGauguin = this.spectralAnalysis.getDibResult();
                    Vector<FinalAps> evolGauguin = this.spectralAnalysis.getStellarParametersEvolution();
                    FinalAps chemGauguin = this.spectralAnalysis.getAbundancesResult();

                    double chi2GN = parametersGauguin.getChi2();
                    if (Double.isNaN(chi2GN)) {
                        chi2GN = Double.POSITIVE_INFINITY;
                    }

                    this.spectralAnalysis.setAlgorithm(this.matisseGauguin);
                    this.spectralAnalysis.extractStellarParameters(spectrum);

                    FinalAps parametersMatisseGauguin = this.spectralAnalysis.getResult();
                    DibParameters dibMatisseGauguin = this.spectralAnalysis.getDibResult();
                    Vector<FinalAps> evolMatisseGauguin = this.spectralAnalysis.getStellarParametersEvolution();
                    FinalAps chemMatisseGauguin = this.spectralAnalysis.getAbundancesResult();

                    double chi2MatisseGN = parametersMatisseGauguin.getChi2();
                    if (Double.isNaN(chi2MatisseGN)) {
                        chi2MatisseGN = Double.POSITIVE_INFINITY;
                    }

                    if (Double.isInfinite(chi2GN) && Double.isInfinite(chi2Matisse) && Double.isInfinite(chi2MatisseGN)) {
                        parameters = parametersDegas;
                        evol = evolDegas;
                        chem = chemDegas;
                        dib = dibDegas;
                    } else if ((chi2GN < chi2Matisse) && (chi2GN < chi2MatisseGN)) {
                        parameters = parametersGauguin;
                        evol = evolGauguin;
                        chem = chemGauguin;
                        dib = dibGauguin;
                    } else if ((chi2Matisse < chi2GN) && (chi2Matisse < chi2MatisseGN)) {
                        parameters = parametersMatisse;
                        evol = evolMatisse;
                        chem = chemMatisse;
                        dib = dibMatisse;
                    } else {
                        parameters = parametersMatisseGauguin;
                        evol = evolMatisseGauguin;
                        chem = chemMatisseGauguin;
                        dib = dibMatisseGauguin;
                    }

                } else {

                    this.spectralAnalysis.extractStellarParameters(spectrum);
                    parameters = this.spectralAnalysis.getResult();
                    evol = this.spectralAnalysis.getStellarParametersEvolution();
                    chem = this.spectralAnalysis.getAbundancesResult();
                    dib = this.spectralAnalysis.getDibResult();

                }
 

                this.solutionSpectrum.put(id, parameters.getSpectrum());
                // The input spectrum comes from spectralAnalysis state, so in Auto it is the one
                // from the last chain run, MatisseGauguin, whichever result was selected.
                this.inputSpectrum.put(id, this.spectralAnalysis.getInputSpectrum());

                // globalResultsSet is what save writes, bundling parameters, abundances and DIB
                // result per id.
                this.globalResultsSet.put(id, new GlobalResults(parameters, chem, dib));
                this.chemicalAbundances.put(id, chem);
                this.dibs.put(id, dib);

                if (this.isNormalization) {
                    normalized = this.spectralAnalysis.getNormalizedSpectrum();
                    if (this.normalizedSpectrum == null) {
                        this.normalizedSpectrum = new LinkedHashMap<>();
                    }
                    this.normalizedSpectrum.put(id, normalized);
                }

                this.result.put(id, parameters);
                this.stellarParametersEvolution.put(id, evol);

            } catch (ExtractorException ex) {
                LOG.warning(ex.getMessage());
            }

        }
        LOG.info("end of parameters extraction");

    }

    /**
     * Writes the combined results and input spectra; before run both are null.
     */
    public void save() throws IOException, MatisseException {
        dataManager.saveResults(this.globalResultsSet, this.inputSpectrum);
    }

    /**
     * Same as save but to an explicit file.
     */
    public void save(String filename) throws IOException, MatisseException {
        File f = new File(filename);
        dataManager.saveResults(f, this.globalResultsSet, this.inputSpectrum);
    }

    /**
     * The getters return the live maps held by this instance; they are null before run, and
     * normalizedSpectrum stays null when normalization is off.
     */
    public FinalApsSet getResult() {
        return result;
    }

    public LinkedHashMap<Integer, DibParameters> getDibs() {
        return dibs;
    }

    public LinkedHashMap<Integer, Vector<FinalAps>> getStellarParametersEvolution() {
        return stellarParametersEvolution;
    }

    public LinkedHashMap<Integer, FinalAps> getChemicalAbundances() {
        return chemicalAbundances;
    }



    public LinkedHashMap<Integer, ArraySpectrum> getInputSpectrum() {
        return inputSpectrum;
    }

    public LinkedHashMap<Integer, ArraySpectrum> getSolutionSpectrum() {
        return solutionSpectrum;
    }  

    public  LinkedHashMap<Integer, ArraySpectrum> getNormalizedSpectrum() {
        return normalizedSpectrum;
    }   
    
     /**
      * Writes every output, logging each failure and moving on so that one failing file does not
      * block the others. Normalized and solution spectra are written only when plotting is enabled
      * and a non-empty plot directory is configured, falling back to the current directory if that
      * directory cannot be obtained. Evolutions are always saved, reconstruction only when its
      * flag is set, and save runs last.
      */
     public void saveAllResults() {

        String outputFormat = properties.getProperty("gaia.matisse.output_format_spectra", "fits");
        LOG.info("output format for spectra : " + outputFormat);

        if (Boolean.parseBoolean(properties.getProperty(Props.IS_PLOT)) && null != properties.getProperty(Props.PLOT_DIRECTORY) && !properties.getProperty(Props.PLOT_DIRECTORY).isEmpty()) {
            File dir;

            try {
                dir = dataManager.getPlotDir();

            } catch (IOException ex) {
                LOG.warning("can not create plot directory. save results in current "
                        + " directory");
                dir = new File(".");

            }

            if (this.normalizedSpectrum != null) {
                String out = "normalized." + outputFormat;
                LOG.info("saving normalized spectra in " + dir.getAbsolutePath()
                        + " directory as " + out);

                try {
                    DataManager.saveSpectra(new File(dir, out), this.normalizedSpectrum, outputFormat);
                } catch (FitsException | IOException ex) {
                    LOG.warning("can not save file " + ex.getMessage());
                }

            } else {
                LOG.info("no normalized spectra output : array is null");
            }

            // solutionSpectrum is null only before run; after run it may be empty but is written
            // anyway.
            if (this.solutionSpectrum != null) {
                String out = "solutionInput." + outputFormat;
                LOG.info("saving interpolated solution spectra from grid in " + dir.getAbsolutePath()
                        + " directory as " + out);

                try {
                    DataManager.saveSpectra(new File(dir, out), this.solutionSpectrum, outputFormat);
                } catch (FitsException | IOException ex) {
                    LOG.warning("can not save file " + ex.getMessage());
                }

            } else {
                LOG.info("no synthetic spectra solution output : array is null");
            }
        }

        try {
            dataManager.saveEvolutions(this.stellarParametersEvolution);
        } catch (IOException | MatisseException ex) {
            LOG.warning(ex.getMessage());

        }
        // Reconstruction uses the same evolution maps and the output format read above.
        if (Boolean.parseBoolean(properties.getProperty("gaia.matisse.reconstruction.saved"))) {
            try {
                this.dataManager.saveReconstruction(this.stellarParametersEvolution, outputFormat);
            } catch (IOException ex) {
                LOG.warning(ex.getMessage());

            }
        }

        try {
            this.save();
        } catch (IOException | MatisseException ex) {
            LOG.warning(ex.getMessage());

        }

    }
}
