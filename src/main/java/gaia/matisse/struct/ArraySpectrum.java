package gaia.matisse.struct;

import gaia.matisse.exception.OutOfWavelengthDomainException;

/**
 * Flux samples on a regular wavelength grid, where sample i sits at lambdaMin + i*lambdaStep.
 * Arrays are stored and returned by reference; only copy() gives independent arrays.
 */
public class ArraySpectrum {

	private double[] flux, fluxError;
	private double lambdaMin, lambdaStep;
	private int id;
	private double snr;
	
	private boolean fixed;

	public ArraySpectrum(int id, double[] flux){
		this.id = id;
		this.flux = flux;
		snr = Double.NaN;
		// The pair lambdaMin 0 and lambdaStep 1 means no wavelength grid is defined. Both
		// wavelength lookups throw when they see exactly this pair. snr stays NaN until it is set.
		lambdaMin = 0.;
		lambdaStep = 1.;
		fixed = false;
	}
	
	public ArraySpectrum(int id, double[] flux, double[] fluxError){
		this(id, flux);
		this.fluxError = fluxError;
		fixed = false;
	}
	
	public ArraySpectrum(int id, double[] flux, double lambdaMin, double lambdaStep){
		this(id, flux);
		this.lambdaMin = lambdaMin;
		this.lambdaStep = lambdaStep;
	}

	public ArraySpectrum(int id, double[] flux, double[] fluxError, double lambdaMin, double lambdaStep){
		this(id, flux, lambdaMin, lambdaStep);
		this.fluxError = fluxError;
	}

	public ArraySpectrum copy() {
		double[] fluxCopy, fluxCopyError;
		
		if(flux != null) {
			fluxCopy = new double[flux.length];
			System.arraycopy(flux, 0, fluxCopy, 0, flux.length);
		}else {
			fluxCopy = null;
		}
		
		if(fluxError != null) {
			fluxCopyError = new double[fluxError.length];
			System.arraycopy(fluxError, 0, fluxCopyError, 0, fluxError.length);
		}else {
			fluxCopyError = null;
		}
		
		ArraySpectrum copy = new ArraySpectrum(id, fluxCopy, fluxCopyError, lambdaMin, lambdaStep);
		// The fixed flag is carried over, so an SNR given by the SNR file stays fixed in the copy.
		copy.setSNR(snr);
		copy.setFixedSNR(fixed);
		return copy;
	}

	public void setFlux(double[] flux) {
		this.flux = flux;
	}

	public void setFixedSNR(boolean fixed){
		this.fixed = fixed;
	}

	public boolean isFixed(){
		return fixed;
	}	

	public void setSNR(double snr){
		this.snr = snr;
	}	

	public int getId() {
		return id;
	}

	public double[] getFlux(){
		return flux;
	}

	/**
	 * Returns the flux at the first wavelength not lower than lambda1.
	 * 
	 * @param lambda1 the requested wavelength
	 * @return the flux value
	 */
	public double getFlux(double lambda1) throws OutOfWavelengthDomainException{
		if(lambdaMin == 0 && lambdaStep == 1){
			throw new OutOfWavelengthDomainException("lambdaMin=0 and lambdaMax=0 in input spectrum. no wavelength domain can be defined in spectrum file");
		}
		int index1 = -1;
		double val;
		// Finds the first sample at or above lambda1. It throws when lambda1 lies beyond the last
		// sample.
		for(int i=0 ; i<flux.length ; i++) {
			val = lambdaMin + i*lambdaStep;
			// Rounds to 12 decimals so accumulated float error does not shift the index. With
			// lambdaMin 0 and step 0.1, i=3 gives 0.30000000000000004, which rounds to 0.3, so a
			// request for 0.3 returns index 3 rather than 4.
			val = Math.round(val*1000000000000.)/1000000000000.;
			if(val >= lambda1) {
				index1 = i;
				break;
			}
		}
		if(index1==-1) throw new OutOfWavelengthDomainException("no wavelength domain defined in spectrum file");
		return flux[index1];
	}

