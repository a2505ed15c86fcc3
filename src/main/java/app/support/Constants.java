/*
 * Empty constant holder; the private constructor blocks instantiation.
 */
package app.support;

public final class Constants {
    private Constants() {
    }
}
