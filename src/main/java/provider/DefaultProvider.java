/*
 * Implements Provider and declares no members of its own.
 */
package provider;

public class DefaultProvider implements Provider {
}
