/*
 * Holds two flag constants, each equal to 1 | 2, that is 3.
 */
package net.melroro;

public abstract class ConnectionFlags {
   public final static int DEFAULT_FLAGS  = 1 | 2;
   public final static int SECONDARY_FLAGS= 1 | 2;
}
