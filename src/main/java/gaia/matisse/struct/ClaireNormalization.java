/*
 * Holds the settings of a normalization run: iteration count, continuum and residual fit orders, a
 * sigma-clipping factor and a debug switch, read through getters. The shorter constructors chain
 * to the full one, so new ClaireNormalization(d) gives continuum order 5, 5 iterations, residual
 * order 4 and factor 0.25.
 */
package gaia.matisse.struct;

/**
 * Set of parameters for the standard normalization method.
 * 
 *
 */
public class ClaireNormalization implements NormalizationMethod{
	
	private final int iterations, orderContinuumFit, orderResiduFit;
	private final double sigmaClippingFactor;
	private boolean debugMode;
	
	public ClaireNormalization(boolean debugMode) {
		this(5, 5, debugMode);
	}

	/**
	 * The argument order here is continuum order first, then iterations, which differs from the
	 * field declaration.
	 */
	public ClaireNormalization(int orderContinuumFit, int iterations, boolean debugMode) {
		this(orderContinuumFit, iterations, 4, 0.25, debugMode);
	}
	
	public ClaireNormalization(int orderContinuumFit, int iterations, int orderResiduFit, 
	    double sigmaClippingFactor, boolean debugMode) {
	  super();
	  this.iterations = iterations;
	  this.orderContinuumFit = orderContinuumFit;
	  this.orderResiduFit = orderResiduFit;
	  this.sigmaClippingFactor = sigmaClippingFactor;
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
	
  public int getOrderResiduFit() {
    return orderResiduFit;
  }

  public double getSigmaClippingFactor() {
    return sigmaClippingFactor;
  }

  @Override
  public boolean getDebugMode() {
    return debugMode;
  }

	

}
