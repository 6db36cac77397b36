/*
 * Serializable holder of version, checksum, download and size fields with no logic. Being
 * Serializable lets it travel in an Intent or Bundle.
 */
package com.app.elralio.copter.bean;

import java.io.Serializable;

public class VersionInfo implements Serializable{
    public String version;
    public String fwmd5;
    public String btmd5;
    public String bootload;
    public String url;
    public int forced;
    public String update;
    public String content;
    public float size;
}
