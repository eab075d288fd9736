/*
 * Subclasses choose which Random instance is returned; callers depend only on this type.
 */
package app.randombase;

import java.util.Random;

/**
 * Gives the random generator to use.
 */
public abstract class RandomProvider {
    public abstract Random getRandom();
}
