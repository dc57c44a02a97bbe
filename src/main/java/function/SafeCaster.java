/*
 * Single-method interface mapping one value to another, usable as a lambda.
 */
package function;

public interface SafeCaster {
   Object cast(Object value);
}
