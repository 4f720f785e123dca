/*
 * Static helpers that draw debug plots of spectra and, when the plot is not meant to be shown,
 * save a PNG plus the plotted data as FITS or CSV under a plot directory. Both methods do nothing
 * unless debug is true. They build a wavelength axis from a spectrum's start and step, wrap each
 * flux array in a LayerXY, and open a PlotXY only when a display exists. File names start with the
 * spectrum id and end with the caller's count, so calls with different counts write separate
 * files.
 */
package gaia.matisse.gui.plot;

import gaia.matisse.exception.OutOfWavelengthDomainException;
import gaia.matisse.io.DataManager;
import gaia.matisse.struct.ArraySpectrum;

import herschel.ia.gui.plot.LayerXY;
import herschel.ia.gui.plot.PlotXY;
import herschel.ia.gui.plot.SymbolShape;
import herschel.ia.numeric.Double1d;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.BasicHDU;
import nom.tam.util.BufferedDataOutputStream;

public class PlotterUtil {

	/**
	 * Shared by both methods: warning when there is no display, info or warning when writing
	 * fails, fine after a file is written.
	 */
	private static final Logger LOG = Logger.getLogger("matisse");

	/**
	 * Overlays the first-normalized input, the synthetic spectrum and the second-normalized
	 * spectrum on one wavelength axis; a null directory is replaced by the empty string.
	 */
	public static void plotSecondNormalization(String directoryPlot, ArraySpectrum input, ArraySpectrum synth, ArraySpectrum secondNorm, boolean isVisible, boolean debug, String outputFormat,int count) throws OutOfWavelengthDomainException {

		if (directoryPlot == null)
			directoryPlot = "";

		// The axis length comes from secondNorm and all three fluxes are plotted against it, so
		// they should have the same number of points; lambdaMin 500 and step 0.5 put point 2 at
		// 501.
		double[] wave = new double[secondNorm.getFlux().length];
		for (int k = 0; k < wave.length; k++) {
			wave[k] = secondNorm.getLambdaMin() + k * secondNorm.getLambdaStep();
		}

		double[] firstNormFlux = input.getFlux();

		if (debug) {

			LayerXY solLayer  = new LayerXY(new Double1d(wave), new Double1d(synth.getFlux()));
			solLayer.setColor(Color.BLUE);
			solLayer.setName("synthetic");
			solLayer.setLine(0);
			solLayer.setSymbolShape(SymbolShape.DCROSS);
			solLayer.setSymbolSize(5.0);

			LayerXY secLayer  = new LayerXY(new Double1d(wave), new Double1d(secondNorm.getFlux()));
			secLayer.setColor(Color.BLUE);
			secLayer.setName("second norm");
			secLayer.setLine(0);
			secLayer.setSymbolShape(SymbolShape.CIRCLE);
			secLayer.setSymbolSize(5.0);

			LayerXY inputLayer = new LayerXY(new Double1d(wave), new Double1d(firstNormFlux));
			inputLayer.setColor(Color.RED);
			inputLayer.setName("first norm");
			inputLayer.setLine(0);
			inputLayer.setSymbolShape(SymbolShape.DIAMOND);
			inputLayer.setSymbolSize(5.0);

			PlotXY plot = null;
			if (!GraphicsEnvironment.isHeadless()) {
				plot = new PlotXY();
				plot.setVisible(isVisible);
				plot.getLegend().setVisible(true);

				plot.addLayer(inputLayer);
				plot.addLayer(solLayer);
				plot.addLayer(secLayer);

			} else
				LOG.warning("no X11 display");

			// Only a hidden plot is saved; a visible plot stays open for the user and no file is
			// written.
			if (!isVisible) {
				try {
					String name = Integer.toString(input.getId()) + "_" + "secondNorm_"+count;
                    File f = new File(directoryPlot);
					if (!f.exists()) {
                        // mkdir creates only the last directory level, so the parent of
                        // directoryPlot must already exist.
                        if (!f.mkdir())
                            throw new IOException("can not create directory for plots");
					}
                    f = new File(f, name + ".png");
                    // PNG failures are swallowed here so the spectra below are still written. The
                    // plot is closed either way.
                    try{
                        plot.saveAsPNG(f.getAbsolutePath());
                    } catch (Exception e) {

                    } finally {
                        if (plot != null)
                            plot.close();
                    }
                    // from here on the spectra are saved
                    double[][] wavelength={{wave[0]},{secondNorm.getLambdaStep()}};
					// Each flux becomes an n by 1 column; input.size() points are read from each
					// array, so synth and secondNorm need at least that many.
					double[][] datInput = new double[input.size()][1];
					double[][] datSynth = new double[input.size()][1];
                    double[][] datSec = new double[input.size()][1];
					
					for (int i=0;i<datInput.length;i++){
                        datInput[i][0]=input.getFlux()[i];
                        datSynth[i][0] = synth.getFlux()[i];
                    	datSec[i][0] = secondNorm.getFlux()[i];
                    }
					
					// The FITS file holds four HDUs in the order input, synthetic, second norm,
					// wavelength; CSV keeps only the second-normalized column, and any other
					// format writes no spectra.
					if (outputFormat.equalsIgnoreCase("fits")) {
						Fits fits = new Fits();
                        BasicHDU hduIn = FitsFactory.HDUFactory(datInput);
                        BasicHDU hduSynth = FitsFactory.HDUFactory(datSynth);
                        BasicHDU hduSec =  FitsFactory.HDUFactory(datSec);
                        BasicHDU hduwave = FitsFactory.HDUFactory(wavelength);
                        fits.addHDU(hduIn);
						fits.addHDU(hduSynth);
                        fits.addHDU(hduSec);
                        fits.addHDU(hduwave);
                        f = new File(directoryPlot);
                        try (BufferedDataOutputStream stream =
                                new BufferedDataOutputStream(new FileOutputStream(new File(f, name + ".fits")))) {
                            fits.write(stream);
                        }
					} else if (outputFormat.equalsIgnoreCase("csv")) {
						DataManager.saveAsCsv(new File(new File(directoryPlot), name +".csv"), datSec);
					}
					LOG.fine(name + " written");
				} catch (IOException | FitsException ex) {
					LOG.info("can not write plot "+Integer.toString(input.getId()));
				}
			}
		}
	}

	
	/**
	 * Plots the input, an optional solution and one curve per grid spectrum, each labelled with
	 * the matching entry of sortedValDex, so sortedValDex needs at least gridSpectra.size()
	 * values. The title shows dex0 with two decimals and gnsol with four, so a dex0 of 0.127
	 * appears as " 0.13".
	 */
	public static void plotElementLines(String directoryPlot, ArraySpectrum input, ArraySpectrum solution, Vector<ArraySpectrum> gridSpectra, double[] sortedValDex, String elementName, double dex0,double gnsol,boolean isVisible,boolean debug, String outputFormat,int count) {
		if (directoryPlot == null)
			directoryPlot = "";
		String prename = Integer.toString(input.getId()) + "_" + elementName+"_mcItetaion_"+count;
		// wave axis 
		double[] wave = new double[input.getFlux().length];
		for (int k = 0; k < wave.length; k++) {
			wave[k] = input.getLambdaMin() + k * input.getLambdaStep();
		}
		
		if (debug) {
			LayerXY solLayer  = null;
			if (solution!=null){
				solLayer  = new LayerXY(new Double1d(wave), new Double1d(solution.getFlux()));
				solLayer.setColor(Color.BLUE);
				solLayer.setName("solution");
				solLayer.setLine(0);
				solLayer.setSymbolShape(SymbolShape.DCROSS);
				solLayer.setSymbolSize(5.0);
			}
			
			LayerXY[] rayLine = new LayerXY[gridSpectra.size()];
			LayerXY inputLayer = new LayerXY(new Double1d(wave), new Double1d(input.getFlux()));
			inputLayer.setColor(Color.RED);
			inputLayer.setName("input");
			inputLayer.setLine(0);
			inputLayer.setSymbolShape(SymbolShape.DIAMOND);
			inputLayer.setSymbolSize(5.0);

			for (int j = 0; j < rayLine.length; j++) {
				rayLine[j] = new LayerXY(new Double1d(wave), new Double1d(gridSpectra.get(j).getFlux()));
				rayLine[j].setName(String.valueOf(sortedValDex[j]));
				rayLine[j].setInLegend(true);
			}

			PlotXY plot = null;
			if (!GraphicsEnvironment.isHeadless()) {
				plot = new PlotXY();
				plot.setVisible(isVisible);
				plot.getLegend().setVisible(true);
				plot.setLayers(rayLine);

				plot.addLayer(inputLayer);
				if (solLayer!=null)
					plot.addLayer(solLayer);
				
				plot.setTitleText(elementName + " : min : " + String.format("%5.2f", dex0) + "\n gn solution : " + String.format("%5.4f", gnsol)+"mc iter :"+count);
			} else
				LOG.warning("no X11 display");

			if (!isVisible) {
				// Any exception from the PNG step is logged here, and the spectra are still
				// written by the separate block below; the plot is closed in either case.
				try {
					String name = prename + ".png"; 
					File f = new File(directoryPlot);
					if (!f.exists()) {
						if (!f.mkdir())
							throw new IOException("can not create directory for plots");
					}
					f = new File(f, name);
					name = f.getAbsolutePath();
					plot.saveAsPNG(name);
					LOG.fine(name + " written");
				} catch (Exception ex) {
					LOG.info("can not write plot "+Integer.toString(input.getId()));
				} finally {
					if (plot!=null)
						plot.close();
				}
				
				try{
					//SPECTRA
					double[][] lines =new double[gridSpectra.get(0).size()][gridSpectra.size()];
					for (int i=0;i<lines.length;i++){
						for (int j=0;j<lines[i].length;j++)
							lines[i][j]=gridSpectra.get(j).getFlux()[i]; 
					}
				
					// The directory is not created here; it exists only if the PNG step above made
					// it or it was already there.
					File f = new File(directoryPlot);
					if (outputFormat.equalsIgnoreCase("fits")) {
						Fits fits = new Fits();						
						BasicHDU hduLines=FitsFactory.HDUFactory(lines);
						// Here the full wavelength axis is written as its own HDU after the
						// matrix, and the CSV gets both the axis and the matrix.
						BasicHDU hduwave = FitsFactory.HDUFactory(wave);
						fits.addHDU(hduLines);
						fits.addHDU(hduwave);	
                        try (BufferedDataOutputStream stream = new BufferedDataOutputStream(
                                new FileOutputStream(new File(f, prename + ".fits")))) {
                            fits.write(stream);
                        }
					} else if (outputFormat.equalsIgnoreCase("csv")) {
						DataManager.saveAsCsv(new File(f, prename + ".csv"), wave, lines);
					}
				} catch (FitsException | IOException e) {
					LOG.warning("can not write spectra : " + e.getMessage());
				}
				

			}
		}
	}
}
