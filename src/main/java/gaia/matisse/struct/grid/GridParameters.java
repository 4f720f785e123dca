package gaia.matisse.struct.grid;

import gaia.matisse.exception.ExtractorException;
import gaia.matisse.exception.MatisseException;
import gaia.matisse.exception.OutOfGridException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.StellarParameter;
import gaia.matisse.struct.StellarParametersSet;
import gaia.matisse.util.MapUtil;
import gaia.matisse.util.MathUtils;
import gaia.matisse.util.QuickSort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Class to describe grid parameter
 *
 * @param <T>
 */
public abstract class GridParameters<T> extends LinkedHashMap<Integer, GridNodeParameters<T>> {
  /**
   * Nodes are looked up by position with get(i) for i in 0..size()-1, and gridSpectra is indexed
   * the same way, so keys must run contiguously from 0 and spectrum i must belong to node i.
   */
  protected double[][] deltaGrid;
  protected int[] argSortedIndex;
  protected Vector<ArraySpectrum> gridSpectra;
  protected double[] maxValues;
  protected double[] minValues;
  protected LinkedHashMap<T, double[]> parameters;
  protected double delta[];
  protected boolean isInit;
  protected int[] order;
  protected Class<T> t;
  protected boolean isDebug = false;
  protected double[] stepLimit;

  protected MultivariateFunction[] interpolator;

  private LinkedHashMap<Integer, double[]> scaleFactor;
  public boolean isNew;
  private boolean failed;

  private static final Logger LOG = Logger.getLogger("matisse");


  /**
   * Copy GridParameters
   *
   * @return Copy grid
   */
  public GridParametersMap<T> copy() {
    // The copy shares the same node objects rather than duplicating them. It receives no spectra,
    // and its init() resets stepLimit to NaN.
    GridParametersMap<T> copy = new GridParametersMap<>(this.t);
    for (Map.Entry<Integer, GridNodeParameters<T>> entry : this.entrySet()) {
      copy.put(entry.getKey(), entry.getValue());
    }
    copy.init();
    return copy;
  }

  /**
   * Set the interpolation limits
   *
   * @param stepLimit
   */
  public void setStepLimit(double[] stepLimit) {
    this.stepLimit =  stepLimit;
  }

  /**
   * Debug function
   *
   * @param debug Debug  flag
   */
  public void setDebug(boolean debug) {
    this.isDebug = debug;
  }

  /**
   * Get Delta grid
   *
   * @return Delta grid parameter
   */
  public double[][] getDeltaGrid() {
    return this.deltaGrid;
  }

  /**
   * Manually assign the deltaGrid parameter
   *
   * @param deltaGrid Delta grid parameter
   */
  public void setDeltaGrid(double[][] deltaGrid) {
    this.deltaGrid = deltaGrid;
  }




  /**
   * Return Type
   * @return t Stellar type
   *
   */
  public Class getTypeClass() {
    return this.t;
  }


  /**
   * Remove a parameter node <i>index</i> from the map
   *
   * @param index Index parameter
   * @return a new grid built from the remaining nodes, reindexed from 0
   */
  public GridParameters<T> remove(int index) {
    // This grid also loses the node, which leaves a gap in its keys. The returned grid renumbers
    // the remaining nodes from 0 so that position-based lookups keep working.
    super.remove(index);
    GridParameters<T> grid;
    grid = new GridParametersMap<>(t);
    int id = 0;
    for (Map.Entry<Integer, GridNodeParameters<T>> entry : super.entrySet()) {
      grid.put(id, entry.getValue());
      id++;
    }
    grid.init();
    return grid;
  }


  /**
   * Check a grid is sorted
   *
   * @return true if is sorted false otherwise
   * @see MathUtils#isSorted(gaia.matisse.struct.grid.GridNodeParameters[])
   */
  public boolean isSorted() {
    return MathUtils.isSorted(this.values().toArray(new GridNodeParameters[this.size()]));
  }

  /**
   * Return the delta
   *
   * @return The delta grid parameter
   */
  public double[] getDelta() {
    return this.delta;
  }


  /**
   * Set the delta
   *
   * @param delta Set delta grid parameter
   */
  public void setDelta(double[] delta) {
    this.delta = delta;
  }


  /**
   * Return the first node where <i>g</i> occur
   *
   * @param g grid node
   * @return Return the first node index else -1
   */
  public abstract int where(GridNodeParameters<T> g);

