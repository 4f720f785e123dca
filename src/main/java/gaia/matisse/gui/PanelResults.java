package gaia.matisse.gui;

import gaia.matisse.gui.table.FinalApsTableModel;
import gaia.matisse.gui.table.JTableButtonMouseListener;
import gaia.matisse.gui.table.JTableButtonRenderer;
import gaia.matisse.gui.table.StatsTableModel;
import gaia.matisse.gui.table.sorter.DoubleComparator;
import gaia.matisse.gui.table.sorter.LongComparator;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.DibParameters;
import gaia.matisse.struct.FinalAps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 *
 * Panel showing the results table and the statistics table.
 *
 */
public class PanelResults extends javax.swing.JPanel
{

    /**
     * A boolean, true when we used EMCEE
     */
    private boolean mcmc = false;

    /**
     * The Dibs datas
     */
    private LinkedHashMap<Integer, DibParameters> dibs;

    /**
     * The normalized spectra
     */
    private LinkedHashMap<Integer, ArraySpectrum> normalized;

    /**
     * The observed spectrum
     */
    private HashMap<Integer, ArraySpectrum> spectrum;

    /**
     * The result
     */
    private LinkedHashMap<Integer, Vector<FinalAps>> result;

    /**
     * The results for chemicals lines
     */
    private LinkedHashMap<Integer, FinalAps> chemical;

    /**
     * Creates new form PanelResults
     */
    public PanelResults ()
    {
        // No data is set yet, so initComponents falls back to empty table models.
        initComponents ();
        setVisible ( true );
    }

    /**
     * Constructor with one result and one spectrum
     *
     * @param result The result Apss
     * @param spectrum The spectra datas
     */
    public PanelResults ( LinkedHashMap<Integer, Vector<FinalAps>> result, LinkedHashMap<Integer, ArraySpectrum> spectrum )
    {
        // This constructor does not build the components. The caller must set mcmc and normalized
        // first, then call initComponents.
        this.result = result;
        this.spectrum = spectrum;
    }

    /**
     * Constructor with complex datas
     *
     * @param result The array of DIB results
     * @param chemical The chemical results
     * @param dibs The datas on DIBs
     * @param spectrum The read spectra
     */
    public PanelResults ( LinkedHashMap<Integer, Vector<FinalAps>> result, LinkedHashMap<Integer, FinalAps> chemical, LinkedHashMap<Integer, DibParameters> dibs, LinkedHashMap<Integer, ArraySpectrum> spectrum )
    {
        // Like the two-argument constructor, this builds nothing. Call the setters first, then
        // initComponents.
        this.result = result;
        this.dibs = dibs;
        this.spectrum = spectrum;
        this.chemical = chemical;
    }

    /**
     * Set the boolean mcmc
     *
     * @param mcmc Test if using EMCEE
     */
    public void setMcmc ( boolean mcmc )
    {
        // Only initComponents reads this, so it must be set before that call to take effect.
        this.mcmc = mcmc;
    }

    /**
     * Set the normalized spectra
     *
     * @param normalized The normalized spectra
     */
    public void setNormalized ( LinkedHashMap<Integer, ArraySpectrum> normalized )
    {
        // Only initComponents reads this, so it must be set before that call to take effect.
        this.normalized = normalized;
    }

