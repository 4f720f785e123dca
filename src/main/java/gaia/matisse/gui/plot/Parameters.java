/*
 * Shows how fitted quantities change over a run: each FinalAps in the vector gives one point per
 * chart, with its iteration number on the x axis. One line chart is built for every ThetaType,
 * using that parameter's theta from the point's StellarParametersSet, plus a final chart of
 * getChi2 values. The charts are stacked in a grid inside a scroll pane that fills the panel. The
 * vector must be set before init runs, so only the one-argument constructor draws anything; the
 * no-argument one leaves an empty scroll pane.
 */
package gaia.matisse.gui.plot;

import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.struct.ThetaType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

public class Parameters extends JPanel {

    /**
     * Fitting results to plot, one point per element; null when the no-argument constructor is
     * used, which never reads it.
     */
    private Vector<FinalAps> parameters;
    private JScrollPane jScrollPaneParameters;
    
    public Parameters(){
        initComponents();
    }

    /**
     * initComponents has to run before init, since init places the chart grid into the scroll pane
     * created there.
     */
    public Parameters(Vector<FinalAps> parameters){
	this.parameters=parameters;
        initComponents();
        init();
    }
    
    private void initComponents(){
        jScrollPaneParameters = new JScrollPane();
        
        setAutoscrolls(true);
        setLayout(new GridBagLayout());
        // Both scrollbars stay visible and the pane asks for 900 by 700 pixels; the weights of 1
        // and BOTH fill let it take all the extra space of this panel.
        jScrollPaneParameters.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPaneParameters.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPaneParameters.setAutoscrolls(true);
        jScrollPaneParameters.setPreferredSize(new Dimension(900, 700));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jScrollPaneParameters, gridBagConstraints);
    }
    
    private void init(){
        JPanel paramsCurvesPanel = new JPanel();
        // GridLayout with a non-zero row count works out its columns from the number of children,
        // so the 2 is not used as given: with four theta types there are five charts in three
        // rows, which gives two columns.
        paramsCurvesPanel.setLayout(new GridLayout(ThetaType.values().length-1, 2));
        for(ThetaType type: ThetaType.values()){
            JFreeChart chart = createChart(createDataset(type));
            ChartPanel panel = new ChartPanel(chart);
            paramsCurvesPanel.add(panel);
        }
	// add chi2
	JFreeChart chart = createChart(createChi2Dataset());
        ChartPanel panel = new ChartPanel(chart);
        paramsCurvesPanel.add(panel);
	// add panel
	jScrollPaneParameters.setViewportView(paramsCurvesPanel);
    }
    
    private XYDataset createDataset(ThetaType type) {
        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeries serie;
        serie = new XYSeries(type.getLabel());
        serie.setDescription(type.getLabel());
        // Points are added in vector order, but an XYSeries made with this constructor sorts by x,
        // so the line follows iteration numbers; every element must hold a parameter for this
        // type.
        for (int i = 0; i < parameters.size(); i++) {
	    int iteration=parameters.get(i).getNumIter();
	    StellarParametersSet p=parameters.get(i).getSpectralParameters();
            serie.add(iteration, p.get(type).getTheta());
        }
        dataset.addSeries(serie);
        return dataset;
    }
    
    private XYDataset createChi2Dataset() {
        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeries serie;
        serie = new XYSeries("log Chi2");
        serie.setDescription("log Chi2");
        // Same walk as createDataset, but each point's y value is the result's getChi2 value as
        // stored.
        for (int i = 0; i < parameters.size(); i++) {
	    int iteration=parameters.get(i).getNumIter();
	    double chi2=parameters.get(i).getChi2();
            serie.add(iteration, chi2);
        }
        dataset.addSeries(serie);
        return dataset;
    }
    
    /**
     * Creates a chart
     *
     * @param dataset a dataset
     * @return A chart.
     */
    private JFreeChart createChart(XYDataset dataset) {
        // Empty title, legend and tooltips on, no URLs; the same grey styling and filled point
        // markers are applied to every chart in the grid.
        JFreeChart chart = ChartFactory.createXYLineChart("",
                "iteration",
                "Value", dataset,
                PlotOrientation.VERTICAL,
                true, true, false);
        chart.setBackgroundPaint(Color.white);
        XYPlot plot = (XYPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairVisible(true);
        XYItemRenderer itemRenderer = plot.getRenderer();
        if (itemRenderer instanceof XYLineAndShapeRenderer) {
            XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) itemRenderer;
            renderer.setBaseShapesVisible(true);
            renderer.setBaseShapesFilled(true);
	    renderer.setDrawSeriesLineAsPath(true);
        }
        return chart;
    }
    
}
