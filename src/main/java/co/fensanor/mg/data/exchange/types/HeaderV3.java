/*
 * Holds the version string given to its constructor, with no checks.
 */
package co.fensanor.mg.data.exchange.types;

public class HeaderV3 {
	public String version;
	
	public HeaderV3( String vers ) {
		version = vers;
	}
}
