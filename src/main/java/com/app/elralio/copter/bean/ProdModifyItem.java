/*
 * Nine static String slots, all starting null, hold one set of values shared across the whole
 * process; whichever code writes a slot last decides what every reader sees.
 */
package com.app.elralio.copter.bean;

public class ProdModifyItem {

    public static String modifyNO=null;
    public static String modifyModelID=null;
    public static String modifyModel=null;
    public static String modifyCashId=null;
    public static String modifyCash=null;
    public static String modifyAmount=null;
    public static String modifyTotle=null;
    public static String modifyName=null;
    public static String modifyPhone=null;
}
