/*
 * Subclasses BaseThread without declaring any members of its own.
 */
package com.app.elralio.copter.thread;

import com.app.elralio.copter.thread.base.BaseThread;

public class ChannelThread extends BaseThread {
}
