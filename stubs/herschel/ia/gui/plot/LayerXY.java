/*
 * Stand-in for Herschel's herschel.ia.gui.plot.LayerXY, which no registry serves: one curve of a
 * PlotXY (x, y and how it is drawn), with only the members that gaia.matisse calls.
 */
package herschel.ia.gui.plot;

import herschel.ia.numeric.Double1d;

import java.awt.Color;

public class LayerXY {
	final double[] x;
	final double[] y;
	String name;
	Color color;
	/** 0 draws markers only, any other value joins the points with a line. */
	int line = 1;
	SymbolShape symbolShape;
	double symbolSize = 6;
	boolean inLegend = true;

	public LayerXY(Double1d x, Double1d y) {
		this.x = x.toArray();
		this.y = y.toArray();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public void setSymbolShape(SymbolShape symbolShape) {
		this.symbolShape = symbolShape;
	}

	public void setSymbolSize(double symbolSize) {
		this.symbolSize = symbolSize;
	}

	public void setInLegend(boolean inLegend) {
		this.inLegend = inLegend;
	}
}
