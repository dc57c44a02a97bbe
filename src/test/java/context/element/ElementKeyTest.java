package context.element;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import function.SafeCaster;

import org.junit.Test;

public class ElementKeyTest {
    private static final ElementRegistry.Key BASE = new ElementRegistry.Key() {};
    private static final SafeCaster SAME = value -> value;

    private static ElementKey derive(ElementRegistry.Key base, SafeCaster caster) {
        return new ElementKey(base, caster) {};
    }

    private static ContextElement element(ElementRegistry.Key key) {
        return new ContextElement(key) {
            @Override
            public ElementRegistry.Element get(ElementRegistry.Key k) {
                return null;
            }
        };
    }

    @Test
    public void derivedKeyMatchesItselfAndItsBaseOnly() {
        ElementKey key = derive(BASE, SAME);
        assertTrue(key.isKey(key));
        assertTrue(key.isKey(BASE));
        assertFalse(key.isKey(derive(BASE, SAME)));
        assertTrue(derive(key, SAME).isKey(BASE));
        assertSame(key, element(key).getKey());
    }

    @Test
    public void castElementReturnsWhatTheCasterYields() {
        ContextElement other = element(BASE);
        assertSame(other, derive(BASE, value -> other).castElement(element(BASE)));
        assertThrows(ClassCastException.class, () -> derive(BASE, value -> "no element").castElement(other));
    }

    @Test
    public void nullsAreRefusedByName() {
        assertTrue(assertThrows(NullPointerException.class, () -> derive(null, SAME)).getMessage().contains("baseKey"));
        assertTrue(assertThrows(NullPointerException.class, () -> derive(BASE, null)).getMessage().contains("safeCast"));
        assertTrue(assertThrows(NullPointerException.class, () -> derive(BASE, SAME).isKey(null)).getMessage().endsWith("key"));
        assertTrue(assertThrows(NullPointerException.class, () -> element(null)).getMessage().endsWith("key"));
    }
}