  /**
   * Search the grid for the left or right neighborhood node of the input parameter <i>g</i> along a parameter <i>type</i>.
   * <p/>
   * <p/>
   * The neighborhood condition depend on the direction of the search
   *
   * @param type      Stellar parameter type
   * @param g         grid node
   * @param direction Neighbor direction  left if negative else right
   * @return the Node index near the node, or -1
   */
  public int search(T type, GridNodeParameters<T> g, int direction) {
    int result = -1;
    int k = 0;
    int index = -1;
    for (T pos : this.t.getEnumConstants()) {
      index++;
      if (pos.equals(type)) {
        break;
      }
    }
    // Start from a full copy of g so that only the searched parameter changes between probes.
    StellarParametersSet p = new StellarParametersSet<>(t);
    for (T tt : this.t.getEnumConstants()) {
      p.put(tt, new StellarParameter(g.getParamNode().get(tt), 0));
    }
    double paramValueSearched;
    // Step k grid values away from g along type, one per pass. Stop when a node with the other
    // parameters unchanged exists, or when the value passes the grid min or max. Return -1 as soon
    // as findValue runs off the value list.
    do {
      if (direction < 0) {
        k--;
      } else {
        k++;
      }
      paramValueSearched = findValue(g.getParamNode().get(type), type, k);
      if (Double.isNaN(paramValueSearched)) {
        return -1;
      }
      p.put(type, new StellarParameter(paramValueSearched, 0));
      result = where(new GridNodeParameters<>(p));
    } while (result == -1 && check(type, paramValueSearched, direction));
    return result;
  }

  /**
   * find the value of a grid parameter of the stellar parameterSet
   *
   * @param val  stellar parameter
   * @param type stellar parameter type
   * @param k    index
   * @return Value where the input parameter <i>val</i> occurs within the grid
   */
  protected double findValue(double val, T type, int k) {
    double result = Double.NaN;
    double[] values = this.parameters.get(type);
    for (int i = 0; i < values.length; i++) {
      // Values are compared after rounding to 12 decimals, so float noise such as
      // 4.500000000000001 still matches 4.5.
      if (Math.round(val * 1e12) / 1e12 == Math.round(values[i] * 1e12) / 1e12) {
        try {
          // An offset past either end of the sorted value list leaves the result NaN.
          result = values[i + k];
        } catch (ArrayIndexOutOfBoundsException e) {
          break;
        }
        break;
      }
    }
    return result;
  }

  /**
   * Check if the input leftMin..<i>value</i>..rightMax
   *
   * @param type      Stellar parameter
   * @param value     value for parameter type
   * @param direction neighborhood Right if direction &gt 0 or Left
   * @return true if value is in the grid min and max limits
   */
  private boolean check(T type, double value, int direction) {
    boolean check = true;
    int index = -1;
    for (T pos : this.t.getEnumConstants()) {
      index++;
      if (pos.equals(type)) {
        break;
      }
    }
    // A direction of 0 never fails the check.
    if (direction < 0) {
      if (value < minValues[index]) {
        check = false;
      }
    } else if (direction > 0) {
      if (value > maxValues[index]) {
        check = false;
      }
    }
    return check;
  }

  /**
   * Get the grid node indexes sorted by their distance from the grid node <i>g</i>
   *
   * @param g the reference parameters set
   * @return the node indexes, nearest first
   */
  public int[] getNearestIdFamily(GridNodeParameters g) {
    // This is the squared distance in units of grid step. With delta = {100, 0.5}, a node 200 and
    // 0.5 away scores 4 + 1 = 5.
    double[] distances = new double[this.size()];
    double[] specParams = g.getParamsAsArray();
    for (int id = 0; id < distances.length; id++) {
      double[] params = this.get(id).getParamsAsArray();
      double distance = 0.;
      for (int k = 0; k < t.getEnumConstants().length; k++) {
        double x = params[k];
        double y = specParams[k];
        distance += Math.pow((x - y) / delta[k], 2);
      }
      distances[id] = distance;
    }
    QuickSort sort = new QuickSort(distances);
    sort.sort();
    return sort.argSort();
  }

