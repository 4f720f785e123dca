/*
 * Supplies NormalizationMethod settings fixed at construction: continuum-fit order, iteration
 * count and debug flag. Each getter returns its constructor argument unchanged, and no method here
 * changes any field.
 */
package gaia.matisse.struct;

public class NormGuillaume implements NormalizationMethod {

    private final int orderContinuumFit;
    private final int iterations;
    private boolean debugMode;

    public NormGuillaume(int orderContinuumFit, int iterations, boolean debugMode) {
        this.orderContinuumFit = orderContinuumFit;
        this.iterations = iterations;
        this.debugMode = debugMode;
    }

    @Override
    public int getIterations() {
        return iterations;
    }

    @Override
    public int getOrderContinuumFit() {
        return orderContinuumFit;
    }

    @Override
    public boolean getDebugMode() {
        return debugMode;
    }

}
