/*
 * Shows one spectrum as a zoomable line chart, optionally overlaid with a reconstructed and a
 * normalized spectrum. Each constructor stores the spectra it is given and then builds one chart;
 * the no-argument constructor shows a text label instead. Every point's x value comes from its
 * spectrum's lambdaMin and lambdaStep, and the chart title carries the spectrum id.
 */
package gaia.matisse.gui.plot;

import gaia.matisse.struct.ArraySpectrum;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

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

public class SpectraPlot extends JPanel {

    /**
     * Needed for any chart: both the dataset and the title read it.
     */
    private ArraySpectrum spectrum;
    private ArraySpectrum reconstructed;
    private ArraySpectrum normalized;
    
    public SpectraPlot() {
        initComponents();
        JLabel label = new JLabel("no spectrum available");
        add(label);
    }

    // use only spectrum
    public SpectraPlot(ArraySpectrum spectrum) {
        this.spectrum = spectrum;
        initComponents();
        init();
    }
    
    // use spectrum and reconstruction
    public SpectraPlot(ArraySpectrum spectrum, ArraySpectrum reconstructed) {
        this.reconstructed=reconstructed;
        this.spectrum = spectrum;
        initComponents();
        init();
    }

    // use spectrum, reconstruction and normalized spectrum
    public SpectraPlot(ArraySpectrum spectrum, ArraySpectrum reconstructed,ArraySpectrum normalized) {
        this.reconstructed=reconstructed;
        this.spectrum = spectrum;
        this.normalized=normalized;
        initComponents();
        init();
    }
    
    /**
     * The chart panel is added with default GridBag constraints, so it keeps its preferred size,
     * centred in this panel; the mouse wheel zooms and the drag rectangle is drawn filled.
     */
    private void init() {
        JFreeChart chart = createChart(createDataset());
        ChartPanel panel = new ChartPanel(chart);
        panel.setFillZoomRectangle(true);
        panel.setMouseWheelEnabled(true);
        add(panel);
    }
    
    private void initComponents(){
	setLayout(new GridBagLayout());
    }

    private XYDataset createDataset() {
        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeries serie;
        // add spectrum
        serie = new XYSeries("Input Spectrum");
        serie.setDescription("spectrum");
        // Point i sits at lambdaMin + i * lambdaStep; with lambdaMin 400 and step 0.1 the fourth
        // point (i = 3) is at 400.3.
        for (int i = 0; i < spectrum.getFlux().length; i++) {
            serie.add(spectrum.getLambdaMin() + i * spectrum.getLambdaStep(), spectrum.getFlux()[i]);
        }
        dataset.addSeries(serie);
        // The reconstruction and normalized series are added even when empty, so the input,
        // reconstruction and normalized curves keep series indices 0, 1 and 2, and with them the
        // same default colours and legend entries whichever optional spectra were given.
        if (spectrum != null) {
            // add reconstruction
            XYSeries rec = new XYSeries("Reconstruction : ");
            rec.setDescription("reconstruction ");
            XYSeries rec2 = new XYSeries("Normalized : ");
            rec2.setDescription("normalized ");
            
            if (reconstructed != null) {
                for (int i = 0; i < reconstructed.getFlux().length; i++) {
                    rec.add(reconstructed.getLambdaMin() + i * reconstructed.getLambdaStep(), reconstructed.getFlux()[i]);
                }
            }
            if (normalized != null) {
                for (int i = 0; i < normalized.getFlux().length; i++) {
                    rec2.add(normalized.getLambdaMin() + i * normalized.getLambdaStep(), normalized.getFlux()[i]);
                }
            }
            dataset.addSeries(rec);
            dataset.addSeries(rec2);
        }
        return dataset;
    }
    
    /**
     * Creates a chart
     *
     * @param dataset a dataset
     * @return A chart.
     */
    private JFreeChart createChart(XYDataset dataset) {
        // Legend and tooltips on, no URLs; grey plot background, white gridlines, crosshairs on
        // both axes and filled markers at every point.
        JFreeChart chart = ChartFactory.createXYLineChart("spectrum " + Integer.toString(spectrum.getId()),
			"Wavelength",
                        "Flux", dataset,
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