  /**
   * Get the index of the nearest parameters set from the grid node <i>g</i>
   *
   * @param g the nearest parameters set fro  <i>g</i> within the grid
   */
  public int nearestIndex(GridNodeParameters<T> g) {
    int index = -1;
    double distance;
    double dMax;
    double roundingVal = 1e12;
    // For each parameter, bracket g's value between two adjacent grid values. Outside the range,
    // both borders clamp to the nearest end. A value within 1e-12 of a grid value makes both
    // borders equal to it. paramOrdinal assumes parameters was filled in enum order, as
    // initParameters does.
    Iterator<Map.Entry<T, double[]>> it = parameters.entrySet().iterator();
    StellarParametersSet<T> lowerBorder = new StellarParametersSet<>(this.t);
    StellarParametersSet<T> upperBorder = new StellarParametersSet<>(this.t);
    int paramOrdinal = 0;
    while (it.hasNext()) {
      Map.Entry<T, double[]> entry = it.next();
      double[] gridValues = entry.getValue();
      T type = entry.getKey();
      double valG = Math.round(g.getParamsAsArray()[paramOrdinal] * roundingVal) / roundingVal;
      double valNodeMax = Math.round(gridValues[gridValues.length - 1] * roundingVal) / roundingVal;
      double valNodeMin = Math.round(gridValues[0] * roundingVal) / roundingVal;
      if (valG > valNodeMax) {
        upperBorder.put(type, new StellarParameter(gridValues[gridValues.length - 1], 0));
        lowerBorder.put(type, new StellarParameter(gridValues[gridValues.length - 1], 0));
      } else if (valG < valNodeMin) {
        upperBorder.put(type, new StellarParameter(gridValues[0], 0));
        lowerBorder.put(type, new StellarParameter(gridValues[0], 0));
      } else {
        for (int j = 0; j < gridValues.length; j++) {
          if (Math.abs(gridValues[j] - g.getParamsAsArray()[paramOrdinal]) < 1.d / roundingVal) {
            upperBorder.put(type, new StellarParameter(gridValues[j], 0));
            lowerBorder.put(type, new StellarParameter(gridValues[j], 0));
            break;
          } else if (gridValues[j] > g.getParamsAsArray()[paramOrdinal]) {
            upperBorder.put(type, new StellarParameter(gridValues[j], 0));
            lowerBorder.put(type, new StellarParameter(gridValues[j - 1], 0));
            break;
          }
        }
      }
      paramOrdinal++;
    }
    // If the exact lower corner is not a node, probe neighbours along each parameter in turn. If
    // none is found, fall back to the first node.
    int idMin = where(new GridNodeParameters<>(lowerBorder));
    if (idMin == -1) {
      for (T type : this.t.getEnumConstants()) {
        idMin = search(type, new GridNodeParameters<>(lowerBorder), -1);
        if (idMin != -1) {
          break;
        }
      }
    }
    if (idMin == -1) {
      idMin = 0;
    }
    // The upper corner is handled the same way, searching upward and falling back to the last
    // node.
    int idMax = where(new GridNodeParameters<T>(upperBorder));
    if (idMax == -1) {
      for (T type : this.t.getEnumConstants()) {
        idMax = search(type, new GridNodeParameters<>(upperBorder), 1);
        if (idMax != -1) {
          break;
        }
      }
    }
    if (idMax == -1) {
      idMax = this.size() - 1;
    }
    // Only keys between idMin and idMax are scanned. This relies on node keys increasing with
    // parameter values, as they do after sort().
    dMax = Double.POSITIVE_INFINITY;
    for (int j = idMin; j <= idMax; j++) {
      // A key missing from the grid is no node.
      if (this.get(j) == null) {
        continue;
      }
      distance = 0.;
      for (int k = 0; k < t.getEnumConstants().length; k++) {
        try {
          double x = this.get(j).getParamsAsArray()[k];
          double y = g.getParamsAsArray()[k];
          distance += Math.pow((x - y) / delta[k], 2);
        } catch (NullPointerException e) {
          continue;
        }
      }
      if (distance < dMax) {
        dMax = distance;
        index = j;
      }
    }
    return index;
  }


  /**
   * Set the corresponding argsort array index
   *
   * @param argSort the array index argsort
   * @see #argSortedIndex
   */
  public void setArgSortedIndex(int[] argSort) {
    this.argSortedIndex = argSort;
  }

  /**
   * Get the corresponding argsort array index
   *
   * @return argSort the array index argsort @see #argSortedIndex
   */
  public int[] getArgsSort() {
    return this.argSortedIndex;
  }


  /**
   * Return the sorted grid
   *
   * @param isGesGrid true if the grid is a GES grid
   * @return Params set as specified by <i>this</i> map but sorted
   * @see MapUtil#sortByValue(Map)
   */
  public GridParameters<T> sort(boolean isGesGrid) {
    Map<Integer, GridNodeParameters> map = new LinkedHashMap<>();
    GridNodeParameters<T>[] gridNodes = new GridNodeParameters[this.size()];
    for (Map.Entry<Integer, GridNodeParameters<T>> entry : this.entrySet()) {
      map.put(entry.getKey(), entry.getValue());
    }
    map = MapUtil.sortByValue(map);
    argSortedIndex = new int[map.size()];
    Iterator<Integer> mapIterator = map.keySet().iterator();
    int j = 0;
    while (mapIterator.hasNext()) {
      int pos = mapIterator.next();
      // argSortedIndex[j] is the old key of the node now at position j. It is used below to
      // reorder the spectra so that spectrum j still belongs to node j.
      argSortedIndex[j] = pos;
      gridNodes[j] = map.get(pos);
      j++;
    }
    GridParameters result;
    // A regular grid takes precedence over the GES flag.
    if (MathUtils.isRegular(gridNodes)) {
      result = new RegularGridParametersMap<>(t);
    } else if (isGesGrid) {
      result = new GESGridParametersMap<T>(t);
    }else{
      result = new SortedGridParametersMap<T>(t);
    }
    result.setArgSortedIndex(argSortedIndex);
    for (int k = 0; k < gridNodes.length; k++) {
      result.put(k, gridNodes[k]);
    }
    result.init();
    if (gridSpectra != null) {
      Vector<ArraySpectrum> sortedSpectra = new Vector<>();
      for (int i = 0; i < argSortedIndex.length; i++) {
        sortedSpectra.addElement(gridSpectra.get(argSortedIndex[i]));
      }
      result.setGridSpectra(sortedSpectra);
    }
    return result;
  }

