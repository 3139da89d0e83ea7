/*
 * Checked exception that login throws when the server's answer is not a number.
 */
package com.dorvifen.service;

public class LoginFailedException extends Exception {
	private static final long serialVersionUID = 6327870554131567131L;
}
