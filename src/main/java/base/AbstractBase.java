/*
 * Declares an empty abstract base class that has no members or behavior.
 */
package base;

public abstract class AbstractBase {
 
	}