  /**
   * Get the grid parameter for the grid node <i>i</i> as unordered stellar parameters set
   *
   * @param i index
   * @return stellar parameters  for index <i>i</i>
   */
  public StellarParametersSet<T> getParameters(int i) {
    StellarParametersSet<T> grid = new StellarParametersSet<>(t);
    GridNodeParameters<T> g = this.get(i);
    for (Map.Entry<T, Double> entry : g.getParamNode().entrySet()) {
      T type = entry.getKey();
      double value = entry.getValue();
      grid.put(type, new StellarParameter(value, 0));
    }
    return grid;
  }

  /**
   * Interpolate spectrum at parameters node <i>param</i>
   *
   * @param param the parameter for which we want to interpolate
   * @return The interpolated spectrum for parameters node <i>param</i>
   * @throws ExtractorException
   * @throws OutOfGridException
   */
  public double[] interpolate3(GridNodeParameters<T> param) throws ExtractorException, OutOfGridException {
    //rounding for checking
    StellarParametersSet rounded = new StellarParametersSet<>(t);
    for (T type : t.getEnumConstants()) {
      double val = param.getParamNode().get(type);
      // Rounding to 3 decimals snaps the request onto a node when it is within 0.0005; for
      // example, 4.4996 becomes 4.5. Everything after this point uses the rounded g, not param.
      rounded.put(type, new StellarParameter(Math.round(val * 1e3) / 1e3, 0));
    }
    GridNodeParameters<T> g = new GridNodeParameters(rounded);
    if (where(g) != -1) {
      return gridSpectra.get(where(g)).getFlux();
    }
    if (!isInit) {
      this.init();
    }
    //verify if the requested points is inside the grid
    int p = 0;
    for (T type : t.getEnumConstants()) {
      double val = g.getParamNode().get(type);
      // The 1e-12 tolerance keeps values that sit exactly on a border inside the grid.
      if ((val > (maxValues[p] + 1e-12)) || (val < (minValues[p] - 1e-12))) {
        throw new OutOfGridException(g.toString() + "is outside grid");
      }
      p++;

    }
    //check nearest point in the grid
    int nParams = t.getEnumConstants().length;
    int index = nearestIndex(g);
    if (index == -1) {
      throw new OutOfGridException("input param out of the grid");
    }
    GridNodeParameters nearGridNode = this.get(index);
    double[] nearGridValue = new double[nParams];
    double[] spectrumParamValue = new double[nParams];
    //build the map describing  hypercube starting point
    StellarParametersSet set = new StellarParametersSet(t);
    int pos = 0;

    // Pick the lower corner per parameter. If g lies below the nearest node, step back one node
    // along that parameter so the origin is at or below g.
    for (T type : t.getEnumConstants()) {
      spectrumParamValue[pos] = g.getParamNode().get(type);
      nearGridValue[pos] = (Double) nearGridNode.getParamNode().get(type);
      if (spectrumParamValue[pos] < nearGridValue[pos]) {
        int prevNode = getPreviousNode(type, nearGridNode);
        if (prevNode == -1) {
          throw new OutOfGridException("starting point outside grid");
        }
        double val = this.get(prevNode).getParamNode().get(type);
        nearGridValue[pos] = val;
        set.put(type, new StellarParameter(val, 0));
      } else {
        double val = ((Double) nearGridNode.getParamNode().get(type));
        set.put(type, new StellarParameter(val, 0));
      }
      pos++;
    }
    return linear3(g, new GridNodeParameters<>(set));
  }

