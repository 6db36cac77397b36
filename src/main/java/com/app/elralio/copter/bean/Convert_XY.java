/*
 * Mutable pair of int fields X and Y, both 0 until assigned.
 */
package com.app.elralio.copter.bean;

public class Convert_XY {
    public int X ;
    public int Y ;
}
