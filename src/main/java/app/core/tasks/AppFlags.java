/*
 * Holds a process-wide static flag for the site's hash handling.
 */
package app.core.tasks;

public final class AppFlags {
    /**
     * When set, hash changes update Site without starting a refresh or a new registration.
     */
    public static boolean skipRefresh = false;

    private AppFlags() {}
}