  /**
   * Multilinear interpolation at <i>g</i>, fitted on the nearest grid nodes
   * surrounding <i>g</i> relative to the starting node <i>nearGridNode</i>
   *
   * @param g            the parameters node for which we want to interpolate
   * @param nearGridNode hypercube starting point
   * @return interpolated spectrum at the parameters node <i>g</i>
   */
  public double[] linear3(GridNodeParameters<T> g, GridNodeParameters<T> nearGridNode) throws ExtractorException, OutOfGridException {
    int nParams = g.getParamsAsArray().length;
    double[] param = g.getParamsAsArray();
    double[] origin = nearGridNode.getParamsAsArray();
    int nPixels = this.gridSpectra.get(0).size();
    // One corner and one polynomial term per subset of the parameters that vary on the grid; for
    // example, 3 such parameters give 8. A parameter with a single value adds no corner.
    int nElems = 1;
    for (double[] values : parameters.values()) {
      nElems *= values.length > 1 ? 2 : 1;
    }
    int[][] coeff = new int[nElems][nParams];
    List<int[]> listOfCoeff = new ArrayList<>();
    int[] indexes = this.getNearestIdFamily(g);
    Vector<GridNodeParameters> hyperCubeNodesVec = new Vector<>();
    int ii = 0;
    // Walk nodes nearest first and keep the first node for each set of parameters on which it
    // differs from the origin. The set is encoded as a bit mask: differing in parameters 0 and 2
    // gives 1 + 4 = 5. Direction is ignored, so a node below the origin counts like one above.
    do {
      GridNodeParameters cur = this.get(indexes[ii]);
      ii++;
      double[] currentParams = cur.getParamsAsArray();
      int[] currentCoeff = new int[nParams];
      for (int j = 0; j < currentParams.length; j++) {
        if ((currentParams[j] - origin[j]) < 0) currentCoeff[j] = -1;
        if ((currentParams[j] - origin[j]) > 0) currentCoeff[j] = 1;
      }
      boolean found = false;
      double exp = 0;
      for (int j = 0; j < currentCoeff.length; j++) {
        exp += Math.abs(currentCoeff[j]) * Math.pow(2, j);
      }
      for (int[] elem : listOfCoeff) {
        double val = 0;
        for (int j = 0; j < elem.length; j++) {
          val += Math.abs(elem[j]) * Math.pow(2, j);
        }
        if (val == exp) {
          found = true;
        }
      }
      if (!found) {
        listOfCoeff.add(currentCoeff);
        hyperCubeNodesVec.addElement(cur);
      }
    } while ((listOfCoeff.size() < nElems) && ii < this.size());
    GridNodeParameters[] hyperCubeNodes = new GridNodeParameters[hyperCubeNodesVec.size()];
    double[][] spectraNodes = new double[hyperCubeNodesVec.size()][nPixels];
    boolean upperValExist[][] = new boolean[hyperCubeNodesVec.size()][nParams];
    boolean lowerValExist[][] = new boolean[hyperCubeNodesVec.size()][nParams];

    boolean globalUpper = false;
    boolean globalLower = false;
    for (int i = 0; i < hyperCubeNodes.length; i++) {
      hyperCubeNodes[i] = hyperCubeNodesVec.get(i);
      for (int j = 0; j < hyperCubeNodes[i].getParamsAsArray().length; j++) {
        if (stepLimit != null) {
          // NaN limits, as left by init(), never trigger, because comparisons with NaN are false.
          if (Math.abs(hyperCubeNodes[i].getParamsAsArray()[j] - param[j]) > stepLimit[j]) {
            throw new OutOfGridException(" interpolation out of limits ");
          }
        }
      }
      // A node counts as upper if it is >= g in every parameter, and as lower if it is <= g in
      // every parameter.
      boolean upper = true;
      boolean lower = true;
      for (int j = 0; j < nParams; j++) {
        double v1 = hyperCubeNodes[i].getParamsAsArray()[j];
        double v2 = param[j];
        upperValExist[i][j] = v1 >= v2;
        upper &= upperValExist[i][j];
        lowerValExist[i][j] = v1 <= v2;
        lower &= lowerValExist[i][j];
      }
      if (upper) {
        globalUpper = true;
      }
      if (lower) {
        globalLower = true;
      }
    }
    // Interpolate only when at least one fully upper node and one fully lower node bracket g.
    if (globalUpper && globalLower) {
      for (int i = 0; i < listOfCoeff.size(); i++) {
        coeff[i] = listOfCoeff.get(i);
      }
      double[][] a = new double[nElems][nElems];
      double[] valForPolynom = new double[nElems];
      // Basis term i is the product of value/delta over the parameters in mask i. For mask {0,1}
      // this is (p0/d0)(p1/d1); mask 0 gives the constant 1. This loop evaluates the basis at g.
      for (int i = 0; i < coeff.length; i++) {
        double val = 1.d;
        for (int j = 0; j < coeff[i].length; j++) {
          if (Math.abs(coeff[i][j]) == 1) {
            val *= (g.getParamsAsArray()[j] / delta[j]);
          }
        }
        valForPolynom[i] = val;
      }
      // Row node holds every basis term evaluated at that node. Solving a * c = node fluxes
      // therefore gives the polynomial coefficients for each pixel.
      for (int node = 0; node < hyperCubeNodes.length; node++) {
        // The index comes from where(), so gridSpectra order must match node positions.
        spectraNodes[node] = this.gridSpectra.get(where(hyperCubeNodes[node])).getFlux();
        for (int i = 0; i < coeff.length; i++) {
          double val = 1.d;
          for (int j = 0; j < coeff[i].length; j++) {
            if (Math.abs(coeff[i][j]) == 1) {
              val *= hyperCubeNodes[node].getParamsAsArray()[j] / delta[j];
            }
          }
          a[node][i] = val;
        }
      }
      Array2DRowRealMatrix matrix = new Array2DRowRealMatrix(a);
      RealMatrix d = null;
      try {
        // A singular system, for example from two nodes with equal basis rows, is reported as out
        // of grid.
        d = MatrixUtils.inverse(matrix);
      } catch (SingularMatrixException e) {
        throw new OutOfGridException(e.getMessage());
      }
      double[] interpolated = new double[nPixels];
      for (int pix = 0; pix < nPixels; pix++) {
        double[] pixelByNode = new double[nElems];
        for (int node = 0; node < hyperCubeNodes.length; node++) {
          pixelByNode[node] = spectraNodes[node][pix];
        }
        // d applied to the node fluxes yields the coefficients; the dot product with the basis at
        // g gives the flux at g.
        RealVector v1 = d.operate(new ArrayRealVector(pixelByNode));
        interpolated[pix] = v1.dotProduct(new ArrayRealVector(valForPolynom));
      }
      return interpolated;
    } else {
      throw new OutOfGridException("point outside grid limit");
    }
  }


