/*
 * Holds one static helper that throws NullPointerException naming the parameter as soon as a
 * checked value is null.
 */
package checks;

public abstract class NullChecks {
   /**
    * Throws NullPointerException naming the parameter when value is null.
    */
   public static void checkNotNullParameter(Object value, String name) {
      if (value == null) {
         throw new NullPointerException("Parameter specified as non-null is null: " + name);
      }
   }
}
