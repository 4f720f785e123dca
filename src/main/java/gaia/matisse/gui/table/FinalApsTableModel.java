package gaia.matisse.gui.table;

import gaia.matisse.gui.plot.Parameters;
import gaia.matisse.gui.plot.SpectraPlot;
import gaia.matisse.struct.AbundanceParameter;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.ChemicalElement;
import gaia.matisse.struct.DibParameters;
import gaia.matisse.struct.FinalAps;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.ThetaType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * The data model for the final results.
 */
public class FinalApsTableModel extends AbstractTableModel {

  /** The table with the data. */
  private final Object data[][];
  /** The table with the names of the columns. */
  private final String columnName[];
  /** The input spectra by spectrum id. */
  private HashMap<Integer, ArraySpectrum> spectrum;
  /** The linkedhashmap with the results. */
  private LinkedHashMap<Integer, Vector<FinalAps>> result;

  /** The input spectrum fluxes normalized. */
  private LinkedHashMap<Integer, ArraySpectrum> normalized;

  /**
   * Generates an empty model.
   */
  public FinalApsTableModel() {
    // A placeholder of one row and three cells whose headers match. Its plot button carries id 1.
    data = new Object[1][3];
    data[0][0] = 1;
    data[0][1] = 1.0;
    data[0][2] = this.createButton(1);
    columnName = new String[3];
    columnName[0] = "Id";
    columnName[1] = "value";
    columnName[2] = "Spectra plot";
  }

