package gaia.matisse.exception;

/**
 *
 * Exception signalling that emcee is used to estimate errors
 * without initial guesses being set.
 *
 */
public class EmceeNoInitGuessException extends Exception
{

}
