/*
 * A single callback method, so a lambda can implement it.
 */
package app.listeners;

/**
 * Told when the remote config has been applied, or when waiting for it timed out.
 */
public interface ConfigListener {
    void onConfigReceived(long elapsedMillis);
}
