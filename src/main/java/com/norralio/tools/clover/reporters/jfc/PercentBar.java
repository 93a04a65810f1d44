/*
 * Declares an empty class with no fields or methods.
 */
package com.norralio.tools.clover.reporters.jfc;

public class PercentBar {

}
