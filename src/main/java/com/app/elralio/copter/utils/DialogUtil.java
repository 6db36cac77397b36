/*
 * Empty placeholder class with no members; nothing in it runs.
 */
package com.app.elralio.copter.utils;

public class DialogUtil {
}
