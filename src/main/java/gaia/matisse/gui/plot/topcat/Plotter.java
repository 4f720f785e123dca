package gaia.matisse.gui.plot.topcat;

import gaia.matisse.struct.ChemicalElement;
import gaia.matisse.struct.ThetaType;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JTextField;

import uk.ac.starlink.task.TaskException;
import uk.ac.starlink.ttools.plot2.task.PlanePlot2Task;
import uk.ac.starlink.ttools.task.MapEnvironment;

/**
 * This class plots theta params HRD and the iron and chemical abundance diagrams.
 */
public class Plotter {

  /** The results of the computation */
  private final String results;

  /** The properties to be used as the plot parameters */
  private HashMap<String, Object> props = new HashMap<>();

  /**
   * Constructor of the class.
   *
   * @param results The results filename
   */
  public Plotter(String results) {
    // Resolved once to an absolute path so every layer's input names the same file.
    this.results = new File(results).getAbsolutePath();
    this.props = new HashMap<>();
  }

  /**
   * Method that plots the HR diagram.
   *
   * @param errors Boolean to show errors
   * @param label Boolean to show labels
   * @param chi2 Boolean to show chi2
   *
   * @return The component with the HR diagram
   */
  public Component plotHRDiagram(boolean errors, boolean label, boolean chi2) {
    // props is shared by all diagrams, so it is cleared first to drop the layers and axis flips
    // left by the previous plot.
    props.clear();
    this.preparePlot(ThetaType.TEFF.getLabel(), ThetaType.LOGG.getLabel(), errors, label, chi2);
    // Both axes are reversed for this diagram.
    props.put("xflip", "true");
    props.put("yflip", "true");

    return this.createPlot();
  }

  /**
   * Method that plots the [Fe/H] vs [alpha/Fe] diagram.
   *
   * @param errors Boolean to show errors
   * @param label Boolean to show labels
   * @param chi2 Boolean to show chi2
   *
   * @return The component with the [Fe/H] vs [alpha/Fe] diagram
   */
  public Component plotFeHvsAlphaFeDiagram(boolean errors, boolean label, boolean chi2) {
    props.clear();
    preparePlot(ThetaType.META.getLabel(), ThetaType.ALFA.getLabel(), errors, label, chi2);

    return this.createPlot();
  }

  /**
   * Method that plots the logg vs [Fe/H] diagram.
   *
   * @param errors Boolean to show errors
   * @param label Boolean to show labels
   * @param chi2 Boolean to show chi2
   *
   * @return The component with the logg vs [Fe/H] diagram
   */
  public Component plotLoggVsFeHDiagram(boolean errors, boolean label, boolean chi2) {
    this.props.clear();
    this.preparePlot(ThetaType.LOGG.getLabel(), ThetaType.META.getLabel(), errors, label, chi2);
    props.put("xflip", "true");
    props.put("yflip", "true");
    return this.createPlot();
  }

  /**
   * Method that adds the markers to the plot properties.
   *
   * @param xcol The column for x axis.
   * @param ycol The column for y axis.
   */
  private void addMarkers(String xcol, String ycol) {
    // The numeric suffix ties each setting to one layer: 1 is the markers, 2 the labels, 3 the
    // error bars. The marker layer is always present.
    props.put("in1", results);
    props.put("layer1", "mark");
    props.put("shape1", "filled_circle");
    props.put("size1", "2");
    props.put("shading1", "density");
    props.put("ifmt1", "ascii");
    props.put("y1", ycol);
    props.put("x1", xcol);
  }

  /**
   * Method that adds the errors to the plot properties.
   *
   * @param xcol The column for x axis.
   * @param ycol The column for y axis.
   */
  private void addErrors(String xcol, String ycol) {
    props.put("in3", results);
    props.put("y3", ycol);
    props.put("x3", xcol);
    props.put("ifmt3", "ascii");
    props.put("layer3", "xyerror");
    props.put("errorbar3", "capped_lines");
    // The table must hold error columns named after the plotted column plus "Error", e.g. "XError"
    // for a column "X".
    props.put("xerrhi3", xcol + "Error");
    props.put("yerrhi3", ycol + "Error");
  }

  /**
   * Method that adds the label to the plot properties.
   *
   * @param xcol The column for x axis.
   * @param ycol The column for y axis.
   */
  private void addLabel(String xcol, String ycol) {
    props.put("in2", results);
    props.put("layer2", "label");
    props.put("label2", "id");
    props.put("color2", "blue");
    props.put("y2", ycol);
    props.put("x2", xcol);
    props.put("ifmt2", "ascii");
  }

  /** Method that adds the chi2 diagram to the plot properties. */
  private void addChi2Diagram() {
    // Replaces the density shading that addMarkers put on layer 1, so points are coloured by the
    // logChi2 column instead.
    props.put("shading1", "aux");
    props.put("aux", "logChi2");
    props.put("shape1", "filled_circle");
    props.put("size1", "2");
  }

  /**
   * Method that plots the abundance diagram.
   *
   * @param element The chemical element to show.
   * @param errors Boolean to show errors
   * @param label Boolean to show labels
   * @param chi2Aux Boolean to show chi2
   *
   * @return The component with the chemical abundance diagram
   */
  public Component plotElementVsFeDiagram(
      ChemicalElement element, boolean errors, boolean label, boolean chi2Aux) {
    props.clear();
    this.preparePlot(ThetaType.META.getLabel(), element.getLabel(), errors, label, chi2Aux);
    // An element has a lower and an upper error column.
    if (errors) {
      props.put("yerrlo3", element.getLabel() + "_Inf_Error");
      props.put("yerrhi3", element.getLabel() + "_Sup_Error");
    }

    return this.createPlot();
  }

  /**
   * Method that prepares the common fields to be plotted.
   *
   * @param xcol The column for x axis.
   * @param ycol The column for y axis.
   * @param errors Boolean to show errors
   * @param label Boolean to show labels
   * @param idChi2 Boolean to show chi2
   */
  private void preparePlot(String xcol, String ycol, boolean errors, boolean label, boolean idChi2) {
    addMarkers(xcol, ycol);

    if (errors) {
      addErrors(xcol, ycol);
    }

    if (label) {
      addLabel(xcol, ycol);
    }

    // Must run after addMarkers, which would otherwise set shading1 back to density.
    if (idChi2) {
      addChi2Diagram();
    }
  }

  /**
   * Method that creates the plot.
   *
   * @return The component with the plot
   */
  private Component createPlot() {
    // Every plot gets no legend and is produced as a Swing component rather than written out.
    this.props.put("legend", "false");
    this.props.put("omode", "swing");
    MapEnvironment env = new MapEnvironment(props);

    PlanePlot2Task task = new PlanePlot2Task();

    // Failures become a text field showing the message, so callers always receive a component to
    // display and never see these exceptions.
    try {
      return task.createPlotComponent(env, true);
    } catch (IOException | TaskException | InterruptedException e) {
      return new JTextField(e.getMessage());
    }
  }
}
