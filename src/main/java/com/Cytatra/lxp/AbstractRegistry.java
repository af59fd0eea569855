/*
 * Declares an empty abstract base class with no members.
 */
package com.Cytatra.lxp;

public abstract class AbstractRegistry
{
}
