/*
 * Carries three float values named inbear, mRoll and mPitch, plus an optional
 * CopterSetting.ManualMode. The three-argument constructor leaves the mode null, so readers must
 * expect null from getManualMode. All fields stay changeable through setters.
 */
package com.app.elralio.copter.bean;

public class SensorBean {

    private float inbear;
    private float mRoll;
    private float mPitch;

    /**
     * Null unless given by the four-argument constructor or setManualMode.
     */
    private CopterSetting.ManualMode manualMode;

    public SensorBean(float inbear, float mRoll, float mPitch) {
        this.inbear = inbear;
        this.mRoll = mRoll;
        this.mPitch = mPitch;
    }

    public SensorBean(float inbear, float mRoll, float mPitch, CopterSetting.ManualMode manualMode) {
        this.inbear = inbear;
        this.mRoll = mRoll;
        this.mPitch = mPitch;
        this.manualMode = manualMode;
    }

    public float getInbear() {
        return inbear;
    }

    public void setInbear(float inbear) {
        this.inbear = inbear;
    }

    public float getmRoll() {
        return mRoll;
    }

    public void setmRoll(float mRoll) {
        this.mRoll = mRoll;
    }

    public float getmPitch() {
        return mPitch;
    }

    public void setmPitch(float mPitch) {
        this.mPitch = mPitch;
    }

    public CopterSetting.ManualMode getManualMode() {
        return manualMode;
    }

    public void setManualMode(CopterSetting.ManualMode manualMode) {
        this.manualMode = manualMode;
    }
}
