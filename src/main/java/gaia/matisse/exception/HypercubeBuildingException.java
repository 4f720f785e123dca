/*
 * Empty class with no fields or methods; it extends Object directly.
 */
package gaia.matisse.exception;

public class HypercubeBuildingException
{
    
}
