package gaia.matisse.util;

import gaia.matisse.exception.OutOfWavelengthDomainException;
import gaia.matisse.struct.ArraySpectrum;
import gaia.matisse.struct.grid.GridParameters;

import java.util.Vector;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public class SpectrumUtil {


	/**
	 * this method checks if the spectra given for classification are consistent with
	 * grid spectra. The wavelength domains of input and nominal spectra are reduced
	 * to their common part, then input spectra are resampled on the nominal wavelength grid.
	 * @param in : spectra to be classified
	 * @param grid : nominal spectra
	 * @throws OutOfWavelengthDomainException: if input or nominal spectra have no defined wavelength domain
	 */
	public static void checkIn(Vector<ArraySpectrum> in,GridParameters grid ) throws OutOfWavelengthDomainException {     



		// The grid's own vector: the loops below replace its elements and the elements of in, so
		// both callers' vectors are changed in place.
		Vector<ArraySpectrum> nominal = grid.getGridSpectra() ; 
		// get min and max lambda in and nominal
		double lamMinIn = in.get(0).getLambdaMin();
		// Wavelength of the last sample is lambdaMin + (size-1)*step, e.g. 400 + (5-1)*10 = 440.
		// Only the first spectrum of each set is read, so all spectra of a set are taken to share
		// its domain.
		double lamMaxIn = lamMinIn+(in.get(0).size()-1)*in.get(0).getLambdaStep();
		double lamMinNom = nominal.get(0).getLambdaMin();
		double lamMaxNom = lamMinNom + ((nominal.get(0)).size()-1)* (nominal.get(0)).getLambdaStep();

		double nomStep = nominal.get(0).getLambdaStep() ;  
		double inStep = in.get(0).getLambdaStep() ; 

		// lambdaMin == 0 and lambdaStep == 1 means no wavelength domain was defined
		if( ( (lamMinIn == 0.) && (inStep==1.)) || ( (lamMinNom == 0) && (nomStep ==1.)) ){
			// If neither set has a domain, the input message is the one thrown.
			if ( (lamMinIn == 0) && (inStep == 1)){
				throw new OutOfWavelengthDomainException("nominal spectra fits file has a defined walelength domain hdu, but input spectra fits file has not it.\n" +
						"lamndaMin nom = " + lamMinNom + "\nlambdaStep nom = " + nomStep + "\n" +
						"Can not properly define a common wavelength domain for the whole spectra. " +
				"Please add a hdu table with lambdaMin and lambdaStep values in input spectra fits");
			}
			if ( (lamMinNom == 0) && (nomStep ==1) ){
				throw new OutOfWavelengthDomainException("input spectra fits file has a defined walelength domain hdu, but nominal spectra fits file has not it.\n" +
						"lamndaMin in = " + lamMinIn + "\nlambdaStep nom = " + inStep + "\n" +
						"Can not properly define a common wavelength domain for the whole spectra. " +
				"Please add a hdu table with lambdaMin and lambdaStep values in moninal spectra fits");
			}
		}
		else{
			// Input lies inside the nominal range, so only the nominal spectra are cut. A shared
			// bound falls in this branch or the next, so a set that ends first is still cut.
			if((lamMinIn >= lamMinNom) && (lamMaxIn <= lamMaxNom)){
				for (int i=0; i < nominal.size(); i++){
					// reduce the wavelength domain
					nominal.set(i, new ArraySpectrum(nominal.get(i).getId(),
							nominal.get(i).getFlux(lamMinIn,lamMaxIn),
							lamMinIn, nomStep));
				}
			}
			else if ((lamMinIn <= lamMinNom) &&  (lamMaxIn >= lamMaxNom)) {
				// Nominal lies inside the input range. Input keeps its own step here; resample
				// aligns it to the nominal grid afterwards.
				for (int i=0; i < in.size(); i++){
					// reduce the wavelength domain
					in.set(i, new ArraySpectrum( in.get(i).getId(),
							in.get(i).getFlux(lamMinNom,lamMaxNom),
							lamMinNom, inStep)); 
				}

			}
			else if ((lamMinIn < lamMinNom) &&  (lamMaxIn < lamMaxNom)) {
				// The overlap is [lamMinNom, lamMaxIn], so both sets are cut to it.
				for (int i=0; i < nominal.size(); i++){
					// reduce the wavelength domain
					nominal.set(i, new ArraySpectrum(nominal.get(i).getId(),
							nominal.get(i).getFlux(lamMinNom,lamMaxIn),
							lamMinNom, nomStep));
				}
				// reduce also the test spectra wavelength domain
				for (int i=0; i < in.size(); i++){
					// reduce the wavelength domain
					in.set(i, new ArraySpectrum( in.get(i).getId(),
							in.get(i).getFlux(lamMinNom,lamMaxIn),
							lamMinNom, inStep));
				}

			}
			else if ((lamMinIn > lamMinNom) &&  (lamMaxIn > lamMaxNom)) {
				// reduce the wavelength domain for nominal
				for (int i=0; i < nominal.size(); i++){
					// The overlap is [lamMinIn, lamMaxNom].
					nominal.set(i, new ArraySpectrum(nominal.get(i).getId(),
							nominal.get(i).getFlux(lamMinIn,lamMaxNom),
							lamMinIn, nomStep));	
				}
				// reduce the wave length domain for input spectra
				for (int i=0; i < in.size(); i++){
					in.set(i, new ArraySpectrum(in.get(i).getId(),
							in.get(i).getFlux(lamMinIn,lamMaxNom),
							lamMinIn, inStep));
				}
			}
		}
		// set resampled nominal
		grid.setGridSpectra(nominal);
		
		// resample input spectra
		for(int i = 0; i<in.size();i++){
			// Runs after the nominal spectra are reduced, so each input takes the reduced nominal
			// grid: its lambdaMin, step and length.
			in.set(i, resample(in.get(i), nominal));
		}
		
	}

	/**
	 * Method resample input spectra using nominal 
	 * new spectra will have the same wavelength domain
	 * properties as nominalSpectra(same starting wavelength min
	 * and same wavelengthstep).
	 * 
	 * @param input : ArraySpectrum to update
	 * @param nominalSpectra : Vector<ArraySpectrum> used to compute interpolation
	 * @return ArraySpectrum : interpolate / resample input
	 */
	private static ArraySpectrum resample(ArraySpectrum input, 
			Vector<ArraySpectrum> nominalSpectra){

		//define some variables
		SplineInterpolator interpolator = new SplineInterpolator();
		// wavelength grid of the input spectrum
		double[] wave = new double[input.size()];
		// Output length follows the first nominal spectrum, not the input.
		double[] interFlux = new double[nominalSpectra.get(0).getFlux().length];
		double[] interWave = new double[interFlux.length];
		for(int i=0; i< input.size() ; i++){
			wave[i] = input.getLambdaMin() + (i*input.getLambdaStep());
		}

		// SplineInterpolator needs strictly increasing abscissae and at least 3 points. The spline
		// only covers [wave[0], wave[last]].
		PolynomialSplineFunction function =interpolator.interpolate(wave, input.getFlux());
		
		// for each flux value, compute corresponding wavelength
		// and interpolate to get value
		for(int i=0; i<nominalSpectra.get(0).getFlux().length ; i++){
			interWave[i] = nominalSpectra.get(0).getLambdaMin() + (i*nominalSpectra.get(0).getLambdaStep());
			// value() throws OutOfRangeException for a nominal wavelength outside the input's
			// knots.
			interFlux[i] = function.value(interWave[i]);
		}
		
		// The flux error is splined on the same input wavelengths. It is omitted from the result
		// when absent.
		if(input.getFluxError() != null){
			// do the same to compute fluxError
			double[] interFluxError = new double[nominalSpectra.get(0).getFlux().length];
			// get a new polynomial function
			function =interpolator.interpolate(wave, input.getFluxError());
			for(int i=0; i<nominalSpectra.get(0).getFlux().length ; i++){
				interFluxError[i] = function.value( interWave[i]);
			}
			// create a new spectrum
			return(new ArraySpectrum(input.getId(),interFlux, interFluxError,
					nominalSpectra.get(0).getLambdaMin(), nominalSpectra.get(0).getLambdaStep()));
		}else{
			// create a new spectrum
			return(new ArraySpectrum(input.getId(),interFlux, 
					nominalSpectra.get(0).getLambdaMin(), nominalSpectra.get(0).getLambdaStep()));
		}
	}

}
