package gaia.matisse.struct;

/**
 * ThetaType is an enum with the data about the types of stellar parameters which are
 * determined by Matisse.
 *
 */
public enum ThetaType {

    /**
     * Declaration order fixes values() order, which sets the column order in
     * GlobalResultsSet.toString.
     */
    TEFF("Teff"),
    LOGG("logG"),
    META("[Fe/H]"),
    ALFA("[Alpha/Fe]");

    private final String label;

    ThetaType(String label) {
        this.label = label;
    }

    /**
     * Returns the label of this element.
     *
     * @return the label of this element.
     */
    public String getLabel() {
        return this.label;
    }

}
