/*
 * Holds five two-digit string constants in a class that cannot be instantiated.
 */
package ru.prirario.commons;

public final class ECI {
	public static final String ECI_05 = "05";
	public static final String ECI_02 = "02";
	public static final String ECI_06 = "06";
	public static final String ECI_01 = "01";
	public static final String ECI_07 = "07";

	private ECI() {}
}
