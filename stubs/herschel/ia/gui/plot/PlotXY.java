/*
 * Stand-in for Herschel's herschel.ia.gui.plot.PlotXY, which no registry serves: a plot of
 * LayerXY curves, with only the members that gaia.matisse calls. The drawing is handed on to
 * JFreeChart: setVisible(true) shows the layers in a window, saveAsPNG writes the chart to a PNG.
 */
package herschel.ia.gui.plot;

import java.awt.Shape;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PlotXY {
	private final Vector<LayerXY> layers = new Vector<>();
	private final Legend legend = new Legend();
	private String title = "";
	private JFrame frame;
	private ChartPanel panel;

	/** The legend of a plot: it is shown or not. */
	public class Legend {
		private boolean visible;

		public void setVisible(boolean visible) {
			this.visible = visible;
			refresh();
		}
	}

	public Legend getLegend() {
		return legend;
	}

	public void setLegendVisible(boolean visible) {
		legend.setVisible(visible);
	}

	public void setTitleText(String title) {
		this.title = title;
		refresh();
	}

	public void addLayer(LayerXY layer) {
		layers.add(layer);
		refresh();
	}

	/** Replaces all layers by the given ones. */
	public void setLayers(LayerXY[] newLayers) {
		layers.clear();
		for (LayerXY layer : newLayers) {
			layers.add(layer);
		}
		refresh();
	}

	public void setVisible(boolean visible) {
		if (visible && frame == null) {
			panel = new ChartPanel(chart());
			frame = new JFrame(title);
			frame.setContentPane(panel);
			frame.setSize(800, 600);
		}
		if (frame != null) {
			frame.setVisible(visible);
		}
	}

	public void saveAsPNG(String path) throws IOException {
		ChartUtilities.saveChartAsPNG(new File(path), chart(), 800, 600);
	}

	public void close() {
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
	}

	private void refresh() {
		if (panel != null) {
			panel.setChart(chart());
			frame.setTitle(title);
		}
	}

	/** Series are keyed by layer index, since layer names may be missing or repeated. */
	private JFreeChart chart() {
		XYSeriesCollection dataset = new XYSeriesCollection();
		for (int i = 0; i < layers.size(); i++) {
			LayerXY layer = layers.get(i);
			XYSeries series = new XYSeries(i, false, true);
			for (int k = 0; k < Math.min(layer.x.length, layer.y.length); k++) {
				series.add(layer.x[k], layer.y[k]);
			}
			dataset.addSeries(series);
		}
		JFreeChart chart = ChartFactory.createXYLineChart(title, "x", "y", dataset,
				PlotOrientation.VERTICAL, legend.visible, false, false);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		renderer.setLegendItemLabelGenerator((data, i) -> layers.get(i).name == null ? "" : layers.get(i).name);
		for (int i = 0; i < layers.size(); i++) {
			LayerXY layer = layers.get(i);
			renderer.setSeriesLinesVisible(i, layer.line != 0);
			renderer.setSeriesShapesVisible(i, layer.line == 0 || layer.symbolShape != null);
			SymbolShape shape = layer.symbolShape == null ? SymbolShape.CIRCLE : layer.symbolShape;
			Shape symbol = shape.toShape(layer.symbolSize);
			renderer.setSeriesShape(i, symbol);
			renderer.setSeriesVisibleInLegend(i, layer.inLegend);
			if (layer.color != null) {
				renderer.setSeriesPaint(i, layer.color);
			}
		}
		chart.getXYPlot().setRenderer(renderer);
		((NumberAxis) chart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
		return chart;
	}
}
