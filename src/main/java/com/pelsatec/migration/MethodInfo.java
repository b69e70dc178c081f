/*
 * Holds one method's flags, all inherited from Flags, with no state of its own.
 */
package com.pelsatec.migration;

public class MethodInfo extends Flags {
    static final long serialVersionUID = 42L;
}
