/*
 * Declares the commands a copter controller implementation must provide: connecting and
 * reconnecting with a parameter string, flight-mode and motion commands, camera moves, waypoint
 * read and write, setting one or many channels, and flying to a coordinate.
 */
package com.app.elralio.copter.action;

import com.app.elralio.copter.bean.LatLng;
import com.app.elralio.copter.event.Command;

import java.util.List;

public interface BluetoothAction {
	void connect(String params);
	void Reconnect(String params);
	void setAltHold();
	void takeOff();
	void Land();
	void lock();
	void unLock();
	void setLoiter();
	void RTL();
	void setTheHeight();
	void Disconnect();
	void setTheYaw();
	void microControl();
	void cameraX();
	void cameraY();
	void follow();
	void getPoints();
	void writePoints();
	void setChannel(Command.Channel channel);
	void setChannel(List<Command.Channel> channels);
	void flyTo(LatLng latLng);
	void writeTakeOffHeight();
	void Loiter();
}
