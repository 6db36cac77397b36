/*
 * Routes network events to the listener interfaces currently set on a UserClass. Each Android
 * Message carries a MyEventsOBJ whose ehEvent picks the branch. handleMessage unpacks the event's
 * string arguments (sArg) or object arguments (oArg), turns them into ints, doubles, FileType or
 * RequestStatus values as each callback needs, and calls the matching listener method. If a
 * listener field is null, its events are dropped. For file progress it also reads the UserClass
 * SendFileList and RevFileList to work out percent and speed. Since the constructor implicitly
 * calls the no-argument Handler constructor, messages run on the Looper of the thread that created
 * this handler.
 */
package com.elralio.net;

import android.os.Handler;
import android.os.Message;

import com.elralio.net.UserClass.FileOBJ;
import com.elralio.net.UserClass.FileType;
import com.elralio.net.UserClass.LoginState;
import com.elralio.net.UserClass.MyEventsOBJ;
import com.elralio.net.UserClass.RequestStatus;
import com.elralio.net.UserClass.TUDPDataEh;

import java.io.IOException;

public class MyHandler extends Handler {

	/**
	 * The UserClass whose listener fields and file lists are read on every message. They are read
	 * again each time, so a listener set or cleared after construction takes effect from the next
	 * message.
	 */
	UserClass mynet;

	public MyHandler(UserClass net) {
		mynet = net;
	}

