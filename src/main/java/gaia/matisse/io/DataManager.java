/*
 * Resolves the program's input and output locations from one shared Properties object. It reads
 * text and FITS inputs (photometry, SNR, grids, nominal spectra, chemical elements, regression
 * coefficients, measures, parameters) into gaia.matisse.struct types, and writes results,
 * evolutions and spectra as fixed-width text, CSV or FITS. Paths are resolved against the data
 * directory unless they start with "/", and checkDir or getExistingFile turn a missing location
 * into FileNotFoundException. Several loaders briefly rewrite properties so that a generic reader
 * such as getGridFile or loadNominalSpecFiles picks up another file, then restore them. The static
 * files map, filled by loadGridElements, decides which element columns saveResults writes when
 * grid elements are in use.
 */
package gaia.matisse.io;

import gaia.matisse.Version;
import gaia.matisse.algo.afunctions.AFunctions;
import gaia.matisse.algo.afunctions.ComputedAFunctionsData;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.MatisseException;
import gaia.matisse.struct.AbundanceParameter;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.BFunctions;
import gaia.matisse.struct.ChemicalElement;
import gaia.matisse.struct.Coefficients;
import gaia.matisse.struct.DibParameters;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.FinalApsSet;
import gaia.matisse.struct.GlobalResults;
import gaia.matisse.struct.GlobalResultsSet;
import gaia.matisse.struct.Measure;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.ThetaType;
import gaia.matisse.struct.grid.ChemicalElementGrid;
import gaia.matisse.struct.grid.GridNodeParameters;
import gaia.matisse.struct.grid.GridParameters;
import gaia.matisse.struct.grid.GridParametersMap;
import gaia.matisse.struct.grid.RegularGridParametersMap;
import gaia.matisse.struct.grid.SortedGridParametersMap;
import gaia.matisse.util.FitsStoredSpectrum;
import gaia.matisse.util.MathUtils;
import gaia.matisse.util.Props;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.BasicHDU;
import nom.tam.util.BufferedDataOutputStream;

