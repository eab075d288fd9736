/*
 * Holds one shared constant flag, DISABLED, fixed to false.
 */
package news.feed;

public abstract class Flags {
    public static final Boolean DISABLED = false;
}
