/*
 * Two genders whose toString gives the capitalized words Male and Female.
 */
package com.dorvifen.options.registration;

enum Gender {
	MALE, FEMALE;

	@Override
	public String toString() {
		return (this == MALE) ? "Male" : "Female";
	}
}