  /**
   * Interpolate spectrum at parameters node <i>param</i>
   *
   * @param param the parameter for which we want to interpolate
   * @return The interpolated spectrum for parameters node <i>param</i>
   * @throws ExtractorException
   * @throws OutOfGridException
   */
  public double[] interpolate(GridNodeParameters<T> param) throws ExtractorException, OutOfGridException {
    //rounding for checking
    StellarParametersSet rounded = new StellarParametersSet<>(t);
    for (T type : t.getEnumConstants()) {
      double val = param.getParamNode().get(type);
      // This is the same flow as interpolate3, except requested values are rounded to 4 decimals,
      // so they snap onto a node only within 0.00005.
      rounded.put(type, new StellarParameter(Math.round(val * 1e4) / 1e4, 0));
    }
    GridNodeParameters<T> g = new GridNodeParameters(rounded);
    if (where(g) != -1) {
      return gridSpectra.get(where(g)).getFlux();
    }
    if (!isInit) {
      this.init();
    }
    //verify if the requested points is inside the grid
    int p = 0;
    for (T type : t.getEnumConstants()) {
      double val = g.getParamNode().get(type);
      if ((val > (maxValues[p] + 1e-12)) || (val < (minValues[p] - 1e-12))) {
        throw new OutOfGridException(g.toString() + "is outside grid");
      }
      p++;

    }
    //check nearest point in the grid
    int nParams = t.getEnumConstants().length;
    int index = nearestIndex(g);
    if (index == -1) {
      throw new OutOfGridException("input param out of the grid");
    }
    GridNodeParameters nearGridNode = this.get(index);
    double[] nearGridValue = new double[nParams];
    double[] spectrumParamValue = new double[nParams];
    //build the map describing  hypercube starting point
    StellarParametersSet set = new StellarParametersSet(t);
    int pos = 0;

    for (T type : t.getEnumConstants()) {
      spectrumParamValue[pos] = g.getParamNode().get(type);
      nearGridValue[pos] = (Double) nearGridNode.getParamNode().get(type);
      if (spectrumParamValue[pos] < nearGridValue[pos]) {
        int prevNode = getPreviousNode(type, nearGridNode);
        if (prevNode == -1) {
          throw new OutOfGridException("starting point outside grid");
        }
        double val = this.get(prevNode).getParamNode().get(type);
        nearGridValue[pos] = val;
        set.put(type, new StellarParameter(val, 0));
      } else {
        double val = ((Double) nearGridNode.getParamNode().get(type));
        set.put(type, new StellarParameter(val, 0));
      }
      pos++;
    }
    return linear3(g, new GridNodeParameters<>(set));
  }

