/*
 * An empty abstract base class with no members and no behavior.
 */
package com.synoza.appdialog;

public abstract class AbstractAppdialogBase {
}
