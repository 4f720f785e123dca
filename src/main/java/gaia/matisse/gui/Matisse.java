/*
 * Swing main window that edits the Properties for a run over spectra, starts that run, computes
 * interpolated spectra and shows result diagrams. The String constructor loads a property file,
 * checks it with checkProperties, copies its values into the tabbed form with init, and then
 * attaches log handlers that feed the log area, the status field and a matisse.log file. Most
 * widgets write their own key into the shared properties as soon as they change, and
 * updateProperties copies the typed fields just before Execute or Save Properties. Directory and
 * file dialogs go through openFileWindow, which resolves them against the data directory held in
 * dir and returns the CANCEL string when dismissed. After Execute, a Plotter over temporary.ascii
 * backs the Diagrams tab, where the combo index and three checkboxes choose what plotDiagram
 * draws.
 */
package gaia.matisse.gui;

import gaia.matisse.Version;
import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.MatisseException;
import gaia.matisse.gui.exception.ExceptionWindow;
import gaia.matisse.gui.plot.topcat.Plotter;
import gaia.matisse.gui.swingworker.ProcessingMatisse;
import gaia.matisse.io.DataManager;
import gaia.matisse.io.Path;
import gaia.matisse.io.PropertySaver;
import gaia.matisse.struct.ChemicalElement;
import gaia.matisse.tools.Interpolator;
import gaia.matisse.util.Props;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import nom.tam.fits.FitsException;

/**
 * <p>
 * Matisse GUI
 * </p>
 */
public class Matisse extends JFrame {

    /**
     * Holds the two mode radio buttons, so selecting one of them deselects the other.
     */
    private ButtonGroup buttonGroup1;
    private JButton jButton2Modify;
    private JButton jButtonCompute;

