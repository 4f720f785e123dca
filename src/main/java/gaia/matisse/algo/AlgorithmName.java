package gaia.matisse.algo;

/**
 * Name of available algorithm for estimation of Atmospheric parameters.
 */
public enum AlgorithmName {
    /**
     * Degas algorithm.
     */
    DEGAS("Degas"),
    /**
     * Gauguin Algorithm.
     */
    GAUGUIN("Gauguin"),
    /**
     * Matisse Algorithm.
     */
    MATISSE("Matisse"),
    /**
     * MatisseGauguin.
     */
    MATISSE_GAUGUIN("MatisseGauguin"),
    /**
     * Photometry properties.
     */
    PHOTOMETRY("Photometry"),
    /**
     * Auto.
     */
    AUTO("Auto");

    /**
     * Label of the algorithm.
     */
    private final String label;

    /**
     * @param label label of the algorithm.
     */
    AlgorithmName(String label) {
        this.label = label;
    }

    /**
     * @return label of the algorithm.
     */
    public String getLabel() {
        // The label differs from the constant name, e.g. MATISSE_GAUGUIN gives "MatisseGauguin".
        return label;
    }
}
