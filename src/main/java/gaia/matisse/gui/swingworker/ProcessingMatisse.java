/*
 * Runs the Matisse computation on a background thread and, once it finishes, shows its results in
 * the GUI window on the event thread. The constructor builds the Matisse instance from the GUI's
 * properties, doInBackground runs it, and done collects the outcome, writes a temporary results
 * file, then builds a results panel with Close and Save buttons. Whatever happens in done, the
 * GUI's execute button is enabled again at its end.
 */
package gaia.matisse.gui.swingworker;

import gaia.matisse.Matisse;
import gaia.matisse.exception.MatisseException;
import gaia.matisse.gui.PanelResults;
import gaia.matisse.gui.exception.ExceptionWindow;
import gaia.matisse.struct.FinalAps;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.SwingWorker;

/**
 * The class to run Matisse in background.
 */
public class ProcessingMatisse extends SwingWorker<Boolean, Void> {

  /** The matisse module. */
  private final Matisse matisse;

  /** The matisse gui. */
  private final gaia.matisse.gui.Matisse matisseGUI;

  /** The logger. */
  private final static Logger LOG = Logger.getLogger("matisse");

  /** The properties with the configuration parameters. */
  private final Properties properties;

  /**
   * Constructor of the class.
   *
   * @param matisseGUI The matisse gui
   * @throws IOException
   */
  public ProcessingMatisse(gaia.matisse.gui.Matisse matisseGUI) throws IOException {
    // The Matisse instance is built here, so it uses the properties the GUI holds when this worker
    // is created; an IOException from that step reaches the caller.
    this.properties = matisseGUI.getProperties();
    this.matisse = new Matisse(properties);
    this.matisseGUI = matisseGUI;
  }

  /**
   * Method that executes the process.
   *
   * @return True if the process is completed.
   */
  @Override
  protected Boolean doInBackground() throws Exception {
    // Any exception thrown by run is kept by SwingWorker and rethrown from get in done, wrapped in
    // an ExecutionException.
    matisse.run();
    return true;
  }

  /**
   * Once the process is completed this method shows the results through a new GUI.
   */
  @Override
  protected void done() {
    try {
      get();
      final JButton jButtonExecute = matisseGUI.getJButtonExecute();
      LinkedHashMap<Integer, Vector<FinalAps>> evol = matisse.getStellarParametersEvolution();

      try {
        // The path is relative to the working directory; a save failure is only logged and the
        // panel is still shown.
        matisse.save("temporary.ascii");
      } catch (IOException | MatisseException e) {
        LOG.warning(e.getMessage());
      }

      // With no evolution map nothing is added to the window, though the finally block still
      // enables the execute button.
      if (evol != null) {
        final PanelResults panelRes;

        // The panel constructor that takes abundances and DIBs is only used when abundances exist.
        if (matisse.getChemicalAbundances() != null) {
          panelRes = new PanelResults(evol, matisse.getChemicalAbundances(), matisse.getDibs(), matisse.getInputSpectrum());
        }
        else {
          panelRes = new PanelResults(evol, matisse.getInputSpectrum());
        }

        if (matisse.getMcmcIterations() > 0) {
          panelRes.setMcmc(true);
        }
        panelRes.setNormalized(matisse.getNormalizedSpectrum());
        panelRes.initComponents();
        final JButton save = new JButton("Save");
        GridBagConstraints constraints = new GridBagConstraints();
        // All added components share column 1: the results panel in row 0, Close in row 1 and Save
        // in row 2.
        constraints.gridx = 1;
        constraints.gridy = 2;
        matisseGUI.getContentPane().add(save, constraints);
        final JButton close = new JButton("Close");

        close.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            // Removing all three added components and calling pack returns the window to its
            // layout before the results were shown.
            matisseGUI.getContentPane().remove(panelRes);
            matisseGUI.getContentPane().remove(close);
            matisseGUI.getContentPane().remove(save);
            jButtonExecute.setEnabled(true);
            matisseGUI.pack();
          }
        });
        save.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            jButtonExecute.setEnabled(true);
            File f = matisseGUI.saveFileWindow(".");

            try {
              ProcessingMatisse.this.matisse.save(f.getAbsolutePath());
            } catch (IOException | MatisseException e) {
              // Save errors from the button go to a dialog, unlike the automatic temporary save,
              // which only logs.
              ExceptionWindow.show(e);
            }
          }
        });

        constraints.gridx = 1;
        constraints.gridy = 0;
        matisseGUI.getContentPane().add(panelRes, constraints);
        constraints.gridx = 1;
        constraints.gridy = 1;
        matisseGUI.getContentPane().add(close, constraints);
        matisseGUI.pack();
      }
    } catch (InterruptedException | ExecutionException ex) {
      LOG.severe(ex.getMessage());
      ExceptionWindow.show(ex);
    } finally {
      // This runs on success and failure alike.
      matisseGUI.getJButtonExecute().setEnabled(true);
    }
  }
}