    /**
     * Builds the components and shows the window.
     */
    public Matisse() {
        // The window is built and made visible before any property is loaded, so the String
        // constructor fills the fields while the frame is already on screen.
        initComponents();
        this.setVisible(true);
    }
    /**
     * Matisse constructor.
     * 
     * @param propertyName The name of the property file used
     */
    public Matisse(String propertyName) {

        // Runs the no-argument constructor first, so every widget exists before init writes into
        // it.
        this();

        // Only this constructor creates properties; the no-argument constructor on its own leaves
        // the field null, and every handler that reads or writes properties depends on it.
        properties = new Properties();
        // The stream is opened in try-with-resources, so it is closed even when checkProperties
        // throws or init fails later in the block.
        try (FileInputStream stream = new FileInputStream(propertyName)) {
            properties.load(stream);


            // The order matters: the key check runs before init reads any key. If the check throws
            // ExtractorException, init and initHandler are skipped, the form stays empty and a
            // dialog lists the names.
            checkProperties();

            init();

            // Log handlers are attached only after the form has been filled, so nothing from the
            // loading steps reaches the log area.
            initHandler();

        } catch (IOException e) {
            // Reached when the file cannot be opened or read; the absolute path is logged so the
            // user sees which folder was searched. For example, "run.props" with working directory
            // "/home/u" is reported as "/home/u/run.props".
            LOG.log(Level.SEVERE, "can not find property file "
                    + new File(propertyName).getAbsolutePath());
            ExceptionWindow.show(e);
        } catch (ExtractorException e) {
            // The exception message holds the list of names collected by checkProperties.
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }
   
    /**
     * Turns the seven controls tied to B functions, regression coefficients, the inversion methods
     * and the iteration count on or off together; their labels keep their state. Called from init
     * and from the algorithm combo handler.
     */
    private void displayBFunctionsPanel(boolean flag, int mode) {

        jTextFieldBfunDir.setEnabled(flag);
        jTextFieldIteration.setEnabled(flag);
        jButtonModifyBfunDir.setEnabled(flag);
        jComboBoxB0InvMethod.setEnabled(flag);
        jComboBoxBfInvMethod.setEnabled(flag);
        jTextFieldRegression.setEnabled(flag);
        jButtonModifyRegression.setEnabled(flag);

    }

    /**
     * Sends LOG output to a matisse.log file and to a MatisseLogHandler that is given the log text
     * area and the status field, both at level ALL.
     */
    private void initHandler() {

        // Registers the "matisse" logger with the global LogManager; if a logger of that name is
        // already registered the call returns false and changes nothing.
        LogManager.getLogManager().addLogger(LOG);

        // The handler receives the two widgets it writes to; it is configured and attached only
        // after the file handler below.
        MatisseLogHandler handler = new MatisseLogHandler(jTextAreaLog,
                jTextFieldProcessing);

        try {
           
            // A FileHandler built from a bare pattern writes matisse.log in the working directory
            // and does not append, so each start replaces the previous log.
            FileHandler fh = new FileHandler("matisse.log");
            fh.setFormatter(new SimpleFormatter());
            LOG.addHandler(fh);
            // Logged before the window handler is attached, so this line goes to the file and to
            // any parent handlers but not to the log area.
            LOG.info("handler added : log file created");

        } catch (IOException e) {
            // A log file that cannot be created only produces a warning; the window handler is
            // still added below.
            LOG.warning("can not create log file");
        }

        
        handler.setFormatter(new SimpleFormatter());
        // Level ALL on both the handler and the logger lets fine-grained messages through to the
        // log area.
        handler.setLevel(Level.ALL);
        LOG.addHandler(handler);
        LOG.setLevel(Level.ALL);

    }

    /**
     * Reads every declared field of Props except the first through reflection and treats each
     * value as a property key. Names whose lookup raises NullPointerException are gathered into
     * one message, and ExtractorException is thrown with that message when at least one was found.
     */
    private void checkProperties() throws ExtractorException {

        try {
            // The class is looked up by its literal name, so renaming or moving Props turns into
            // ClassNotFoundException, which the catch below shows in a dialog.
            Class propsClass = Class.forName("gaia.matisse.util.Props");
            String msg = "some properties are not defined : \n";
            Field[] fields = propsClass.getDeclaredFields();
            boolean isMissing = false;
            // The loop starts at index 1, so the first field returned by getDeclaredFields is
            // never checked.
            for (int i = 1; i < fields.length; i++) {
                String prop = "";
                try {
                    // For a static field, Field.get ignores its argument, so passing the name
                    // string has no effect on the value read. A field holding null leaves prop
                    // null.
                    prop = (String) fields[i].get(fields[i].getName());
                    // The result is discarded; the call matters only for the exception it may
                    // raise. Properties rejects a null key with NullPointerException, while a key
                    // absent from the file just returns null and does not reach the catch.
                    properties.getProperty(prop);
                } catch (NullPointerException e) {
                    isMissing = true;
                    // When the field value was null, prop is null and string concatenation appends
                    // "null\n" to the message.
                    msg += prop + "\n";
                }

            }

            // All fields are scanned before throwing, so one dialog names every entry that was
            // caught.
            if (isMissing) {
                throw new ExtractorException(msg);
            }

        } catch (ClassNotFoundException | IllegalAccessException e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }

    }

    /**
     * Copies the loaded properties into every tab, fills in defaults for the MCMC field, the
     * normalization method and the mode, sets the enabled state of dependent controls, records the
     * data directory in dir and rebuilds the diagram combo. It is also rerun after Load
     * Properties.
     */
    private void init() {

        String main = properties.getProperty("gaia.matisse.data_dir");
        // A leading "." is resolved against the working directory. For example, "./data" with
        // user.dir "/home/u" becomes "/home/u/data", and "../data" becomes "/home/data".
        if (main.startsWith(".")) {
            main = java.nio.file.Paths.get(System.getProperty("user.dir"), main).normalize().toString();
        }

        
        // The data directory field is read-only; it changes only through the Modify button or a
        // reloaded file.
        jTextFieldDataDir.setText(main);
        // setText with the null returned for a missing key clears the field, because
        // JTextComponent inserts nothing for a null string.
        jTextFieldFileName.setText(
                properties.getProperty("gaia.matisse.OutputFile"));
        jTextFieldIteration.setText(
                properties.getProperty("gaia.matisse.iteration"));
        jTextFieldGridDir.setText(
                properties.getProperty("gaia.matisse.data.grid_parameters_subdir"));
        jTextFieldGridName.setText(
                properties.getProperty("gaia.matisse.grid_parameters_filename"));
        jTextFieldBfunDir.setText(
                properties.getProperty("matisse.data.Bfunction_dir"));

        jTextFieldSpecSubDir.setText(
                properties.getProperty("gaia.matisse.spectra_subdir"));
        jTextFieldSpecFilename.setText(
                properties.getProperty("gaia.matisse.spectra_filename"));
        jTextFieldRegression.setText(
                properties.getProperty("matisse.data.CoeffRegr_dir"));
        jTextFieldEvolFilename.setText(
                properties.getProperty("gaia.matisse.evolution_filename"));
        jTextFieldInit.setText(properties.getProperty("gaia.matisse.initspec"));
        jTextFieldFin.setText(properties.getProperty("gaia.matisse.finalspec"));
        jTextFieldPhotoDir.setText(
                properties.getProperty("gaia.matisse.photometry_subdir"));
        jTextFieldBfunDirForA.setText(
                properties.getProperty("matisse.data.Bfunction_A_dir"));
        jTextFieldRegressionForA.setText(
                properties.getProperty("matisse.data.CoeffRegr_A_dir"));
        // Setting a value that is in the list fires the combo's action listener, which copies the
        // Teff method to the Logg, Meta and Alfa keys. For example, B0methodTeff=Landweber with
        // B0methodLogg=InvDirect in the file leaves all four keys at Landweber. A value that is
        // not listed is rejected by the combo and fires nothing.
        jComboBoxB0InvMethod.setSelectedItem(
                properties.getProperty("gaia.matisse.B0methodTeff"));
        // Same effect for the Bf keys: the Teff value overwrites BfmethodLogg, BfmethodMeta and
        // BfmethodAlfa through jComboBoxBfInvMethodActionPerformed.
        jComboBoxBfInvMethod.setSelectedItem(
                properties.getProperty("gaia.matisse.BfmethodTeff"));
        // A listed value also runs jComboBoxAppliedActionPerformed, which writes the algorithm key
        // back and toggles the B-function controls; the check at the end of init repeats that
        // toggle.
        jComboBoxApplied.setSelectedItem(
                properties.getProperty("gaia.matisse.algorithm"));
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key or
        // any other text leaves the box unchecked.
        jCheckBoxPhoto.setSelected(Boolean.parseBoolean(
                properties.getProperty("gaia.matisse.Photometry")));
        jCheckBoxSNR.setSelected(Boolean.parseBoolean(
                properties.getProperty("gaia.matisse.snr")));
        jTextFieldSNR.setText(
                properties.getProperty("gaia.matisse.snr_filename"));
        // Editability follows the SNR flag here, while the Choose button next to the field stays
        // usable either way.
        jTextFieldSNR.setEditable(
                Boolean.parseBoolean(properties.getProperty("gaia.matisse.snr")));
        jTextFieldNominalSpecFile.setText(
                properties.getProperty("gaia.matisse.nominal_spectra_filename"));
        jTextFieldPhotoName.setText(
                properties.getProperty("gaia.matisse.photometryFile"));
        jCheckBoxNormalization.setSelected(Boolean.parseBoolean(
                properties.getProperty("gaia.matisse.normalization")));
        jCheckBoxGesGrid.setSelected(Boolean.parseBoolean(
                properties.getProperty("gaia.matisse.is.ges.grid")));

        // The debug checkbox can be used only while plots are displayed, the same rule that
        // jCheckBoxDisplayPlotsActionPerformed applies when the box is toggled.
        Boolean isPlot = Boolean.parseBoolean(
                properties.getProperty(Props.IS_PLOT));
        jCheckBoxDisplayPlots.setSelected(isPlot);
        jCheckBoxDebugNorm.setEnabled(isPlot);

        jCheckBoxDebugNorm.setSelected(Boolean.parseBoolean(
                properties.getProperty(Props.IS_DEBUG)));

        Boolean isNorm = Boolean.parseBoolean(
                properties.getProperty("gaia.matisse.normalization"));
        jCheckBoxNormalization.setSelected(isNorm);

        jCheckBoxDib.setSelected(Boolean.parseBoolean(
                properties.getProperty(Props.IS_DIB)));

        // A missing MCMC key shows "0"; the value reaches properties only when updateProperties
        // copies the field.
        if (properties.getProperty(Props.MCMC_ITERATIONS) == null) {
            jTextFieldMcmcIterations.setText("0");
        } else {
            jTextFieldMcmcIterations.setText(
                    properties.getProperty(Props.MCMC_ITERATIONS));
        }

        // Written into properties, not just shown, because the tokenizer below and
        // updateProperties both expect the key to hold three comma-separated parts.
        if (properties.getProperty("gaia.matisse.norm_method") == null) {
            properties.setProperty("gaia.matisse.norm_method",
                    "claire,5,5");
        }

        // The mode default is written before the radio-button choice below reads it.
        if (properties.getProperty("gaia.matisse.mode") == null) {
            properties.setProperty("gaia.matisse.mode", "MATISSE1");
        }


        // The method string holds method, size and sigma factor, and only the third part is shown.
        // For example, "claire,5,3" puts "3" in the sigma field. A value with fewer than three
        // parts makes nextToken throw NoSuchElementException, which init does not catch.
        if (isNorm) {
            String norm = properties.getProperty("gaia.matisse.norm_method");
            StringTokenizer token = new StringTokenizer(norm, ",");
            token.nextToken(); // method
            token.nextToken(); // size
            jTextFieldFactorSig.setText(token.nextToken());

            // The field is only ever enabled here; with normalization off, its enabled state is
            // left as it was.
            jTextFieldFactorSig.setEnabled(isNorm);
        }


        // The test is case-sensitive: "Matisse" and "MatisseGauguin" enable the B-function
        // controls, while "Degas", "Auto" or "Photometry" disable them.
        if (properties.getProperty(
                "gaia.matisse.algorithm").contains("Matisse") == false) {
            displayBFunctionsPanel(false, 1);
        } else {
            displayBFunctionsPanel(true, 1);
        }

        // doClick runs the radio's listener straight away, which deselects the other button and
        // writes the mode key again. Any value other than exactly "MATISSE1", for instance
        // "matisse1", selects Matisse 2.
        if (properties.getProperty("gaia.matisse.mode").equals("MATISSE1")) {
            jRadioButtonMatisse1.doClick();
        } else {
            jRadioButtonMatisse2.doClick();
        }

        // dir is the base that openFileWindow and the Load Properties handler use to resolve every
        // subdirectory and file chosen later.
        dir = new File(jTextFieldDataDir.getText()).getPath();

        // The manager is built from the current properties so it can read the chemical element
        // data.
        DataManager manager = new DataManager(properties);

        // If the chemical elements cannot be loaded, the diagram combo lists no element.
        try {
            manager.loadChemicalElements();
        } catch (IOException | ExtractorException | NullPointerException e) {
        }
        // The new model starts on index 0, "SELECT ELEMENT"; diagramId keeps its earlier value
        // until the combo fires again.
        jComboBoxDiagrams.setModel(getComboBoxModelAbundances());
    }

    /**
     * Builds every tab and wires each widget's listener to the matching handler below. Components
     * held in final fields are created by their initializers before the constructor body runs, and
     * the rest are created at the top of this method, so every widget exists before any layout
     * call touches it. Tabs are added in the order Main, Grid, Algorithm, Spectra, Photometry,
     * Interpolation, About, A Functions and Diagrams.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        buttonGroup1 = new ButtonGroup();
        JPanel jPanelInit = new JPanel();
        JLabel jLabelDataDir = new JLabel();
        JLabel jLabelOutputFile = new JLabel();
        jLabelEvolFilename = new JLabel();
        jTextFieldEvolFilename = new JTextField();
        jPanelAlgoChoice = new JPanel();
        jLabelMode = new JLabel();
        jRadioButtonMatisse1 = new JRadioButton();
        jRadioButtonMatisse2 = new JRadioButton();
        JPanel jPanelExec = new JPanel();
        jButtonLoadProperties = new JButton();
        jTextFieldProcessing = new JTextField();
        jScrollPane1 = new JScrollPane();
        jTextAreaLog = new JTextArea();
        JPanel jPanelGrid = new JPanel();
        JLabel jLabel1 = new JLabel();
        JLabel jLabelGridName = new JLabel();
        JLabel jLabelNominalSpec = new JLabel();
        jTextFieldNominalSpecFile = new JTextField();
        jButtonGridFileName = new JButton();
        jButtonNominalSpectraFileName = new JButton();
        jCheckBoxGesGrid = new JCheckBox();
        JPanel jPanelAlgorithm = new JPanel();
        JLabel jLabelDir = new JLabel();
        JLabel jLabelType = new JLabel();
        JLabel jLabelB0InvMethod = new JLabel();
        JLabel jLabelIteration = new JLabel();
        jLabel2 = new JLabel();
        jTextFieldMcmcIterations = new JTextField();
        jCheckBoxDib = new JCheckBox();
        JPanel jPanelSpectra = new JPanel();
        JLabel jLabelSpecSubDir = new JLabel();
        JLabel jLabelSpecFilename = new JLabel();
        JLabel jLabelInit = new JLabel();
        JLabel jLabelFin = new JLabel();
        jCheckBoxSNR = new JCheckBox();
        jTextFieldSNR = new JTextField();
        jCheckBoxNormalization = new JCheckBox();
        jButtonSpectrumFileName = new JButton();
        jButtonSNRFilename = new JButton();
        jCheckBoxDebugNorm = new JCheckBox();
        jTextFieldFactorSig = new JTextField();
        jLabelFactorSig = new JLabel();
        jCheckBoxDisplayPlots = new JCheckBox();
        JPanel jPanelPhoto = new JPanel();
        JLabel jLabelPhotoDir = new JLabel();
        JLabel jLabelTeff = new JLabel();
        jPanelInterpolation = new JPanel();
        jPanelFiles = new JPanel();
        jLabelParams = new JLabel();
        jTextFieldParamsFile = new JTextField();
        jButtonModify = new JButton();
        jLabel5 = new JLabel();
        jButton2Modify = new JButton();
        jTextFieldOutputSpectra = new JTextField();
        jPanelCompute = new JPanel();
        jButtonCompute = new JButton();
        JPanel jPanelAbout = new JPanel();
        JScrollPane jScrollPaneAbout = new JScrollPane();
        JTextArea jTextAreaAbout = new JTextArea();
        jPanelAFunctions = new JPanel();
        jPanelAfunBuild = new JPanel();
        JLabel jLabelDir1 = new JLabel();
        jPanelDiagrams = new JPanel();
        jPanel2 = new JPanel();
        jPanel1 = new JPanel();
        jCheckBoxErrors = new JCheckBox();
        jCheckBoxLabel = new JCheckBox();
        jComboBoxDiagrams = new JComboBox<>();
        jCheckBoxChi2Aux = new JCheckBox();

        // Closing the window ends the whole JVM, including any processing still running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Matisse version " + Version.NUMBER);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        getContentPane().setLayout(new GridBagLayout());

        // Scroll layout keeps all nine tab titles on one row with arrows instead of wrapping them.
        jTabbedPaneMain.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        jTabbedPaneMain.setPreferredSize(new Dimension(850, 456));
        jPanelMain.setLayout(new GridBagLayout());

        // On the Main tab, this panel holds the run settings at row 0, above the log panel at row
        // 1 and the buttons at row 2.
        jPanelInit.setBorder(javax.swing.BorderFactory.createBevelBorder(BevelBorder.RAISED));
        jPanelInit.setEnabled(false);
        jPanelInit.setVerifyInputWhenFocusTarget(false);
        jPanelInit.setLayout(new GridBagLayout());

        jLabelDataDir.setText("Data directory :");
        // gridx is the column and gridy the row; each add gets fresh constraints, so no setting
        // carries over from the previous component.
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        jPanelInit.add(jLabelDataDir, gridBagConstraints);

        // Read-only because the path is always chosen through the Modify dialog, which stores a
        // canonical path.
        jTextFieldDataDir.setColumns(20);
        jTextFieldDataDir.setEditable(false);
        jTextFieldDataDir.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        jPanelInit.add(jTextFieldDataDir, gridBagConstraints);

        jTextFieldFileName.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        jPanelInit.add(jTextFieldFileName, gridBagConstraints);

        jButtonModifyData.setText("Modify");
        // Each anonymous listener only forwards the event to a named handler method further down.
        jButtonModifyData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModifyDataActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        jPanelInit.add(jButtonModifyData, gridBagConstraints);

        jLabelOutputFile.setText("Output File Name : ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        jPanelInit.add(jLabelOutputFile, gridBagConstraints);

        // With right alignment and text on the left, the label sits before the box.
        jCheckBoxPhoto.setText("Available Photometry");
        jCheckBoxPhoto.setHorizontalAlignment(SwingConstants.RIGHT);
        jCheckBoxPhoto.setHorizontalTextPosition(SwingConstants.LEFT);
        jCheckBoxPhoto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxPhotoActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        jPanelInit.add(jCheckBoxPhoto, gridBagConstraints);

        jLabelEvolFilename.setText("Params Evolutions FileName :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        jPanelInit.add(jLabelEvolFilename, gridBagConstraints);

        jTextFieldEvolFilename.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        jPanelInit.add(jTextFieldEvolFilename, gridBagConstraints);

        // Sub-panel placed in column 0, row 4 of the Main settings panel, holding the mode label
        // and the two radio buttons.
        jPanelAlgoChoice.setLayout(new GridBagLayout());

        jLabelMode.setText("Matisse Algorithm choice :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 14, 0, 14);
        jPanelAlgoChoice.add(jLabelMode, gridBagConstraints);

        // Adding both buttons to buttonGroup1 makes their selection exclusive; the handlers also
        // clear the other button explicitly.
        buttonGroup1.add(jRadioButtonMatisse1);
        jRadioButtonMatisse1.setText("Matisse 1");
        jRadioButtonMatisse1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonMatisse1ActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 11, 0, 11);
        jPanelAlgoChoice.add(jRadioButtonMatisse1, gridBagConstraints);

        buttonGroup1.add(jRadioButtonMatisse2);
        jRadioButtonMatisse2.setText("Matisse 2");
        jRadioButtonMatisse2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRadioButtonMatisse2ActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(7, 11, 7, 11);
        jPanelAlgoChoice.add(jRadioButtonMatisse2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        jPanelInit.add(jPanelAlgoChoice, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jPanelMain.add(jPanelInit, gridBagConstraints);

        // Button bar: Execute first, Load Properties next, and Save Properties placed at column 6
        // so it sits at the far end.
        jPanelExec.setBorder(javax.swing.BorderFactory.createBevelBorder(BevelBorder.RAISED));
        jPanelExec.setLayout(new GridBagLayout());

        jButtonExecute.setText("Execute");
        jButtonExecute.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExecuteActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        jPanelExec.add(jButtonExecute, gridBagConstraints);

        jButtonSaveProp.setText("Save Properties");
        jButtonSaveProp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSavePropActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 0;
        jPanelExec.add(jButtonSaveProp, gridBagConstraints);

        jButtonLoadProperties.setText("Load Properties");
        jButtonLoadProperties.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonLoadPropertiesActionPerformed(evt);
            }
        });

        // Default constraints place Load Properties right after the Execute button in the same
        // row.
        jPanelExec.add(jButtonLoadProperties, new GridBagConstraints());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelMain.add(jPanelExec, gridBagConstraints);

        // The log panel holds the scrolling log area above the one-line status field.
        jPanelLog.setBorder(javax.swing.BorderFactory.createBevelBorder(BevelBorder.RAISED));
        jPanelLog.setAutoscrolls(true);
        jPanelLog.setOpaque(false);
        jPanelLog.setLayout(new GridBagLayout());

        // Read-only status line; the same field is handed to the log handler in initHandler.
        jTextFieldProcessing.setColumns(40);
        jTextFieldProcessing.setEditable(false);
        jTextFieldProcessing.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextFieldProcessingActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelLog.add(jTextFieldProcessing, gridBagConstraints);

        // Nine rows of forty columns inside a scroll pane, so long logs scroll instead of growing
        // the window.
        jTextAreaLog.setColumns(40);
        jTextAreaLog.setEditable(false);
        jTextAreaLog.setRows(9);
        jTextAreaLog.setTabSize(4);
        jScrollPane1.setViewportView(jTextAreaLog);

        jPanelLog.add(jScrollPane1, new GridBagConstraints());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelMain.add(jPanelLog, gridBagConstraints);

        // Main is the first tab, index 0.
        jTabbedPaneMain.addTab("Main", jPanelMain);

        // Grid tab: grid subdirectory with Modify, grid file name and nominal spectra file with
        // Choose, and the GES checkbox.
        jPanelGrid.setLayout(new GridBagLayout());

        jLabel1.setText("Grid parameters subDirectory :");
        // Default constraints place the label, the field and the Modify button one after another
        // on the first row.
        jPanelGrid.add(jLabel1, new GridBagConstraints());

        jTextFieldGridDir.setEditable(false);
        jTextFieldGridDir.setColumns(20);
        jPanelGrid.add(jTextFieldGridDir, new GridBagConstraints());

        jButtonModifyGridDir.setText("Modify");
        jButtonModifyGridDir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModifyGridDirActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelGrid.add(jButtonModifyGridDir, gridBagConstraints);

        jLabelGridName.setText("Parameters grid FileName :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        jPanelGrid.add(jLabelGridName, gridBagConstraints);

        jTextFieldGridName.setColumns(20);
        // When the String constructor runs, init replaces this text with the grid file name from
        // the properties.
        jTextFieldGridName.setText("todo");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        jPanelGrid.add(jTextFieldGridName, gridBagConstraints);

        jLabelNominalSpec.setText("Nominal Spectra Filename");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        jPanelGrid.add(jLabelNominalSpec, gridBagConstraints);

        jTextFieldNominalSpecFile.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        jPanelGrid.add(jTextFieldNominalSpecFile, gridBagConstraints);

        // Opens in the grid subdirectory and stores the chosen file name in the field and the
        // property.
        jButtonGridFileName.setText("Choose");
        jButtonGridFileName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonGridFileNameActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        jPanelGrid.add(jButtonGridFileName, gridBagConstraints);

        jButtonNominalSpectraFileName.setText("Choose");
        jButtonNominalSpectraFileName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNominalSpectraFileNameActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        jPanelGrid.add(jButtonNominalSpectraFileName, gridBagConstraints);

        // No listener is attached; the checkbox state reaches the properties through
        // updateProperties.
        jCheckBoxGesGrid.setText("is GES grid");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        jPanelGrid.add(jCheckBoxGesGrid, gridBagConstraints);

        jTabbedPaneMain.addTab("Grid", jPanelGrid);

        // Algorithm tab: the applied algorithm, B-function directory, both inversion methods,
        // regression directory, iteration counts and the DIB option.
        jPanelAlgorithm.setLayout(new GridBagLayout());

        jLabelDir.setText("B Functions Directory : ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        jPanelAlgorithm.add(jLabelDir, gridBagConstraints);

        jTextFieldBfunDir.setEditable(false);
        jTextFieldBfunDir.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        jPanelAlgorithm.add(jTextFieldBfunDir, gridBagConstraints);

        jButtonModifyBfunDir.setText("Modify");
        jButtonModifyBfunDir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModifyBfunDirActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        jPanelAlgorithm.add(jButtonModifyBfunDir, gridBagConstraints);

        jLabelType.setText("Applied algorithm :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jPanelAlgorithm.add(jLabelType, gridBagConstraints);

        jComboBoxApplied.setFont(jComboBoxApplied.getFont());
        // Six choices; only those whose text contains "Matisse" keep the B-function controls
        // enabled.
        jComboBoxApplied.setModel(new DefaultComboBoxModel<>(
                new String[] { "Degas", "Matisse", "Gauguin", 
            "MatisseGauguin", "Auto", "Photometry" }));
        jComboBoxApplied.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxAppliedActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelAlgorithm.add(jComboBoxApplied, gridBagConstraints);

        jLabelB0InvMethod.setText("B0 Inversion method :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        jPanelAlgorithm.add(jLabelB0InvMethod, gridBagConstraints);

        // The same two inversion choices are offered for B0 and for Bf, and each choice is written
        // to four property keys.
        jComboBoxB0InvMethod.setModel(new DefaultComboBoxModel<>(
                new String[] { "InvDirect", "Landweber" }));
        jComboBoxB0InvMethod.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxB0InvMethodActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelAlgorithm.add(jComboBoxB0InvMethod, gridBagConstraints);

        jLabelBfInvMethod.setText("Bf Inversion method :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        jPanelAlgorithm.add(jLabelBfInvMethod, gridBagConstraints);

        jComboBoxBfInvMethod.setModel(new DefaultComboBoxModel<>(
                new String[] { "InvDirect", "Landweber" }));
        jComboBoxBfInvMethod.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxBfInvMethodActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelAlgorithm.add(jComboBoxBfInvMethod, gridBagConstraints);

        jLabel3.setText("Regression Coefficients Directory : ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        jPanelAlgorithm.add(jLabel3, gridBagConstraints);

        jTextFieldRegression.setColumns(20);
        jTextFieldRegression.setEditable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        jPanelAlgorithm.add(jTextFieldRegression, gridBagConstraints);

        jButtonModifyRegression.setText("Modify");
        jButtonModifyRegression.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModifyRegressionActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        jPanelAlgorithm.add(jButtonModifyRegression, gridBagConstraints);

        jLabelIteration.setText("Maximun Iteration Number :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        jPanelAlgorithm.add(jLabelIteration, gridBagConstraints);

        // Two columns is only the preferred width; longer numbers still fit but scroll inside the
        // field.
        jTextFieldIteration.setColumns(2);
        jTextFieldIteration.setHorizontalAlignment(SwingConstants.RIGHT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        jPanelAlgorithm.add(jTextFieldIteration, gridBagConstraints);

        jLabel2.setText("mcmc iterations :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        jPanelAlgorithm.add(jLabel2, gridBagConstraints);

        jTextFieldMcmcIterations.setColumns(2);
        jTextFieldMcmcIterations.setHorizontalAlignment(SwingConstants.RIGHT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        jPanelAlgorithm.add(jTextFieldMcmcIterations, gridBagConstraints);

        // No listener; the checkbox is read into Props.IS_DIB by updateProperties.
        jCheckBoxDib.setText("running DIB parameters");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 11;
        jPanelAlgorithm.add(jCheckBoxDib, gridBagConstraints);

        jTabbedPaneMain.addTab("Algorithm", jPanelAlgorithm);

        // Spectra tab: spectra subdirectory, input spectrum file, the first and last spectrum ids,
        // normalization and its sigma factor, plot and debug options, and the optional SNR file.
        jPanelSpectra.setLayout(new GridBagLayout());

        jLabelSpecSubDir.setText("Spectra subDirectory :");
        jPanelSpectra.add(jLabelSpecSubDir, new GridBagConstraints());

        jTextFieldSpecSubDir.setColumns(20);
        jTextFieldSpecSubDir.setEditable(false);
        jPanelSpectra.add(jTextFieldSpecSubDir, new GridBagConstraints());

        jButtonModifySpec.setText("Modify");
        // A fixed preferred size keeps this Modify button the same size as its neighbours.
        jButtonModifySpec.setPreferredSize(new Dimension(82, 29));
        jButtonModifySpec.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModifySpecActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        jPanelSpectra.add(jButtonModifySpec, gridBagConstraints);

        jLabelSpecFilename.setText("Input Spectrum Filename :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        jPanelSpectra.add(jLabelSpecFilename, gridBagConstraints);

        jTextFieldSpecFilename.setColumns(20);
        jTextFieldSpecFilename.setHorizontalAlignment(SwingConstants.RIGHT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        jPanelSpectra.add(jTextFieldSpecFilename, gridBagConstraints);

        jLabelInit.setText("Initial spectrum id to treat : ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        jPanelSpectra.add(jLabelInit, gridBagConstraints);

        jTextFieldInit.setColumns(5);
        jTextFieldInit.setHorizontalAlignment(SwingConstants.RIGHT);
        // Start value only; init overwrites it with the initspec property.
        jTextFieldInit.setText("0");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelSpectra.add(jTextFieldInit, gridBagConstraints);

        jLabelFin.setText("Final spectrum id to treat :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        jPanelSpectra.add(jLabelFin, gridBagConstraints);

        jTextFieldFin.setColumns(5);
        jTextFieldFin.setHorizontalAlignment(SwingConstants.RIGHT);
        // Start value only; init overwrites it with the finalspec property.
        jTextFieldFin.setText("1");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelSpectra.add(jTextFieldFin, gridBagConstraints);

        // Toggling this checkbox enables the SNR field and writes the snr key straight away.
        jCheckBoxSNR.setText("Optional SNR Filename");
        jCheckBoxSNR.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxSNRActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        jPanelSpectra.add(jCheckBoxSNR, gridBagConstraints);

        jTextFieldSNR.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        jPanelSpectra.add(jTextFieldSNR, gridBagConstraints);

        jCheckBoxNormalization.setText("Perform normalization");
        jCheckBoxNormalization.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxNormalizationActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        jPanelSpectra.add(jCheckBoxNormalization, gridBagConstraints);

        jButtonSpectrumFileName.setText("Choose");
        jButtonSpectrumFileName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSpectrumFileNameActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        jPanelSpectra.add(jButtonSpectrumFileName, gridBagConstraints);

        jButtonSNRFilename.setText("Choose");
        jButtonSNRFilename.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSNRFilenameActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        jPanelSpectra.add(jButtonSNRFilename, gridBagConstraints);

        // The handler is empty; the selection is read in updateProperties, and the box can be used
        // only while Display Plots is checked.
        jCheckBoxDebugNorm.setText("set Debug Mode for Norm");
        jCheckBoxDebugNorm.setToolTipText("");
        jCheckBoxDebugNorm.setActionCommand("");
        jCheckBoxDebugNorm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxDebugNormActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        jPanelSpectra.add(jCheckBoxDebugNorm, gridBagConstraints);

        // The sigma factor field sits to the right of its label in row 5, beside the normalization
        // checkbox.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanelSpectra.add(jTextFieldFactorSig, gridBagConstraints);

        jLabelFactorSig.setText("Factor for sigma :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        jPanelSpectra.add(jLabelFactorSig, gridBagConstraints);

        jCheckBoxDisplayPlots.setText("Display Plots");
        jCheckBoxDisplayPlots.setToolTipText("");
        jCheckBoxDisplayPlots.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxDisplayPlotsActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        jPanelSpectra.add(jCheckBoxDisplayPlots, gridBagConstraints);

        jTabbedPaneMain.addTab("Spectra", jPanelSpectra);

        // Photometry tab: photometry subdirectory with Modify, and a typed photometry file name.
        jPanelPhoto.setLayout(new GridBagLayout());

        jLabelPhotoDir.setText("Photometry Data Directory :");
        jPanelPhoto.add(jLabelPhotoDir, new GridBagConstraints());

        jTextFieldPhotoDir.setColumns(20);
        jTextFieldPhotoDir.setEditable(false);
        jPanelPhoto.add(jTextFieldPhotoDir, new GridBagConstraints());

        jButtonModifyPhotoDir.setText("Modify");
        jButtonModifyPhotoDir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModifyPhotoDirActionPerformed(evt);
            }
        });

        jPanelPhoto.add(jButtonModifyPhotoDir, new GridBagConstraints());

        jLabelTeff.setText("Photometry filename :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        jPanelPhoto.add(jLabelTeff, gridBagConstraints);

        jTextFieldPhotoName.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        jPanelPhoto.add(jTextFieldPhotoName, gridBagConstraints);

        jTabbedPaneMain.addTab("Photometry", jPanelPhoto);

        // Interpolation tab: parameter file and output FITS file, each picked with Modify, and the
        // Compute button below them.
        jPanelInterpolation.setLayout(new GridBagLayout());

        jPanelFiles.setLayout(new GridBagLayout());

        jLabelParams.setText("Parameters Filename : ");
        jPanelFiles.add(jLabelParams, new GridBagConstraints());

        jTextFieldParamsFile.setColumns(30);
        jTextFieldParamsFile.setHorizontalAlignment(SwingConstants.LEFT);
        jPanelFiles.add(jTextFieldParamsFile, new GridBagConstraints());

        jButtonModify.setText("Modify");
        jButtonModify.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModifyActionPerformed(evt);
            }
        });

        jPanelFiles.add(jButtonModify, new GridBagConstraints());

        jLabel5.setText("Output Spectra Fits Filename :");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        jPanelFiles.add(jLabel5, gridBagConstraints);

        jButton2Modify.setText("Modify");
        jButton2Modify.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ModifyActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        jPanelFiles.add(jButton2Modify, gridBagConstraints);

        jTextFieldOutputSpectra.setColumns(30);
        jTextFieldOutputSpectra.setHorizontalAlignment(SwingConstants.LEFT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        jPanelFiles.add(jTextFieldOutputSpectra, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        jPanelInterpolation.add(jPanelFiles, gridBagConstraints);

        jPanelCompute.setLayout(new GridBagLayout());

        jButtonCompute.setText("Compute");
        jButtonCompute.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonComputeActionPerformed(evt);
            }
        });

        jPanelCompute.add(jButtonCompute, new GridBagConstraints());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        jPanelInterpolation.add(jPanelCompute, gridBagConstraints);

        jTabbedPaneMain.addTab("Interpolation", jPanelInterpolation);

        // About tab: a fixed text area showing the version details taken from Version.
        jPanelAbout.setLayout(new GridBagLayout());

        // Both scrollbars are turned off because the text fits the five rows given.
        jScrollPaneAbout.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneAbout.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        jTextAreaAbout.setColumns(25);
        jTextAreaAbout.setEditable(false);
        jTextAreaAbout.setRows(5);
        // The area is disabled so it cannot be edited, and the custom disabled-text colour keeps
        // the text readable.
        jTextAreaAbout.setDisabledTextColor(new Color(45, 32, 19));
        jTextAreaAbout.setEnabled(false);
        String msg = "Matisse Version " + Version.NUMBER;
        msg += "\n\ndate : " + Version.DATE;
        msg += "\n\n(c) 2011 Observatoire de la Cote d'Azur.";
        jTextAreaAbout.setText(msg);
        jScrollPaneAbout.setViewportView(jTextAreaAbout);

        jPanelAbout.add(jScrollPaneAbout, new GridBagConstraints());

        jTabbedPaneMain.addTab("About", jPanelAbout);

        // A Functions tab: the B-function and regression directories used for the A computation,
        // each changed with Modify.
        jPanelAFunctions.setLayout(new GridBagLayout());

        jPanelAfunBuild.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanelAfunBuild.setLayout(new GridBagLayout());

        jLabelDir1.setText("B Functions for A computation Directory : ");
        jPanelAfunBuild.add(jLabelDir1, new GridBagConstraints());

        jButtonModifyRegressionForA.setText("Modify");
        jButtonModifyRegressionForA.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModifyRegressionForAActionPerformed(evt);
            }
        });

        // Although added first, the regression Modify button is placed at column 2, row 6, next to
        // its field.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        jPanelAfunBuild.add(jButtonModifyRegressionForA, gridBagConstraints);

        jTextFieldBfunDirForA.setColumns(20);
        jTextFieldBfunDirForA.setEditable(false);
        jTextFieldBfunDirForA.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextFieldBfunDirForAActionPerformed(evt);
            }
        });
        jPanelAfunBuild.add(jTextFieldBfunDirForA, new GridBagConstraints());

        jButtonModifyBfunDirForA.setText("Modify");
        jButtonModifyBfunDirForA.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonModifyBfunDirForAActionPerformed(evt);
            }
        });

        jPanelAfunBuild.add(jButtonModifyBfunDirForA, new GridBagConstraints());

        jLabel4.setText("Regression Coefficients Directory :            ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        jPanelAfunBuild.add(jLabel4, gridBagConstraints);

        jTextFieldRegressionForA.setColumns(20);
        jTextFieldRegressionForA.setEditable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        jPanelAfunBuild.add(jTextFieldRegressionForA, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.insets = new Insets(19, 0, 19, 1);
        jPanelAFunctions.add(jPanelAfunBuild, gridBagConstraints);

        jTabbedPaneMain.addTab("A Functions", jPanelAFunctions);

        // Diagrams tab: jPanel2 on the left holds the current plot and jPanel1 on the right holds
        // the element combo and the three option checkboxes.
        jPanelDiagrams.setEnabled(false);
        jPanelDiagrams.setLayout(new GridBagLayout());

        jPanel2.setLayout(new GridBagLayout());

        jPanelDiagrams.add(jPanel2, new GridBagConstraints());

        jPanel1.setLayout(new GridBagLayout());

        jCheckBoxErrors.setText("Errors");
        jCheckBoxErrors.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxErrorsActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(jCheckBoxErrors, gridBagConstraints);

        jCheckBoxLabel.setText("id label");
        jCheckBoxLabel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxLabelActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(jCheckBoxLabel, gridBagConstraints);

        // The model is built before the listener is attached; until Execute has created a plotter,
        // plotDiagram returns without drawing.
        jComboBoxDiagrams.setModel(getComboBoxModelAbundances());
        jComboBoxDiagrams.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxDiagramsActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jPanel1.add(jComboBoxDiagrams, gridBagConstraints);

        jCheckBoxChi2Aux.setText("add chi2 level");
        jCheckBoxChi2Aux.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxChi2AuxActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(jCheckBoxChi2Aux, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        jPanelDiagrams.add(jPanel1, gridBagConstraints);

        jTabbedPaneMain.addTab("Diagrams", jPanelDiagrams);

        // RELATIVE width and height let the tabbed pane take the space left in the content pane.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
        getContentPane().add(jTabbedPaneMain, gridBagConstraints);

        // pack sizes the frame to the preferred sizes, with the tabbed pane at 850 by 456.
        pack();
    }//GEN-END:initComponents

    /**
     * Interpolates spectra from the chosen parameter file and saves them to the chosen output
     * file. The button is disabled for the duration and re-enabled in finally, even on failure.
     */
    private void jButtonComputeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonComputeActionPerformed

        jButtonCompute.setEnabled(false);

        try {
            String parametersFile = jTextFieldParamsFile.getText();
            String resultFile = jTextFieldOutputSpectra.getText();

            // The Interpolator reads properties as they stand; updateProperties is not called
            // here, so typed changes are included only after Execute or Save Properties has copied
            // them.
            Interpolator interpolator = new Interpolator(properties);
            interpolator.compute(parametersFile, true);
            interpolator.save(resultFile);

        } catch (IOException | MatisseException | FitsException ex) {
            // Read, computation and FITS errors are all shown in the exception window instead of
            // propagating to Swing.
            ExceptionWindow.show(ex);
        } finally {
            // Re-enabling in finally ensures an error does not leave the button disabled.
            jButtonCompute.setEnabled(true);
        }
        // This dialog comes after the try block, so it also appears when an exception window was
        // shown.
        JOptionPane.showMessageDialog(this, "Interpolated" + " Spectra"
                + " Computation ended");
    }//GEN-LAST:event_jButtonComputeActionPerformed

