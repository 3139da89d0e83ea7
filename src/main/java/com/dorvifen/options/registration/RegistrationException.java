/*
 * A checked exception carrying the server's registration reply, kept both as its message and as
 * the result of getAnswer.
 */
package com.dorvifen.options.registration;

class RegistrationException extends Exception {

	private static final long serialVersionUID = -8527208845919309888L;
	
	
	RegistrationException(String answer) {
		super(answer);
		this.answer = answer;
	}
	final String getAnswer() {
		return answer;
	}
	private String answer;
}