	/**
	 * msg.obj must be a MyEventsOBJ, or the cast fails. Each branch reads a fixed number of sArg
	 * or oArg entries, so the sender must fill exactly those positions for that event kind.
	 */
	public void handleMessage(Message msg) {
		MyEventsOBJ tmpEvent = (MyEventsOBJ) msg.obj;
		switch (tmpEvent.ehEvent) {
			case UserLogin:
				// Each login state maps to the same LoginState value. Only LoginOk carries a
				// payload, sArg[0]; the others pass an empty string. A state not listed here
				// produces no callback.
				switch (tmpEvent.userLoginState) {
					case LoginNoUser:
						if (this.mynet.LoginListener != null) {
							this.mynet.LoginListener.UserLogin(LoginState.LoginNoUser, "");
						}
						break;
					case LoginOk:
						if (this.mynet.LoginListener != null) {
							this.mynet.LoginListener.UserLogin(LoginState.LoginOk, tmpEvent.sArg[0]);
						}

						break;
					case LoginDropped:
						if (this.mynet.LoginListener != null) {
							this.mynet.LoginListener.UserLogin(LoginState.LoginDropped, "");
						}
						break;
					case LoginPwdError:
						if (this.mynet.LoginListener != null) {
							this.mynet.LoginListener.UserLogin(LoginState.LoginPwdError, "");
						}
						break;
					case LoginOtherError:
						if (this.mynet.LoginListener != null) {
							this.mynet.LoginListener.UserLogin(LoginState.LoginOtherError, "");
						}
						break;
				}
				break;
			// sArg[0] is the requesting user and sArg[1] is passed through as callString.
			case RequestAddFriend:
				if (this.mynet.FriendsListener != null) {
					this.mynet.FriendsListener.RequestAddFriend(tmpEvent.sArg[0], tmpEvent.sArg[1]);
				}
				break;
			case FriendDel:
				if (this.mynet.FriendsListener != null) {
					this.mynet.FriendsListener.FriendDel(tmpEvent.sArg[0]);
				}
				break;
			case RefuseAddFriend:
				if (this.mynet.FriendsListener != null) {
					this.mynet.FriendsListener.RefuseAddFriend(tmpEvent.sArg[0], tmpEvent.sArg[1]);

				}
				break;
			// DelFriendSuccess and DelFriendFail become one callback, told apart by the boolean
			// flag.
			case DelFriendSuccess:
				if (this.mynet.FriendsListener != null) {
					this.mynet.FriendsListener.DelFriendStatus(tmpEvent.sArg[0], true);
				}
				break;
			case DelFriendFail:
				if (this.mynet.FriendsListener != null) {
					this.mynet.FriendsListener.DelFriendStatus(tmpEvent.sArg[0], false);
				}
				break;
			case UserNotExist:
				if (this.mynet.FriendsListener != null) {
					this.mynet.FriendsListener.UserNotExist(tmpEvent.sArg[0]);
				}
				break;
			case AddedFriend:
				if (this.mynet.FriendsListener != null) {
					this.mynet.FriendsListener.AddedFriend(tmpEvent.sArg[0]);
				}
				break;
			// One event kind covers both directions. userOnline picks UserOnline, which also gets
			// userIP, or UserOffline, which does not.
			case UserStateChange:
				if (tmpEvent.tUserProperty.userOnline) {
					if (this.mynet.UserStateListener != null) {
						this.mynet.UserStateListener.UserOnline(tmpEvent.tUserProperty.userIndex, tmpEvent.tUserProperty.userNick, tmpEvent.tUserProperty.userIP);
					}

				} else {
					if (this.mynet.UserStateListener != null) {
						this.mynet.UserStateListener.UserOffline(tmpEvent.tUserProperty.userIndex, tmpEvent.tUserProperty.userNick);
					}

				}
				break;
			// Goes to LoginListener, not FriendsListener.
			case RefreshFriendListCompleted:
				if (this.mynet.LoginListener != null) {
					this.mynet.LoginListener.RefreshFriendListCompleted();
				}
				break;
			// sArg[0], sArg[1] and sArg[2] are the sender, the text and the send time, passed on
			// unchanged as strings.
			case TextMessage:
				if (this.mynet.MessageListener != null) {
					this.mynet.MessageListener.TextMessage(tmpEvent.sArg[0], tmpEvent.sArg[1], tmpEvent.sArg[2]);
				}
				break;
			case CommandArrival:
				if (this.mynet.MessageListener != null) {
					this.mynet.MessageListener.CommandArrival(tmpEvent.sArg[0], tmpEvent.sArg[1], tmpEvent.sArg[2]);
				}
				break;

			// The first character of sArg[1] picks the type: 'F' gives DataFile, 'P' gives
			// PicFile, 'V' gives VideoFile. Any other letter leaves tmpFileType null, and null is
			// passed to the listener. An empty sArg[1] throws from charAt before any callback.
			case StartSendFile:
				FileType tmpFileType = null;
				switch (tmpEvent.sArg[1].charAt(0)) {
					case 'F':
						tmpFileType = FileType.DataFile;
						break;
					case 'P':
						tmpFileType = FileType.PicFile;
						break;
					case 'V':
						tmpFileType = FileType.VideoFile;
						break;

				}
				if (this.mynet.FileTranslateListener != null) {
					// sArg[0] must be an integer string. A NumberFormatException here is not
					// caught.
					this.mynet.FileTranslateListener.StartSendFile(Integer.parseInt(tmpEvent.sArg[0]), tmpFileType);
				}
				break;

			case FileSendRefused:
				if (this.mynet.FileTranslateListener != null) {
					this.mynet.FileTranslateListener.FileSendRefused(Integer.parseInt(tmpEvent.sArg[0]), tmpEvent.sArg[1], tmpEvent.sArg[2]);
				}
				break;
			case FileSendProgress:
				// Both start at 0, so if parsing or reading the stream fails, progress is still
				// reported with the values that were reached.
				float SendPer = 0, SendSpeed = 0;

				// sArg[0] is an index into SendFileList, and the same number goes back to the
				// listener as the ID.
				int tmpFileIndex = Integer.parseInt(tmpEvent.sArg[0]);
				// The file may have finished and left the list before this message is handled.
				if (tmpFileIndex >= mynet.SendFileList.size()) break;
				FileOBJ tmpFileobj = mynet.SendFileList.get(tmpFileIndex);
				try {
					// Sent bytes are FileLength minus what the input stream still reports as
					// available. Example: FileLength "1000" with available() 250 gives 750 / 1000
					// * 100 = 75.0.
					SendPer = ((float) (Long.parseLong(tmpFileobj.FileLength) - tmpFileobj.tmpFileInputStream.available()) / Long.parseLong(tmpFileobj.FileLength)) * 100;
					// Bytes sent since StartLength, divided by milliseconds since StartTime (at least
					// 1), in long arithmetic. Example: 750 bytes over 500 ms gives 1, because the
					// fraction is dropped.
					SendSpeed = (Long.parseLong(tmpFileobj.FileLength) - tmpFileobj.tmpFileInputStream.available() - tmpFileobj.StartLength) / Math.max(1, System.currentTimeMillis() - tmpFileobj.StartTime);
				} catch (NumberFormatException e) {
					// Failures are only printed. The listener is still called with whatever was
					// computed before the exception.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (this.mynet.FileTranslateListener != null) {
					this.mynet.FileTranslateListener.FileSendProgress(Integer.parseInt(tmpEvent.sArg[0]), SendPer, SendSpeed);
				}
				break;
			case FileSendFinish:
				if (this.mynet.FileTranslateListener != null) {
					this.mynet.FileTranslateListener.FileSendFinish(Integer.parseInt(tmpEvent.sArg[0]), tmpEvent.sArg[1], tmpEvent.sArg[2]);
				}

				break;
			// oArg[0] must be a FileOBJ with a non-empty FileModDate, because charAt(0) runs
			// before the callback. The listener gets the whole FileOBJ.
			case ReceiveFileConfim:

				String FileTypes = ((FileOBJ) tmpEvent.oArg[0]).FileModDate;

				switch (FileTypes.charAt(0)) {
					case 'F':
						FileType tmpFileType1 = FileType.DataFile;
						break;
					case 'P':
						FileType tmpFileType2 = FileType.PicFile;
						break;
					case 'V':
						FileType tmpFileType3 = FileType.VideoFile;
						break;

				}
				if (this.mynet.FileTranslateListener != null) {


					this.mynet.FileTranslateListener.ReceiveFileConfim((FileOBJ) tmpEvent.oArg[0]);
				}

				break;
			case StartRevFile:


				// sArg[1] must be non-empty for charAt(0), even though only sArg[0] reaches the
				// listener.
				switch (tmpEvent.sArg[1].charAt(0)) {
					case 'F':
						FileType tmpFileType1 = FileType.DataFile;
						break;
					case 'P':
						FileType tmpFileType2 = FileType.PicFile;
						break;
					case 'V':
						FileType tmpFileType3 = FileType.VideoFile;
						break;

				}

				if (this.mynet.FileTranslateListener != null) {
					this.mynet.FileTranslateListener.StartRevFile(Integer.parseInt(tmpEvent.sArg[0]));
				}

				break;
			case FileRevProgress:
				float RevicePer = 0, ReviceSpeed = 0;

				// Nothing is reported while RevFileList is empty, or, as checked below, when the
				// index is past its end.
				if (mynet.RevFileList.size() > 0) {

					tmpFileIndex = Integer.parseInt(tmpEvent.sArg[0]);
					// The file may have finished and left the list before this message is handled.
					if (tmpFileIndex >= mynet.RevFileList.size()) break;
					tmpFileobj = mynet.RevFileList.get(tmpFileIndex);

					try {
						// Both lengths are strings parsed as doubles. Example: CurrLength "300"
						// over FileLength "1200" gives 25.0.
						RevicePer = (float) ((Double.parseDouble(tmpFileobj.CurrLength) / Double.parseDouble(tmpFileobj.FileLength)) * 100);
						// Bytes received so far divided by milliseconds since StartTime, cut to an
						// int and then stored as a float. Example: 3000 bytes over 1500 ms gives
						// 2. Unlike the send speed, this counts all received bytes rather than
						// bytes since StartLength.
						ReviceSpeed = (int) (Double.parseDouble(tmpFileobj.CurrLength) / (System.currentTimeMillis() - tmpFileobj.StartTime));

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (this.mynet.FileTranslateListener != null) {
						this.mynet.FileTranslateListener.FileRevProgress(Integer.parseInt(tmpEvent.sArg[0]), RevicePer, ReviceSpeed);
					}

				}

				break;
			case FileRevFinish:

				if (this.mynet.FileTranslateListener != null) {
					this.mynet.FileTranslateListener.FileRevFinish(Integer.parseInt(tmpEvent.sArg[0]), tmpEvent.sArg[1], tmpEvent.sArg[2]);
				}

				break;
			case GetUserLocation:

				// A location is delivered only when oArg[0] prints as "$". oArg[1] gives the
				// friend ID through toString, and oArg[2] must be a TUDPDataEh. Any other marker
				// is dropped without a callback.
				if ("$".equals(tmpEvent.oArg[0].toString())) {
					String FriendID = tmpEvent.oArg[1].toString();
					if (this.mynet.LocationListener != null) {
						this.mynet.LocationListener.GetUserLocation(FriendID,
								(TUDPDataEh) tmpEvent.oArg[2]);
					}

				}

				break;

			case RequestUserLoction:

				if (this.mynet.LocationListener != null) {
					this.mynet.LocationListener.RequestUserLoction();
				}

				break;

			case RemoveUserLocation:

				if (this.mynet.LocationListener != null) {
					this.mynet.LocationListener.RemoveUserLocation();
				}

				break;
			// Network loss is reported through LoginListener.
			case NetError:

				if (this.mynet.LoginListener != null) {
					this.mynet.LoginListener.NetError();

				}

				break;

			case GetUserTrack:

				if (this.mynet.LocationListener != null) {
					// sArg[0] holds the whole history as one string, passed on as is.
					this.mynet.LocationListener.GetUserTrack(tmpEvent.sArg[0]);

				}

				break;
			case GetUserNewTrack:

				// Same "$" gate and oArg layout as GetUserLocation, but for new track points.
				if ("$".equals(tmpEvent.oArg[0].toString())) {
					String FriendID = tmpEvent.oArg[1].toString();
					if (this.mynet.LocationListener != null) {
						this.mynet.LocationListener.GetUserNewTrack(FriendID,
								(TUDPDataEh) tmpEvent.oArg[2]);
					}

				}
				break;


            case GetUserNewTrackEnd:
                // sArg[0] is already a String, so toString returns it unchanged.
                String FriendID = tmpEvent.sArg[0].toString();
                if (this.mynet.LocationListener != null) {
                    this.mynet.LocationListener.GetUserNewTrackEnd(FriendID);
                }
                break;

			// Every GhostCommandListener method declares Exception, so each call is wrapped. A
			// failing listener only prints, and the handler goes on with later messages.
			case RequestGhostHeartbeat:
				if (this.mynet.GhostCommandListener != null) {
					try {
						this.mynet.GhostCommandListener.RequestGhostHeartbeat(tmpEvent.sArg[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case RequestGhostUnlock:
				if (this.mynet.GhostCommandListener != null) {
					try {
						// valueOf needs the exact name of a RequestStatus constant. An unknown
						// name throws IllegalArgumentException, which the same catch handles, so
						// the listener is not called.
						this.mynet.GhostCommandListener.RequestGhostUnlock(tmpEvent.sArg[0], RequestStatus.valueOf(tmpEvent.sArg[1]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case RequestGhostLock:
				if (this.mynet.GhostCommandListener != null) {
					try {
						this.mynet.GhostCommandListener.RequestGhostLock(tmpEvent.sArg[0], RequestStatus.valueOf(tmpEvent.sArg[1]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case RequestGhostTakeoff:
				if (this.mynet.GhostCommandListener != null) {
					try {
						this.mynet.GhostCommandListener.RequestGhostTakeoff(tmpEvent.sArg[0], RequestStatus.valueOf(tmpEvent.sArg[1]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case RequestGhostReturn:
				if (this.mynet.GhostCommandListener != null) {
					try {
						this.mynet.GhostCommandListener.RequestGhostReturn(tmpEvent.sArg[0], RequestStatus.valueOf(tmpEvent.sArg[1]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case RequestGhostLand:
				if (this.mynet.GhostCommandListener != null) {
					try {
						this.mynet.GhostCommandListener.RequestGhostLand(tmpEvent.sArg[0], RequestStatus.valueOf(tmpEvent.sArg[1]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;


			case RequestGhostHover:
				if (this.mynet.GhostCommandListener != null) {
					try {
						this.mynet.GhostCommandListener.RequestGhostHover(tmpEvent.sArg[0], RequestStatus.valueOf(tmpEvent.sArg[1]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case RequestGhostUpDown:
				if (this.mynet.GhostCommandListener != null) {
					try {
						// sArg[1] must be an integer string. Its NumberFormatException has its own
						// catch, though both catches only print.
						this.mynet.GhostCommandListener.RequestGhostUpDown(tmpEvent.sArg[0], Integer.parseInt(tmpEvent.sArg[1]));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
				break;
			case RequestGhostRotation:
				if (this.mynet.GhostCommandListener != null) {
					try {
						this.mynet.GhostCommandListener.RequestGhostRotation(tmpEvent.sArg[0], Integer.parseInt(tmpEvent.sArg[1]));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;


			case RequestGimbalPitch:
				if (this.mynet.GhostCommandListener != null) {
					try {
						this.mynet.GhostCommandListener.RequestGimbalPitch(tmpEvent.sArg[0], Integer.parseInt(tmpEvent.sArg[1]));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case RequestGimbalRoll:
				if (this.mynet.GhostCommandListener != null) {
					try {
						this.mynet.GhostCommandListener.RequestGimbalRoll(tmpEvent.sArg[0], Integer.parseInt(tmpEvent.sArg[1]));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case RequestGhostCommand:
				if (this.mynet.GhostCommandListener != null) {
					try {
						// sArg[1] and sArg[2] are parsed as doubles and passed as lati and then
						// lngi. If either fails to parse, the listener is not called.
						this.mynet.GhostCommandListener.RequestGhostCommand(tmpEvent.sArg[0], Double.parseDouble(tmpEvent.sArg[1]), Double.parseDouble(tmpEvent.sArg[2]));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			// Link events follow the command pattern through GhostUserLinkListener: sArg[0] is the
			// friend name and sArg[1] names a RequestStatus constant.
			case LinkShareBrowse:
				if (this.mynet.GhostUserLinkListener != null) {
					try {
						this.mynet.GhostUserLinkListener.LinkShareBrowse(tmpEvent.sArg[0], RequestStatus.valueOf(tmpEvent.sArg[1]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case LinkShareControl:
				if (this.mynet.GhostUserLinkListener != null) {
					try {
						this.mynet.GhostUserLinkListener.LinkShareControl(tmpEvent.sArg[0], RequestStatus.valueOf(tmpEvent.sArg[1]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case LinkRequestBrowse:
				if (this.mynet.GhostUserLinkListener != null) {
					try {
						this.mynet.GhostUserLinkListener.LinkRequestBrowse(tmpEvent.sArg[0], RequestStatus.valueOf(tmpEvent.sArg[1]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case LinkRequestControl:
				if (this.mynet.GhostUserLinkListener != null) {
					try {
						this.mynet.GhostUserLinkListener.LinkRequestControl(tmpEvent.sArg[0], RequestStatus.valueOf(tmpEvent.sArg[1]));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}

}
