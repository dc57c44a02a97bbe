package com.dorvotra.app;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Waits for work that the app hands to a thread of its own. */
final class Wait {
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }
}
