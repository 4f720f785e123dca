/*
 * Pairs a FinalAps with an ArraySpectrum so that one call can return both; both references are
 * kept as passed.
 */
package gaia.matisse.struct;

public class NormalizeResult {

    private final FinalAps parameters;
    private final ArraySpectrum spectrum;

    public NormalizeResult(FinalAps parameters, ArraySpectrum spectrum) {
        this.parameters = parameters;
        this.spectrum = spectrum;
    }

    public FinalAps getParameters() {
        return parameters;
    }

    public ArraySpectrum getSpectrum() {
        return spectrum;
    }

}
