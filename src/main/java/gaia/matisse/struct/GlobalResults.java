/*
 * Bundles the atmospheric-parameter result, the individual-abundance result and the Dib
 * parameters, all fixed at construction.
 */
package gaia.matisse.struct;

public class GlobalResults {

	private final FinalAps atmosphericalParameters, individualAbundances;
	private final DibParameters dibParameters;
	
	public GlobalResults(FinalAps atmosphericalParameters,
			FinalAps individualAbundances, DibParameters dibParameters) {
		super();
		this.atmosphericalParameters = atmosphericalParameters;
		this.individualAbundances = individualAbundances;
		this.dibParameters = dibParameters;
	}

	public FinalAps getAtmosphericalParameters() {
		return atmosphericalParameters;
	}

	public FinalAps getIndividualAbundances() {
		return individualAbundances;
	}
	
	public DibParameters getDibParameters(){
		return dibParameters;
	}
	
	public String toString(){
		// Joins the two FinalAps texts with a space. The Dib parameters are left out, and a null
		// abundance result makes this throw.
		return atmosphericalParameters.toString()+" "+individualAbundances.toString();
	}
	
}
