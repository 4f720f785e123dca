/*
 * Maps an integer key to a table of MathUtils.STATISTICS values and adds no members.
 */
package gaia.matisse.struct;

import gaia.matisse.util.MathUtils;

import java.util.HashMap;

public class Statistics extends HashMap<Integer, HashMap<MathUtils.STATISTICS, Double>> {


}