  /**
   * Build the hypercube nodes starting from <i>nearGridNodeCopy</i>
   *
   * @return array of GridParameters contains the family of 2^nParams hypercube node starting from <i>nearGridNodeCopy</i>
   */
  public GridNodeParameters[] hypercube(GridNodeParameters nearGridNodeCopy, int[][] coeff) throws OutOfGridException {
    int nParams = t.getEnumConstants().length;
    int nElems = (int) Math.pow(2, nParams);
    // failed is reset on every call and read through isFailed().
    failed = false;
    if(coeff==null){
      // A caller-supplied coeff is filled in place, so the caller sees each corner's bit pattern.
      coeff = new int[nElems][nParams];
    }
    GridNodeParameters[] hyperCubeNodes = new GridNodeParameters[nElems];
    LinkedHashMap<T, Integer> v = new LinkedHashMap<>();
    // Bit j of i picks, for parameter j, the origin value (0) or the next grid value (1). With 2
    // parameters, corner 3 is next along both, and corner 2 is next along parameter 1 only.
    for (int i = 0; i < nElems; i++) {
      try {
        StellarParametersSet hyperCubeParameters = new StellarParametersSet<>(t);
        int val = i;
        for (int j = 0; j < nParams; j++) {
          double currentParamNodeCube = nearGridNodeCopy.getParamsAsArray()[j];
          if (val % 2 == 1) {
            coeff[i][j] = 1;
            T type = t.getEnumConstants()[j];
            // The next node is looked up once per parameter and reused across corners.
            if (!v.containsKey(type)) {
              int nextNode = getNextNode(type, nearGridNodeCopy);
              if (nextNode == -1) {
                throw new MatisseException("can not find next point : " + type + " for " + nearGridNodeCopy);
              }
              v.put(type, nextNode);
            }
            currentParamNodeCube = this.get(v.get(type)).getParamNode().get(type);
          }
          val /= 2;
          hyperCubeParameters.put(t.getEnumConstants()[j], new StellarParameter(currentParamNodeCube, 0));
        }
        GridNodeParameters hyperCubeNode = new GridNodeParameters<>(hyperCubeParameters);
        hyperCubeNodes[i] = hyperCubeNode;
        int indexHyperCubeNode = where(hyperCubeNode);
        // Every corner must exist as a grid node; a missing one marks the build failed.
        if (indexHyperCubeNode == -1) {
          failed = true;
          throw new OutOfGridException("can not build hypercube");
        }
      } catch (MatisseException e) {
        failed = true;
        throw new OutOfGridException(e.getMessage());
      }
    }
    return hyperCubeNodes;
  }

  public boolean isFailed() {
    return failed;
  }


  /**
   * Linear interpolation on parameters node <i>g</i> for the first synthetic spectrum at the corresponding parameters node <i>g</i>
   *
   * @param g the parameters node for which we want interpolate
   * @return interpolated spectrum at the parameters node <i>g</i>
   */
  protected double[] linear(GridNodeParameters g, GridNodeParameters nearGridNodeCopy) throws OutOfGridException, ExtractorException {
    int nParams = nearGridNodeCopy.getParamsAsArray().length;
    int nPixels = this.gridSpectra.get(0).size();
    int nElems = (int) Math.pow(2, nParams);
    double[][] hyperCubeSpectra = new double[nElems][nPixels];
    int[][] coeff = new int[nElems][nParams];
    GridNodeParameters[] hyperCubeNodes = hypercube(nearGridNodeCopy, coeff);
    double[] x = new double[nParams];
    for (int i = 0; i < hyperCubeNodes.length; i++) {
      int indexHyperCubeNode = where(hyperCubeNodes[i]);
      try {
        hyperCubeSpectra[i] = gridSpectra.get(indexHyperCubeNode).getFlux();
      } catch (ArrayIndexOutOfBoundsException ex) {
        throw new OutOfGridException("point not in the grid", ex);
      }
    }
    double[] interpolated = new double[nPixels];
    for (int i = 0; i < nParams; i++) {
      double val = Math.round(nearGridNodeCopy.getParamsAsArray()[i] * 1e12) / 1e12;
      double spectrumParamValue = Math.round(g.getParamsAsArray()[i] * 1e12) / 1e12;
      // Corner 2^i differs from the origin only along parameter i, so it holds the upper value on
      // that axis.
      double hyperCubeVal = hyperCubeNodes[(int) Math.pow(2, i)].getParamsAsArray()[i];
      if (Math.abs(hyperCubeVal - spectrumParamValue) > stepLimit[i]) {
        throw new OutOfGridException(" interpolation out of limits ");
      }
      // x[i] is g's fractional position between the origin and the upper value. For example,
      // origin 4.0, upper 4.5 and g 4.125 give 0.25. An axis of zero width gives 0.
      x[i] = (hyperCubeNodes[(int) Math.pow(2, i)].getParamsAsArray()[i] == val) ? 0 : (spectrumParamValue - val) / (hyperCubeNodes[(int) Math.pow(2, i)].getParamsAsArray()[i] - val);
    }
    for (int i = 0; i < coeff.length; i++) {
      double c = 1.d;
      for (int j = 0; j < coeff[i].length; j++) {
        // The factor is 1-x when the corner bit is 0 and x when it is 1, so x=0.25 gives weights
        // 0.75 and 0.25. The weights over all corners sum to 1.
        c *= 1 - x[j] + coeff[i][j] * (2 * x[j] - 1);
      }
      for (int specElem = 0; specElem < interpolated.length; specElem++) {
        interpolated[specElem] += hyperCubeSpectra[i][specElem] * c;
      }
    }
    return interpolated;
  }


  public abstract int getNextNode(T type, GridNodeParameters<T> nearGridNode);

  public abstract int getPreviousNode(T type, GridNodeParameters<T> nearGridNode);


