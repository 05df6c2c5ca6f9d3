/*
 * Declares an abstract subclass of CipherEngine that adds no members of its own.
 */
package DradaTix;

public abstract class AbstractSnowflakeBase extends CipherEngine {}