  /**
   * Generates the model with all the information from the linkedhashmap.
   *
   * @param result The linkedhashmap with the results.
   * @param chemical The chemical abundances by spectrum id.
   * @param dibs The dib parameters by spectrum id.
   * @param spectrum The spectra of the model.
   * @param isMcmc True if the process has been execute with MCMC.
   */
  public FinalApsTableModel(
      LinkedHashMap<Integer, Vector<FinalAps>> result,
      LinkedHashMap<Integer, FinalAps> chemical,
      LinkedHashMap<Integer, DibParameters> dibs,
      HashMap<Integer, ArraySpectrum> spectrum,
      boolean isMcmc) {
    // Cells are appended to each row in a fixed order that must match the headers built after the
    // loop. The order is id, then value and error for each parameter (plus lower, upper and mean
    // with MCMC), then dib, abundances, iterations, log chi2, SNR, and the plot and evolution
    // buttons.
    this.result = result;
    this.spectrum = spectrum;
    NumberFormat format = NumberFormat.getInstance();
    NumberFormat format2 = NumberFormat.getInstance();
    // In an English locale, 5777.123456 becomes "5,777.123" with format and 0.1234567 becomes
    // "0.12346" with format2. The cells are therefore strings, not numbers.
    format.setMaximumFractionDigits(3);
    format2.setMaximumFractionDigits(5);
    Vector<Vector<Object>> obj = new Vector<>();
    Vector<Object> col;
    Iterator<Integer> it1 = result.keySet().iterator();
    Iterator<ChemicalElement> itCh;

    // result must hold at least one id. After the loop, id is the last key, and that key also
    // drives the headers.
    int id = 0;

    while (it1.hasNext()) {
      col = new Vector<>();
      id = it1.next();
      col.addElement(Integer.toString(id));

      // Each row shows the last retry for its id.
      FinalAps aps = result.get(id).lastElement();
      FinalAps chemicalElements = chemical.get(id);
      DibParameters dib = dibs.get(id);

      Iterator<ThetaType> it = aps.getSpectralParameters().getKeys().iterator();

      int iterations = aps.getNumIter();
      // log10 gives NaN for a negative chi2 and negative infinity for zero. For example, chi2 1000
      // gives 3.
      Double logChi2 = Math.log10(aps.getChi2());

      while (it.hasNext()) {
        StellarParameter param = aps.getSpectralParameters().get(it.next());
        col.addElement(format.format(param.getTheta()));
        col.addElement(format.format(param.getThetaError()));

        if (isMcmc) {
          col.addElement(format.format(param.getLower()));
          col.addElement(format.format(param.getUpper()));
          col.addElement(format.format(param.getMean()));
        }
      }

      if (dib != null) {
        double ew = dib.getEquivalentWidth();
        double ewErr = dib.getSse();

        // NaN is written as literal text instead of being passed to the formatter.
        if (Double.isNaN(ew)) {
          col.addElement("NaN");
        } else {
          col.addElement(format.format(ew));
        }
        if (Double.isNaN(ewErr)) {
          col.addElement("NaN");
        } else {
          col.addElement(format.format(ewErr));
        }

        if (isMcmc) {
          col.addElement(format.format(dib.getLowerConf()));
          col.addElement(format.format(dib.getUpperConf()));
        }
      }

      if (chemicalElements != null) {
        itCh = chemicalElements.getSpectralParameters().getKeys().iterator();

        AbundanceParameter param;

        while (itCh.hasNext()) {
          param = (AbundanceParameter) chemicalElements.getSpectralParameters().get(itCh.next());
          if (Double.isNaN(param.getTheta())) {
            col.addElement("NaN");
          } else {
            col.addElement(format.format(param.getTheta()));
          }
          if (Double.isNaN(param.getThetaError())) {
            col.addElement("NaN");
          } else {
            col.addElement(format.format(param.getThetaError()));
          }
          if (Double.isNaN(param.getSupThetaError())) {
            col.addElement("NaN");
          } else {
            col.addElement(format.format(param.getSupThetaError()));
          }
          if (Double.isNaN(param.getUpperLimit())) {
            col.addElement("NaN");
          } else {
            col.addElement(format.format(param.getUpperLimit()));
          }
          if (Double.isNaN(param.getSigUpperLimit())) {
            col.addElement("NaN");
          } else {
            col.addElement(format.format(param.getSigUpperLimit()));
          }
          if (Double.isNaN(param.getMadUpperLimit())) {
            col.addElement("NaN");
          } else {
            col.addElement(format.format(param.getMadUpperLimit()));
          }
          // The q50, q70 and q90 values keep up to five fraction digits; everything else keeps
          // three.
          if (Double.isNaN(param.getQ50())) {
            col.addElement("NaN");
          } else {
            col.addElement(format2.format(param.getQ50()));
          }
          if (Double.isNaN(param.getQ70())) {
            col.addElement("NaN");
          } else {
            col.addElement(format2.format(param.getQ70()));
          }
          if (Double.isNaN(param.getQ90())) {
            col.addElement("NaN");
          } else {
            col.addElement(format2.format(param.getQ90()));
          }
          if (isMcmc) {
            col.addElement(format.format(param.getLower()));
            col.addElement(format.format(param.getUpper()));
            col.addElement(format.format(param.getMean()));
          }
        }
      }

      col.addElement(Integer.toString(iterations));

      // Both branches add two cells, so the row width stays fixed. SNR is shown only when chi2 is
      // a number and the input spectrum for this id is known.
      if (Double.isNaN(logChi2)) {
        col.addElement("Not computed");
        col.addElement("not Computed");
      } else {
        col.addElement(format.format(logChi2));
        if ((spectrum != null) && (spectrum.get(id) != null)) {
          col.addElement(format.format(spectrum.get(id).getSNR()));
        } else {
          col.addElement("not Computed");
        }
      }

      JButton button = this.createButton(id);
      col.addElement(button);
      JButton evolution = this.createEvolButton(id);
      col.addElement(evolution);
      obj.addElement(col);
    }

    Vector<String> columns = new Vector<>();
    // Headers come from the last id only. Every id must therefore share the same parameter keys
    // and the same presence of dib and abundance entries, or a shorter row fails in the copy
    // below.
    Iterator<ThetaType> it = this.bestResult(result.get(id)).getSpectralParameters().getKeys().iterator();
    columns.addElement("Spectrum Id");

    String name;

    while (it.hasNext()) {
      name = it.next().getLabel();
      columns.addElement(name);
      columns.addElement("error");

      if (isMcmc) {
        columns.addElement(name + " lower conf");
        columns.addElement(name + " upper conf");
        columns.addElement(name + " mean");
      }
    }

    if (dibs.get(id) != null) {
      columns.addElement("eq width");
      columns.addElement("eq width error");
      if (isMcmc) {
        columns.addElement("eq width lower conf");
        columns.addElement("eq width upper conf");
      }
    }

    if (chemical.get(id) != null) {
      itCh = chemical.get(id).getSpectralParameters().getKeys().iterator();
      while (itCh.hasNext()) {
        name = itCh.next().getLabel();
        columns.addElement(name);
        columns.addElement(name + " error");
        columns.addElement(name + " sig error");
        columns.addElement(name + " upper limit");
        columns.addElement(name + " sig upper limit");
        columns.addElement(name + " mad upper limit");
        columns.addElement(name + " q50 diff");
        columns.addElement(name + " q70 diff");
        columns.addElement(name + " q90 diff");
        if (isMcmc) {
          columns.addElement(name + " lower conf");
          columns.addElement(name + " upper conf");
          columns.addElement(name + " mean");
        }
      }
    }

    columns.addElement("Iterations");
    columns.addElement("log chiSq");
    columns.addElement("SNR");
    columns.addElement("Spectra Plot");
    columns.addElement("Params Evolutions");

    // Copies the per-row vectors into the fixed array. columns.size() sets the width, and every
    // row must have at least that many cells.
    data = new Object[obj.size()][columns.size()];
    columnName = new String[columns.size()];

    for (int j = 0; j < columns.size(); j++) {
      columnName[j] = columns.get(j);

      for (int i = 0; i < obj.size(); i++) {
        data[i][j] = obj.get(i).get(j);
      }
    }
  }