  /**
   * Assign a synthetic spectra grid to this parameters grid
   *
   * @param gridSpectra Synthetic spectra grid
   */
  public void setGridSpectra(Vector<ArraySpectrum> gridSpectra) {
    this.gridSpectra = gridSpectra;
  }

  /**
   * returns the synthetic spectra grid
   *
   * @return The synthetic spectra grid
   */
  public Vector<ArraySpectrum> getGridSpectra() {
    return gridSpectra;
  }

  /**
   * Return the parameters as 2 dimensional double array
   *
   * @return parameter as 2D array
   */
  public double[][] getParametersAsArray() {
    int nParams = t.getEnumConstants().length;
    double[][] p = new double[this.size()][nParams];
    for (int i = 0; i < this.size(); i++) {
      int j = 0;
      for (T type : t.getEnumConstants()) {
        // Rows follow keys 0..size()-1, not map insertion order.
        p[i][j++] = getParameters(i).get(type).getTheta();
      }
    }
    return p;
  }

  /**
   * Returns the grid parameters list : List of possible values for each parameter
   *
   * @return Parameters list
   */
  public LinkedHashMap<T, double[]> getParametersList() {
    return this.parameters;
  }

  /**
   * Initialize grid parameters
   */
  public void init() {
    // Call this after any change to the nodes. It resets stepLimit to NaN, so custom limits must
    // be set after it.
    int nParams = this.t.getEnumConstants().length;
    maxValues = new double[nParams];
    minValues = new double[nParams];
    int[] step = new int[nParams];
    boolean[] flag = new boolean[nParams];
    stepLimit = new double[nParams];
    Arrays.fill(stepLimit, Double.NaN);
    Arrays.fill(step, 1);
    Arrays.fill(flag, true);
    for (int i = 0; i <nParams ; i++) {
      // Starting at MAX_VALUE and -MAX_VALUE lets the first node set each minimum and maximum.
      minValues[i] = Double.MAX_VALUE;
      maxValues[i] = -Double.MAX_VALUE;
    }
    Iterator<Map.Entry<Integer, GridNodeParameters<T>>> it = this.entrySet().iterator();
    GridNodeParameters<T> start = null;
    boolean first = true;
    double value;
    double v;
    while (it.hasNext()) {
      Map.Entry<Integer, GridNodeParameters<T>> entry = it.next();
      if (first) {
        start = entry.getValue();
        first = false;
      }
      LinkedHashMap<T, Double> map = entry.getValue().getParamNode();
      int index = 0;
      for (T type : t.getEnumConstants()) {
        value = map.get(type);
        v = start.getParamNode().get(type);
        // step counts the leading nodes that share the first node's value. The first node is
        // counted against itself, so a run of 3 gives 4. The flag stops counting at the first
        // change.
        if (value == v && flag[index]) {
          step[index] = step[index] + 1;
        } else {
          flag[index] = false;
        }
        if (value > maxValues[index]) {
          maxValues[index] = value;
        }
        if (value < minValues[index]) {
          minValues[index] = value;
        }
        index++;
      }
    }
    double[] stepDouble = new double[step.length];
    for (int i = 0; i < stepDouble.length; i++) {
      stepDouble[i] = step[i]*1.d;
    }
    QuickSort sorted = new QuickSort(stepDouble);
    // order is the argsort of those run lengths, one entry per parameter.
    order = sorted.argSort();
    initParameters();
    delta = new double[step.length];
    int i = 0;
    for (T type : t.getEnumConstants()) {
      // delta is the spacing between the two smallest distinct values. A parameter with a single
      // value has no spacing and takes 1, which adds the same term to every node's distance.
      delta[i] = 1.;
      if(parameters.get(type).length>1){
        delta[i] = parameters.get(type)[1] - parameters.get(type)[0];
      }
      i++;
    }
    this.isInit = true;
  }

  private void initParameters() {
    double[][] allElems;
    allElems = getParametersAsArray();
    parameters = new LinkedHashMap<>();
    int index = 0;
    for (T type : this.t.getEnumConstants()) {
      Vector<Double> vecValues = new Vector<>();
      Vector<Double> reference = new Vector<>();
      for (double[] allElem : allElems) {
        double current = allElem[index];
        // Each distinct value is kept once, and the list is sorted below. findValue, nearestIndex
        // and delta all rely on ascending order.
        if (!reference.contains(current)) {
          vecValues.addElement(current);
          reference.addElement(current);
        }
      }
      index++;
      double[] values = new double[vecValues.size()];
      for (int i = 0; i < values.length; i++) {
        values[i] = vecValues.get(i);
      }
      Arrays.sort(values);
      parameters.put(type, values);
    }
  }

  /**
   * Returns the max grid parameters value
   *
   * @return The max grid parameters value
   */
  public double[] getMaxValues() {
    return maxValues;
  }

  /**
   * Returns the min grid parameters value
   *
   * @return The min grid parameters value
   */
  public double[] getMinValues() {
    return minValues;
  }
}
