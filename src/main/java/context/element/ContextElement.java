/*
 * Base element that stores its non-null key and returns it from getKey, as ElementRegistry.Element
 * requires.
 */
package context.element;

import checks.NullChecks;

public abstract class ContextElement implements ElementRegistry.Element {
   private final ElementRegistry.Key key;

   public ContextElement(ElementRegistry.Key key) {
      NullChecks.checkNotNullParameter(key, "key");
      this.key = key;
   }

   @Override
   public ElementRegistry.Key getKey() {
	  return this.key;
   }
}
