/*
 * Checks Box, an optional-like holder, and Lazy, a value computed on first use and then kept.
 */
package com.pelsatec;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BoxAndLazyTest {
    @Test
    void box() {
        // ofNullable(null), a failed safeCast or filter, and a flatMap returning null all give an
        // empty Box; get on an empty Box throws NoSuchElementException.
        assertTrue(Box.ofNullable(null).isEmpty());
        assertEquals(Integer.valueOf(3), Box.of("abc").map(String::length).get());
        assertTrue(Box.<Object>of("abc").safeCast(Integer.class).isEmpty());
        assertTrue(Box.of("abc").filter(s -> s.isEmpty()).isEmpty());
        assertTrue(Box.of("abc").flatMap(s -> null).isEmpty());
        assertEquals("other", Box.<String>empty().getOrDefault("other"));
        assertEquals(Optional.of("abc"), Box.fromOptional(Optional.of("abc")).toOptional());
        assertThrows(NoSuchElementException.class, () -> Box.empty().get());
    }

    @Test
    void lazy() {
        AtomicInteger calls = new AtomicInteger();
        // map does not call the supplier. Getting the mapped value runs it once, giving 1 * 2 = 2.
        // The later lazy.get returns the kept 1, and the call count stays at 1.
        Lazy<Integer> lazy = Lazy.of(calls::incrementAndGet);
        Lazy<Integer> doubled = lazy.map(i -> i * 2);
        assertEquals(0, calls.get());
        assertEquals(Integer.valueOf(2), doubled.get());
        assertEquals(Integer.valueOf(1), lazy.get());
        assertEquals(1, calls.get());
    }
}
