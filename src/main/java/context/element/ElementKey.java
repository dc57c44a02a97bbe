/*
 * Key tied to a base key and a SafeCaster: isKey matches either the key itself or its root base
 * key, and castElement passes elements through the caster.
 */
package context.element;

import checks.NullChecks;
import function.SafeCaster;

public abstract class ElementKey implements ElementRegistry.Key {
   private final ElementRegistry.Key baseKey;
   private final SafeCaster safeCast;

   public ElementKey(ElementRegistry.Key baseKey, SafeCaster safeCast) {
      NullChecks.checkNotNullParameter(baseKey, "baseKey");
      NullChecks.checkNotNullParameter(safeCast, "safeCast");
      this.safeCast = safeCast;
      // Una clave derivada apunta siempre a la clave base de la cadena.
      this.baseKey = baseKey instanceof ElementKey ? ((ElementKey)baseKey).baseKey : baseKey;
   }

   public final boolean isKey(ElementRegistry.Key key) {
      NullChecks.checkNotNullParameter(key, "key");
      // Identity comparison only; for example, with root A, B built on A and C built on B,
      // C.isKey(A) and C.isKey(C) are true while C.isKey(B) is false.
      return key == this || this.baseKey == key;
   }

   public final ElementRegistry.Element castElement(ElementRegistry.Element element) {
      NullChecks.checkNotNullParameter(element, "element");
      return (ElementRegistry.Element)this.safeCast.cast(element);
   }
}
