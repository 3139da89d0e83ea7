/*
 * A checked exception with no state of its own beyond its serialization id.
 */
package com.dorvifen.options.registration;

class LoginFailedException extends Exception {

	private static final long serialVersionUID = 6327870554131567131L;

}