/**
 * <p/>
 * manage all the IO input / output
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class DataManager {
    
    // Held by reference and also handed to ConvertBFunctionsFromFits. loadAFunctions,
    // loadNominalSpectraElements and loadGridElements rewrite entries in it and put the old values
    // back before returning. Anything reading the same object in between sees the swapped values.
    final private Properties properties;
    
    // Logger.getLogger returns the same logger for every request of the name "matisse". Info
    // messages trace which files are read and written.
    final private static Logger LOG = Logger.getLogger("matisse");
    
    // Comment marker used only by loadPhotometry; the other readers test the literal "#" directly.
    private static final String COMMENT = "#";
    // Element key to grid file name, filled by loadGridElements from
    // gaia.matisse.grid_elements_filename_list. Being static, one call on any DataManager sets it
    // for all instances. saveResults reads it to limit element columns when grid elements are
    // used. It stays null until loadGridElements has run.
    private static LinkedHashMap<String, String> files;

    /**
     * @param properties
     */
    public DataManager(Properties properties) {
        super();
        // Keeps the caller's Properties object itself, not a copy, so later setProperty calls made
        // on either side are visible to the other.
        this.properties = properties;
    }

    /**
     * @return the checked directory
     * @throws FileNotFoundException
     */

    private File checkDir(File dir, String prefix) throws FileNotFoundException {
        // Existence is tested before type, so a missing path and a plain file give different
        // messages; prefix names the role of the directory in the message.
        if (!dir.exists())
            throw new FileNotFoundException(prefix + ": \'" + dir.getPath() + "\'.");
        if (!dir.isDirectory())
            throw new FileNotFoundException(prefix + ": \'" + dir.getPath() + "\' is not à directory.");
        // Returns the same File so callers can check and return in one expression.
        return dir;
    }

    public File getDataDir() throws FileNotFoundException {
        try {
            // A missing property leaves dirName null, so startsWith throws NullPointerException,
            // which the catch below turns into FileNotFoundException.
            String dirName = properties.getProperty("gaia.matisse.data_dir");
            // A value without a leading "/" is passed to new File as given, so it resolves against
            // the process working directory.
            if (dirName.startsWith("/")) {
                return checkDir(new File(dirName),
                        "data directory");
            } else {
                return checkDir(new File(dirName),
                        "data directory");
            }
        } catch (NullPointerException e) {
            throw new FileNotFoundException("property gaia.matisse.data_dirnot defined");
        }
    }

    public File getBFctDir() throws FileNotFoundException {
        try {
            // A missing property reaches new File(parent, null), and its NullPointerException
            // becomes FileNotFoundException. loadAFunctions points this property at the A-function
            // directory while it loads.
            String bDirName = properties.getProperty("matisse.data.Bfunction_dir");
            return checkDir(new File(getDataDir(), bDirName),
                    "B Functions directory");
        } catch (NullPointerException e) {
            throw new FileNotFoundException("property matisse.data.Bfunction_dirnot defined");
        }
    }
    // Same pattern as getBFctDir for the regression-coefficient subdirectory read by
    // loadCoefficients; loadAFunctions also swaps this property temporarily.
    private File getCoeffRegrDir() throws FileNotFoundException {
        try {
           String coeffDirName = properties.getProperty("matisse.data.CoeffRegr_dir");
           return checkDir(new File(getDataDir(),coeffDirName),
                   "Coeff Regr directory");
       } catch (NullPointerException e) {
           throw new FileNotFoundException("property matisse.data.CoeffRegr_dirnot defined");
       }
    }
    /**
     * @return SPECTRA DIRECTORY
     * @throws FileNotFoundException
     */
    public File getSpecDir() throws FileNotFoundException {
        try {
            String dirName = properties.getProperty("gaia.matisse.spectra_subdir");
            // A value starting with "/" is an absolute path; anything else is a subdirectory of
            // the data directory, e.g. "spec" with data dir /d gives /d/spec.
            if (dirName.startsWith("/")) {
                return checkDir(new File(dirName), "spectra directory");
            } else {
                return checkDir(new File(getDataDir(), dirName),
                        "Spectra directory");
            }
        } catch (NullPointerException e) {
            throw new FileNotFoundException("property gaia.matisse.spectra_subdirnot defined");
        }
    }

    /**
     * @return PHOTOMETRY DIRECTORY
     * @throws FileNotFoundException
     */
    private File getPhotometryDir() throws FileNotFoundException {
        try {
            // Always resolved under the data directory; there is no absolute-path branch here.
            String photoDirName = properties.getProperty("gaia.matisse.photometry_subdir");
            return checkDir(new File(getDataDir(), photoDirName),
                    "Photometry directory");
        } catch (NullPointerException e) {
            throw new FileNotFoundException("property matisse.photometry_subdirnot defined");
        }
    }

    /**
     * @return PHOTOMETRY FILE
     * @throws FileNotFoundException
     */
    public File getPhotometryFile(String propertyName) throws FileNotFoundException {
        // propertyName names the property that holds the file name, not the file name itself.
        return getExistingFile(getPhotometryDir(), propertyName);
    }

    /**
     * @return GRID 5D DIRECTORY
     * @throws FileNotFoundException
     */
    private File getGrid5dDir() throws FileNotFoundException {
        // Unlike the getters above, a missing property is not caught here: new File(parent, null)
        // throws NullPointerException to the caller.
        String dirName = properties.getProperty(Props.GRID_5D_SUBDIR);
        return checkDir(new File(getDataDir(), dirName),
                "grid 5d directory");
    }

    private File getGridDir() throws FileNotFoundException {
        // Read by getGridFile, getMeasureFile and getNominalSpecFile. loadNominalSpectraElements
        // and loadGridElements redirect this property to the 5D grid subdirectory for a while, so
        // those getters then find the per-element files there.
        String dirName = properties.getProperty("gaia.matisse.data.grid_parameters_subdir");
        return checkDir(new File(getDataDir(), dirName),
                "grid directory");
    }
    
    public File getPlotDir() throws FileNotFoundException {
        String dirName = properties.getProperty(Props.PLOT_DIRECTORY);
        // An absolute value is used as is, otherwise it is placed under the data directory; a
        // missing property throws NullPointerException from startsWith.
        if (dirName.startsWith("/")) {
            return checkDir(new File(dirName), "plot directory");
        } else {
        return checkDir(new File(getDataDir(), dirName),
                "plot directory");
        }
    }
    
    /**
     * @return GRID FILE
     * @throws FileNotFoundException
     */
    private File getGridFile() throws FileNotFoundException {
        // The file name is read from the property at call time; loadGridElements rewrites that
        // property for each element before calling loadChemicalGridParam.
        return getExistingFile(getGridDir(), "gaia.matisse.grid_parameters_filename");
    }

    /**
     * @return MEASURE FILE
     * @throws FileNotFoundException
     */
    private File getMeasureFile() throws FileNotFoundException {
        // Lives in the same grid directory as the grid file, under its own file-name property;
        // loadMeasures reads it.
        return getExistingFile(getGridDir(), "gaia.matisse.measure_filename");
    }

    /**
     * @return SPECTRA FILE
     * @throws FileNotFoundException
     */
    public File getSpecFile() throws FileNotFoundException {
        // The spectra and SNR files both live in the spectra directory; loadSpecFiles and loadSNR
        // read them.
        return getExistingFile(getSpecDir(), "gaia.matisse.spectra_filename");
    }

    /**
     * @return SIGNAL TO NOISE RATIO FILE
     * @throws FileNotFoundException
     */
    public File getSNRFile() throws FileNotFoundException {
        return getExistingFile(getSpecDir(), "gaia.matisse.snr_filename");
    }

    /**
     * @return NOMINAL SPECTRA FILE
     * @throws FileNotFoundException
     */
    public File getNominalSpecFile() throws FileNotFoundException {
        // Resolved from gaia.matisse.nominal_spectra_filename at call time, so
        // loadNominalSpectraElements can point it at each element's FITS file in turn.
        return getExistingFile(getGridDir(), "gaia.matisse.nominal_spectra_filename");
    }

    /**
     * @param dir
     * @param propertyName
     * @return a existing File
     * @throws FileNotFoundException
     */
    private File getExistingFile(File dir, String propertyName)
            throws FileNotFoundException {
        // With a null dir the name is resolved against the working directory.
        String fileName = properties.getProperty(propertyName);
        File file = null;
        if (dir == null)
            file = new File(fileName);
        else {
            try {
                // new File(dir, null) throws NullPointerException when the property is missing; it
                // is reported together with the property name.
                file = new File(dir, fileName);
            } catch (NullPointerException e) {
                throw new FileNotFoundException("can not find file definded by "
                        + " property:  "
                        + propertyName
                        + " = "
                        + fileName);
            }
        }
        // Only existence is checked, so a directory of that name also passes; the message carries
        // just the file name.
        if (!file.exists())
            throw new FileNotFoundException(fileName);
        return file;
    }

    // Writes one row per entry in map order: the id, then each parameter followed by a zero error.
    // A line therefore has 2N+1 tokens, the minimum loadPhotometry accepts. Iteration count and
    // chi2 are not written.
    public static void savePhotometry(File file, FinalApsSet photometry)
            throws IOException {
        PrintStream outputFilePrint = new PrintStream(file);
        outputFilePrint.print("#   id  ");
        for (ThetaType t : ThetaType.values()) {
            outputFilePrint.print(t.getLabel() + "   " + t.getLabel()
                    + "_err   ");
        }
        outputFilePrint.println();
        Iterator<Map.Entry<Integer, FinalAps>> it = photometry.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, FinalAps> entry = it.next();
            int id = entry.getKey();
            StellarParametersSet set = entry.getValue()
                    .getSpectralParameters();
            // The error column is always written as 0.000; the errors held in the set are not
            // written.
            double zero = 0.0;
            outputFilePrint.format(Locale.US,
                    "%5d  ", id);
            for (double param : set.getParametersArray())
                outputFilePrint.format(Locale.US,
                        "%10.3f  %3.3f", param, zero);
            outputFilePrint.println();
        }
        outputFilePrint.close();
    }

    // Reads gaia.matisse.photometryFile from the photometry directory into FinalAps keyed by id.
    // Each data line holds the id, then a value and an error for each ThetaType in declaration
    // order, then optionally an iteration count and a base-10 log of chi2. A later line with the
    // same id replaces the earlier one.
    public FinalApsSet loadPhotometry() throws ExtractorException {
        LOG.info("photometry active");
        BufferedReader reader = null;
        FinalApsSet aps = new FinalApsSet();
        try {
            File f = getPhotometryFile("gaia.matisse.photometryFile");
            reader = new BufferedReader(new FileReader(f));
            int nLine = 0;
            String line = "";
            while ((line = reader.readLine()) != null) {
                nLine++;
                // Unlike most readers here, empty lines are skipped as well as comment lines.
                if (line.isEmpty() || line.startsWith(COMMENT))
                    continue;
                StringTokenizer token = new StringTokenizer(line);
                {
                    /*
                     * build photometric data
                     */
                    int expected = 2 * ThetaType.values().length + 1;
                    // Example: if ThetaType had four values, the minimum would be 2*4+1 = 9
                    // tokens. Fewer tokens rejects the whole file; extra tokens feed the optional
                    // fields below.
                    if (token.countTokens() < expected) {
                        throw new ExtractorException("file : "
                                + f.getAbsolutePath() + "\n" + "line : "
                                + nLine + ": the number of data found"
                                + " in line is " + token.countTokens()
                                + " while it should be at least : " + expected
                                + "\nLine content : " + line);
                    }
                    double val, err;
                    // A bad id, value or error falls through to the NumberFormatException handler,
                    // which replaces the parser's message with the accepted layouts.
                    int id = Integer.parseInt(token.nextToken());
                    int iterations = 0;
                    // NaN marks an absent chi2, and iterations defaults to 0, for lines that stop
                    // after the value/error pairs.
                    double chi2 = Double.NaN;
                    StellarParametersSet set = new StellarParametersSet<ThetaType>(ThetaType.class);
                    for (ThetaType type : ThetaType.values()) {
                        val = Double.parseDouble(token.nextToken());
                        err = Double.parseDouble(token.nextToken());
                        set.put(type,new StellarParameter(val, err));
                    }
                    // A non-integer iteration token is tolerated and reset to 0 rather than
                    // failing the file.
                    if (token.hasMoreElements()) {
                        try {
                            iterations = Integer.parseInt(token.nextToken());
                        } catch (NumberFormatException e) {
                            iterations = 0;
                        }
                    }
                    if (token.hasMoreElements()) {
                        try {
                            // The token is a log10 value: -1.5 becomes 10^-1.5 ≈ 0.0316 and 2
                            // becomes 100. An unparsable token leaves NaN without failing the
                            // line.
                            chi2 = Math.pow(10
                                    , Double.parseDouble(token.nextToken()));
                        } catch (NumberFormatException e) {
                            chi2 = Double.NaN;
                        }
                    }
                    aps.put(id
                            ,new FinalAps(set,iterations, chi2));
                }
            }
            return aps;
        } catch (IOException e) {
            // This IOException also covers the FileNotFoundException from getPhotometryFile when
            // the directory or file is missing.
            throw new ExtractorException(e.getMessage(),e);
        } catch (NumberFormatException e) {
            throw new ExtractorException(
                    "the input photometric file has a bad structure. "
                            + "It should be one of :\n" + "id teff teffEror" + " ...... \n"
                            + "id teff teffEror" + " ...... nIter \n"
                            + "id teff teffEror" + " ...... nIter chi2\n");
        } finally {
            // The file is closed whether it was read or refused.
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                LOG.warning(e.getMessage());
            }
        }
    }

    // The method name comes from gaia.matisse.B0methodTeff. ConvertBFunctionsFromFits gets this
    // manager and the shared properties, and getData is read after apply has run.
    public BFunctions loadB0Functions() throws ExtractorException {
        String B0Method = properties.getProperty("gaia.matisse.B0methodTeff");
        LOG.fine("Reading of B0 functions"
                + " and their corresponding regresion coefficients.");
        ConvertBFunctionsFromFits converter = new ConvertBFunctionsFromFits("B0", B0Method, properties, this);
        converter.apply();
        return converter.getData();
    }

    // Same flow as loadB0Functions with the Bf prefix and method property; loadAFunctions calls it
    // after redirecting the method and the directories.
    public BFunctions loadBfFunctions() throws ExtractorException {
        String BfMethod = properties.getProperty("gaia.matisse.BfmethodTeff");
        LOG.fine("FITS file Bfunctions reading");
        ConvertBFunctionsFromFits conversion = new ConvertBFunctionsFromFits("Bf", BfMethod, properties, this);
        conversion.apply();
        return conversion.getData();
    }

    // argSort may be null, in which case the functions keep the order in which they were read.
    public AFunctions loadAFunctions(int[] argSort) throws ExtractorException {
        LOG.info("A functions computing with direct inversion B functions");
        String method = properties.getProperty("gaia.matisse.BfmethodTeff");
        // InvDirect and the two A-directory values are in force only while loadBfFunctions runs,
        // which reads them through the shared properties; the three setProperty calls after it put
        // the previous values back.
        properties.setProperty("gaia.matisse.BfmethodTeff", "InvDirect");
        String bSubDir = properties.getProperty("matisse.data.Bfunction_dir");
        String cofSubDir = properties.getProperty("matisse.data.CoeffRegr_dir");
        // Both A-directory properties must be defined, because Properties rejects a null value
        // with NullPointerException.
        properties.setProperty("matisse.data.Bfunction_dir", properties.getProperty("matisse.data.Bfunction_A_dir"));
        properties.setProperty("matisse.data.CoeffRegr_dir", properties.getProperty("matisse.data.CoeffRegr_A_dir"));
        BFunctions bForA = loadBfFunctions();
        properties.setProperty("gaia.matisse.BfmethodTeff", method);
        properties.setProperty("matisse.data.Bfunction_dir", bSubDir);
        properties.setProperty("matisse.data.CoeffRegr_dir", cofSubDir);
        // They are read in grid-file order, like the Bf functions, and follow the sorted grid.
        if (argSort != null)
            bForA.sort(argSort);
        return new ComputedAFunctionsData(bForA);
    }

    // Builds an element-to-nominal-spectra map. For each element it points
    // gaia.matisse.nominal_spectra_filename at that element's FITS file and calls
    // loadNominalSpecFiles, then restores the original name and grid subdirectory. Map order
    // follows the order of the property list.
    public LinkedHashMap<ChemicalElement,Vector<ArraySpectrum>> loadNominalSpectraElements()
            throws IOException, ExtractorException {
        // Saved so that both rewritten properties can be restored at the end.
        String spectraParametersFilename = properties
                .getProperty("gaia.matisse.nominal_spectra_filename");
        String gridSubdir = properties.getProperty("gaia.matisse.data.grid_parameters_subdir");
        LinkedHashMap<ChemicalElement,Vector<ArraySpectrum>> spectraElements = new LinkedHashMap<ChemicalElement,Vector<ArraySpectrum>>();
        String fileList = properties
                .getProperty("gaia.matisse.spectra_elements_filename_list");
        // Required: without the list no element spectra can be located.
        if (fileList == null)
            throw new IOException("property "
                    + "gaia.matisse.spectra_elements_filename_list" + "not defined");
        LinkedHashMap<String,String> files = new LinkedHashMap<String,String>();
        LinkedHashMap<String,ChemicalElement> elements = new LinkedHashMap<String,ChemicalElement>();
        // Lookup from each element's toString() form, so keys in the list can be matched to
        // elements.
        for (ChemicalElement e : ChemicalElement.values())
            elements.put(e.toString(), e);
        // Example: "X:x.fits, Y:y.fits" gives X→x.fits and Y→y.fits after trimming. An entry
        // without a colon throws NoSuchElementException. A repeated key keeps its first position
        // but takes the last file name.
        StringTokenizer tokenizer = new StringTokenizer(fileList, ",");
        /* create an associative array element ->filename */
        while (tokenizer.hasMoreTokens()) {
            StringTokenizer nameValue = new StringTokenizer(
                    tokenizer.nextToken(), ":");
            files.put(nameValue.nextToken().trim(), nameValue.nextToken()
                    .trim());
        }
        // When the 5D subdirectory property is set, the grid directory is redirected there, so
        // getNominalSpecFile looks for the element files in that subdirectory.
        if (properties.getProperty(Props.GRID_5D_SUBDIR) != null)
            properties.setProperty("gaia.matisse.data.grid_parameters_subdir",
                    properties.getProperty(Props.GRID_5D_SUBDIR));
        for (String chemElem : files.keySet()) {
            // A key that matches no element aborts the whole load, and spectra already read are
            // discarded.
            if (!elements.containsKey(chemElem))
                throw new IOException("the key property " + chemElem
                        + " is not defined in file elements list");
            String spectraElementFilename = files.get(chemElem);
            if (spectraElementFilename == null)
                throw new IOException("the associated file for " + chemElem
                        + " is not defined in "
                        + "gaia.matisse.spectra_elements_filename_list");
            properties.setProperty("gaia.matisse.nominal_spectra_filename",
                    spectraElementFilename);
            ChemicalElement e = elements.get(chemElem);
            try {
                LOG.info("loading grid core spectrum for element "
                        + e.getLabel());
                // A MatisseException from the FITS reader is rethrown as ExtractorException naming
                // the element; only its message is carried over.
                spectraElements.put(e,loadNominalSpecFiles());
            } catch (MatisseException ex) {
                throw new ExtractorException("cannot read spectra fits for element "
                        + e.toString() + " : " + ex.getMessage());
            }
        }
        // Restoring the name matters because later calls to loadNominalSpecFiles, as in
        // loadGridParam, read this property to find the regular nominal spectra file.
        properties.setProperty("gaia.matisse.nominal_spectra_filename",
                spectraParametersFilename);
        properties.setProperty("gaia.matisse.data.grid_parameters_subdir", gridSubdir);
        return spectraElements;
    }

    // Loads the per-element nominal spectra first. Then, for each entry of
    // gaia.matisse.grid_elements_filename_list, it reads that element's grid file through
    // loadChemicalGridParam, giving element → (dex value → grid). The spectra load does its own
    // redirect and restore before this method changes the grid subdirectory.
    public ChemicalElementGrid loadGridElements(boolean isGesGrid)
            throws IOException, ExtractorException {
        LinkedHashMap<ChemicalElement,Vector<ArraySpectrum>> chemNomSpec = loadNominalSpectraElements();
        String gridParametersDir = properties
                .getProperty("gaia.matisse.data.grid_parameters_subdir");
        String gridParametersFilename = properties
                .getProperty("gaia.matisse.grid_parameters_filename");
        ChemicalElementGrid gridElements = new ChemicalElementGrid();
        String fileList = properties
                .getProperty("gaia.matisse.grid_elements_filename_list");
        if (fileList == null)
            throw new IOException("property "
                    + "gaia.matisse.grid_elements_filename_list" + "not defined");
        // Assigning a new map here replaces the one saveResults reads, for every DataManager
        // instance.
        files = new LinkedHashMap<String,String>();
        LinkedHashMap<String,ChemicalElement> elements = new LinkedHashMap<String,ChemicalElement>();
        for (ChemicalElement e : ChemicalElement.values())
            elements.put(e.toString(), e);
        StringTokenizer tokenizer = new StringTokenizer(fileList, ",");
        while (tokenizer.hasMoreTokens()) {
            StringTokenizer nameValue = new StringTokenizer(
                    tokenizer.nextToken(), ":");
            files.put(nameValue.nextToken().trim(), nameValue.nextToken()
                    .trim());
        }
        // Redirects getGridDir, and so getGridFile, to the 5D subdirectory for the per-element
        // grid files.
        if (properties.getProperty(Props.GRID_5D_SUBDIR) != null)
            properties.setProperty("gaia.matisse.data.grid_parameters_subdir",
                    properties.getProperty(Props.GRID_5D_SUBDIR));
        for (String chemElem : files.keySet()) {
            if (!elements.containsKey(chemElem))
                throw new IOException("the key property " + chemElem
                        + " for the file is not defined in emements list");
            String gridElementFilename = files.get(chemElem);
            if (gridElementFilename == null)
                throw new IOException("the associated file for " + chemElem
                        + " is not defined in "
                        + "gaia.matisse.grid_elements_filename_list");
            // getGridFile inside loadChemicalGridParam reads this property, so each pass reads the
            // current element's file.
            properties.setProperty("gaia.matisse.grid_parameters_filename",
                    gridElementFilename);
            ChemicalElement e = elements.get(chemElem);
            LOG.info("loading grid element " + e.getLabel());
            // Each element in the grid list must also appear in the spectra list, since
            // loadChemicalGridParam indexes nomSpec by the ids in the grid file.
            Vector<ArraySpectrum> nomSpec = chemNomSpec.get(e);
            gridElements.put(e, loadChemicalGridParam(nomSpec, isGesGrid));
            
        }
        properties.setProperty("gaia.matisse.grid_parameters_filename",
                gridParametersFilename);
        properties.setProperty("gaia.matisse.data.grid_parameters_subdir", gridParametersDir);
        return gridElements;
    }

    /**
     * intialize the variable
     * {@link gaia.matisse.struct.ChemicalElement#ALL}
     * 
     * @throws ExtractorException
     * @throws IOException
     */
    public void loadChemicalElements()
            throws IOException, ExtractorException {
        // The shared element table is cleared first, so after a read error it holds only the
        // elements parsed before the bad line.
        ChemicalElement.ALL.clear();
        // The path is the 5D grid directory plus gaia.matisse.elements_filename_list. Existence is
        // not checked there, so a missing file shows up as FileReader's FileNotFoundException,
        // converted below.
        File chemicalElementsFile = getChemicalElementsFile();
        BufferedReader reader = null;
        if (chemicalElementsFile == null)
            throw new IOException("can not find chemical element file");
        try {
            LOG.info("chemical grid parameters file path : "
                    + chemicalElementsFile.getPath());
            reader = new BufferedReader(new FileReader(chemicalElementsFile));
            int nLine = 0;
            String line = "";
            while ((line = reader.readLine()) != null) {
                nLine++;
                // Only "#" lines are skipped; an empty line has zero tokens and is rejected by the
                // count check.
                if (!line.startsWith("#")) {
                    StringTokenizer token = new StringTokenizer(line);
                    int nParamsFound = token.countTokens();
                    // Accepted layouts by token count: 4 = key, label, min, max; 5 adds a boolean
                    // flag; 6 adds normalisation min and max; 7 adds both, with the normalisation
                    // bounds before the flag.
                    if (nParamsFound != 4 && nParamsFound != 5 && nParamsFound != 6
                            && nParamsFound != 7) {
                        throw new ExtractorException("file : "
                                + chemicalElementsFile.getAbsolutePath() + "\n"
                                + "line : " + nLine + ": the number of parameters found"
                                + " in the chemical elements file is " + nParamsFound
                                + " while the number of parameters" + " should be "
                                + 4 + " or " + 6 + " " + "\nLine content : "
                                + line);
                    }
                    double lambdaMin=Double.NaN;
                    double lambdaMax = Double.NaN;
                    
                    try {
                        String key = token.nextToken();
                        String label = token.nextToken();
                        double lambdaCenter = Double.NaN;
                        try {
                            // The centre wavelength is the part of the label after the first
                            // underscore, e.g. "X_5000.5" gives 5000.5. A label without an
                            // underscore, or with a non-numeric part there, only logs a warning
                            // and keeps NaN.
                            StringTokenizer labelParts = new StringTokenizer(
                                    label, "_");
                            labelParts.nextToken();
                            lambdaCenter = Double.parseDouble(labelParts
                                    .nextToken()); // the central wavelength
                        } catch (Exception e) {
                            LOG.warning("no central wavelength for element : "
                                    + label);
                        }
                        
                        lambdaMin = Double.parseDouble(token.nextToken());
                        lambdaMax = Double.parseDouble(token.nextToken());
                        // A centre outside [min, max] is dropped to NaN, e.g. min 5000, max 5010,
                        // centre 5020. A NaN centre compares false both ways and stays NaN.
                        if (lambdaCenter > lambdaMax
                                || lambdaCenter < lambdaMin) {
                            LOG.warning("\nfor element : " + label
                                    + " : central value " + lambdaCenter
                                    + " is not in [" + lambdaMin + " , "
                                    + lambdaMax + "]");
                            lambdaCenter = Double.NaN;
                        }
                        boolean feElement;
                        switch (nParamsFound) {
                        case 5:
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // any other text means false without raising an error.
                            feElement = Boolean.parseBoolean(token.nextToken());
                            // putIfAbsent keeps the first definition of a key in this file.
                            ChemicalElement.ALL.putIfAbsent(key, new ChemicalElement(
                                    label, lambdaMin, lambdaMax, lambdaCenter,
                                    feElement));
                            break;
                        case 6:
                            double normLambdaMin = Double.parseDouble(token
                                    .nextToken());
                            double normLambdaMax = Double.parseDouble(token
                                    .nextToken());
                            ChemicalElement.ALL.putIfAbsent(key, new ChemicalElement(
                                    label, lambdaMin, lambdaMax, normLambdaMin,
                                    normLambdaMax, lambdaCenter));
                            break;
                        case 7:
                            normLambdaMin = Double
                                    .parseDouble(token.nextToken());
                            normLambdaMax = Double.parseDouble(token
                                    .nextToken());
                            feElement = Boolean
                                    .parseBoolean(token.nextToken());
                            ChemicalElement.ALL.putIfAbsent(key, new ChemicalElement(
                                    label, lambdaMin, lambdaMax, normLambdaMin,
                                    normLambdaMax, lambdaCenter, feElement));
                            break;
                        // Reached only with 4 tokens, since the count check above admits only 4 to
                        // 7.
                        default:
                            ChemicalElement.ALL.putIfAbsent(key, new ChemicalElement(
                                    label, lambdaMin, lambdaMax, lambdaCenter ));
                            break;
                        }
                    } catch (NumberFormatException e) {
                        // A bad min, max or normalisation number rejects the file; this message
                        // does not include the line number.
                        throw new ExtractorException(
                                "error in reading file : " + e.getMessage());
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw new IOException("file " + chemicalElementsFile.getPath()
                    + " not found");
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    /**
     * return a list of grid parameters with nominal spectra for a chemical
     * element, grouped by dex value. the hypothesis is parameters were ordered
     * and spectra too: the id of each grid line is the index of its nominal
     * spectrum.
     * 
     * @param nomSpec
     *            : Vector<ArraySpectrum> nominal spectra
     * @param isGesGrid
     * @return
     * @throws IOException
     * @throws ExtractorException
     */
    private LinkedHashMap<Double, GridParameters<ThetaType>> loadChemicalGridParam(
            Vector<ArraySpectrum> nomSpec, boolean isGesGrid)
            throws IOException, ExtractorException {
        // nParams counts the ThetaType values plus the trailing dex value. Each line also starts
        // with an id, so with four types a line has 1+4+1 = 6 tokens.
        int nParams = ThetaType.values().length + 1;
        File gridFile = getGridFile();
        BufferedReader reader;
        // Three maps keyed by dex value and filled in parallel: parameter rows, their nominal
        // spectra and the ids they came from. LinkedHashMap keeps dex values in first-seen order,
        // which becomes the order of the returned map.
        LinkedHashMap<Double,Vector<double[]>> listOfParams = new LinkedHashMap<Double,Vector<double[]>>();
        LinkedHashMap<Double,Vector<ArraySpectrum>> listOfNominalSpecbyDexVal = new LinkedHashMap<Double,Vector<ArraySpectrum>>();
        LinkedHashMap<Double,Vector<Integer>> listOfNominalSpecIndexbyDexVal = new LinkedHashMap<Double,Vector<Integer>>();
        try {
            LOG.info("chemical grid parameters file path : "
                    + gridFile.getPath());
            reader = new BufferedReader(new FileReader(gridFile));
            int nLine = 0;
            String line = "";
            while ((line = reader.readLine()) != null) {
                nLine++;
                if (!line.startsWith("#")) {
                    StringTokenizer token = new StringTokenizer(line);
                    int nParamsFound = token.countTokens() - 1;
                    if (nParamsFound != nParams) {
                        throw new ExtractorException("file : "
                                + gridFile.getAbsolutePath() + "\n" + "line : "
                                + nLine + ": the number of parameters found"
                                + " in the grid file is " + nParamsFound
                                + " while the number of parameters" + " should be : "
                                + nParams + "\nLine content : "
                                + line);
                    }
                    // The id is an index into nomSpec and must be below its size, or Vector.get
                    // throws ArrayIndexOutOfBoundsException.
                    int id = Integer.parseInt(token.nextToken());
                    StellarParametersSet<ThetaType> parameters = new StellarParametersSet(ThetaType.class);
                    double[] params = new double[nParams - 1];
                    for (int i = 0; i < params.length; i++) {
                        params[i] = Double.parseDouble(token.nextToken());
                        parameters.put(ThetaType.values()[i],new StellarParameter(params[i], 0.0));
                    }
                    // Double keys group lines by exact value: "0.25" and "0.250" parse to the same
                    // key, but values that differ in their last bits form separate groups.
                    double dexValue = Double.parseDouble(token.nextToken());
                    Vector<double[]> elmt;
                    if (listOfParams.containsKey(dexValue)) {
                        elmt = listOfParams.get(dexValue);
                    } else {
                        elmt = new Vector<double[]>();
                    }
                    elmt.addElement(params);
                    listOfParams.put(dexValue, elmt);
                    // Spectra are appended in the same order as rows, so within a dex group row k
                    // and spectrum k belong together.
                    if (listOfNominalSpecbyDexVal.containsKey(dexValue)) {
                        listOfNominalSpecbyDexVal.get(dexValue).addElement(
                                nomSpec.get(id));
                        listOfNominalSpecIndexbyDexVal.get(dexValue)
                                .addElement(id);
                    } else {
                        Vector<ArraySpectrum> spec = new Vector<ArraySpectrum>();
                        spec.addElement(nomSpec.get(id));
                        Vector<Integer> listId = new Vector<Integer>();
                        listId.addElement(id);
                        listOfNominalSpecbyDexVal.put(dexValue, spec);
                        listOfNominalSpecIndexbyDexVal.put(dexValue, listId);
                    }
                }
            }
            reader.close();
            Iterator<Map.Entry<Double,Vector<double[]>>> it = listOfParams.entrySet()
                    .iterator();
            LinkedHashMap<Double,GridParameters<ThetaType>> gridForDexValue = new LinkedHashMap<Double,GridParameters<ThetaType>>();
            while (it.hasNext()) {
                Map.Entry<Double,Vector<double[]>> entry = it.next();
                double dexValue = entry.getKey();
                Vector<double[]> params = entry.getValue();
                GridParameters<ThetaType> grid;
                // Each dex group is tested on its own, so one element can mix regular and sorted
                // grids across dex values.
                if (MathUtils.isRegular(params))
                    grid = new RegularGridParametersMap<ThetaType>(ThetaType.class);
                else
                    grid = new SortedGridParametersMap<ThetaType>(ThetaType.class);
                // Node numbers restart at 0 in every group, matching positions in that group's
                // spectra vector.
                int i = 0;
                for (double[] eachParam : params) {
                    StellarParametersSet set = new StellarParametersSet<ThetaType>(ThetaType.class);
                    for (ThetaType type : ThetaType.values()) {
                        // eachParam is indexed by ordinal because the row was filled in ThetaType
                        // declaration order when parsed.
                        set.put(type,new StellarParameter(eachParam[type.ordinal()], 0));
                    }

                    grid.put(i, new GridNodeParameters<ThetaType>(set));
                    i++;
                }
                // Spectra are attached before sort, and init runs on the grid that sort returns,
                // which replaces grid. loadGridParam instead calls init before its optional sort.
                grid.setGridSpectra(listOfNominalSpecbyDexVal.get(dexValue));
                LOG.info("sorting 4D grid for dex value " + dexValue);
                grid = grid.sort(isGesGrid);
                grid.init();
                gridForDexValue.put(dexValue, grid);
            }
            return gridForDexValue;
        } catch (NumberFormatException e) {
            throw new ExtractorException("error in reading file : "
                    + e.getMessage());
        } catch (FileNotFoundException e) {
            throw new IOException("file " + gridFile.getPath()
                    + " not found");
        }
    }

    @SuppressWarnings("rawtypes")
    public GridParameters loadGridParam(Class t, boolean isGesGrid,
            boolean isSorting) throws IOException, ExtractorException {
        // t is an enum class. The number of its constants sets how many values follow the id on
        // each line.
        int nParams = t.getEnumConstants().length;
        File gridFile = getGridFile();
        BufferedReader reader;
        Vector<double[]> listOfParams = new Vector<double[]>();
        try {
            LOG.info("grid parameters file path : " + gridFile.getPath());
            reader = new BufferedReader(new FileReader(gridFile));
            int nLine = 0;
            String line = "";
            while ((line = reader.readLine()) != null) {
                nLine++;
                if (!line.startsWith("#")) {
                    StringTokenizer token = new StringTokenizer(line);
                    int nParamsFound = token.countTokens() - 1;
                    if (nParamsFound != nParams) {
                        throw new ExtractorException("file : "
                                + gridFile.getAbsolutePath() + "\n" + "line : "
                                + nLine + ": the number of parameters found"
                                + " in the grid file is " + nParamsFound
                                + " while the number of parameters"
                                + " algorithm is : " + nParams
                                + "\nLine content : " + line);
                    }
                    // The file's id is parsed only to validate it and is then discarded. Nodes are
                    // renumbered 0, 1, 2 … in line order below, so the file's own numbering never
                    // reaches the grid.
                    Integer.parseInt(token.nextToken());
                    StellarParametersSet parameters = new StellarParametersSet<Enum>(t);
                    double[] params = new double[nParams];
                    for (int i = 0; i < nParams; i++) {
                        params[i] = Double.parseDouble(token.nextToken());
                        parameters.put(t.getEnumConstants()[i], new StellarParameter(params[i], 0.0));
                    }
                    listOfParams.addElement(params);
                }
            }
            reader.close();
            GridParameters gridParametersMap;
            // MathUtils.isRegular, applied to all rows at once, chooses between the regular map
            // and the plain GridParametersMap.
            if (MathUtils.isRegular(listOfParams)) {
                LOG.info("THE GRID IS REGULAR. Use RegularGridParametersmap");
                gridParametersMap = new RegularGridParametersMap(t);
            } else {
                LOG.info("THE GRID IS NOT REGULAR. Use GridParametersMap");
                gridParametersMap = new GridParametersMap(t);
            }
            int id = 0;
            for (double[] values : listOfParams) {
                StellarParametersSet parameters = new StellarParametersSet(t);
                for (int i=0;i<t.getEnumConstants().length;i++) {
                    parameters.put(t.getEnumConstants()[i],new StellarParameter( values[i], 0.0));
                }
                gridParametersMap.put(id, new GridNodeParameters(
                        parameters));
                id++;
            }
            // Nominal spectra are paired with nodes by position, so the nominal file must list
            // spectra in grid-file order; only the counts are compared.
            Vector<ArraySpectrum> nominalSpectra = loadNominalSpecFiles();
            if (gridParametersMap.size() != nominalSpectra.size())
                throw new IOException(
                        "mismatch bewteen grid size / nominal spectra :\n"
                                + "grid nodes number : " + gridParametersMap.size()
                                + "\n" + "nomina spectra number : "
                                + nominalSpectra.size());
            gridParametersMap.setGridSpectra(nominalSpectra);
            // init runs on the unsorted map. With isSorting, the map returned by sort replaces it
            // and is what the caller gets.
            gridParametersMap.init();
            if (isSorting) {
                LOG.info("SORTING GRID AND NOMINAL SPECTRA "
                        + "-> Use SortedGridParametersMap");
                gridParametersMap = gridParametersMap.sort(isGesGrid);
            }
            return gridParametersMap;
        } catch (NumberFormatException e) {
            throw new ExtractorException("error in reading file : "
                    + e.getMessage());
        } catch (FileNotFoundException e) {
            throw new IOException("file not found  :" + e.getMessage());
        } catch (MatisseException e) {
            throw new ExtractorException("can not load nominal spectra : "
                    + e.getMessage());
        }
    }

    // Writes a header of ThetaType labels, then each node's id and its parameter array as %10.3f
    // values, in the map's entry order; no dex value or spectrum data are written.
    public static void saveGridParam(File file,
            GridParameters<ThetaType> gridParametersMap)
            throws IOException {
        PrintStream outputFilePrint = new PrintStream(file);
        outputFilePrint.print("#   id  ");
        for (ThetaType t : ThetaType.values()) {
            outputFilePrint.print(t.getLabel() + "   ");
        }
        outputFilePrint.println();
        Iterator<Map.Entry<Integer, GridNodeParameters<ThetaType>>> it = gridParametersMap.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<Integer,GridNodeParameters<ThetaType>> entry = it.next();
            int id = entry.getKey();
            double[] set = entry.getValue().getParamsAsArray();
            outputFilePrint.format(Locale.US,
                    "%5d  ", id);
            for (double param : set) {
                outputFilePrint.format(Locale.US,
                        "%10.3f ", param);
            }
            outputFilePrint.println();
        }
        outputFilePrint.close();
    }

    // Collects the spectra yielded by FitsStoredSpectrum's iterator over the spectra file, in the
    // order the iterator gives them.
    public Vector<ArraySpectrum> loadSpecFiles() throws FileNotFoundException,
            MatisseException {
        FitsStoredSpectrum in = new FitsStoredSpectrum(getSpecFile(),
                true);
        Vector<ArraySpectrum> output = new Vector<ArraySpectrum>();
        Iterator<ArraySpectrum> it = in.iterator();
        while (it.hasNext()) {
            output.addElement(it.next());
        }
        return output;
    }

    // Reads spectra by index from 0 to getSize()-1, so vector position i holds spectrum i of the
    // file; loadChemicalGridParam and loadGridParam rely on that position.
    public Vector<ArraySpectrum> loadNominalSpecFiles()
            throws FileNotFoundException, MatisseException {
        FitsStoredSpectrum spectrum = new FitsStoredSpectrum(
                getNominalSpecFile(), true);
        Vector<ArraySpectrum> arraySpec = new Vector<ArraySpectrum>();
        for (int i = 0; i < spectrum.getSize(); i++) {
            arraySpec.addElement(spectrum.readSpectrum(i));
        }
        return arraySpec;
    }

    /**
     * read the SNR input file (id snr per line)
     * 
     * @return the SNR value for each spectrum id
     * @throws ExtractorException
     */
    public LinkedHashMap<Integer, Double> loadSNR() throws ExtractorException {
        // Each non-comment line must hold exactly two tokens, id and SNR. A repeated id keeps its
        // first position and takes the last value.
        LinkedHashMap<Integer, Double> data = new LinkedHashMap<Integer, Double>();
        BufferedReader reader;
        try {
            File f = getSNRFile();
            LOG.info("SNR file path : " + f.getAbsolutePath());
            reader = new BufferedReader(new FileReader(f));
            int nLine = 0;
            String line = "";
            while ((line = reader.readLine()) != null) {
                nLine++;
                if (!line.startsWith("#")) {
                    StringTokenizer token = new StringTokenizer(line);
                    int nParams = token.countTokens();
                    if (nParams != 2) {
                        throw new ExtractorException("file : "
                                + f.getAbsolutePath() + "\n" + "line : " + nLine
                                + ": the number of elements found"
                                + " in the SNR file is" + token.countTokens()
                                + " while the number of elements should be " + 2
                                + "\nLine content : " + line);
                    }
                    int id = Integer.parseInt(token.nextToken());
                    double snr = Double.parseDouble(token.nextToken());
                    data.put(id, snr);
                }
            }
            reader.close();
        } catch (IOException e) {
            // The FileNotFoundException from getSNRFile is an IOException and ends up here too.
            throw new ExtractorException("can not read SNR file "
                    + e.getMessage());
        } catch (NumberFormatException e) {
            throw new ExtractorException("number format error " + e.getMessage());
        }
        return data;
    }

    /**
     * get regression coefficients used to compute the likelihood
     * 
     * @return list of coefficients, one per line of the file
     * @throws ExtractorException
     * @throws IOException
     */
    public Vector<Coefficients> loadCoefficients(String filename)
            throws ExtractorException, IOException {
        // Each non-comment line gives one Coefficients, in file order: two regression terms, then
        // a mean. Tokens after the third are ignored. filename is resolved in the directory named
        // by matisse.data.CoeffRegr_dir at call time.
        Vector<Coefficients> coeflist = new Vector<Coefficients>();
        BufferedReader reader;
        try {
            File coefDir = getCoeffRegrDir();  // Directory defined by matisse.data.CoeffRegr_dir property
            File f = new File(coefDir, filename);   // name of file defined by the filename parameter

            LOG.info("coefficients file path : " + f.getAbsolutePath());
            reader = new BufferedReader(new FileReader(f));
            int nLine = 0;
            String line = "";
            double regr1, regr2, mean;
            Coefficients result;
            while ((line = reader.readLine()) != null) {
                nLine++;
                if (!line.startsWith("#")) {
                    StringTokenizer token = new StringTokenizer(line);
                    if (token.countTokens() < 3) {
                        throw new ExtractorException("file : "
                                + f.getAbsolutePath() + "\n" + "line : " + nLine
                                + ": the number of coefficients found is"
                                + token.countTokens() + " while the number of"
                                + " elements should be 3\n"
                                + "Line content : " + line);
                    }
                    // Double.parseDouble accepts "Infinity" but not "Inf", so the short forms are
                    // mapped by hand; "+Inf" is not one of them and fails as a number.
                    String sreg1 = token.nextToken();
                    if (sreg1.equals("Inf"))
                        regr1 = Double.POSITIVE_INFINITY;
                    else if (sreg1.equals("-Inf"))
                        regr1 = Double.NEGATIVE_INFINITY;
                    else
                        regr1 = Double.parseDouble(sreg1);
                    String sreg2 = token.nextToken();
                    if (sreg2.equals("Inf"))
                        regr2 = Double.POSITIVE_INFINITY;
                    else if (sreg2.equals("-Inf"))
                        regr2 = Double.NEGATIVE_INFINITY;
                    else
                        regr2 = Double.parseDouble(sreg2);
                    String smean = token.nextToken();
                    if (smean.equals("Inf"))
                        mean = Double.POSITIVE_INFINITY;
                    else if (smean.equals("-Inf"))
                        mean = Double.NEGATIVE_INFINITY;
                    else
                        mean = Double.parseDouble(smean);
                    result = new Coefficients(regr1, regr2, mean);
                    coeflist.add(result);
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new ExtractorException(
                    "can not read coefficients file : "
                            + e.getMessage());
        } catch (NumberFormatException e) {
            throw new ExtractorException("number format error : "
                    + e.getMessage());
        }
        return coeflist;
    }

    /**
     * get the tested errors standard deviation depending on snr.
     * 
     * @return Hash map (double key=SNR , errors) errors are represented as list
     *         of standard deviation of number of tested abundance
     * @throws ExtractorException
     * @throws IOException
     */
    @SuppressWarnings("unused")
    public LinkedHashMap<Double,Measure> loadMeasures() throws IOException,
            ExtractorException {
        // Capacity of the per-parameter arrays: at most this many data lines fit before the column
        // index i runs past their end.
        int nElems = 100000;
        File gridFile = getMeasureFile();
        BufferedReader reader = null;
        LinkedHashMap<Double,Measure> m = new LinkedHashMap<Double,Measure>();
        try {
            LOG.info("measure-estimation file path : " + gridFile.getPath());
            reader = new BufferedReader(new FileReader(gridFile));
            int nLine = 0;
            String line;
            double[][] measure = new double[ThetaType.values().length][nElems];
            double[][] estimated = new double[measure.length][nElems];
            // The first line gives the SNR from its first token; the second gives one standard
            // deviation per ThetaType. This reader skips no comment lines.
            line = reader.readLine();
            StringTokenizer token = new StringTokenizer(line);
            double snr = Double.parseDouble(token.nextToken());
            line = reader.readLine();
            nLine++;
            token = new StringTokenizer(line);
            double[] std = new double[ThetaType.values().length];
            for (int i = 0; i < ThetaType.values().length; i++) {
                std[i] = Double.parseDouble(token.nextToken());
            }
            int i = 0;
            while ((line = reader.readLine()) != null) {
                nLine++;
                token = new StringTokenizer(line);
                // Each data line holds 2N tokens: N measured values then N estimated values, both
                // in ThetaType order, stored in column i of measure and estimated.
                if (token.countTokens() != 2 * ThetaType.values().length) {
                    throw new ExtractorException("line " + nLine + "\n"
                            + "found " + token.countTokens() / 2
                            + " parameters" + " instead of "
                            + ThetaType.values().length + "parameters");
                }
                for (ThetaType type : ThetaType.values()) {
                    measure[type.ordinal()][i] = Double.parseDouble(token
                            .nextToken());
                }
                for (ThetaType type : ThetaType.values()) {
                    estimated[type.ordinal()][i] = Double.parseDouble(token
                            .nextToken());
                }
                // Every line builds a Measure over the same arrays and stores it under the same
                // snr key. The map ends with one entry whose arrays hold all lines read, and the
                // unused columns stay 0.
                Measure measureVsSnr = new Measure(snr, std, measure,
                        estimated);
                m.put(snr,measureVsSnr);
                i++;
            }
        } catch (NumberFormatException e) {
            throw new ExtractorException("error in reading file : "
                    + e.getMessage());
        } catch (FileNotFoundException e) {
            throw new IOException("file " + gridFile.getPath()
                    + " not found");
        } finally {
            if (reader != null)
                reader.close();
        }

        return m;

    }

    // Writes one row of %10.3f values per set in vector order, without an id column; the header is
    // "#" followed by the ThetaType labels.
    public static void saveParameters(String file,
            Vector<StellarParametersSet> set) throws IOException {
        PrintStream outputFilePrint = new PrintStream(file);
        outputFilePrint.print("#");
        for (ThetaType t : ThetaType.values()) {
            outputFilePrint.print(t.getLabel() + "    ");
        }
        outputFilePrint.println();
        for (StellarParametersSet pset : set) {
            for (double param : pset.getParametersArray()) {
                outputFilePrint.format(Locale.US,
                        "%10.3f", param);
            }
            outputFilePrint.println();
        }
        outputFilePrint.close();
    }

    /**
     * load theta stored in a list of parameter vector (id followed by one
     * value per parameter on each line)
     * 
     * @param filename
     *            path of the parameters file
     * @return Class StellarParametersSet t Enum type
     * @throws ExtractorException
     */
    public static LinkedHashMap<Integer, StellarParametersSet> loadParameters(String filename)
            throws ExtractorException {
        // Static and independent of properties: filename is used as given, relative to the working
        // directory when not absolute.
        File f = null;
        BufferedReader reader = null;
        String errMsg = "failed to load parameters from ";
        double error = 0;
        try {
            f = new File(filename);
            LOG.info("parameters file path : " + f.getAbsolutePath());
            reader = new BufferedReader(new FileReader(f));
        } catch (IOException e) {
            throw new ExtractorException(errMsg, e);
        }
        int nLine = 0;
        String line = "";
        LinkedHashMap<Integer, StellarParametersSet> parameters = new LinkedHashMap<Integer, StellarParametersSet>();
        try {
            while ((line = reader.readLine()) != null) {
                nLine++;
                if (!line.startsWith("#")) {
                    StringTokenizer token = new StringTokenizer(line);
                    // The tokens after the id must equal the ThetaType count, so with four types a
                    // line needs five tokens. Every stored error is 0.
                    int nParams = token.countTokens() - 1;
                    if (nParams != ThetaType.values().length) {
                        throw new ExtractorException("file : "
                                + f.getAbsolutePath() + "\n" + "line : " + nLine
                                + ": the number of parameters found is"
                                + nParams + " while the number of elements should be "
                                + ThetaType.values().length + "\n"
                                + "Line content : " + line);
                    }
                    // Failures from Integer.parseInt and Double.parseDouble are not caught here.
                    // They leave as NumberFormatException after the finally block closes the
                    // reader.
                    int id = Integer.parseInt(token.nextToken());
                    StellarParametersSet param = new StellarParametersSet<ThetaType>(ThetaType.class);
                    for (ThetaType type : ThetaType.values())
                        param.put(type,new StellarParameter(Double.parseDouble(token.nextToken()), error));
                    // A repeated id keeps its first position in the map and takes the values of
                    // the last such line.
                    parameters.put(id, param);
                }
            }
        } catch (NullPointerException e) {
            throw new ExtractorException("error in data structure. see line:"
                    + nLine + "\n " + line);
        } catch (IOException e) {
            throw new ExtractorException("error in following parameters line :"
                    + nLine + "\n" + line);
        } finally {
            // The file is closed whether it was read or refused.
            try {
                reader.close();
            } catch (IOException e) {
                LOG.warning(e.getMessage());
            }
        }
        return parameters;
    }

    /**
     * Write results theta in a file Observed and estimated spectra are not
     * written in the file. write a pair per line id theta theta_error
     * 
     * @param File
     *            outputFile, Hash map of GlobalResultSet result
     * @throws IOException
     */
    public void saveResults(File outputFile,
            GlobalResultsSet result,
            LinkedHashMap<Integer, ArraySpectrum> inputSpectrum)
            throws IOException {
        // isGridElem limits element columns to the elements in the static files map; isDib adds
        // equivalent-width columns; isMcmc adds confidence columns. The same flags drive both the
        // header and every row, so the columns line up.
        boolean isGridElem = Boolean.parseBoolean(properties
                .getProperty("gaia.matisse.is_grid_elements_use"));
                boolean isDib = Boolean.parseBoolean(properties
                                .getProperty(Props.IS_DIB));
                boolean isMcmc = false;
                // MCMC columns appear only when the iteration property is present and parses above
                // 0. A non-integer value throws NumberFormatException before the output file is
                // opened.
                if(properties
                                .getProperty(Props.MCMC_ITERATIONS) != null
                                && Integer.parseInt(properties
                                                .getProperty(Props.MCMC_ITERATIONS))>0)
                        isMcmc = true;
        
        LOG.info("save extracted parameters in file : " + outputFile);
        PrintStream outputFilePrint = new PrintStream(outputFile);
        // The first line records Version.NUMBER; the header line that follows names the columns.
        outputFilePrint.println("#jar version : " + Version.NUMBER);
        outputFilePrint.print("#id                ");
        // For each parameter: value and error, plus upper, lower and mean columns when isMcmc.
        for (ThetaType type : ThetaType.values()) {
            outputFilePrint.print("  " + type.getLabel() + "  "
                    + type.getLabel() + "Error ");
            if(isMcmc)
                    outputFilePrint.print("  " + type.getLabel() + "UpperConf"+" "+
                                    type.getLabel() + "LowerConf"+" "+
                                    type.getLabel() + "Mean");
        }
        // The DIB columns follow the parameters: equivalent width and its error, plus confidence
        // bounds when isMcmc. Rows print getSse as the error value.
        if (isDib){
                outputFilePrint.print("  EquivWidth    EqWidthError  ");
                if (isMcmc)
                                outputFilePrint.print("EquivWidthUpperConf  EquivWidthLowerConf ");
        }
        // Under isGridElem, an element gets its 16 columns only if loadGridElements listed it;
        // when files is null, none of these columns are written.
        for (ChemicalElement type : ChemicalElement.values()) {
            if (isGridElem) {
                if (files != null && files.containsKey(type.toString())) {
                    outputFilePrint.print("  " + type.getLabel() + "  "
                            + type.getLabel() + "_Inf_Error   "
                            + type.getLabel() + "_Sup_Error");
                    outputFilePrint.print("  "
                            + type.getLabel() + "_flagErrorGridBorder");
                    outputFilePrint.print("  "
                            + type.getLabel() + "_upperLimit");
                    outputFilePrint.print("  "
                            + type.getLabel() + "_sigupperLimit");
                    outputFilePrint.print("  "
                            + type.getLabel() + "_madupperLimit");
                    outputFilePrint.print("  "
                            + type.getLabel() + "_minDistVal");
                    outputFilePrint.print("  "
                            + type.getLabel() + "_gridBorder ");
                    outputFilePrint.print("  "
                            + type.getLabel() + "_logchi2");
                    outputFilePrint.print("  "
                            + type.getLabel() + "_logchi2SecNorm");
                    outputFilePrint.print("  "
                            + type.getLabel() + "_q50_diff");
                    outputFilePrint.print("  "
                            + type.getLabel() + "_q70_diff");
                    outputFilePrint.print("  "
                            + type.getLabel() + "_q90_diff");
                    outputFilePrint
                            .print("  " + type.getLabel() + "_mean_diff");
                    outputFilePrint.print("   " + type.getLabel()
                            + "_bad_result_flag");
                }
            } else {
                outputFilePrint.print("  " + type.getLabel() + "  "
                        + type.getLabel() + "_Inf_Error "
                        + type.getLabel() + "_Sup_Error");
                outputFilePrint.print("  "
                        + type.getLabel() + "_flagErrorGridBorder");
                outputFilePrint
                        .print("  " + type.getLabel() + "_upperLimit");
                outputFilePrint
                        .print("  " + type.getLabel() + "_sigupperLimit");
                outputFilePrint
                        .print("  " + type.getLabel() + "_madupperLimit");
                outputFilePrint
                        .print("  " + type.getLabel() + "_minDistVal");
                outputFilePrint
                        .print("  " + type.getLabel() + "_gridBorder ");
                outputFilePrint
                        .print("  " + type.getLabel() + "_logchi2");
                outputFilePrint.print("  "
                        + type.getLabel() + "_logchi2SecNorm");
                outputFilePrint.print("  "
                        + type.getLabel() + "_q50_diff");
                outputFilePrint.print("  "
                        + type.getLabel() + "_q70_diff");
                outputFilePrint.print("  "
                        + type.getLabel() + "_q90_diff");
                outputFilePrint.print("  "
                        + type.getLabel() + "_mean_diff");
                outputFilePrint.print("   " + type.getLabel()
                        + "_bad_result_flag");
            }
            // MCMC element columns are added whether or not grid-element filtering dropped the
            // block above. The rows follow the same rule in the branches below.
            if (isMcmc)
                    outputFilePrint.print("  " + type.getLabel() + "UpperConf"+" "+
                                    type.getLabel() + "LowerConf"+" "+
                                    type.getLabel() + "Median");
            
        }
        // Trailing columns: iteration count, SNR, log10 chi2, success flag and the isLast flag.
        // The header ends with a blank line.
        outputFilePrint.print("  it    snr   logChi2  interpStatus  iter_flag_id=idresult\n\n");
        try {
            Iterator<Integer> iter = result.keySet().iterator();
            // Any null reached while writing rows is caught below and reported as IOException;
            // rows already written stay in the file, which finally closes.
            while (iter.hasNext()) {
                // stellar params
                int id = iter.next();
                GlobalResults finalAps = result.get(id);
                // isLast prints as "Yes" only for 1; 2 and any other value print "No".
                int isLast = finalAps.getAtmosphericalParameters().isLast();
                StellarParametersSet params = finalAps
                        .getAtmosphericalParameters().getSpectralParameters();
                DibParameters dib = finalAps.getDibParameters();
                int numIter = finalAps.getAtmosphericalParameters()
                        .getNumIter();
                // log10 of a zero chi2 prints -Infinity, and of a negative or NaN chi2 prints NaN;
                // neither stops the write.
                double logChi2 = Math.log10(finalAps
                        .getAtmosphericalParameters().getChi2());
                boolean success = !finalAps.getAtmosphericalParameters()
                        .isFailed();
                // SNR comes from the input spectrum with the same id; with no inputSpectrum or no
                // match, the column prints NaN.
                double snrSpec = Double.NaN;
                if (inputSpectrum != null && inputSpectrum.get(id) != null)
                    snrSpec = inputSpectrum.get(id).getSNR();
                // The id is right-aligned in a 15-character field.
                outputFilePrint.format(Locale.US,
                        "%15d ", id);
                for (ThetaType type : ThetaType.values()) {
                    outputFilePrint.format(Locale.US,
                            "%11.3f %11.3f", params.get(type).getTheta(),
                            params.get(type).getThetaError());
                    if(isMcmc)
                                    outputFilePrint.format(Locale.US
                                                    ,"%11.3f %11.3f%11.3f"
                                                    ,params.get(type).getUpper()
                                                    ,params.get(type).getLower()
                                                    ,params.get(type).getMean());
                }
                if(isDib){
                        outputFilePrint.format(Locale.US
                                        ,"%11.3f %11.3f"
                                        ,dib.getEquivalentWidth()
                                        ,dib.getSse());
                        if(isMcmc)
                                outputFilePrint.format(Locale.US
                                                ,"%11.3f %11.3f"
                                                ,dib.getUpperConf()
                                                ,dib.getLowerConf());
                }
                for (ChemicalElement type : ChemicalElement.values()) {
                    // The same abundance set is fetched again on each element pass; params now
                    // refers to abundances, not atmospheric parameters.
                    params = finalAps.getIndividualAbundances()
                            .getSpectralParameters();
                    AbundanceParameter p = (AbundanceParameter) params.get(type);
                    // A null entry means no abundance for this element, and the NaN placeholder
                    // branch below is taken instead.
                    if (p != null) {
                        if (isGridElem) {
                            if (files != null
                                    && files.containsKey(type.toString())) {
                                // 16 fields, matching the 16 header columns per element: value,
                                // lower and upper error, border flag, three upper limits, two
                                // booleans, log10 of both chi2 values, three quantile differences,
                                // the mean difference and the bad-result flag.
                                outputFilePrint
                                        .format(Locale.US,
                                                "%11.3f %11.3f %11.3f"
                                                        + " %4s %6.3f %6.3f %6.3f"
                                                        + " %7s %7s %6.3f %6.3f %6.4f %6.4f %6.4f %6.4f %7s",
                                                p.getTheta(),
                                                p.getThetaError(),
                                                p.getSupThetaError(),
                                                p.getErrorFlagForGridLimit(),
                                                p.getUpperLimit(),
                                                p.getSigUpperLimit(),
                                                p.getMadUpperLimit(),
                                                p.isMinDistVal(),
                                                p.isGridBorder(),
                                                Math.log10(p.getChi2()),
                                                Math.log10(p.getChi2SecondNorm()),
                                                p.getQ50(),
                                                p.getQ70(),
                                                p.getQ90(),
                                                p.getMeanDifferences(),
                                                p.isBadValue());

                            }
                        } else {
                            outputFilePrint
                                    .format(Locale.US,
                                            "%11.3f %11.3f %11.3f"
                                                    + " %4s %6.3f %6.3f %6.3f"
                                                    + " %7s %7s %6.3f %6.3f %6.4f %6.4f %6.4f %6.4f %7s",
                                            p.getTheta(), p.getThetaError(),
                                            p.getSupThetaError(),
                                            p.getErrorFlagForGridLimit(),
                                            p.getUpperLimit(),
                                            p.getSigUpperLimit(),
                                            p.getMadUpperLimit(),
                                            p.isMinDistVal(),
                                            p.isGridBorder(),
                                            Math.log10(p.getChi2()),
                                            Math.log10(p.getChi2SecondNorm()),
                                            p.getQ50(),
                                            p.getQ70(),
                                            p.getQ90(),
                                            p.getMeanDifferences(),
                                            p.isBadValue());
                        }
                        if (isMcmc)
                            outputFilePrint.format(Locale.US,"%11.3f %11.3f%11.3f",
                                            p.getUpper(),p.getLower(),p.getMedian());
                    } else {
                        if (isGridElem) {
                            if (files != null
                                    && files.containsKey(type.toString())) {
                                // A placeholder row with the same 16 fields: NaN numbers, flag
                                // "0", both booleans "false" and bad-result "true", so an absent
                                // abundance reads as a flagged row.
                                outputFilePrint
                                        .format(Locale.US,
                                                "%11.3f %11.3f %11.3f"
                                                        + " %4s %6.3f %6.3f %6.3f "
                                                        + " %7s %7s %6.3f %6.3f %6.3f %6.3f %6.3f %6.3f %7s",
                                                Double.NaN,
                                                Double.NaN,
                                                Double.NaN,
                                                "0", Double.NaN,
                                                Double.NaN,
                                                Double.NaN, "false",
                                                "false",
                                                Double.NaN,
                                                Double.NaN,
                                                Double.NaN, 
                                                Double.NaN,
                                                Double.NaN,
                                                Double.NaN, "true");
                            }
                        } else {
                            outputFilePrint
                                    .format(Locale.US,
                                            "%11.3f %11.3f %11.3f"
                                                    + " %4s %6.3f %6.3f %6.3f"
                                                    + " %7s %7s %6.3f %6.3f %6.3f %6.3f %6.3f %6.3f %7s",
                                            Double.NaN, Double.NaN,
                                            Double.NaN, "0",
                                            Double.NaN, Double.NaN,
                                            Double.NaN, "false",
                                            "false",
                                            Double.NaN, Double.NaN,
                                            Double.NaN, Double.NaN,
                                            Double.NaN, Double.NaN,
                                            "true");
                        }
                        if (isMcmc)
                            outputFilePrint.format(Locale.US,"%11.3f %11.3f %11.3f",
                                            Double.NaN,Double.NaN,Double.NaN);                        
                    }

                }
                outputFilePrint.format(Locale.US,
                        "%5d %9.1f %8.3f ",
                        numIter, snrSpec, logChi2);
                outputFilePrint.format(Locale.US,
                        "%5s ", success);
                switch (isLast) {
                case 1:
                    outputFilePrint.format(Locale.US,
                            "%3s\n", "Yes");
                    break;
                case 2:
                    outputFilePrint.format(Locale.US,
                            "%3s\n", "No");
                    break;
                default:
                    outputFilePrint.format(Locale.US,
                            "%3s\n", "No");
                    break;
                }

            }
        } catch (NullPointerException e) {
            // The cause is kept, and the finally block still closes the stream.
            throw new IOException(
                    "can not write output file : some data are null", e);
        } finally {
            outputFilePrint.close();
        }
        LOG.info("results saved in " + outputFile.getAbsolutePath());
    }
    
    // Writes atmospheric parameters only: id, then value and error per ThetaType, then iterations,
    // SNR, log10 chi2, success and isLast flag. Unlike the GlobalResultsSet version, nulls are
    // reported as MatisseException, and the id field is 5 characters wide instead of 15.
    public void saveResults(File outputFile,
                    FinalApsSet result,
                    LinkedHashMap<Integer, ArraySpectrum> inputSpectrum)
                    throws IOException, MatisseException {
        LOG.info("save extracted parameters in file : " + outputFile);
        PrintStream outputFilePrint = new PrintStream(outputFile);
        outputFilePrint.println("#jar version : " + Version.NUMBER);
        outputFilePrint.print("#id ");
        for (ThetaType type : ThetaType.values()) {
            outputFilePrint.print("  " + type.getLabel() + "  "
                    + type.getLabel() + "Error ");
        }
        outputFilePrint.print("  it    snr   logChi2   interpStatus  iter_flag_id=idresult  \n\n");
        try {
            Iterator<Integer> iter = result.keySet().iterator();
            while (iter.hasNext()) {
                // stellar params
                int id = iter.next();
                FinalAps finalAps = result.get(id);
                StellarParametersSet params = finalAps.getSpectralParameters();
                int numIter = finalAps.getNumIter();
                int isLast = finalAps.isLast();
                boolean success = !finalAps.isFailed();
                double logChi2 = Math.log10(finalAps
                                .getChi2());
                double snrSpec = Double.NaN;
                if (inputSpectrum != null && inputSpectrum.get(id) != null)
                    snrSpec = inputSpectrum.get(id).getSNR();
                outputFilePrint.format(Locale.US,
                        "%5d ", id);
                for (ThetaType type : ThetaType.values()) {
                    outputFilePrint.format(Locale.US,
                            "%11.3f %11.3f", params.get(type).getTheta(),
                            params.get(type).getThetaError());
                }
                outputFilePrint.format(Locale.US,
                                "%5d %9.1f %8.3f ",
                                numIter, snrSpec, logChi2);
                outputFilePrint.format(Locale.US,
                        "%5s ", success);
                switch (isLast) {
                case 1:
                    outputFilePrint.format(Locale.US,
                            "%3s\n", "Yes");
                    break;
                case 2:
                    outputFilePrint.format(Locale.US,
                            "%3s\n", "No");
                    break;
                default:
                    outputFilePrint.format(Locale.US,
                            "%3s\n", "No");
                    break;
                }

            }
        } catch (NullPointerException e) {
            throw new MatisseException(
                            "can not write output file : some data are null", e);
        } finally {
            outputFilePrint.close();
        }
    }

    // The output path comes from gaia.matisse.OutputFile: used as given when it starts with "/",
    // otherwise placed under the data directory. A missing property throws NullPointerException
    // from startsWith.
    public void saveResults(FinalApsSet result,
            LinkedHashMap<Integer, ArraySpectrum> inputSpectrum) throws IOException,
            MatisseException {

        String file = properties.getProperty("gaia.matisse.OutputFile");
        if (file.startsWith("/")) {
            File outputFile = new File(properties.getProperty("gaia.matisse.OutputFile"));
            saveResults(outputFile, result, inputSpectrum);
        } else {
            File dataDir = getDataDir();
            File outputFile = new File(dataDir, properties.getProperty("gaia.matisse.OutputFile"));
            saveResults(outputFile, result, inputSpectrum);
        }
    }
    // Same path resolution as the FinalApsSet overload, handing off to the GlobalResultsSet
    // writer.
    public void saveResults(GlobalResultsSet result,
                    LinkedHashMap<Integer, ArraySpectrum> inputSpectrum) throws IOException,
                    MatisseException {
        
        String file = properties.getProperty("gaia.matisse.OutputFile");
        if (file.startsWith("/")) {
            File outputFile = new File(properties.getProperty("gaia.matisse.OutputFile"));
            saveResults(outputFile, result, inputSpectrum);
        } else {
            File dataDir = getDataDir();
            File outputFile = new File(dataDir, properties.getProperty("gaia.matisse.OutputFile"));
            saveResults(outputFile, result, inputSpectrum);
        }
    }



    // Writes each recorded iteration of each id as id, iteration number and each parameter as
    // %11.1f, plus log10 chi2 when both chi2 and iteration are non-zero. Two blank lines separate
    // ids.
    public void saveEvolutions(
            LinkedHashMap<Integer, Vector<FinalAps>> stellarParametersEvolution)
            throws IOException, MatisseException {
        File outputFile;
        PrintStream outputFilePrint;

        try {
            // A missing property throws NullPointerException at startsWith, reported as
            // IOException. A FileNotFoundException from getDataDir is not caught here and passes
            // through.
            String evolFile = properties.getProperty("gaia.matisse.evolution_filename");
            if (evolFile.startsWith("/")) {
                outputFile = new File(evolFile);
            } else {
                File dataDir = getDataDir();
                outputFile = new File(dataDir, evolFile);
            }
        } catch (NullPointerException e) {
            throw new IOException(
                    "directory for evolution file does not exist");
        }
        LOG.info("save parameters evolution in file : " + outputFile);
        outputFilePrint = new PrintStream(outputFile);

        outputFilePrint.print("#id    iteration ");
        for (ThetaType type : ThetaType.values()) {
            outputFilePrint.print("   "
                    + type.getLabel());
        }
        outputFilePrint.print("  log X\u00b2\n\n");
        try {
            Iterator<Integer> iterId = stellarParametersEvolution.keySet()
                    .iterator();
            while (iterId.hasNext()) {
                int id = iterId.next();
                Vector<FinalAps> paramsEvolution = stellarParametersEvolution
                        .get(id);
                for (FinalAps params : paramsEvolution) {

                    int iteration = params.getNumIter();
                    double chi2 = params.getChi2();
                    StellarParametersSet param = params
                            .getSpectralParameters();
                    // A row with a zero chi2 or zero iteration leaves out the log column, where
                    // log10(0) would print -Infinity. The single & evaluates both sides, which has
                    // no side effect here.
                    if (chi2 != 0 & iteration != 0) {
                        outputFilePrint.format(Locale.US,
                                "%5d %10d ", id,
                                iteration);
                        for (ThetaType type : ThetaType.values())
                            outputFilePrint.format(Locale.US,
                                    "%11.1f ", param.get(type).getTheta());
                        outputFilePrint.format(Locale.US,
                                "%11.3f \n", Math.log10(chi2));
                    } else {

                        outputFilePrint.format(Locale.US,
                                "%5d %10d ", id,
                                iteration);
                        for (ThetaType type : ThetaType.values())
                            outputFilePrint.format(Locale.US,
                                    "%11.1f ", param.get(type).getTheta());
                        outputFilePrint.print("\n");
                    }
                }
                outputFilePrint.print("\n\n");
            }
        } catch (NullPointerException e) {
            throw new MatisseException(
                    "can not write output file : some data are null", e);
        } finally {
            outputFilePrint.close();
        }
    }

    // Turns each id's iteration history into its estimated spectra, in iteration order, then
    // passes them to saveIteratedSpectra with the reconstruction file. format "fits" or "csv"
    // picks the writer there.
    public void saveReconstruction(
            LinkedHashMap<Integer, Vector<FinalAps>> stellarParametersEvolution,
            String format) throws IOException {
        File file;
        LinkedHashMap<Integer, Vector<ArraySpectrum>> iteratedEstimatedSpectrum = new LinkedHashMap<Integer, Vector<ArraySpectrum>>();
        /*
         * Loop in order to transfrom iterated finalAPS objects to iterated
         * spectra
         */
        Iterator<Map.Entry<Integer,Vector<FinalAps>>> it = stellarParametersEvolution.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer,Vector<FinalAps>> entry = it.next();
            int id = entry.getKey();
            Vector<FinalAps> finalAps = entry.getValue();
            Vector<ArraySpectrum> listOfSpectrum = new Vector<ArraySpectrum>();
            for (FinalAps aps : finalAps) {
                listOfSpectrum.addElement(aps.getSpectrum());
            }
            iteratedEstimatedSpectrum.put(id, listOfSpectrum);
        }
        try {
            // getReconstructedSpecFile does not check that the file exists.
            file = getReconstructedSpecFile();
            LOG.info("save reconstructed spectra in " + file.getPath());
            saveIteratedSpectra(file, iteratedEstimatedSpectrum, format);
        } catch (FitsException e) {
            // The FitsException is reduced to its message in an IOException; the cause is not
            // kept.
            throw new IOException(e.getMessage());
        }
    }

    // Writes three FITS HDUs: normalized fluxes, synthetic fluxes and the wavelength axis. Rows
    // are spectra in normalized's order. solution is walked in step with it, so both maps must
    // list the same ids in the same order, and solution needs at least as many entries.
    @SuppressWarnings("resource")
    public static void saveDibSpectra(
                    LinkedHashMap<Integer, ArraySpectrum> normalized,
                    LinkedHashMap<Integer, ArraySpectrum> errors,
                    LinkedHashMap<Integer, ArraySpectrum> solution)
                    throws FitsException, IOException {
        Fits fits;
        BasicHDU hduwave;
        fits = new Fits();
        Iterator<Map.Entry<Integer, ArraySpectrum>> it= normalized.entrySet().iterator();
        Iterator<Map.Entry<Integer, ArraySpectrum>> solutionIt= solution.entrySet().iterator();
        double wave0 = 0.0;
        double waveStep = 1.0;
        int nPixels = 0;
        int nSpectra = 0;
        int count = 0;
        double[][] normalizedData = null;
        double[][] errorData = null;
        double[][] syntheticData = null;
        BasicHDU hduN;
        BasicHDU hduSynthetic;
        // The file name is fixed and relative to the process working directory.
        FileOutputStream fileOutputStream = new FileOutputStream("dib.fits");
        if (fileOutputStream == null) {
                throw new IOException("output file not defined");
        }
        boolean first = true;
        while(it.hasNext()){
                Map.Entry<Integer,ArraySpectrum> entry = it.next();
                Map.Entry<Integer,ArraySpectrum> solutionEntry = solutionIt.next();
                // The first spectrum fixes the lambda start, step, pixel count and array sizes for
                // all. A later spectrum of another length gets a zero row instead.
                if (first) {
                        wave0 = entry.getValue().getLambdaMin();
                        waveStep = entry.getValue().getLambdaStep();
                        nPixels = entry.getValue().size();
                        nSpectra = normalized.size();
                        normalizedData = new double[nSpectra][nPixels];
                        syntheticData = new double[nSpectra][nPixels];
                        first = false;
                }
                double[] flux;
                double[] solutionFlux;
                try {
                        flux = entry.getValue().getFlux();
                        solutionFlux = solutionEntry.getValue().getFlux();
                } catch (NullPointerException e) {
                    flux = new double[nPixels];
                    solutionFlux = new double[nPixels];
                }
                if (flux.length != nPixels) {
                    for (int j = 0; j < nPixels; j++){
                        normalizedData[count][j] = 0.0;
                        syntheticData[count][j] = 0.0;
                    }
                } else {
                    for (int j = 0; j < flux.length; j++) {
                        normalizedData[count][j] = flux[j];
                        syntheticData[count][j] = solutionFlux[j];
                    }
                }
                count++;
        }
        double[] wavelength = new double[nPixels];
        for (int i = 0; i < nPixels; i++) {
                // Example: start 5000.0 and step 0.5 put pixel 4 at 5002.0.
                wavelength[i] = wave0 + i * waveStep;
        }   
        hduN = FitsFactory.HDUFactory(normalizedData);
        hduSynthetic = FitsFactory.HDUFactory(syntheticData);
        hduwave = FitsFactory.HDUFactory(wavelength);            
        // EXTNAME headers name the three HDUs, so readers can select an extension by name instead
        // of by position.
        hduN.addValue("EXTNAME", "normalized", "");
        hduSynthetic.addValue("EXTNAME", "synthetic", "");
        hduwave.addValue("EXTNAME", "wavelength", "");
        fits.addHDU(hduN);
        fits.addHDU(hduSynthetic);
        fits.addHDU(hduwave);
        try (BufferedDataOutputStream stream = new BufferedDataOutputStream(fileOutputStream);){
                fits.write(stream);
        }
        fileOutputStream.close();            
    }

    // Stores spectra as columns, data[pixel][spectrum], so spectrum k in map order is column k.
    // The first spectrum fixes the pixel count and wavelength grid, and a spectrum of another
    // length gets a zero column. If reading the first spectrum's lambda values throws
    // NullPointerException, start 0.0 and step 1.0 are used.
    public static void saveSpectra(File file,
                    LinkedHashMap<Integer, ArraySpectrum> spectra, String format)
                    throws FitsException, IOException {
        Fits fits;
        BasicHDU hdu;
        BasicHDU hduwave;
        fits = new Fits();
        Iterator<Map.Entry<Integer, ArraySpectrum>> it= spectra.entrySet().iterator();
        double wave0 = 0.0;
        double waveStep = 1.0;
        int nPixels = 0;
        int nSpectra = 0;
        int count = 0;
        double[][] data = null;
        if (file == null) {
                throw new IOException("output file not defined");
        }
        boolean first = true;
        while(it.hasNext()){
                Map.Entry<Integer,ArraySpectrum> entry = it.next();
                if (first) {
                        try{
                
                            wave0 = entry.getValue().getLambdaMin();
                            waveStep = entry.getValue().getLambdaStep();
                        } catch (NullPointerException e) {
                            wave0 = 0.0;
                            waveStep = 1.0;
                        }
                        nPixels = entry.getValue().size();
                        nSpectra = spectra.size();
                        data = new double[nPixels][nSpectra];
                        first = false;
                }
                double[] flux;
                try {
                        flux = entry.getValue().getFlux();
                } catch (NullPointerException e) {
                    flux = new double[nPixels];
                }
                if (flux.length != nPixels) {
                    for (int j = 0; j < nPixels; j++)
                            data[j][count] = 0.0;
                } else {
                    for (int j = 0; j < flux.length; j++) {
                            data[j][count] = flux[j];
                    }
                }
                count++;
        }
        double[] wavelength; 
        // In FITS output the wavelength axis is a 2x1 image holding only start and step, e.g.
        // [[5000.0],[0.5]]; CSV output expands it to one value per pixel instead.
        double[][] wavelengthAxis = new double[2][1];
        wavelengthAxis[0][0] = wave0;wavelengthAxis[1][0] = waveStep;
        
        // The format is compared ignoring case; any value other than fits or csv writes nothing
        // and raises no error.
        if (format.equalsIgnoreCase("fits")) {
            hdu = FitsFactory.HDUFactory(data);
            
            hduwave = FitsFactory.HDUFactory(wavelengthAxis);
            fits.addHDU(hdu);
            fits.addHDU(hduwave);
            try (BufferedDataOutputStream stream = new BufferedDataOutputStream(new FileOutputStream(file));){              
                fits.write(stream);
            }
        } else if (format.equalsIgnoreCase("csv")) {
            wavelength = new double[nPixels];
            for (int i = 0; i < wavelength.length; i++) {
                wavelength[i] = wave0 + i * waveStep;
            }
            saveAsCsv(file,wavelength,data);
        }          
    }
    // Each row i is written as its index, then every value, each followed by a comma: row 0 of
    // {{1.0, 2.0}} becomes "0,1.0,2.0,". Row width comes from flux[0], so all rows are taken to
    // have that length.
    public static void saveAsCsv(File fileName, double[][] flux)
            throws FileNotFoundException {
        try (PrintStream fileStream = new PrintStream(fileName)) {
            for (int i = 0; i < flux.length; i++) {
                for (int j = 0; j < flux[0].length; j++) {
                    if (j == 0) {
                        fileStream.print(i + ",");
                    }
                    fileStream.print(flux[i][j] + ",");
                }
                fileStream.println();
            }
        }catch (Throwable t) {
            throw t;
        }
        LOG.info("file saved in " + fileName.getAbsolutePath());
    }
    
    // Same layout with wave[i] in place of the row index, so rows are pixels and wave needs an
    // entry for each row. saveSpectra and saveIteratedSpectra pass data laid out as
    // [pixel][spectrum].
    public static void saveAsCsv(File fileName, double[] wave, double[][] flux)
                    throws FileNotFoundException {
        try (PrintStream fileStream = new PrintStream(fileName)) {
            for (int i = 0; i < flux.length; i++) {
                for (int j = 0; j < flux[0].length; j++) {
                        if (j == 0) {
                                fileStream.print(wave[i] + ",");
                        }
                        fileStream.print(flux[i][j] + ",");
                }
                fileStream.println();
            }
        } catch (Throwable t) {
            throw t;
        }
        LOG.info("file saved in " + fileName.getAbsolutePath());
}

    // For each id, keeps the flux of the last iteration (N) and of the one before (N-1), then
    // writes each set as a [pixel][id] array. Output goes to file and to file plus "_N-1", as FITS
    // or CSV. An id with a single iteration gets a zero N-1 column.
    public static void saveIteratedSpectra(File file,
            LinkedHashMap<Integer, Vector<ArraySpectrum>> spectra, String format)
            throws FitsException, IOException {
        Fits fitsN;
        Fits fitsNmoinsUn;
        double[] wave = null;
        fitsN = new Fits();
        fitsNmoinsUn = new Fits();
        Iterator<Map.Entry<Integer,Vector<ArraySpectrum>>> it = spectra.entrySet()
                .iterator();
        Vector<double[]> arrayN = new Vector<double[]>();
        Vector<double[]> arrayNmoinsUn = new Vector<double[]>();
        // Width of the placeholder zero columns and of the wavelength array; real fluxes keep
        // their own length.
        int nPixels = 800;
        if (file == null) {
            throw new IOException("output file not defined");
        }
        boolean first = true;
        while (it.hasNext()) {
            Map.Entry<Integer,Vector<ArraySpectrum>> entry = it.next();
            Vector<ArraySpectrum> iterated = entry.getValue();
            int numIter = iterated.size();
            // An id with no iterations contributes zero columns to both outputs; the wavelength
            // axis is zeros only until an id with spectra sets it.
            if (numIter == 0) {
                arrayN.addElement(new double[nPixels]);
                arrayNmoinsUn.addElement(new double[nPixels]);
                if (wave == null)
                    wave = new double[nPixels];
            } else {
                if (first) {
                    first = false;
                    // Wavelengths come from the first iteration of the first id that has spectra:
                    // start + i*step for each of the nPixels positions.
                    wave = new double[nPixels];
                    for (int i = 0; i < wave.length; i++) {
                        wave[i] = iterated.get(0).getLambdaMin() + i
                                * iterated.get(0).getLambdaStep();
                    }
                }
                try {
                    arrayN.addElement(iterated.get(numIter - 1).getFlux());
                } catch (NullPointerException e) {
                    arrayN.addElement(new double[nPixels]);
                }
                if (numIter == 1) {
                    arrayNmoinsUn.addElement(new double[nPixels]);
                } else {
                    try {
                        arrayNmoinsUn
                                .addElement(iterated.get(numIter - 2).getFlux());
                    } catch (NullPointerException e) {
                        arrayNmoinsUn.addElement(new double[nPixels]);
                    }
                }
            }
        }
        // The pixel dimension is taken from the first id's array, and each id becomes one column.
        double[][] specN = new double[arrayN.get(0).length][arrayN.size()];
        double[][] specNm = new double[arrayNmoinsUn.get(0).length][arrayNmoinsUn
                .size()];
        for (int i = 0; i < arrayN.size(); i++) {
            double[] flux = arrayN.get(i);
            for (int j = 0; j < flux.length; j++) {
                specN[j][i] = flux[j];
            }
        }
        for (int i = 0; i < arrayNmoinsUn.size(); i++) {
            double[] flux = arrayNmoinsUn.get(i);
            for (int j = 0; j < flux.length; j++) {
                specNm[j][i] = flux[j];
            }
        }
        if (format.equalsIgnoreCase("fits")) {
            fitsN.addHDU(FitsFactory.HDUFactory(specN));
            fitsNmoinsUn.addHDU(FitsFactory.HDUFactory(specNm));
            // The N file is fully written and closed before the N-1 file is opened.
            BufferedDataOutputStream stream = new BufferedDataOutputStream(
                    new FileOutputStream(file));
            fitsN.write(stream);
            stream.close();
            stream = new BufferedDataOutputStream(new FileOutputStream(
                    new File(file.getAbsoluteFile() + "_N-1")));
            fitsNmoinsUn.write(stream);
            stream.close();
        } else if (format.equalsIgnoreCase("csv")) {
            saveAsCsv(file,wave,specN);
            saveAsCsv(new File(file.getAbsoluteFile() + "_N-1"),wave,specNm);
        } 
    }

    // Absolute when it starts with "/", otherwise placed under the data directory. Existence is
    // not checked, and a missing property throws NullPointerException.
    public File getReconstructedSpecFile() throws FileNotFoundException {
        String reconstFile = properties
                .getProperty("gaia.matisse.reconstruction_filename");
        if (reconstFile.startsWith("/")) {
            return new File(reconstFile);
        } else {
            return new File(getDataDir(), reconstFile);
        }
    }

    // Resolved in the 5D grid directory, which must exist; the file itself is checked only when
    // loadChemicalElements opens it.
    private File getChemicalElementsFile() throws FileNotFoundException {
        return new File(getGrid5dDir(),properties.getProperty("gaia.matisse.elements_filename_list"));
    }

}
