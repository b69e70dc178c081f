/*
 * Base for configuration objects that persist themselves to a fixed location.
 */
package com.pelsatec;

public abstract class AbstractConfig {
    public abstract void saveToStandardPath();
}
