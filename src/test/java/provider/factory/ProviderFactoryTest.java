package provider.factory;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import provider.DefaultProvider;

public class ProviderFactoryTest {
    @Test
    public void createsNewDefaultProviderEachCall() {
        ProviderFactory factory = new ProviderFactory();
        assertTrue(factory.createProvider() instanceof DefaultProvider);
        assertNotSame(factory.createProvider(), factory.createProvider());
    }
}
