/*
 * Keeps one enum value for each of eight flight options, read and written through plain getters
 * and setters. A new instance has every field null; getDefault is the way to get one with all
 * eight filled in. Gson matches constants by name, so changing their order or adding one does not
 * change how existing values are stored. The setters do no checks and change only this object;
 * nothing is persisted until the caller stores the whole setting again.
 */
package com.app.elralio.copter.bean;

/**
 * The user's flight preferences. Stored with Gson as JSON under the preference key
 * "CopterSetting", so the enum constant names are part of the stored data.
 */
public class CopterSetting {

    public enum MapType {
        _2dMap, _3dMap, SatelliteMap
    }

    public enum Unit {
        Meter, Kilometer, Foot
    }

    public enum PilotLamp {
        allOn, allOff, headLed
    }

    public enum GimbalPitch {
        ScrollBar, Glasses
    }

    public enum GimbalType {
        Triaxial, Biaxial
    }

    public enum ManualMode {
        Indoor, Outdoor
    }

    public enum HorizonType {
        show, hide
    }

    public enum PointingMode {
        On, Off
    }

    /**
     * Null until set, also after Gson reads JSON that lacks this field.
     */
    private MapType mapType;
    private Unit unit;
    private PilotLamp pilotLampType;
    private GimbalPitch gimbalPitch;
    private GimbalType gimbalType;
    private ManualMode manualMode;
    private HorizonType horizonType;
    private PointingMode pointingMode;

    /**
     * Every field set: 2D map, metres, all lamps on, pitch by scroll bar, three-axis gimbal,
     * outdoor, horizon shown, pointing off.
     */
    public static CopterSetting getDefault() {
        // The plain constructor sets nothing, so each field is assigned here.
        CopterSetting setting = new CopterSetting();
        setting.mapType = MapType._2dMap;
        setting.unit = Unit.Meter;
        setting.pilotLampType = PilotLamp.allOn;
        setting.gimbalPitch = GimbalPitch.ScrollBar;
        setting.gimbalType = GimbalType.Triaxial;
        setting.manualMode = ManualMode.Outdoor;
        setting.horizonType = HorizonType.show;
        setting.pointingMode = PointingMode.Off;
        return setting;
    }

    /**
     * Null on an instance neither built by getDefault nor filled in.
     */
    public MapType getMapType() {
        return mapType;
    }

    /**
     * No check: null is stored as given and read back by the getter.
     */
    public void setMapType(MapType mapType) {
        this.mapType = mapType;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public PilotLamp getPilotLampType() {
        return pilotLampType;
    }

    public void setPilotLampType(PilotLamp pilotLampType) {
        this.pilotLampType = pilotLampType;
    }

    public GimbalPitch getGimbalPitch() {
        return gimbalPitch;
    }

    public void setGimbalPitch(GimbalPitch gimbalPitch) {
        this.gimbalPitch = gimbalPitch;
    }

    public GimbalType getGimbalType() {
        return gimbalType;
    }

    public void setGimbalType(GimbalType gimbalType) {
        this.gimbalType = gimbalType;
    }

    public ManualMode getManualMode() {
        return manualMode;
    }

    public void setManualMode(ManualMode manualMode) {
        this.manualMode = manualMode;
    }

    public HorizonType getHorizonType() {
        return horizonType;
    }

    public void setHorizonType(HorizonType horizonType) {
        this.horizonType = horizonType;
    }

    public PointingMode getPointingMode() {
        return pointingMode;
    }

    /**
     * Like the other setters, this only changes the field here.
     */
    public void setPointingMode(PointingMode pointingMode) {
        this.pointingMode = pointingMode;
    }
}