  /**
   * Generates the model with all the information from the linkedhashmap without the abundances or dibs.
   *
   * @param result The linkedhashmap with the results.
   * @param spectrum The spectra of the model.
   * @param isMcmc True if the process has been execute with MCMC.
   */
  public FinalApsTableModel(
      LinkedHashMap<Integer, Vector<FinalAps>> result, HashMap<Integer, ArraySpectrum> spectrum, boolean isMcmc) {
    this.result = result;
    this.spectrum = spectrum;
    NumberFormat format = NumberFormat.getInstance();
    format.setMaximumFractionDigits(3);
    Vector<Vector<Object>> obj = new Vector<>();
    Vector<Object> col;
    Iterator<Integer> it1 = result.keySet().iterator();

    int id = 0;

    while (it1.hasNext()) {
      col = new Vector<>();
      id = it1.next();
      col.addElement(Integer.toString(id));

      FinalAps aps = result.get(id).lastElement();

      Iterator<ThetaType> it = aps.getSpectralParameters().getKeys().iterator();

      int iterations = aps.getNumIter();
      Double logChi2 = Math.log10(aps.getChi2());

      while (it.hasNext()) {
        StellarParameter param = aps.getSpectralParameters().get(it.next());
        col.addElement(format.format(param.getTheta()));
        col.addElement(format.format(param.getThetaError()));

        if (isMcmc) {
          col.addElement(format.format(param.getLower()));
          col.addElement(format.format(param.getUpper()));
          col.addElement(format.format(param.getMean()));
        }
      }

      col.addElement(Integer.toString(iterations));

      if (Double.isNaN(logChi2)) {
        col.addElement("Not computed");
        col.addElement("not Computed");
      } else {
        col.addElement(format.format(logChi2));
        if ((spectrum != null) && (spectrum.get(id) != null)) {
          col.addElement(format.format(spectrum.get(id).getSNR()));
        } else {
          col.addElement("not Computed");
        }
      }

      JButton button = this.createButton(id);
      col.addElement(button);

      // The evolution cell and its header depend on the number of spectrum ids, not on retries.
      // Both are added under the same condition so the widths match.
      if (result.size() > 1) {
        JButton evolution = this.createEvolButton(id);
        col.addElement(evolution);
      }
      obj.addElement(col);
    }

    Vector<String> columns = new Vector<>();
    Iterator<ThetaType> it = this.bestResult(result.get(id)).getSpectralParameters().getKeys().iterator();
    columns.addElement("Spectrum Id");

    String name;

    while (it.hasNext()) {
      name = it.next().getLabel();
      columns.addElement(name);
      columns.addElement(name + "_error");

      if (isMcmc) {
        columns.addElement(name + " lower conf");
        columns.addElement(name + " upper conf");
        columns.addElement(name + " mean");
      }
    }

    columns.addElement("Iterations");
    columns.addElement("log chiSq");
    columns.addElement("SNR");
    columns.addElement("Spectra Plot");

    if (result.size() > 1) {
      columns.addElement("Params Evolutions");
    }

    data = new Object[obj.size()][columns.size()];
    columnName = new String[columns.size()];

    for (int j = 0; j < columns.size(); j++) {
      columnName[j] = columns.get(j);

      for (int i = 0; i < obj.size(); i++) {
        data[i][j] = obj.get(i).get(j);
      }
    }
  }

  /**
   * Stores the normalized input fluxes.
   * @param normalized The normalized input fluxes
   */
  public void setNormalized(LinkedHashMap<Integer, ArraySpectrum> normalized) {
    this.normalized = normalized;
  }