    private void jButton2ModifyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ModifyActionPerformed

        // Unlike openFileWindow, interpolationFileWindow returns a canonical absolute path. res is
        // a field shared by all handlers, holding whichever dialog or combo result came last.
        if ((res = interpolationFileWindow(dir)).equals(CANCEL) == false) {
            jTextFieldOutputSpectra.setText(res);
        }
    }//GEN-LAST:event_jButton2ModifyActionPerformed

    private void jButtonModifyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonModifyActionPerformed

        if ((res = interpolationFileWindow(dir)).equals(CANCEL) == false) {
            jTextFieldParamsFile.setText(res);
        }
    }//GEN-LAST:event_jButtonModifyActionPerformed

    /**
     * The chosen directory is passed to Path.relativeOf against the data directory, and the result
     * goes to both the field and the photometry_subdir key.
     */
    private void jButtonModifyPhotoDirActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonModifyPhotoDirActionPerformed
        if ((res = openFileWindow(dir,
                jTextFieldPhotoDir.getText(), JFileChooser.DIRECTORIES_ONLY)).equals(CANCEL) == false) {
            jTextFieldPhotoDir.setText(res);
            properties.setProperty("gaia.matisse.photometry_subdir", res);
        }
    }//GEN-LAST:event_jButtonModifyPhotoDirActionPerformed

    /**
     * The checkbox sets both enabled and editable on the SNR field and stores the flag as "true"
     * or "false".
     */
    private void jCheckBoxSNRActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxSNRActionPerformed
        boolean selected = (jCheckBoxSNR.isSelected());
        jTextFieldSNR.setEnabled(selected);
        jTextFieldSNR.setEditable(selected);
        properties.setProperty("gaia.matisse.snr", Boolean.toString(selected));
    }//GEN-LAST:event_jCheckBoxSNRActionPerformed

    /**
     * The dialog opens in data directory plus current subdirectory; the chosen folder is stored
     * against the data directory in the field and in spectra_subdir.
     */
    private void jButtonModifySpecActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonModifySpecActionPerformed

        if ((res = openFileWindow(dir,
                jTextFieldSpecSubDir.getText(), JFileChooser.DIRECTORIES_ONLY)).equals(CANCEL) == false) {
            jTextFieldSpecSubDir.setText(res);
            properties.setProperty("gaia.matisse.spectra_subdir", res);
        }
    }//GEN-LAST:event_jButtonModifySpecActionPerformed

    /**
     * Same pattern for the regression coefficient directory, stored in matisse.data.CoeffRegr_dir.
     */
    private void jButtonModifyRegressionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonModifyRegressionActionPerformed

        if ((res = openFileWindow(dir,
                jTextFieldRegression.getText(), JFileChooser.DIRECTORIES_ONLY)).equals(CANCEL) == false) {
            jTextFieldRegression.setText(res);
            properties.setProperty("matisse.data.CoeffRegr_dir", res);
        }
    }//GEN-LAST:event_jButtonModifyRegressionActionPerformed

    /**
     * One selection sets all four Bf method keys, Teff, Logg, Meta and Alfa, so these parameters
     * cannot be given different methods from this window.
     */
    private void jComboBoxBfInvMethodActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxBfInvMethodActionPerformed
        res = (String) ((JComboBox) evt.getSource()).getSelectedObjects()[0];
        properties.setProperty("gaia.matisse.BfmethodTeff", res);
        properties.setProperty("gaia.matisse.BfmethodLogg", res);
        properties.setProperty("gaia.matisse.BfmethodMeta", res);
        properties.setProperty("gaia.matisse.BfmethodAlfa", res);
    }//GEN-LAST:event_jComboBoxBfInvMethodActionPerformed

    /**
     * Same for B0: the chosen method is written to all four B0 keys.
     */
    private void jComboBoxB0InvMethodActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxB0InvMethodActionPerformed
        res = (String) ((JComboBox) evt.getSource()).getSelectedObjects()[0];
        properties.setProperty("gaia.matisse.B0methodTeff", res);
        properties.setProperty("gaia.matisse.B0methodLogg", res);
        properties.setProperty("gaia.matisse.B0methodMeta", res);
        properties.setProperty("gaia.matisse.B0methodAlfa", res);
    }//GEN-LAST:event_jComboBoxB0InvMethodActionPerformed

    /**
     * Stores the algorithm name and enables the B-function controls only for names containing
     * "Matisse". This also runs when init selects the stored value.
     */
    private void jComboBoxAppliedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxAppliedActionPerformed
        res = (String) ((JComboBox) evt.getSource()).getSelectedObjects()[0];
        properties.setProperty("gaia.matisse.algorithm", res);

        if (res.contains("Matisse") == false) {
            displayBFunctionsPanel(false, 1);
        } else {
            displayBFunctionsPanel(true, 1);
        }
    }//GEN-LAST:event_jComboBoxAppliedActionPerformed

    /**
     * Same pattern for the B-function directory, stored in matisse.data.Bfunction_dir.
     */
    private void jButtonModifyBfunDirActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonModifyBfunDirActionPerformed
        if ((res = openFileWindow(dir,
                jTextFieldBfunDir.getText(), JFileChooser.DIRECTORIES_ONLY)).equals(CANCEL) == false) {
            jTextFieldBfunDir.setText(res);
            properties.setProperty("matisse.data.Bfunction_dir", res);
        }
    }//GEN-LAST:event_jButtonModifyBfunDirActionPerformed

    /**
     * Same pattern for the grid parameters subdirectory.
     */
    private void jButtonModifyGridDirActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonModifyGridDirActionPerformed
        if ((res = openFileWindow(dir,
                jTextFieldGridDir.getText(), JFileChooser.DIRECTORIES_ONLY)).equals(CANCEL) == false) {
            jTextFieldGridDir.setText(res);
            properties.setProperty("gaia.matisse.data.grid_parameters_subdir",
                    res);
        }
    }//GEN-LAST:event_jButtonModifyGridDirActionPerformed

    /**
     * Copies the form into properties and writes them to the file chosen in a save dialog that
     * opens in the data directory; cancelling the dialog changes nothing.
     */
    private void jButtonSavePropActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSavePropActionPerformed
        File f = saveFileWindow(jTextFieldDataDir.getText());
        if (f == null) {
            return;
        }
        try {
            FileOutputStream stream = new FileOutputStream(f);
            PrintStream printStream = new PrintStream(stream);
            // updateProperties runs before saving, so typed but not yet copied values are included
            // in the file.
            updateProperties();
            PropertySaver.save(printStream, properties);
            JOptionPane.showMessageDialog(this, "Properties saved !");
        } catch (IOException e) {
            // A file that cannot be opened for writing is reported in the exception window with
            // this frame as owner.
            ExceptionWindow.show(this, e);
        }
    }//GEN-LAST:event_jButtonSavePropActionPerformed

    /**
     * Starts a processing run with the current form values and prepares the plotter for the
     * Diagrams tab.
     */
    private void jButtonExecuteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonExecuteActionPerformed

        try {
            // The button is disabled before processing starts; this method re-enables it only when
            // an exception occurs here.
            jButtonExecute.setEnabled(false);
            updateProperties();

            // ProcessingMatisse receives this frame, whose public getters expose the properties
            // and the Execute button.
            ProcessingMatisse processing = new ProcessingMatisse(this);
            processing.execute();

            // The Plotter is created right after execute() returns and replaces any earlier one;
            // the Diagrams controls use it from then on.
            plotter = new Plotter("temporary.ascii");

        } catch (Exception e) {
            // Any exception from copying, starting or plot setup is shown and makes the button
            // usable again.
            ExceptionWindow.show(this, e);
            jButtonExecute.setEnabled(true);
        }
    }//GEN-LAST:event_jButtonExecuteActionPerformed

    /**
     * Stores MATISSE2; clearing the other button repeats what buttonGroup1 already does.
     */
    private void jRadioButtonMatisse2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMatisse2ActionPerformed
        jRadioButtonMatisse1.setSelected(false);
        properties.setProperty("gaia.matisse.mode", "MATISSE2");
    }//GEN-LAST:event_jRadioButtonMatisse2ActionPerformed

    /**
     * Stores MATISSE1 and clears the Matisse 2 button.
     */
    private void jRadioButtonMatisse1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMatisse1ActionPerformed
        jRadioButtonMatisse2.setSelected(false);
        properties.setProperty("gaia.matisse.mode", "MATISSE1");
    }//GEN-LAST:event_jRadioButtonMatisse1ActionPerformed

    /**
     * Writes the photometry flag as soon as the box changes; updateProperties does not touch this
     * key.
     */
    private void jCheckBoxPhotoActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jCheckBoxPhotoActionPerformed
        boolean selected = jCheckBoxPhoto.isSelected();
        properties.setProperty(
                "gaia.matisse.Photometry", Boolean.toString(selected));
    }//GEN-LAST:event_jCheckBoxPhotoActionPerformed

    /**
     * Builds the diagram list: four fixed entries, then one label per ChemicalElement value in
     * enum order. plotDiagram relies on this layout, so index i of 4 or more means element
     * values()[i - 4].
     */
    private ComboBoxModel getComboBoxModelAbundances() {
        int nChemElems = ChemicalElement.values().length;
        String[] items = new String[nChemElems + 4];
        items[0] = "SELECT ELEMENT";
        items[1] = "HR DIAGRAM";
        items[2] = "logG vs [Fe/H]";
        items[3] = "[Fe/H] vs [Alpha/Fe]";
        for (int i = 0; i < nChemElems; i++) {
            // For example, the second element, values()[1], lands at index 5, and plotDiagram maps
            // 5 back through 5 - 4 = 1.
            items[i + 4] = ChemicalElement.values()[i].getLabel();
        }

        return new DefaultComboBoxModel<>(items);
    }

    /**
     * Chooses a new data directory in a folder dialog that starts at the current data_dir
     * property.
     */
    private void jButtonModifyDataActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jButtonModifyDataActionPerformed

        try {
            JFileChooser filewin = new JFileChooser(
                    properties.getProperty("gaia.matisse.data_dir"));
            filewin.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int result = filewin.showDialog(this, "OK");

            if (result == JFileChooser.APPROVE_OPTION) {
                // Stored as a canonical absolute path, while subdirectories chosen through
                // openFileWindow go through Path.relativeOf.
                res = filewin.getSelectedFile().getCanonicalPath();
                properties.setProperty("gaia.matisse.data_dir", res);
                jTextFieldDataDir.setText(res);
                // dir is updated so later dialogs resolve against the new directory; the
                // subdirectory keys are not rewritten.
                dir = new File(jTextFieldDataDir.getText()).getPath();
            }
        } catch (IOException e) {
            LOG.warning(e.getMessage());
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }//GEN-LAST:event_jButtonModifyDataActionPerformed

    /**
     * Replaces the current settings with a property file chosen in a dialog that starts at the
     * data directory, then refreshes the form.
     */
    private void jButtonLoadPropertiesActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jButtonLoadPropertiesActionPerformed

        // Mode FILES_AND_DIRECTORIES takes the file branch of openFileWindow, so the name is
        // passed to Path.relativeOf against dir plus the separator.
        if ((res = openFileWindow(dir, "", JFileChooser.FILES_AND_DIRECTORIES)).equals(CANCEL) == false) {
            // res is relative to the data directory.
            try (FileInputStream stream = new FileInputStream(new File(dir, res))) {
                // Clearing first drops keys that the new file does not define. The clear comes
                // after the stream has opened, so a file that cannot be opened leaves the old
                // settings as they were.
                properties.clear();
                properties.load(stream);
                // checkProperties is not run on the new file, and initHandler is not called again,
                // so the log handlers from startup stay the only ones.
                init();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, e.getMessage());
            }
        }
    }//GEN-LAST:event_jButtonLoadPropertiesActionPerformed

    /**
     * Opens in the grid subdirectory; the chosen file is passed to Path.relativeOf against that
     * folder and stored in grid_parameters_filename.
     */
    private void jButtonGridFileNameActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jButtonGridFileNameActionPerformed
        if ((res = openFileWindow(dir,
                jTextFieldGridDir.getText(), JFileChooser.FILES_ONLY)).equals(CANCEL) == false) {
            jTextFieldGridName.setText(res);
            properties.setProperty("gaia.matisse.grid_parameters_filename",
                    res);
        }
    }//GEN-LAST:event_jButtonGridFileNameActionPerformed

    /**
     * Also opens in the grid subdirectory, so the nominal spectra name is resolved against the
     * grid folder.
     */
    private void jButtonNominalSpectraFileNameActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jButtonNominalSpectraFileNameActionPerformed
        if ((res = openFileWindow(dir,
                jTextFieldGridDir.getText(), JFileChooser.FILES_ONLY)).equals(CANCEL) == false) {
            jTextFieldNominalSpecFile.setText(res);
            properties.setProperty("gaia.matisse.nominal_spectra_filename",
                    res);
        }
    }//GEN-LAST:event_jButtonNominalSpectraFileNameActionPerformed

    /**
     * Opens in the spectra subdirectory; the chosen spectrum file is resolved against that folder.
     */
    private void jButtonSpectrumFileNameActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jButtonSpectrumFileNameActionPerformed
        if ((res = openFileWindow(dir,
                jTextFieldSpecSubDir.getText(), JFileChooser.FILES_ONLY)).equals(CANCEL) == false) {
            jTextFieldSpecFilename.setText(res);
            properties.setProperty("gaia.matisse.spectra_filename", res);
        }
    }//GEN-LAST:event_jButtonSpectrumFileNameActionPerformed

    /**
     * The SNR file is also resolved against the spectra subdirectory, not the data directory.
     */
    private void jButtonSNRFilenameActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jButtonSNRFilenameActionPerformed
        if ((res = openFileWindow(dir,
                jTextFieldSpecSubDir.getText(), JFileChooser.FILES_ONLY)).equals(CANCEL) == false) {
            jTextFieldSNR.setText(res);
            properties.setProperty("gaia.matisse.snr_filename", res);
        }
    }//GEN-LAST:event_jButtonSNRFilenameActionPerformed

    private void jTextFieldProcessingActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jTextFieldProcessingActionPerformed
    }//GEN-LAST:event_jTextFieldProcessingActionPerformed

    /**
     * Same directory pattern for the A regression coefficients, stored in
     * matisse.data.CoeffRegr_A_dir.
     */
    private void jButtonModifyRegressionForAActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jButtonModifyRegressionForAActionPerformed

        if ((res = openFileWindow(dir,
                jTextFieldRegressionForA.getText(), JFileChooser.DIRECTORIES_ONLY)).equals(CANCEL) == false) {
            jTextFieldRegressionForA.setText(res);
            properties.setProperty("matisse.data.CoeffRegr_A_dir", res);
        }

    }//GEN-LAST:event_jButtonModifyRegressionForAActionPerformed

    private void jTextFieldBfunDirForAActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jTextFieldBfunDirForAActionPerformed
    }//GEN-LAST:event_jTextFieldBfunDirForAActionPerformed

    /**
     * Same directory pattern for the A B-function folder, stored in matisse.data.Bfunction_A_dir.
     */
    private void jButtonModifyBfunDirForAActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jButtonModifyBfunDirForAActionPerformed


        if ((res = openFileWindow(dir,
                jTextFieldBfunDirForA.getText(), JFileChooser.DIRECTORIES_ONLY)).equals(CANCEL) == false) {
            jTextFieldBfunDirForA.setText(res);
            properties.setProperty("matisse.data.Bfunction_A_dir", res);
        }
    }//GEN-LAST:event_jButtonModifyBfunDirForAActionPerformed

    /**
     * Stores the option and redraws the current diagram at once; plotDiagram returns early if no
     * run has been started.
     */
    private void jCheckBoxErrorsActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jCheckBoxErrorsActionPerformed
        errors = jCheckBoxErrors.isSelected();
        plotDiagram(diagramId);
    }//GEN-LAST:event_jCheckBoxErrorsActionPerformed

    private void jCheckBoxLabelActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jCheckBoxLabelActionPerformed
        // Same for the id label option: store it, then redraw the current diagram.
        label = jCheckBoxLabel.isSelected();
        plotDiagram(diagramId);
    }//GEN-LAST:event_jCheckBoxLabelActionPerformed

    private void jComboBoxDiagramsActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jComboBoxDiagramsActionPerformed
        // The selected index is both stored and drawn; index 0, "SELECT ELEMENT", clears the plot
        // area.
        diagramId = jComboBoxDiagrams.getSelectedIndex();
        plotDiagram(diagramId);
    }//GEN-LAST:event_jComboBoxDiagramsActionPerformed

    private void jCheckBoxChi2AuxActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jCheckBoxChi2AuxActionPerformed
        // Same for the chi2 level option.
        chi2Aux = jCheckBoxChi2Aux.isSelected();
        plotDiagram(diagramId);
    }//GEN-LAST:event_jCheckBoxChi2AuxActionPerformed

    private void jCheckBoxDebugNormActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jCheckBoxDebugNormActionPerformed
    }//GEN-LAST:event_jCheckBoxDebugNormActionPerformed

    /**
     * Only the sigma factor field follows this box; the norm_method key changes later, in
     * updateProperties.
     */
    private void jCheckBoxNormalizationActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jCheckBoxNormalizationActionPerformed
        boolean selected = jCheckBoxNormalization.isSelected();
        jTextFieldFactorSig.setEnabled(selected);
    }//GEN-LAST:event_jCheckBoxNormalizationActionPerformed

    private void jCheckBoxDisplayPlotsActionPerformed(
            ActionEvent evt) {//GEN-FIRST:event_jCheckBoxDisplayPlotsActionPerformed
        // Unchecking disables the debug box but keeps its selection, and updateProperties still
        // writes IS_DEBUG from that selection.
        boolean selected = jCheckBoxDisplayPlots.isSelected();
        jCheckBoxDebugNorm.setEnabled(selected);
    }//GEN-LAST:event_jCheckBoxDisplayPlotsActionPerformed
    
    /**
     * Draws the diagram for combo index i using the current errors, label and chi2Aux options, and
     * replaces whatever jPanel2 showed before.
     */
    private void plotDiagram(int i) {

        // Before the first Execute there are no results to plot.
        if (plotter == null) {
            return;
        }
        Component component = null;
        // Index 0 draws nothing, indices 1 to 3 are the three fixed diagrams, and every higher
        // index is an element plotted against [Fe/H].
        switch (i) {
            case 0:
                break;
            case 1:
                component = plotter.plotHRDiagram(errors, label, chi2Aux);
                break;
            case 2:
                component = plotter.plotLoggVsFeHDiagram(errors, label, chi2Aux);
                break;
            case 3:
                component = plotter.plotFeHvsAlphaFeDiagram(errors, label, chi2Aux);
                break;
            default:
                // Subtracting 4 skips the fixed entries of getComboBoxModelAbundances; for
                // example, index 4 draws the first element.
                component = plotter.plotElementVsFeDiagram(
                        ChemicalElement.values()[i - 4],
                        errors, label, chi2Aux);

        }

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;

        try {
            // Container.remove(int) throws ArrayIndexOutOfBoundsException on an empty panel, which
            // happens before the first plot; the catch lets that case through.
            jPanel2.remove(0);
        } catch (ArrayIndexOutOfBoundsException e) {

        }

        // With index 0 the panel stays empty, which clears the previous diagram.
        if (component != null) {

            jPanel2.add(component, gridBagConstraints);
            // updateUI reinstalls the panel's look-and-feel delegate, which also revalidates and
            // repaints it, so the new plot is laid out and shown.
            jPanel2.updateUI();
        }
    }

    /**
     * Copies the typed text fields, most checkboxes and the algorithm choice into properties.
     * Directories and inversion methods chosen through dialogs or combos were already written by
     * their own handlers, except photometry_subdir, which is copied again here.
     */
    private void updateProperties() {

        properties.setProperty("gaia.matisse.OutputFile",
                jTextFieldFileName.getText());
        properties.setProperty("gaia.matisse.grid_parameters_filename",
                jTextFieldGridName.getText());
        properties.setProperty("gaia.matisse.spectra_filename",
                jTextFieldSpecFilename.getText());
        properties.setProperty("gaia.matisse.initspec", jTextFieldInit.getText());
        properties.setProperty("gaia.matisse.finalspec", jTextFieldFin.getText());
        properties.setProperty("gaia.matisse.photometry_subdir",
                jTextFieldPhotoDir.getText());
        properties.setProperty("gaia.matisse.photometryFile",
                jTextFieldPhotoName.getText());
        properties.setProperty("gaia.matisse.iteration",
                jTextFieldIteration.getText());
        properties.setProperty("gaia.matisse.nominal_spectra_filename",
                jTextFieldNominalSpecFile.getText());

        properties.setProperty("gaia.matisse.snr_filename", jTextFieldSNR.getText());
        properties.setProperty("gaia.matisse.evolution_filename",
                jTextFieldEvolFilename.getText());
        properties.setProperty("gaia.matisse.normalization",
                String.valueOf(jCheckBoxNormalization.isSelected()));
        properties.setProperty("gaia.matisse.algorithm",
                (String) jComboBoxApplied.getSelectedItem());
        properties.setProperty(Props.IS_DEBUG,
                String.valueOf(jCheckBoxDebugNorm.isSelected()));
        properties.setProperty("gaia.matisse.is.ges.grid",
                String.valueOf(jCheckBoxGesGrid.isSelected()));
        properties.setProperty(Props.MCMC_ITERATIONS,
                jTextFieldMcmcIterations.getText());
        properties.setProperty(Props.IS_DIB,
                String.valueOf(jCheckBoxDib.isSelected()));

        // Only the sigma factor is edited; the method and size parts are kept. For example,
        // "claire,5,5" with "2.5" typed becomes "claire,5,2.5", and an empty field gives
        // "claire,5,5".
        if (jCheckBoxNormalization.isSelected()) {
            String norm = properties.getProperty("gaia.matisse.norm_method");
            StringTokenizer token = new StringTokenizer(norm, ",");
            // Default used when the sigma field is left empty.
            String factor = "5";
            if (!jTextFieldFactorSig.getText().isEmpty()) {
                factor = jTextFieldFactorSig.getText();
            }
            String newNorm = token.nextToken() + ","
                    + token.nextToken() + "," + factor;

            properties.setProperty("gaia.matisse.norm_method", newNorm);
        }


        // IS_DEBUG is written again with the same value as above.
        properties.setProperty(Props.IS_PLOT,
                String.valueOf(jCheckBoxDisplayPlots.isSelected()));
        properties.setProperty(Props.IS_DEBUG,
                String.valueOf(jCheckBoxDebugNorm.isSelected()));
        
        // The visible flag is set to true only; nothing in this class resets it to false, so it
        // stays true once plots have been displayed.
        if (jCheckBoxDisplayPlots.isSelected()) {
            properties.setProperty(Props.IS_PLOT_VISIBLE, "true");
        }

    }

    /**
     * Shows a file-or-directory dialog starting in the given directory and returns the canonical
     * absolute path chosen, or CANCEL when the dialog is dismissed or the path cannot be resolved.
     */
    private String interpolationFileWindow(String directory) {
        String name = CANCEL;

        try {
            JFileChooser filewin = new JFileChooser(directory);
            filewin.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

            int result = filewin.showDialog(this, "OK");

            if (result == JFileChooser.APPROVE_OPTION) {
                name = filewin.getSelectedFile().getCanonicalPath();
            }

        } catch (IOException e) {
            LOG.warning(e.getMessage());
            // An IOException from getCanonicalPath is logged and shown, and the method still
            // returns CANCEL.
            ExceptionWindow.show(e);

        }

        return name;
    }

    /**
     * Opens a chooser in reference plus the separator plus directory, in the given selection mode,
     * and returns CANCEL when nothing is approved. A chosen directory is passed to Path.relativeOf
     * against reference, and anything else against the start folder.
     */
    private String openFileWindow(String reference,
            String directory, int mode) {
        String name = CANCEL;

        // For example, reference "/data" and directory "spectra" start the dialog in
        // "/data/spectra"; an empty directory gives "/data/".
        directory = reference.concat(System.getProperty("file.separator")).
                concat(directory);
        try {
            JFileChooser filewin = new JFileChooser(directory);
            filewin.setFileSelectionMode(mode);

            int result = filewin.showDialog(this, "OK");

            if (result == JFileChooser.APPROVE_OPTION) {
                name = filewin.getSelectedFile().getCanonicalPath();

                // Directories are measured from the data directory, so subdirectory keys stay tied
                // to dir.
                if (mode == JFileChooser.DIRECTORIES_ONLY) {
                    name = Path.relativeOf(reference, name);
                } else {
                    // Files are measured from the start folder made absolute, so a file name is
                    // resolved against its own subdirectory.
                    directory = new File(directory).getAbsolutePath();
                    name = Path.relativeOf(directory, name);
                }

            }
        } catch (IOException e) {
            LOG.warning(e.getMessage());
            ExceptionWindow.show(e);
        }

        return name;
    }

    /**
     * Open a file chooser window to select a file to save information.
     * @param directory Where to save the file
     * @return the selected file
     */
    public File saveFileWindow(String directory) {

        // Starts in the given directory; the text of the data directory field is passed in here.
        JFileChooser filewin = new JFileChooser(directory);

        int result = filewin.showSaveDialog(this);

        if (result == JFileChooser.APPROVE_OPTION) {
            // The file is returned as selected; the caller creates or overwrites it.
            return filewin.getSelectedFile();
        }

        // null means the dialog was cancelled or closed, and the caller returns without saving.
        return null;
    }

    /**
     * Retrieves the execution button.
     * @return the execution button.
     */
    public JButton getJButtonExecute() {
        // Public so that code outside this frame can reach the Execute button, which this class
        // disables when a run starts.
        return jButtonExecute;
    }

    /**
     * Retrieves properties used, either by default or loaded from an existing
     * properties file.
     * @return properties used.
     */
    public Properties getProperties() {
        // Returns the live Properties object, not a copy, so changes made by callers are seen by
        // this window and by later saves.
        return properties;
    }

    /**
     * Widgets in final fields are created here, before the constructor body, while the rest are
     * created in initComponents.
     */
    private final JButton jButtonExecute = new JButton();
    private JButton jButtonGridFileName;
    private JButton jButtonLoadProperties;
    private JButton jButtonModify;
    private final JButton jButtonModifyBfunDir = new JButton();
    private final JButton jButtonModifyBfunDirForA = new JButton();
    private final JButton jButtonModifyData = new JButton();
    private final JButton jButtonModifyGridDir = new JButton();
    private final JButton jButtonModifyPhotoDir = new JButton();
    private final JButton jButtonModifyRegression = new JButton();
    private final JButton jButtonModifyRegressionForA = new JButton();
    private final JButton jButtonModifySpec = new JButton();
    private JButton jButtonNominalSpectraFileName;
    private JButton jButtonSNRFilename;
    private final JButton jButtonSaveProp = new JButton();
    private JButton jButtonSpectrumFileName;
    private JCheckBox jCheckBoxChi2Aux;
    private JCheckBox jCheckBoxDebugNorm;
    private JCheckBox jCheckBoxDib;
    private JCheckBox jCheckBoxDisplayPlots;
    private JCheckBox jCheckBoxErrors;
    private JCheckBox jCheckBoxGesGrid;
    private JCheckBox jCheckBoxLabel;
    private JCheckBox jCheckBoxNormalization;
    private final JCheckBox jCheckBoxPhoto = new JCheckBox();
    private JCheckBox jCheckBoxSNR;
    private final JComboBox jComboBoxApplied = new JComboBox<>();
    private final JComboBox jComboBoxB0InvMethod = new JComboBox<>();
    private final JComboBox jComboBoxBfInvMethod = new JComboBox<>();
    private JComboBox<String> jComboBoxDiagrams;
    private JLabel jLabel2;
    private final JLabel jLabel3 = new JLabel();
    private final JLabel jLabel4 = new JLabel();
    private JLabel jLabel5;
    private final JLabel jLabelBfInvMethod = new JLabel();
    private JLabel jLabelEvolFilename;
    private JLabel jLabelFactorSig;
    private JLabel jLabelMode;
    private JLabel jLabelParams;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanelAFunctions;
    private JPanel jPanelAfunBuild;
    private JPanel jPanelAlgoChoice;
    private JPanel jPanelCompute;
    private JPanel jPanelDiagrams;
    private JPanel jPanelFiles;
    private JPanel jPanelInterpolation;
    private final JPanel jPanelLog = new JPanel();
    private final JPanel jPanelMain = new JPanel();
    private JRadioButton jRadioButtonMatisse1;
    private JRadioButton jRadioButtonMatisse2;
    private JScrollPane jScrollPane1;
    private final JTabbedPane jTabbedPaneMain = new JTabbedPane();
    private JTextArea jTextAreaLog;
    private final JTextField jTextFieldBfunDir = new JTextField();
    private final JTextField jTextFieldBfunDirForA = new JTextField();
    private final JTextField jTextFieldDataDir = new JTextField();
    private JTextField jTextFieldEvolFilename;
    private JTextField jTextFieldFactorSig;
    private final JTextField jTextFieldFileName = new JTextField();
    private final JTextField jTextFieldFin = new JTextField();
    private final JTextField jTextFieldGridDir = new JTextField();
    private final JTextField jTextFieldGridName = new JTextField();
    private final JTextField jTextFieldInit = new JTextField();
    private final JTextField jTextFieldIteration = new JTextField();
    private JTextField jTextFieldMcmcIterations;
    private JTextField jTextFieldNominalSpecFile;
    private JTextField jTextFieldOutputSpectra;
    private JTextField jTextFieldParamsFile;
    private final JTextField jTextFieldPhotoDir = new JTextField();
    private final JTextField jTextFieldPhotoName = new JTextField();
    private JTextField jTextFieldProcessing;
    private final JTextField jTextFieldRegression = new JTextField();
    private final JTextField jTextFieldRegressionForA = new JTextField();
    private JTextField jTextFieldSNR;
    private final JTextField jTextFieldSpecFilename = new JTextField();
    private final JTextField jTextFieldSpecSubDir = new JTextField();
    /**
     * The single Properties set shared by all handlers; created only in the String constructor and
     * cleared and refilled by Load Properties.
     */
    private Properties properties;
    /**
     * Returned by both file dialogs when nothing is approved; callers compare it with equals
     * before using the result.
     */
    private static final String CANCEL = "CANCEL";
    /**
     * Scratch value reused by every handler for the last dialog or combo result; it is never read
     * outside the handler that just set it.
     */
    private String res;
    /**
     * Path of the data directory, set by init and by the data directory Modify button, and used as
     * the base for openFileWindow.
     */
    private String dir;
    /**
     * Stays null until Execute creates it; plotDiagram returns early while it is null.
     */
    private Plotter plotter;
    /**
     * Current state of the Errors checkbox, passed to every plot call.
     */
    private boolean errors;
    private boolean label;
    private boolean chi2Aux;
    /**
     * Combo index last chosen on the Diagrams tab; the checkbox handlers redraw with it.
     */
    private int diagramId;
    /**
     * Named logger that initHandler connects to the log area and the log file.
     */
    private static final Logger LOG
            = Logger.getLogger("matisse");
}
