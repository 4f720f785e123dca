/*
 * Enum with a single constant, X, and no fields or methods.
 */
package gaia.matisse.struct;

public enum GridElement {

    X;
    
}
