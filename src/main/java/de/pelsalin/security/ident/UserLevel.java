/*
 * Access levels a Speaker can hold; NORMAL is the default.
 */
package de.pelsalin.security.ident;

public enum UserLevel {
	NORMAL,
	ADMIN,
	DEVELOPER
}
