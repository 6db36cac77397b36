/*
 * Carries six short values, three named acc and three named mag for the x, y and z axes; the
 * constructor fills all six in argument order and the fields stay public and writable.
 */
package com.app.elralio.copter.bean;

public class CompassBean {
    public short xacc;
    public short yacc;
    public short zacc;

    public short xmag;
    public short ymag;
    public short zmag;

    public CompassBean(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag) {
        this.xacc = xacc;
        this.yacc = yacc;
        this.zacc = zacc;
        this.xmag = xmag;
        this.ymag = ymag;
        this.zmag = zmag;
    }
}