  /**
   * Creates the button to display the evolutions of the stellar parameters in a plot.
   *
   * @param id The id of the spectrum.
   * @return The JButton ready to be executed.
   */
  private JButton createEvolButton(int id) {
    JButton button = new JButton("Evolutions");
    // The spectrum id travels in the button name and is parsed back in the handler.
    button.setName(Integer.toString(id));
    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        jEvolutionButtonActionPerformed(evt);
      }
    });

    return button;
  }

  /**
   * Gets the result with lowest chi2 between the retries.
   *
   * @param listRes List with the results for the retries.
   * @return The result with lowest chi2.
   */
  private FinalAps bestResult(Vector<FinalAps> listRes) {
    // A single entry is returned without checking its chi2. Because of <=, a tie goes to the later
    // entry. A NaN chi2 is never chosen, so an all-NaN list gives the last entry, the one its row
    // shows.
    double chi2Ref = Double.MAX_VALUE;
    FinalAps best = listRes.lastElement();

    if (listRes.size() == 1) {
      return listRes.get(0);
    }
    double chi2;

    for (int i = 0; i < listRes.size(); i++) {
      chi2 = listRes.get(i).getChi2();
      if (chi2 <= chi2Ref) {
        chi2Ref = chi2;
        best = listRes.get(i);
      }
    }

    return best;
  }

  /**
   * Creates the button to plot the spectra.
   *
   * @param id The id of the spectrum.
   * @return The JButton ready to be executed.
   */
  private JButton createButton(int id) {
    JButton button = new JButton("Plot");
    button.setName(Integer.toString(id));
    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        jButtonActionPerformed(evt);
      }
    });

    return button;
  }

  /**
   * Shows a window with a graphic with the evolution of the stellar parameters for the retries if exist.
   *
   * @param evt The action event of the button.
   */
  private void jEvolutionButtonActionPerformed(ActionEvent evt) {
    JButton button = (JButton) evt.getSource();
    // The button stays disabled while the modal dialog blocks and is re-enabled when the dialog
    // closes.
    button.setEnabled(false);
    int id = Integer.parseInt(button.getName());
    JOptionPane.showMessageDialog(null, new Parameters(result.get(id)));
    button.setEnabled(true);
  }

  /**
   * Shows the spectra plot.
   *
   * @param evt The action event.
   */
  private void jButtonActionPerformed(ActionEvent evt) {
    JButton button = (JButton) evt.getSource();
    button.setEnabled(false);

    int id = Integer.parseInt(button.getName());
    // The reconstructed spectrum comes from the last retry. When it is absent, only the input
    // spectrum is plotted. The normalized spectrum may be null, and the empty model has no results.
    ArraySpectrum reconstructed = result == null ? null : result.get(id).lastElement().getSpectrum();

    ArraySpectrum normSpec = null;
    if (normalized != null) {
      normSpec = this.normalized.get(id);
    }
    if (spectrum != null) {
      if (spectrum.get(id) != null) {
        if (reconstructed != null) {
          JOptionPane.showMessageDialog(null, new SpectraPlot(spectrum.get(id), reconstructed, normSpec));
        } else {
          JOptionPane.showMessageDialog(null, new SpectraPlot(spectrum.get(id)));
        }
      } else {
        JOptionPane.showMessageDialog(null, "spectrum id = " + button.getName() + " not available");
      }
    } else {
      JOptionPane.showMessageDialog(null, "no spectra list setting");
    }
    button.setEnabled(true);
  }

  /**
   * Returns the number of rows.
   *
   * @return The number of rows.
   */
  @Override
  public int getRowCount() {
    return data.length;
  }

  /**
   * Returns the number of columns.
   *
   * @return The number of columns.
   */
  @Override
  public int getColumnCount() {
    return columnName.length;
  }

  /**
   * Returns the name of a column.
   *
   * @param col The id of the column.
   * @return The column name.
   */
  @Override
  public String getColumnName(int col) {
    return columnName[col];
  }

  /**
   * Gets the value in a position.
   *
   * @param row The row of the table.
   * @param col The column of the table.
   * @return The value in that point.
   */
  @Override
  public Object getValueAt(int row, int col) {
    return data[row][col];
  }

  /**
   * Gets the class of the values in a column, taken from its first row.
   *
   * @param c The column id.
   * @return The class of the values in that column.
   */
  @Override
  public Class getColumnClass(int c) {
    // The class is taken from row 0, so at least one row is needed. The placeholder's id column
    // holds an Integer, while the constructors that take results store strings.
    return getValueAt(0, c).getClass();
  }
}
