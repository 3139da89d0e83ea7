/*
 * Checked exception with no message or fields, so its type alone signals the condition.
 */
package com.dorvifen.network;

public class BuyPrintedCopyException extends Exception {
	private static final long serialVersionUID = 8913126512116733822L;
}
