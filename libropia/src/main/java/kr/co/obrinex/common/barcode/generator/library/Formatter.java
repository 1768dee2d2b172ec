package kr.co.obrinex.common.barcode.generator.library;

/**
 * Classes implementing this interface can prepare a String for a better UI
 * experience
 */
interface Formatter {

	/**
	 * Returns the display form of input; each implementation decides how.
	 */
	String format(String input);
}