	/**
	 * Returns the fluxes within the wavelength range [lambda1, lambda2].
	 * 
	 * @param lambda1 the lower wavelength
	 * @param lambda2 the upper wavelength
	 * @return the flux values
	 */
	public double[] getFlux(double lambda1, double lambda2) throws OutOfWavelengthDomainException{
		double lambdaMax;
		//standard precision
		lambdaMin = ((double)Math.round(lambdaMin*100000000))/100000000;
		lambdaStep = ((double)Math.round(lambdaStep*100000000))/100000000;
		lambda1 = ((double)Math.round(lambda1*100000000))/100000000;
		lambda2 = ((double)Math.round(lambda2*100000000))/100000000;
		if(lambdaMin == 0 && lambdaStep == 1){
			throw new OutOfWavelengthDomainException("lambdaMin=0 ; lambdaMax=1 by default; no wavelength domain defined in spectrum file");
		}
		//recomputes lambdaMax
		lambdaMax = lambdaMin + (flux.length-1)*lambdaStep;
		lambdaMax = ((double)Math.round(lambdaMax*100000000))/100000000;

		// It throws only when both ends lie outside on the same side. A range that partly overlaps
		// the grid is clipped to it.
		if( (lambda1 < lambdaMin) && (lambda2 < lambdaMin)) throw new OutOfWavelengthDomainException("expected wavelength domain is out of range [ "+lambda1+" , "+lambda2+" ] is lower than lambdaMin = "+lambdaMin);
		if( (lambda1 > lambdaMax) && (lambda2 > lambdaMax)) throw new OutOfWavelengthDomainException("expected wavelength domain is out of range [ "+lambda1+" , "+lambda2+" ] is higher than lambdaMax = "+lambdaMax);

		int index1 = -1;
		int index2 = -1;
		for(int i=0 ; i<flux.length ; i++) {
			if(((double)Math.round((lambdaMin + i*lambdaStep)*100000000))/100000000 >= lambda1) {
				index1 = i;
				break;
			}
		}
		// index2 becomes the last sample not above lambda2.
		for(int i=index1 ; i<flux.length ; i++) {
			if(((double)Math.round((lambdaMin + i*lambdaStep)*100000000))/100000000 > lambda2) {
				index2 = i-1;
				break;
			}
		}
		//this condition is added in order to select the last index
		//for which lambdaMax <= lambda2: the range is clipped to the last sample
		//otherwise the second loop ends with index2 = -1;
		if( ((double)Math.round((lambdaMin + (flux.length-1)*lambdaStep)*100000000))/100000000 <= lambda2 ) index2 = flux.length-1;
		// This happens when no sample falls inside the range. For example, on a grid of 8470 and
		// 8470.25, the range [8470.1, 8470.2] gives index1 1 and index2 0.
		if(index2-index1 < 0) throw new OutOfWavelengthDomainException(" non common domain found");
		// Returns a new array holding both end samples.
		double[] f = new double[index2-index1+1];

		for(int i=0 ; i<f.length ; i++){
			f[i] = flux[index1+i];
		}
		return f;		
	}	

	public double[] getFluxError(){
		return fluxError;
	}	

	public int size(){
		return flux.length;
	}

	/**
	 * Mean squared difference taken index by index over this spectrum's length. The other spectrum
	 * must be on the same grid and at least as long. Flux errors are ignored.
	 */
	public double chi2(ArraySpectrum spectrum){
		double distance = 0.;
		double[] otherFlux = spectrum.getFlux();
		for(int i=0 ; i<flux.length ; i++){
			distance += Math.pow(Math.abs((flux[i]-otherFlux[i])), 2);
		}
		return distance/flux.length;
	}

	public double getSNR(){
		return snr;
	}

	public double getLambdaMin() {
		return lambdaMin;
	}

	public double getLambdaStep() {
		return lambdaStep;
	}
	
	public void setLambdaMin(double lambdaMin) {
		this.lambdaMin = lambdaMin;
	}

	public void setLambdaStep(double lambdaStep) {
		this.lambdaStep = lambdaStep;
	}
	
	public void setFluxError(double[] fluxError){
		this.fluxError = fluxError;
	}
	
}
