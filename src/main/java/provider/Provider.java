/*
 * Interface with no methods; DefaultProvider implements it.
 */
package provider;

public interface Provider {
}
