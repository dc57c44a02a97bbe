/*
 * Lookup of elements by key; every element is itself a registry, and Key is a marker interface.
 */
package context.element;

public interface ElementRegistry {
	public interface Element extends ElementRegistry {
		public ElementRegistry.Key getKey();
	}

	public interface Key {
	}

	ElementRegistry.Element get(ElementRegistry.Key key);
}
