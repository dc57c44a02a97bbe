/*
 * createProvider returns a new DefaultProvider on every call.
 */
package provider.factory;

import provider.DefaultProvider;
import provider.Provider;

public class ProviderFactory {
   public Provider createProvider() {
      return new DefaultProvider();
   }
}
