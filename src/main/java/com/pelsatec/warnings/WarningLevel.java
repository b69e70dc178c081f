/*
 * Orders the four severity levels, with LEVEL_0 the most severe. isHigherThan means more severe,
 * and increase and decrease step between LEVEL_1 and LEVEL_3 without ever reaching or leaving
 * LEVEL_0. match picks one of several values by level, so callers can map a level to a label or
 * other result.
 */
package com.pelsatec.warnings;

import com.pelsatec.PelsaTecException;

public enum WarningLevel {
    LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3;     // fatal, high, medium, low

    /**
     * No level is higher than itself, and LEVEL_3 is higher than none.
     */
    public boolean isHigherThan(WarningLevel level) {
        switch (this) {
            case LEVEL_0:
                return level != LEVEL_0;
            case LEVEL_1:
                return level == LEVEL_2 || level == LEVEL_3;
            case LEVEL_2:
                return level == LEVEL_3;
            default:
                return false;
        }
    }

    public boolean isLowerThan(WarningLevel level) {
        return level.isHigherThan(this);
    }

    /**
     * Steps toward lower severity; LEVEL_0 and LEVEL_3 stay unchanged.
     */
    public WarningLevel decrease() {
        switch (this) {
            case LEVEL_1:
                return LEVEL_2;
            case LEVEL_2:
                return LEVEL_3;
            default:
                return this;
        }
    }

    /**
     * Steps toward higher severity but stops at LEVEL_1, so no warning becomes fatal this way.
     */
    public WarningLevel increase() {
        switch (this) {
            case LEVEL_2:
                return LEVEL_1;
            case LEVEL_3:
                return LEVEL_2;
            default:
                return this;
        }
    }

    /**
     * LEVEL_0 and LEVEL_1 share the first value.
     */
    public <T> T match(T firstOrFatal, T second, T third) {
        return match(firstOrFatal, firstOrFatal, second, third);
    }

    public <T> T match(T fatal, T first, T second, T third) {
        switch (this) {
            case LEVEL_0:
                return fatal;
            case LEVEL_1:
                return first;
            case LEVEL_2:
                return second;
            case LEVEL_3:
                return third;
            // All four constants are covered above; the default satisfies Java's need for a result
            // on every path.
            default:
                throw new PelsaTecException("Invalid WarningLevel");
        }
    }
}
