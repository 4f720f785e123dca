/*
 * Stand-in for Herschel's herschel.ia.gui.plot.SymbolShape, which no registry serves: the marker
 * shapes that gaia.matisse uses, drawn as java.awt shapes for JFreeChart.
 */
package herschel.ia.gui.plot;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

public enum SymbolShape {
	CIRCLE, DIAMOND, DCROSS;

	Shape toShape(double size) {
		double h = size / 2;
		if (this == CIRCLE) {
			return new Ellipse2D.Double(-h, -h, size, size);
		}
		Path2D.Double path = new Path2D.Double();
		if (this == DIAMOND) {
			path.moveTo(0, -h);
			path.lineTo(h, 0);
			path.lineTo(0, h);
			path.lineTo(-h, 0);
			path.closePath();
		} else {
			path.moveTo(-h, -h);
			path.lineTo(h, h);
			path.moveTo(-h, h);
			path.lineTo(h, -h);
		}
		return path;
	}
}