    /**
     * Initialization of all components
     */
    public void initComponents ()
    {
        // Builds both tables from the fields as they stand now. Setter calls made afterwards do
        // not change tables that are already built.
        javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane ();
        javax.swing.JTable jTable1 = new javax.swing.JTable ();
        FinalApsTableModel finalTable = new FinalApsTableModel ();
        // chemical is used only together with result. Without result, the empty model is kept even
        // if chemical is set.
        if (result != null)
        {
            if (chemical != null)
            {
                finalTable = new FinalApsTableModel ( result, chemical, dibs, spectrum, mcmc );
            }
            else
            {
                finalTable = new FinalApsTableModel ( result, spectrum, mcmc );
            }
        }
        // This applies to whichever model was chosen, the empty one included.
        if (normalized != null)
        {
            finalTable.setNormalized ( normalized );
        }
        // Wraps the table's existing JButton renderer instead of discarding it.
        TableCellRenderer defaultRenderer = jTable1.getDefaultRenderer ( JButton.class );
        jTable1.setDefaultRenderer ( JButton.class, new JTableButtonRenderer ( defaultRenderer ) );
        jTable1.addMouseListener ( new JTableButtonMouseListener ( jTable1 ) );
        javax.swing.JScrollPane jScrollPane2 = new javax.swing.JScrollPane ();
        javax.swing.JTable jTable2 = new javax.swing.JTable ();
        StatsTableModel statTable = new StatsTableModel ();
        // The statistics table is built from result alone; chemical, dibs and spectrum are not
        // used.
        if (result != null)
        {
            statTable = new StatsTableModel ( result );
        }
        //Add a border on the panel
        setBorder ( javax.swing.BorderFactory.createEtchedBorder () );
        //Allow for autoscrolls
        setAutoscrolls ( true );
        //Set a prefered size of the panel
        setPreferredSize ( new java.awt.Dimension ( 1000, 350 ) );
        //no request for focus
        setRequestFocusEnabled ( false );
        //The layout of type GridBagLayout
        setLayout ( new java.awt.GridBagLayout () );
        //Set autoscrolls to true
        jScrollPane1.setAutoscrolls ( true );
        //Set a prefered size of the first ScrollPane
        jScrollPane1.setPreferredSize ( new java.awt.Dimension ( 850, 200 ) );
        //Let the rows be sorted by clicking the column headers
        jTable1.setAutoCreateRowSorter ( true );
        //Add the finalTable to the general JTable
        jTable1.setModel ( finalTable );
        //Turn off automatic column resizing
        jTable1.setAutoResizeMode ( javax.swing.JTable.AUTO_RESIZE_OFF );
        //Enable dragging
        jTable1.setDragEnabled ( true );
        //Fill the whole height of the viewport
        jTable1.setFillsViewportHeight ( true );
        //Set no background
        jTable1.setOpaque ( false );
        //Set the height of the rows
        jTable1.setRowHeight ( 28 );
        // Create a TableRowSorter
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel> ( jTable1.getModel () );
        // This replaces the sorter that setAutoCreateRowSorter made when the model was set, so it
        // has to come after setModel.
        jTable1.setRowSorter ( sorter );
        // Set the comparator for the first column
        sorter.setComparator ( 0, new LongComparator () );
        // Set the comparator for columns 1 to 7
        for (int i = 1; i < 8; i++)
        {
            // setComparator throws IndexOutOfBoundsException for a column the model lacks. Every
            // model used here, the empty one included, needs at least eight columns: column 0
            // sorts as Long and columns 1 to 7 as Double.
            sorter.setComparator ( i, new DoubleComparator () );
        }
        //View the JTable in the first scrollpane
        jScrollPane1.setViewportView ( jTable1 );
        //Create a new gridConstraints
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints ();
        //The columns at 0
        gridBagConstraints.gridx = 0;
        //The rows at 0 too
        gridBagConstraints.gridy = 0;
        //Accept to stretch horizontally the cells
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        //Add the scoll pane to this new grid constraints
        this.add ( jScrollPane1, gridBagConstraints );
        //Set the autoscrolls
        jScrollPane2.setAutoscrolls ( true );
        //Define the prefered size of the second scrollPane
        jScrollPane2.setPreferredSize ( new java.awt.Dimension ( 850, 70 ) );
        //Update the model of the StatsTable
        jTable2.setModel ( statTable );
        //View the JTable in the second scrollPane
        jScrollPane2.setViewportView ( jTable2 );
        //Define a new GridBagConstraints
        gridBagConstraints = new java.awt.GridBagConstraints ();
        //Set the column to 0
        gridBagConstraints.gridx = 0;
        //Set the row to 1
        gridBagConstraints.gridy = 1;
        //Try to fill in horizontal mode
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        //Add the component corresponding to the constraints
        this.add ( jScrollPane2, gridBagConstraints );
    }
}
