/*
 * Stand-in for an obfuscated helper of the host platform that only the secure bridge paths call.
 * Those paths are not available here; this does nothing, and its callers end in the
 * NullPointerException they throw.
 */
package android.support.v4.media.session;

public class b_2 {
    public static void a(Object capability) {
    }
}
