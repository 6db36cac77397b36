/*
 * Implements a messaging and drone-control client on top of one TCP connection and one UDP socket.
 * A background thread connects to the server, reads frames that start with a two-byte length, and
 * passes each frame to ProcessData. ProcessData switches on the leading characters to update the
 * friend list, advance file transfers or decode binary location records, and reports every outcome
 * by posting a MyEventsOBJ through localHandler. Outgoing commands go through the SendCmd
 * overloads, and location records go over UDP, either sent directly or queued for a daemon sender
 * thread. start must run first because it creates the UDP socket, the file lists and the
 * connection thread, and FriendList exists only after a successful login reply.
 */
package com.elralio.net;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.StrictMode;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class UserClass {
	
	/**
	 * Kinds of event carried in MyEventsOBJ.ehEvent; ProcessData and the connection code pick one
	 * for each received frame or state change.
	 */
	public enum ehnetEvent {
		UserLogin, CommandArrival,TextMessage,UserStateChange,RefreshFriendListCompleted,
		RequestAddFriend,RefuseAddFriend,UserNotExist,AddedFriend,FriendDel,DelFriendSuccess,
		DelFriendFail,FileSendProgress,FileRevProgress,FileSendFinish,FileRevFinish,ReceiveFileConfim,
		FileSendRefused,StartSendFile,StartRevFile,GetUserLocation,RequestUserLoction,RemoveUserLocation,
		NetError,TaskMessage, GetUserTrack,GetUserNewTrack,GetUserNewTrackEnd,GetUserTrackInMonth,GetUserTrackInDay,
		StreamSendStart,StreamRevStart,StreamSendProgress,StreamSendFinish,StreamRevProgress,StreamRevFinish,
		RequestGhostUnlock,RequestGhostLock,RequestGhostTakeoff,RequestGhostReturn,RequestGhostLand,RequestGhostHover,
		RequestGhostUpDown,RequestGhostRotation,RequestGimbalPitch,RequestGimbalRoll,RequestGhostCommand,RequestGhostHeartbeat,
		LinkShareBrowse,LinkShareControl,LinkRequestBrowse,LinkRequestControl
		}
	
	/**
	 * Carried with UserLogin events: the keepalive timer raises LoginDropped, and ProcessData's
	 * 'L' reply chooses among the others.
	 */
	public enum LoginState {
		LoginNoUser, LoginOk, LoginPwdError, LoginOtherError,LoginDropped
	}
	
	/**
	 * Appended by enum name to ghost and link command strings, so SendGhostLock with Success sends
	 * "...|CKSuccess" and the peer's ProcessData hands "Success" to its listener as substring(2).
	 */
	public enum RequestStatus{
		Success, Failure, Request
	}
	
	/**
	 * Payload of one handler Message; only one of sArg and oArg is filled, depending on which
	 * setEvent overload built it.
	 */
	public static class MyEventsOBJ{
		ehnetEvent ehEvent;
		LoginState userLoginState;
		UserProperty tUserProperty;
		String[] sArg;
		Object[] oArg;
		FileOBJ foFileOBJ;
		
		/**
		 * String overload: oArg stays null, so handlers must read sArg for these events.
		 */
		private void setEvent(ehnetEvent myEvent, LoginState myLoginState, UserProperty tmpUserProperty, String... m)
		{
			ehEvent= myEvent;
			userLoginState = myLoginState;
			tUserProperty = tmpUserProperty;
			sArg = m;
		}
		/**
		 * Object overload used for mixed payloads such as a Character, an ID and a TUDPDataEh;
		 * sArg stays null.
		 */
		private void setEvent(ehnetEvent myEvent, LoginState myLoginState, UserProperty tmpUserProperty, Object... m)
		{
			ehEvent= myEvent;
			userLoginState = myLoginState;
			tUserProperty = tmpUserProperty;
			oArg = m;
		}
	};
	
	
	/**
	 * Friend-list entry; equality and hash use only userID, so List.contains and List.remove with
	 * new UserProperty(id) match an entry whatever its nick or online state.
	 */
	public static class UserProperty {
		String userID;
		String userNick;
		String userIP;
		int userIndex;
		
		/**
		 * Set to 1 when a friend request arrives ('UC') and to 2 after a refusal ('UR'); stays 0
		 * for entries added by 'UA'.
		 */
		int isValidate = 0;
		
		boolean userOnline;
		/**
		 * Filled by the 'M' case in ProcessData with one "nick field\ntext" string per received
		 * message.
		 */
		List<String> userMessage = new ArrayList<String>();
		int unreadNumber = 0;
		
		public UserProperty() {
		}
		public UserProperty(String userID) {
			this.userID=userID;
		}
		
		public String getUserID() {
			return userID;
		}
		public void setUserID(String userID) {
			this.userID = userID;
		}

		public String getUserNick() {
			return userNick;
		}
		public void setUserNick(String userNick) {
			this.userNick = userNick;
		}

		public String getUserIP() {
			return userIP;
		}
		/**
		 * Private; only ProcessData's friend-online case writes the IP.
		 */
		private void setUserIP(String userIP) {
			this.userIP = userIP;
		}

		public int getUserIndex() {
			return userIndex;
		}
		private void setUserIndex(int userIndex) {
			this.userIndex = userIndex;
		}
		
		public int getUserValidate() {
			return isValidate;
		}
		public void setUserValidate(int isValidate) {
			this.isValidate = isValidate;
		}
		
		public boolean isUserOnline() {
			return userOnline;
		}
		private void setUserOnline(boolean bUserOnline) {
			this.userOnline = bUserOnline;
		}
		/**
		 * Hashes userID alone, consistent with equals; a null ID gives 31 * 1 + 0 = 31.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((userID == null) ? 0 : userID.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UserProperty other = (UserProperty) obj;
			if (userID == null) {
				if (other.userID != null)
					return false;
			} else if (!userID.equals(other.userID))
				return false;
			return true;
		}
	}
	
	/**
	 * Formats file modification dates placed in "FB" offers; the pattern contains spaces and
	 * colons but no '|', so the offer's field split still works.
	 */
	SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	String SMyPassword;
	Thread ClientThread;
	private Thread sendGpsDataThread;
	/**
	 * Holds at most 100 records with fair ordering; put blocks the caller of sendGhostNewPos while
	 * the queue is full.
	 */
	private BlockingQueue<TUDPDataEh> netGpsData = new ArrayBlockingQueue<TUDPDataEh>( 100,true);
    /**
     * Loop condition of SendGpsDataRunnable.
     */
    private boolean done = false;
    /**
     * Formatted once when the object is built, so every CommandArrival event carries this same
     * construction-time stamp, not its arrival time.
     */
    String date = sDateFormat.format(new Date());
	int udp_port=52550;
	DatagramSocket s = null;
	InetAddress udpServerHost = null;

    /**
     * Seconds since the last SendCmd; the timer adds one per second and every SendCmd overload
     * resets it to 0.
     */
    int iTimeout;
    String sMyID;
    String sMyHost;
    String sMyTempRnd;
    String sMyNick;

	/**
	 * Replaced by a new empty list on each LoginOk reply; before the first login it is null, and
	 * the 'U' and 'M' cases dereference it.
	 */
	public List<UserProperty> FriendList;
	public List<UserProperty> SortFriendList;
	
	Socket mytcpClient;
	InputStream TCPInStream;
	OutputStream TCPOutStream;
	DataOutputStream myDataOutStream;
	
	/**
	 * Ends the receive loop in TCPClientThread when set.
	 */
	boolean CommError;
	boolean LoginFlag = false;
	boolean AutoLogin =true;
	/**
	 * Set by close so that the receive thread, whose read fails once the socket is closed, does
	 * not call close a second time.
	 */
	boolean closing;
	/**
	 * True when the server answered the last 'N' keepalive or none is pending; false while a reply
	 * is awaited.
	 */
	boolean getNCmded= true;
	
	/**
	 * One shared record that the 'G' and '^' cases refill and post. Every location event carries
	 * this same object, so the next frame overwrites the fields an earlier event points to.
	 */
	TUDPDataEh ehdate = new TUDPDataEh();
	Timer MyTimer;

	ElralioListener.LoginListener LoginListener;
	ElralioListener.UserStateListener UserStateListener;
	ElralioListener.FriendsListener FriendsListener;
	ElralioListener.MessageListener MessageListener;
	ElralioListener.GhostCommandListener GhostCommandListener;
	ElralioListener.GhostUserLinkListener GhostUserLinkListener;
	ElralioListener.FileTranslateListener FileTranslateListener;
	ElralioListener.LocationListener LocationListener; 
	
	/**
	 * Incremented before use, so outgoing file IDs start at "1" and are unique only within this
	 * object.
	 */
	int iFileID;
	public List<FileOBJ> SendFileList;
	public List<FileOBJ> RevFileList;

	/**
	 * Starts at -1 so SendStream's first stream ID is "0".
	 */
	int iStreamID=-1;
	StreamOBJ myStreamObj;
	List<StreamOBJ> SendStreamList = new ArrayList<StreamOBJ>();
	List<StreamOBJ> RevStreamList = new ArrayList<StreamOBJ>();
	int StreamPocketLen = 8000;
	
	String MyLatitude;
	String MyLongitude;
	String MySpeed;
	String Mybearing;
	String MyYaw;
	String MyRoll;
	String MyPitch;
	String MyAltitude;
	
	/**
	 * All events reach listeners by being posted to this handler from RaiseEvent.
	 */
	MyHandler localHandler = new MyHandler(this);

	/**
	 * One outgoing or incoming transfer. Lengths and IDs are kept as decimal strings, and on the
	 * receiving side CurrLength is parsed, increased and rewritten for every chunk.
	 */
	public static class FileOBJ {

		public String FileID;
		
		public String SendUserID;
		public String RevUserID;

		public String Filename;
		public String FilePath;
		public String FileLength;
		public String FileModDate;
		public FileState State;
		public FileType FileType;
		
		public String CurrLength;
		

		/**
		 * Read in chunks on the sending side; the receiving side appends to tmpFileOutputStream
		 * instead.
		 */
		public FileInputStream tmpFileInputStream;
		public FileOutputStream tmpFileOutputStream;
		/**
		 * Bytes the receiver already had when sending began, and the time it began, both set by
		 * the first "FO" acknowledgement.
		 */
		public long StartLength = 0;
		public long StartTime = 0;
	}
	
	public enum FileState{
		WaitConfim, StartSend, Sending, reSend, SendError, Completed, LoginOtherError,
		StartReveice, Receiving, ReReceiving, ReceiveError
	}
	
	public enum FileType{
		DataFile, PicFile, VideoFile
	}
	
	public static class StreamOBJ {
		String StreamID;
		String SendUserID;
		String RevUserID;
		int Length;
		public int CurrPos;
		public int CurrLength;
		public int iDataType;
		public int MapViewIndex;
		public boolean IsLocalOrOnline;
		public byte[] StreamData;
		
		public int iGridID;
		public int iRegionID;
		public int LineDataLength;
		public int PolygonDataLength;
		
		public int iPointCount;
		int[] iPointData;
		
		public int iInnerID;
		public String StrLineName;
		public int DataType=0;
	}
	
	/**
	 * Location record sent by sendGhostNewPosInter and filled by the 'G' and '^' decoders;
	 * FlyerType goes into byte 21 of the UDP packet.
	 */
	public static class TUDPDataEh {
		char FlyerType= 1;
		public float Longitude;   // 经度
		public float Latitude;    // 纬度
		public float Roll;     //    Roll旋转 绕默认坐标系的X轴
		public float Pitch;     //  Pitch倾斜 绕默认坐标系的Y轴
		public float Yaw;        //偏航 绕默认坐标系的Z轴
		public byte Mode;			  // 飞行模式
		public byte Speed;		  // 飞行速度
		public byte Satellite;		  // 卫星数
		public byte Battery;		  // 电池电量
		public int Altitude;     // 高度
		public int  Distance;    // 飞行距离
		public int  FlySecond;   // 飞行时间
		public String RecordTime;
	}

	public String getMyID(){
		return sMyID;
	}
	
	public String getMyPassword(){
		return SMyPassword;
	}
	
	public String getMyTempRnd(){
		return sMyTempRnd;
	}
	
	public String getMyNick(){
		return sMyNick;
	}
	
	public String getMyHost(){
		return sMyHost;
	}

	public String getMyLatitude(){
		return MyLatitude;
	}
	
	public void setMyLatitude(String myLatitude){
		MyLatitude=myLatitude;
	}
	
	public String getMyLongitude(){
		return MyLongitude;
	}

	public void setMyLongitude(String myLongitude){
		MyLongitude=myLongitude;
	}
	
	public String getMySpeed(){
		return MySpeed;
	}
	
	public void setMySpeed(String mySpeed){
		MySpeed=mySpeed;
	}
	
	public String getMybearing(){
		return Mybearing;
	}
	
	public void setMybearing(String mybearing){
		Mybearing=mybearing;
	}

	/**
	 * Retries every 2 seconds until a socket to sMyHost is created, so an unreachable host keeps
	 * the calling connection thread in this loop without end.
	 */
	private void ConnectServer() {
		do {
			try {
				mytcpClient = new Socket(sMyHost, 52510);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (mytcpClient == null) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (mytcpClient == null);
		
		// The timer is created once per UserClass and keeps running across reconnects and
		// restarts.
		if (MyTimer==null){
			MyTimer=new Timer();
		    MyTimer.schedule(new TimerTask(){
		        public void run(){
		        	// Counts seconds; any SendCmd call puts the count back to 0, so keepalive
		        	// logic runs only after 10 seconds without outgoing traffic.
		        	iTimeout++;
		        	if (iTimeout==10) // 10秒钟没有指令
		        	{ 
		        		iTimeout = 0;
		        		// If the previous "N" was answered, send another and wait; if 10 more idle
		        		// seconds pass with no 'N' reply, the link is treated as dropped. Example:
		        		// idle at t=10 s sends "N", and with no reply by t=20 s LoginDropped is
		        		// raised.
		        		if (getNCmded) {
		        			SendCmd("N");// 保持联通状态
		        			getNCmded = false;
		        		}else{
		        			RaiseEvent(ehnetEvent.UserLogin, LoginState.LoginDropped,  null, new String[] {});
		        			CommError = true;
		        			getNCmded= true;
		        			if(FriendList!=null) FriendList.clear();
		        			// Restarts with the stored hash through the four-argument start, which
		        			// ignores the empty PasswordA and so does not hash the password again.
		        			if (AutoLogin) start(sMyHost, sMyID, "",SMyPassword);
		        		}
		        	}
		        }
		      }, 0, 1000);
		}
	}

	/**
	 * Stores MD5(ID + password) as a hex string, then opens a new UDP socket, new file lists and a
	 * new connection thread. Calling it again replaces all three; the older thread sees it is no
	 * longer ClientThread and closes only its own socket.
	 */
	public void start(String strHost, String UsernameA, String PasswordA) {
		
		// On API levels above 10 this makes StrictMode detect every kind of violation on the
		// calling thread.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		iTimeout = 0;
		sMyHost = strHost;
		sMyID = UsernameA;
		// Example: ID "100" and password "abc" store the hex MD5 of "100abc"; the login reply to
		// the 'R' challenge hashes this value again.
		SMyPassword = getMD5Str(sMyID + PasswordA);
		AutoLogin = true;
		
		try {
			s = new DatagramSocket();
			udpServerHost = InetAddress.getByName(sMyHost);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		SendFileList = new ArrayList<FileOBJ>();
		RevFileList = new ArrayList<FileOBJ>();

		ClientThread = new TCPClientThread();
		ClientThread.start();
		
	}

	/**
	 * Same as the three-argument start, but takes an already computed ID-plus-password hash, as
	 * the timer's auto-relogin does.
	 */
	public void start(String strHost, String UsernameA,String PasswordA, String IDPwdmd5) {
		
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		iTimeout = 0;
		sMyHost = strHost;
		sMyID = UsernameA;
		SMyPassword = IDPwdmd5;
		AutoLogin = true;

		try {
			s = new DatagramSocket();
			udpServerHost = InetAddress.getByName(sMyHost);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		SendFileList = new ArrayList<FileOBJ>();
		RevFileList = new ArrayList<FileOBJ>();

			ClientThread = new TCPClientThread();
			ClientThread.start();

		
	}
	
	/**
	 * Sets closing before closing the socket so the receive thread, whose read then fails, does
	 * not call close again. The file lists become null until the next start recreates them.
	 */
	public void close(boolean bRet) {

		try {
			closing = true;

			if (mytcpClient != null) {
				mytcpClient.close();
			}

			if (TCPInStream != null) {
				TCPInStream.close();
			}
			
			if (TCPOutStream != null) {
				TCPOutStream.close();
			}
			
			if (myDataOutStream != null) {
				myDataOutStream.close();
			}
			
			SendFileList = null;
			RevFileList = null;

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Clearing AutoLogin stops the timer's reconnect, and CommError ends the receive loop after
	 * close breaks its read.
	 */
	public void logout() {
		AutoLogin = false;
		LoginFlag = false;
		CommError=true;
		getNCmded= true;
		close(false);
	}

	
	/**
	 * Returns 32 lowercase hex characters, padding single-digit bytes with a zero, so a byte 0x0A
	 * becomes "0a". If MD5 is unavailable the process exits.
	 */
	public String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}

		return md5StrBuff.toString();
	}

	/**
	 * Receives one frame body without its length prefix; the first byte selects the handler. It
	 * always returns true, and only encoding errors are caught here, so a parse or index failure
	 * propagates to the receive loop, which then raises NetError and stops.
	 */
	@SuppressLint("SimpleDateFormat") 
	public boolean ProcessData(byte[] Tmpbyte) {
		try {
			String tmpStr = new String(Tmpbyte, "UTF-8");
			String[] tmpMessage;
			String tmpFriendID;
			UserProperty tempUser = new UserProperty();
			FileOBJ tmpfile;
			
			switch ((char) Tmpbyte[0]) {
				case 'R':// Server Request Login
					// The whole rest of the challenge goes into the login hash, and afterwards its
					// last character is dropped from the stored copy. Example: body "R4821x"
					// hashes with "4821x" and keeps "4821", which SendGhostPos later parses as a
					// number.
					sMyTempRnd = tmpStr.substring(1);
					// Login reply is "L<id>|" followed by MD5(stored ID-password hash +
					// challenge).
					SendCmd("L" + sMyID + "|" + getMD5Str(SMyPassword + sMyTempRnd));
					sMyTempRnd = sMyTempRnd.substring(0, sMyTempRnd.length() - 1);
					break;
				case 'L':// Login result
					// Decoded again as GBK so the nickname's characters are read in that charset.
					String tmpStr1 = new String(Tmpbyte, "GBK");
					tmpStr1 = tmpStr1.substring(1);
					switch ((char) Tmpbyte[1]) {
						case 'O':// Login OK
							FriendList = new ArrayList<UserProperty>(); // a new login lists only its own friends
							// Example: body "LOAlice|x" gives tmpStr1 "OAlice|x", then "Alice|x",
							// and the split keeps "Alice".
							sMyNick = tmpStr1.substring(1);
							sMyNick = sMyNick.split("\\|")[0];
							LoginFlag = true;
							// Sent right after the list is recreated; the 'UE' case sorts whatever
							// 'UA' entries have been added and raises RefreshFriendListCompleted.
							SendCmd("UG");
							RaiseEvent(ehnetEvent.UserLogin, LoginState.LoginOk, null, new String[] {sMyNick });
							break;

						case 'U':// NO User
							RaiseEvent(ehnetEvent.UserLogin, LoginState.LoginNoUser, null, new String[] {});
							break;
						case 'P':// password error
							RaiseEvent(ehnetEvent.UserLogin, LoginState.LoginPwdError, null, new String[] {});
							break;
						case 'E':// OtherError
							RaiseEvent(ehnetEvent.UserLogin, LoginState.LoginOtherError, null, new String[] {});
							break;
						default:
							break;
					}
					break;
				case 'N':// getNCmded
					getNCmded=true;
					break;
				case 'U':// ModFriendList
					// After this, tmpStr holds the sub-code followed by the payload, usually
					// "id|nick".
					tmpStr = new String(Tmpbyte, "GBK");
					tmpStr = tmpStr.substring(1);
					switch ((char) Tmpbyte[1]) {
						case 'C':// AddFriend to ME
							tmpStr = tmpStr.substring(1);
							tempUser.setUserID(tmpStr.split("\\|")[0]);
							tempUser.setUserNick(tmpStr.split("\\|")[1]);
							// Index is the position an appended entry would take; later sorting
							// does not update it.
							tempUser.setUserIndex(FriendList.size());
	
							// contains compares only IDs, so a request from someone already listed
							// leaves that entry unchanged but still raises RequestAddFriend.
							boolean bRet = FriendList.contains(tempUser);
							if (!bRet) {
								tempUser.setUserValidate(1);
								FriendList.add(tempUser);
	
							}
							RaiseEvent(ehnetEvent.RequestAddFriend, null, null, new String[] {tmpStr.split("\\|")[0], tmpStr.split("\\|")[1] });
							break;
	
						case 'R':// Refuse Add Friend
							tmpStr = tmpStr.substring(1);
	
							// Removes any entry with this ID, then appends a fresh one flagged 2,
							// so there is only one entry per ID.
							FriendList.remove(new UserProperty(tmpStr.split("\\|")[0]));
							tempUser.setUserID(tmpStr.split("\\|")[0]);
							tempUser.setUserNick(tmpStr.split("\\|")[1]);
							tempUser.setUserIndex(FriendList.size());
							tempUser.setUserValidate(2);
							FriendList.add(tempUser);
	
							RaiseEvent(ehnetEvent.RefuseAddFriend, null, null,new String[] {tmpStr.split("\\|")[0], tmpStr.split("\\|")[1] });
							break;
	
						case 'Z':// Add Friend OK
							tmpStr = tmpStr.substring(1);
	
							RaiseEvent(ehnetEvent.AddedFriend, null, null,new String[] {tmpStr.split("\\|")[0] });
	
							break;
	
						case 'X':// User not exist
							tmpStr = tmpStr.substring(1);
	
							RaiseEvent(ehnetEvent.UserNotExist, null, null,new String[] {tmpStr.split("\\|")[0] });
	
							break;
						case 'A':// AddFriend OK
							tmpStr = tmpStr.substring(1);
							tempUser.setUserID(tmpStr.split("\\|")[0]);
							tempUser.setUserNick(tmpStr.split("\\|")[1]);
							tempUser.setUserIndex(FriendList.size());
	
							// Removing before adding keeps one entry per ID and moves it to the
							// end with the newly received nick.
							if (FriendList.contains(tempUser)) {
								FriendList.remove(new UserProperty(tmpStr.split("\\|")[0]));
							}
	
							FriendList.add(tempUser);
	
							break;
	
						case 'E':// AllFriendInfoSendEnd
							// Sorts the list in place with online friends first before listeners
							// are told it is complete.
							PaiXuFunction(FriendList);

							RaiseEvent(ehnetEvent.RefreshFriendListCompleted, null, null, new String[] {});
	
							break;
	
						case 'O':// Friend Online
							// Ignored while the list is empty or the ID is unknown; the IP is
							// optional and taken from a second field only when present.
							if (FriendList.size() > 0) {
								tmpStr = tmpStr.substring(1);
	
								tempUser = getUserPropertyByUserId(tmpStr.split("\\|")[0]);
								if (tempUser == null) break;
								tempUser.setUserOnline(true);
								if (tmpStr.split("\\|").length > 1)
									tempUser.setUserIP(tmpStr.split("\\|")[1]);
	
								PaiXuFunction(FriendList);

								RaiseEvent(ehnetEvent.UserStateChange, null, tempUser, new String[] {});
							}
							break;
	
						case 'F':// Friend Offline
							if (FriendList.size() > 0) {
								tmpStr = tmpStr.substring(1);
								tmpFriendID = tmpStr.split("\\|")[0];
								tempUser = getUserPropertyByUserId(tmpFriendID);
								if (tempUser == null) break;
								// Direct field write with the same effect as setUserOnline(false).
								tempUser.userOnline = false;
								PaiXuFunction(FriendList);
								RaiseEvent(ehnetEvent.UserStateChange, null,tempUser, new String[] {});
							}
							break;
						case 'D':// Friend Del
							tmpStr = tmpStr.substring(1);
	
							// The whole remainder is the ID, with no '|' field split.
							FriendList.remove(new UserProperty(tmpStr));
	
							RaiseEvent(ehnetEvent.FriendDel,null, null, new String[] { tmpStr });
							break;
	
						case 'S':// Friend Del 结果
							// tmpStr still starts with "S" and the result letter, so substring(2)
							// leaves the ID. Example: frame "USY123" gives "123" and Tmpbyte[2]
							// 'Y' chooses success.
							tmpStr = tmpStr.substring(2);
							switch ((char) Tmpbyte[2]) {
								case 'Y':
									RaiseEvent(ehnetEvent.DelFriendSuccess,null, null, new String[] { tmpStr });
									break;
								case 'N':
									RaiseEvent(ehnetEvent.DelFriendFail,null, null, new String[] { tmpStr });
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
					break;
				case 'M':// MSG from Friend
					// Expects "M<id>|a|b"; the sender must be in FriendList, and the stored line
					// is "nick a\nb".
					tmpStr = tmpStr.substring(1);
					tmpMessage = tmpStr.split("\\|");
					getUserPropertyByUserId(tmpMessage[0]).userMessage.add( getUserPropertyByUserId(tmpMessage[0]).userNick+ " " + tmpMessage[1] + "\n"+ tmpMessage[2]);
					RaiseEvent(ehnetEvent.TextMessage,null, null, new String[] { tmpMessage[0], tmpMessage[1],tmpMessage[2] });
					break;
				// Peer commands have the form "*<id>|<code>[|extra]": the code's first character
				// picks the group (G, C or L) and its second the action, and for most actions the
				// rest is a status name or a number.
				case '*':
					tmpStr = tmpStr.substring(1);
					tmpMessage = tmpStr.split("\\|");
					tmpFriendID=tmpMessage[0];
					switch (tmpMessage[1].charAt(0)) {
					case 'G':

						if (tmpMessage[1].length() > 1) {
							switch (tmpMessage[1].charAt(1)) {
							case 'R':
								RaiseEvent(ehnetEvent.RequestUserLoction,null, null, new String[] {});// get Friend Location
								break;
							case 'S':
								RaiseEvent(ehnetEvent.RemoveUserLocation, null, null,new String[] {});// remove Friend Location
								break;
							default:
								break;
							}
						}
						break;
						
					case 'C':
						if (tmpMessage[1].length() > 1) {
							switch (tmpMessage[1].charAt(1)) {
							case 'U':
								// substring(2) is whatever the peer appended after the two-letter
								// code, e.g. "CUSuccess" gives "Success" and "CD-5" gives "-5".
								RaiseEvent(ehnetEvent.RequestGhostUnlock, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(2) });
								break;
							case 'K':
								RaiseEvent(ehnetEvent.RequestGhostLock, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(2) });
								break;
							case 'T':
								RaiseEvent(ehnetEvent.RequestGhostTakeoff, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(2) });
								break;
							case 'R':
								RaiseEvent(ehnetEvent.RequestGhostReturn, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(2) });
								break;
							case 'L':
								RaiseEvent(ehnetEvent.RequestGhostLand, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(2) });
								break;
							case 'H':
								RaiseEvent(ehnetEvent.RequestGhostHover, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(2) });
								break;
							case 'D':
								RaiseEvent(ehnetEvent.RequestGhostUpDown, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(2) });
								break;
							case 'Z':
								RaiseEvent(ehnetEvent.RequestGhostRotation, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(2) });
								break;
							case 'P':
								RaiseEvent(ehnetEvent.RequestGimbalPitch, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(2) });
								break;
							case 'O':
								RaiseEvent(ehnetEvent.RequestGimbalRoll, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(2) });
								break;
							case 'C':
								// Coordinates arrive split by '|': "CC12.5|30.1" gives
								// tmpMessage[1] "CC12.5" and tmpMessage[2] "30.1", so without the
								// third field no event is raised.
								if(tmpMessage.length>2) 
									RaiseEvent(ehnetEvent.RequestGhostCommand, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(2),tmpMessage[2] });
								break;
							case 'B':
								RaiseEvent(ehnetEvent.RequestGhostHeartbeat, null, null,new String[] { tmpFriendID});
								break;
								default:
								break;
							}
						}
						break;
						
					case 'L':
						if (tmpMessage[1].length() > 1) {
							switch (tmpMessage[1].charAt(1)) {
							case 'R':
								// Link codes are three letters: 'C' in third place means control
								// and anything else means browse, and substring(3) is the status
								// name.
								if(tmpMessage[1].charAt(2)=='C')
									RaiseEvent(ehnetEvent.LinkRequestControl, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(3) });
								else 
									RaiseEvent(ehnetEvent.LinkRequestBrowse, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(3) });
								break;
							case 'S':
								if(tmpMessage[1].charAt(2)=='C')
									RaiseEvent(ehnetEvent.LinkShareControl, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(3) });
								else 
									RaiseEvent(ehnetEvent.LinkShareBrowse, null, null,new String[] { tmpFriendID, tmpMessage[1].substring(3) });
								break;
								default:
								break;
							}
						}
						break;
					default:
						// Any other group is passed through with the sender, the fixed
						// construction-time date and the raw code.
						RaiseEvent(ehnetEvent.CommandArrival, null, null, new String[] { tmpMessage[0], date, tmpMessage[1] });
						break;
					}
					break;

				case 'D':// track data by month / day
					// "DD" and "DT" frames need at least one payload character after the
					// two-letter code, which is forwarded unparsed.
					if (tmpStr.length() > 2) {
						switch (tmpStr.charAt(1)) {
							case 'D':
								RaiseEvent(ehnetEvent.GetUserTrackInMonth, null, null, new String[] { tmpStr.substring(2) });
								break;
							case 'T':
								RaiseEvent(ehnetEvent.GetUserTrackInDay, null, null, new String[] { tmpStr.substring(2) });
								break;
							default:
								break;
						}
					}
					break;

				case 'F':
					// From here tmpStr starts with the file sub-code (O, B, C, E or R).
					tmpStr = tmpStr.substring(1);
					tmpfile = new FileOBJ();
					String tmpFilename;
					String tmpFileID;
					int tmpFileIndex;
					try {
						switch ((char) Tmpbyte[1]) {
							case 'O':
								// "FO" acknowledgement "O<fid>|<received>": the ID comes from
								// after the 'O' and the byte count from the second field. Example:
								// "FO7|30000" finds file 7 with 30000 bytes received.
								tmpfile = GetFileOBJbyFID(Integer.parseInt(tmpStr.substring(1).split("\\|")[0]));
								long CurRevLength = Integer.parseInt(tmpStr.split("\\|")[1]);
								// On the first acknowledgement the input is skipped past bytes the
								// receiver already holds, so a partial earlier transfer resumes
								// instead of restarting.
								if (tmpfile.State == FileState.WaitConfim) {
									tmpfile.State = FileState.Sending;
									tmpfile.tmpFileInputStream.skip(CurRevLength);
									tmpfile.StartTime = System.currentTimeMillis();
									tmpfile.StartLength = CurRevLength;
								}
	
								// Each acknowledgement sends at most one 30000-byte chunk, so only
								// one chunk is ever in flight. Example: a 70000-byte file goes as
								// 30000, 30000 and 10000 bytes, and the next acknowledgement finds
								// nothing left and sends "FE".
								if (tmpfile.tmpFileInputStream.available() > 0) {
									byte[] tmpFileBytes;
									if (tmpfile.tmpFileInputStream.available() >= 30000) {
										tmpFileBytes= new byte[30000];
										tmpfile.tmpFileInputStream.read(tmpFileBytes, 0, 30000);
									} else {
										tmpFileBytes= new byte[tmpfile.tmpFileInputStream.available()];
										tmpfile.tmpFileInputStream.read(tmpFileBytes, 0,tmpfile.tmpFileInputStream.available());
									}
									// Chunk frame is the GB2312 header "FC<receiver>|<fid>|"
									// followed directly by raw file bytes.
									SendCmd("FC" + tmpfile.RevUserID + "|"+ tmpfile.FileID + "|", tmpFileBytes);
									tmpFileIndex=GetFileIndexbyFID(Integer.parseInt(tmpStr.substring(1).split("\\|")[0]));
									RaiseEvent(ehnetEvent.FileSendProgress,null, null,new String[] { String.valueOf(tmpFileIndex) });
								} else {
									tmpfile.tmpFileInputStream.close();
									tmpFileIndex=GetFileIndexbyFID(Integer.parseInt(tmpStr.substring(1).split("\\|")[0]));
									SendCmd("FE" + tmpfile.RevUserID + "|"+ tmpfile.FileID);
									String tmpUID = tmpfile.RevUserID;
									tmpFilename=tmpfile.Filename;
									// Removing shifts later entries, so indices reported in
									// earlier events no longer point at the same transfer.
									SendFileList.remove(tmpFileIndex);
									RaiseEvent(ehnetEvent.FileSendFinish,null, null,new String[] {String.valueOf(tmpFileIndex),tmpUID,tmpFilename });

								}
	
								break;
	
							case 'B':
	
								// "FB" offer "B<sender>|<fid>|<name>|<length>|<flag><date>": the
								// first character of the last field is 'P' for a picture or 'F'
								// for a file.
								tmpfile.SendUserID = tmpStr.substring(1).split("\\|")[0];
								tmpfile.FileID = tmpStr.substring(1).split("\\|")[1];
								tmpfile.Filename = tmpStr.substring(1).split("\\|")[2];
								tmpfile.FileLength = tmpStr.substring(1).split("\\|")[3];
								tmpfile.FileModDate = tmpStr.substring(1).split("\\|")[4];
								
								switch (tmpfile.FileModDate.charAt(0)) {
								case 'P':
									// Pictures are accepted without asking, into an "elralio"
									// folder in external storage, and written only if the
									// canonical target path lies inside that folder.
									File tmpPath =new File(Environment.getExternalStorageDirectory()+ "/elralio/");
									if(!tmpPath.exists()) tmpPath.mkdir();
									File tmpTarget = new File(tmpPath, tmpfile.Filename);
									if (tmpTarget.getCanonicalPath().startsWith(tmpPath.getCanonicalPath() + File.separator))
										ConfimRecivePicture(tmpfile,true,tmpPath.getPath() + "/" + tmpfile.Filename);
									break;
								case 'F':
						    		RaiseEvent(ehnetEvent.ReceiveFileConfim, null, null, new String[] {tmpfile.SendUserID,tmpfile.FileID,tmpfile.Filename,tmpfile.FileLength,tmpfile.FileModDate,"F"});
									break;
								default:
									break;
								}
								
				    			// Raised for every offer, so an 'F' offer produces two
				    			// ReceiveFileConfim events, one with strings and one with the
				    			// FileOBJ.
				    			RaiseEvent(ehnetEvent.ReceiveFileConfim, null, null, tmpfile);
								break;
	
							case 'C':
	
								// Header length assumes one byte per character: "FC" (2) + ID +
								// '|' + file ID + '|'. Example: sender "42" and file "7" give 2 +
								// 2 + 1 + 1 + 1 = 7, so data starts at byte 7.
								tmpFriendID = tmpStr.substring(1).split("\\|")[0];
								tmpFileID = tmpStr.split("\\|")[1];
								tmpFileIndex = GetFileIndexbyFIDandID(tmpFriendID,tmpFileID);
	
								Integer tmpCmdLength = tmpFriendID.length() + 2+ 1 + tmpFileID.length() + 1;
								int DataLen = Tmpbyte.length - tmpCmdLength;
	
								RevFileList.get(tmpFileIndex).CurrLength = String.valueOf(Integer.parseInt(RevFileList.get(tmpFileIndex).CurrLength) + DataLen);
	
								if (DataLen > 0) {
									RevFileList.get(tmpFileIndex).tmpFileOutputStream.write(Tmpbyte, tmpCmdLength, DataLen);
									// Acknowledges the running total, which makes the sender send
									// its next chunk.
									SendCmd("FO" + tmpFriendID + "|"+ tmpFileID + "|"+ RevFileList.get(tmpFileIndex).CurrLength);
									RaiseEvent(ehnetEvent.FileRevProgress,null, null,new String[] { String.valueOf(tmpFileIndex) });
								}
								break;
							case 'E':
								tmpFriendID = tmpStr.substring(1).split("\\|")[0];
								tmpFileID = tmpStr.split("\\|")[1];
	
								tmpFileIndex = GetFileIndexbyFIDandID(tmpFriendID,tmpFileID);
	
								// "FE" ends a transfer: the output is closed and the entry
								// removed, shifting later indices.
								RevFileList.get(tmpFileIndex).tmpFileOutputStream.close();
								tmpFilename = RevFileList.get(tmpFileIndex).Filename;
								RevFileList.remove(tmpFileIndex);
								RaiseEvent(ehnetEvent.FileRevFinish,null, null,new String[] { String.valueOf(tmpFileIndex),tmpFriendID,tmpFilename });
								
								break;
							case 'R':
								// "FR" refusal: the event is raised with the entry's details, then
								// its input stream is closed, and the entry stays in SendFileList.
								tmpFileID = tmpStr.split("\\|")[1];
								tmpFileIndex = GetFileIndexbyFID(Integer.parseInt(tmpFileID));
								RaiseEvent(ehnetEvent.FileSendRefused,null, null,new String[] { String.valueOf(tmpFileIndex)
										,SendFileList.get(tmpFileIndex).RevUserID ,SendFileList.get(tmpFileIndex).Filename});
								SendFileList.get(tmpFileIndex).tmpFileInputStream.close();
								break;
								default:
								break;
						}
						break;
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				case 'G':
					// Binary record: byte 1 is a marker, 2-17 the sender ID, 23-30 longitude and
					// latitude floats, 31-32 altitude, 33-44 roll, pitch and yaw, 45-48 single
					// bytes, 49-52 distance and flight time, and 53-60 a time double, all
					// little-endian; the frame needs at least 61 bytes.
					char ident=(char)Tmpbyte[1];
					byte[] Tempbytes = new byte[16];
					System.arraycopy(Tmpbyte, 2, Tempbytes, 0, 16);
					tmpFriendID = new String(Tempbytes, "GB2312").trim();

					Tempbytes = new byte[4];
					System.arraycopy(Tmpbyte, 23, Tempbytes, 0, 4);
					ehdate.Longitude =bytesTofloat(Tempbytes,0);

					System.arraycopy(Tmpbyte, 27, Tempbytes, 0, 4);
					ehdate.Latitude =bytesTofloat(Tempbytes,0);

					System.arraycopy(Tmpbyte, 33, Tempbytes, 0, 4);
					ehdate.Roll =bytesTofloat(Tempbytes,0);

					System.arraycopy(Tmpbyte, 37, Tempbytes, 0, 4);
					ehdate.Pitch =bytesTofloat(Tempbytes,0);

					System.arraycopy(Tmpbyte, 41, Tempbytes, 0, 4);
					ehdate.Yaw =bytesTofloat(Tempbytes,0);

					ehdate.Mode = Tmpbyte[45];
					ehdate.Speed = Tmpbyte[46];
					ehdate.Satellite = Tmpbyte[47];
					ehdate.Battery = Tmpbyte[48];

					Tempbytes = new byte[2];
					System.arraycopy(Tmpbyte, 31, Tempbytes, 0, 2);
					ehdate.Altitude = bytesToInt16(Tempbytes, 0);
					// Unsigned 16-bit values above 50000 are taken as negative: 65535 becomes -1,
					// while 32768 to 50000 stay positive.
					if (ehdate.Altitude > 50000)
						ehdate.Altitude = ehdate.Altitude - 65536;

					System.arraycopy(Tmpbyte, 49, Tempbytes, 0, 2);
					ehdate.Distance = bytesToInt16(Tempbytes, 0);
					if (ehdate.Distance > 50000)
						ehdate.Distance = ehdate.Distance - 65536;

					System.arraycopy(Tmpbyte, 51, Tempbytes, 0, 2);
					ehdate.FlySecond = bytesToInt16(Tempbytes, 0);
					if (ehdate.FlySecond > 50000)
						ehdate.FlySecond = ehdate.FlySecond - 65536;

					Tempbytes = new byte[8];
					System.arraycopy(Tmpbyte, 53, Tempbytes, 0, 8);
					// Worked example of the conversion below: r_time 25570.5 gives 1.5 × 86400000
					// − 28800000 = 100800000 ms.
					double r_time = bytesToDouble(Tempbytes);
					// day-count date to epoch millis, shifted back 8 hours
					java.sql.Date d = new java.sql.Date(
					(long)((r_time - 25569) * 86400000 - 28800000));
					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					ehdate.RecordTime = sf.format(d);
					
					// Posted through the Object overload as marker, sender ID and the shared
					// ehdate record.
					RaiseEvent(ehnetEvent.GetUserLocation, null, null, Character.valueOf(ident), tmpFriendID,ehdate);

					break;
				case '~':
					tmpStr = tmpStr.substring(1);
					tmpMessage = tmpStr.split("\\|");
					tmpFriendID=tmpMessage[0];
					// Raised only when the reply has at least three '|' fields, and then the whole
					// unsplit remainder is passed on.
					if(tmpMessage.length>2) RaiseEvent(ehnetEvent.GetUserTrack,null, null, new String[] { tmpStr });
					break;
					
				case '^':
					ident=(char)Tmpbyte[1];

					// Frames shorter than 19 bytes mark the end of a track, and everything after
					// '^' is the ID. Example: "^12345" has commandLength 5 and gives ID "12345";
					// longer frames use the same layout as 'G'.
					int commandLength = Tmpbyte.length - 1;
					if (commandLength<18){
						Tempbytes = new byte[commandLength];

						System.arraycopy(Tmpbyte, 1, Tempbytes, 0, commandLength);
						tmpFriendID = new String(Tempbytes, "GB2312").trim();
						RaiseEvent(ehnetEvent.GetUserNewTrackEnd,null, null, new String[] {tmpFriendID});
						break;
					}

					Tempbytes = new byte[16];
					System.arraycopy(Tmpbyte, 2, Tempbytes, 0, 16);
					tmpFriendID = new String(Tempbytes, "GB2312").trim();

					Tempbytes = new byte[4];
					System.arraycopy(Tmpbyte, 23, Tempbytes, 0, 4);
					ehdate.Longitude =bytesTofloat(Tempbytes,0);

					System.arraycopy(Tmpbyte, 27, Tempbytes, 0, 4);
					ehdate.Latitude =bytesTofloat(Tempbytes,0);

					System.arraycopy(Tmpbyte, 33, Tempbytes, 0, 4);
					ehdate.Roll =bytesTofloat(Tempbytes,0);

					System.arraycopy(Tmpbyte, 37, Tempbytes, 0, 4);
					ehdate.Pitch =bytesTofloat(Tempbytes,0);

					System.arraycopy(Tmpbyte, 41, Tempbytes, 0, 4);
					ehdate.Yaw =bytesTofloat(Tempbytes,0);

					ehdate.Mode = Tmpbyte[45];
					ehdate.Speed = Tmpbyte[46];
					ehdate.Satellite = Tmpbyte[47];
					ehdate.Battery = Tmpbyte[48];

					Tempbytes = new byte[2];
					System.arraycopy(Tmpbyte, 31, Tempbytes, 0, 2);
					ehdate.Altitude = bytesToInt16(Tempbytes, 0);
					if (ehdate.Altitude > 50000)
						ehdate.Altitude = ehdate.Altitude - 65536;

					System.arraycopy(Tmpbyte, 49, Tempbytes, 0, 2);
					ehdate.Distance = bytesToInt16(Tempbytes, 0);
					if (ehdate.Distance > 50000)
						ehdate.Distance = ehdate.Distance - 65536;

					System.arraycopy(Tmpbyte, 51, Tempbytes, 0, 2);
					ehdate.FlySecond = bytesToInt16(Tempbytes, 0);
					if (ehdate.FlySecond > 50000)
						ehdate.FlySecond = ehdate.FlySecond - 65536;

					Tempbytes = new byte[8];
					System.arraycopy(Tmpbyte, 53, Tempbytes, 0, 8);
					r_time = bytesToDouble(Tempbytes);
					d = new java.sql.Date(
					(long)((r_time - 25569) * 86400000 - 28800000));
					sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					ehdate.RecordTime = sf.format(d);
					
					RaiseEvent(ehnetEvent.GetUserNewTrack, null, null, Character.valueOf(ident),tmpFriendID,ehdate);
					break;
					
				default:
					break;
			}

		} catch (UnsupportedEncodingException e) {
			// Only UnsupportedEncodingException reaches here; the frame is dropped and ProcessData
			// still returns true.
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Matches sender and file ID together, because file IDs are counters local to each sender;
	 * returns -1 if nothing matches.
	 */
	private int GetFileIndexbyFIDandID(String tmpFriendID, String tmpFileID) {
		for(int i = 0; i< RevFileList.size(); i++){
			boolean equals = RevFileList.get(i).SendUserID.equals(tmpFriendID);
			if (RevFileList.get(i).FileID.equals(tmpFileID) & equals ) return i;
		}
		return -1;
	}
	
	/**
	 * Callable from any thread, since it only posts a Message; delivery happens on whatever looper
	 * MyHandler runs on.
	 */
	void RaiseEvent(ehnetEvent eEvent, LoginState lLogstate, UserProperty uUserProperty, String... sArg) {
		MyEventsOBJ tmpEventsOBJ = new MyEventsOBJ();
		Message tmpMsg = localHandler.obtainMessage();
		tmpEventsOBJ.setEvent(eEvent, lLogstate, uUserProperty, sArg);
		tmpMsg.obj = tmpEventsOBJ;
		localHandler.sendMessage(tmpMsg);
	}
	
	public void RaiseEvent(ehnetEvent eEvent, LoginState lLogstate, UserProperty uUserProperty, Object... oArg) {
		MyEventsOBJ tmpEventsOBJ = new MyEventsOBJ();
		Message tmpMsg = localHandler.obtainMessage();
		tmpEventsOBJ.setEvent(eEvent, lLogstate, uUserProperty, oArg);
		tmpMsg.obj = tmpEventsOBJ;
		localHandler.sendMessage(tmpMsg);
	}
	
	/**
	 * Re-reads the GBK bytes as ISO-8859-1, one character per byte.
	 */
	String ISO8859(String inputStr) {
		String tmpStr = null;
		try {
			tmpStr = new String(inputStr.getBytes("GBK"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return tmpStr;
	}
	
	byte[] GB2312(String inputStr) {
		byte[] tmpbytes = null;
		try {
			tmpbytes = inputStr.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return tmpbytes;
	}

	byte[] UTF8(String inputStr) {
		byte[] tmpbytes = null;
		try {
			tmpbytes = inputStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return tmpbytes;
	}

	/**
	 * Frame is the UTF-8 body after a two-byte little-endian length. Example: "N" goes out as 01
	 * 00 4E. Lengths above 65535 keep only their low 16 bits, and write errors, including a stream
	 * not yet created, are silently dropped.
	 */
	public void SendCmd(String cmdStr) {
    	iTimeout=0;
    	
 		byte[] cmdbytes = UTF8(cmdStr);

 		byte[] bytesSend = new byte[cmdbytes.length + 2];
 		bytesSend[0] = (byte) (cmdbytes.length & 0xFF);
 		bytesSend[1] = (byte) ((cmdbytes.length >> 8) & 0xFF);
 		System.arraycopy(UTF8(cmdStr), 0, bytesSend, 2, cmdbytes.length);

        try {
        	
 			myDataOutStream.write(bytesSend);
 			
 		} catch (Exception e) {
 		}
	}
	
	/**
	 * When one argument is null the other array is returned itself rather than a copy; both null
	 * gives null.
	 */
	public byte[] MergeBytes(byte[] srcbytes, byte[] mergebytes)
	{
		byte[] tmpbytes;
		if (srcbytes==null && mergebytes==null) tmpbytes=null;
			else{
				if (srcbytes==null){
					tmpbytes=mergebytes;
				} else 	
				if (mergebytes==null) {
					tmpbytes=srcbytes;
				} else{
					tmpbytes = new byte[srcbytes.length+mergebytes.length];
			 		System.arraycopy(srcbytes, 0, tmpbytes, 0, srcbytes.length);
			 		System.arraycopy(mergebytes, 0, tmpbytes, srcbytes.length, mergebytes.length);
				}
			}
 		return tmpbytes;
	}	
	
	
	/**
	 * offset and length apply only to mergebytes; a null srcbytes still copies just that slice.
	 */
	public byte[] MergeBytes(byte[] srcbytes, byte[] mergebytes, int offset, int length)
	{
		byte[] tmpbytes;
		if (srcbytes==null && mergebytes==null) tmpbytes=null;
			else{
				if (srcbytes==null){
					tmpbytes=new byte[length];
					System.arraycopy(mergebytes, offset, tmpbytes, 0, length);
				} else 	
				if (mergebytes==null) {
					tmpbytes=srcbytes;
				} else{
					tmpbytes = new byte[srcbytes.length+length];
			 		System.arraycopy(srcbytes, 0, tmpbytes, 0, srcbytes.length);
			 		System.arraycopy(mergebytes, offset, tmpbytes, srcbytes.length, length);
				}
			}
 		return tmpbytes;
	}	
	
	
	/**
	 * Copies a slice of each array; when mergebytes is null the whole srcbytes is returned and the
	 * source slice bounds are not used.
	 */
	public byte[] MergeBytes(byte[] srcbytes, int srcoffset, int srclength, byte[] mergebytes, int mergeoffset, int mergelength){
		byte[] tmpbytes;
		if (srcbytes==null && mergebytes==null) tmpbytes=null;
			else{
				if (srcbytes==null){
					tmpbytes=new byte[mergelength];
					System.arraycopy(mergebytes, mergeoffset, tmpbytes, 0, mergelength);
				} else 	
				if (mergebytes==null) {
					tmpbytes=srcbytes;
				} else{
					tmpbytes = new byte[srclength+mergelength];
			 		System.arraycopy(srcbytes, srcoffset, tmpbytes, 0, srclength);
			 		System.arraycopy(mergebytes, mergeoffset, tmpbytes, srclength, mergelength);
				}
			}
 		return tmpbytes;
	}
	
	/**
	 * The header is GB2312 here but UTF-8 in the one-argument SendCmd. Example: "FC42|7|" (7
	 * bytes) plus 30000 data bytes gives a length of 30007 = 0x7537, sent as 0x37 then 0x75.
	 */
	public void SendCmd(String cmdStr, byte[] bAddbytes) {
    	iTimeout=0;
    	
 		byte[] cmdbytes = GB2312(cmdStr);

 		int allLength=cmdbytes.length+bAddbytes.length;
 		
 		byte[] bytesSend = new byte[allLength + 2];
 		bytesSend[0] = (byte) (allLength & 0xFF);
 		bytesSend[1] = (byte) ((allLength >> 8) & 0xFF);
 		System.arraycopy(cmdbytes, 0, bytesSend, 2, cmdbytes.length);
 		System.arraycopy(bAddbytes, 0, bytesSend, cmdbytes.length+2, bAddbytes.length);
        
        try {
 			myDataOutStream.write(bytesSend);
 		} catch (Exception e) {
 		}
	}

	/**
	 * Same framing, but sends only size bytes of bAddbytes starting at offset.
	 */
	private void SendCmd(String cmdStr, byte[] bAddbytes, int offset, int size) {
    	iTimeout=0;
    	
 		byte[] cmdbytes = GB2312(cmdStr);

 		int allLength=cmdbytes.length+size;
 		
 		byte[] bytesSend = new byte[allLength + 2];
 		bytesSend[0] = (byte) (allLength & 0xFF);
 		bytesSend[1] = (byte) ((allLength >> 8) & 0xFF);
 		System.arraycopy(cmdbytes, 0, bytesSend, 2, cmdbytes.length);
 		System.arraycopy(bAddbytes, offset, bytesSend, cmdbytes.length+2, size);
        
        try {
 			myDataOutStream.write(bytesSend);
 		} catch (Exception e) {
 		}
	}

	/**
	 * Each comma-separated friend gets its own stream ID and StreamOBJ, all sharing the same data
	 * array, announced as "*<id>|SB|<sid>|<length>".
	 */
	void SendStream(String FriendIDs, byte[] myData){
		String[] myFriends=FriendIDs.split("\\,");
		for(int i=0;i<myFriends.length;i++){
			iStreamID++;
			myStreamObj = new StreamOBJ();
			myStreamObj.StreamID = String.valueOf(iStreamID);
			myStreamObj.StreamData = myData;
			myStreamObj.RevUserID = myFriends[i];
			SendStreamList.add(myStreamObj);
			SendCmd( "*" + myFriends[i] + "|SB" + "|"+ myStreamObj.StreamID+ "|"+myStreamObj.StreamData.length);
		}
	}

	/**
	 * Builds a 20-byte UDP packet. The numeric user ID is written as four little-endian bytes with
	 * the top bit masked, and coordinates are scaled by 1e6 and rounded, so longitude 116.4
	 * becomes 116400000. sMyID and sMyTempRnd must parse as integers.
	 */
	public void SendGhostPos(double Longitude, double Latitude, int Altitude,int roll,int pitch,int yaw) {

		MyLatitude=String.valueOf(Latitude);
		MyLongitude=String.valueOf(Longitude);
		MyAltitude=String.valueOf(Altitude);
		MyRoll=String.valueOf(roll);
		MyPitch=String.valueOf(pitch);
		MyYaw=String.valueOf(yaw);
		
		byte[] GPSbytes;
		GPSbytes =new byte[20];
		GPSbytes[0]=71; //G
		GPSbytes[1]=(byte) (Integer.parseInt(sMyID) & 0xFF);
		GPSbytes[2]=(byte)(((Integer.parseInt(sMyID) & 0xFF00)) / 256);
		GPSbytes[3]=(byte)(((Integer.parseInt(sMyID) & 0xFF0000)) / 65536);
		GPSbytes[4]=(byte) (((Integer.parseInt(sMyID) & 0x7F000000)) / 16777216);

		GPSbytes[5]=(byte)(Integer.parseInt(sMyTempRnd) % 256);
		GPSbytes[6]=(byte)((int)(1e6 * Longitude + 0.5) & 0xFF);
		GPSbytes[7]=(byte)(((int)(1e6 * Longitude + 0.5) & 0xFF00) / 256);
		GPSbytes[8]=(byte)(((int)(1e6 * Longitude + 0.5) & 0xFF0000) / 65536);
		GPSbytes[9]=(byte)(((int)(1e6 * Longitude + 0.5) & 0x7F000000) / 16777216);
		GPSbytes[10]=(byte)((int)(1e6 * Latitude + 0.5) & 0xFF);
		GPSbytes[11]=(byte)(((int)(1e6 * Latitude + 0.5) & 0xFF00) / 256);
		GPSbytes[12]=(byte)(((int)(1e6 * Latitude + 0.5) & 0xFF0000) / 65536);
		GPSbytes[13]=(byte)(((int)(1e6 * Latitude + 0.5) & 0x7F000000) / 16777216);
		// Altitude fits one byte: values above 255 are clamped to 0xFF, while negative values are
		// cast.
		if(Altitude>255) GPSbytes[14]=(byte) 0xFF; else GPSbytes[14]=(byte) Altitude;
		
		// Yaw is split into low and high byte; e.g. 300 gives 44 and 1.
		GPSbytes[15]=(byte)(yaw % 256);
		GPSbytes[16]=(byte)(yaw / 256);
		
		GPSbytes[17]=1; 
		GPSbytes[18]=(byte) roll;
		GPSbytes[19]=(byte) pitch;
		
		DatagramPacket p = new DatagramPacket(GPSbytes, GPSbytes.length, udpServerHost, udp_port);
		try {
			s.send(p);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the sender thread lazily on the first call, then queues the record, blocking while
	 * 100 records wait.
	 */
	public void sendGhostNewPos(TUDPDataEh record) {
		
		if(sendGpsDataThread==null){
			sendGpsDataThread = new Thread(new SendGpsDataRunnable());
			sendGpsDataThread.setDaemon(true);
			sendGpsDataThread.start(); // 启动线程
		}

			try{
				// 把物体放入对象队列中
				netGpsData.put(record);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
	}
	
	/**
	 * Builds a 60-byte UDP packet beginning with '$'. The ID bytes in the platform charset start
	 * at byte 1 and must fit before the FlyerType byte at 21. Each later offset is one less than
	 * where ProcessData's 'G' case reads the same field, bytes 52-59 stay zero, and RecordTime is
	 * not sent.
	 */
	private void sendGhostNewPosInter(TUDPDataEh record) {
		
		MyLatitude=String.valueOf(record.Latitude);
		MyLongitude=String.valueOf(record.Longitude);
		MyAltitude=String.valueOf(record.Altitude);
		MyRoll=String.valueOf(record.Roll);
		MyPitch=String.valueOf(record.Pitch);
		MyYaw=String.valueOf(record.Yaw);
		
		byte[] GPSbytes;
		GPSbytes =new byte[60];
		
		GPSbytes[0]=36;   //$
		
    		byte[] parambytes = sMyID.getBytes();
    		System.arraycopy(parambytes, 0, GPSbytes, 1, parambytes.length);

    		GPSbytes[21]=(byte) record.FlyerType;
    		System.arraycopy(floatToBytes(record.Longitude ), 0, GPSbytes, 22, 4);
    		System.arraycopy(floatToBytes(record.Latitude ), 0, GPSbytes, 26, 4);
    		System.arraycopy(shortToBytes(record.Altitude ), 0, GPSbytes, 30, 2);
    		System.arraycopy(floatToBytes(record.Roll ), 0, GPSbytes, 32, 4);
    		System.arraycopy(floatToBytes(record.Pitch ), 0, GPSbytes, 36, 4);
    		System.arraycopy(floatToBytes(record.Yaw ), 0, GPSbytes, 40, 4);
    		GPSbytes[44]= record.Mode ;
    		GPSbytes[45]= record.Speed ;
    		GPSbytes[46]= record.Satellite ;
    		GPSbytes[47]= record.Battery ;
    		System.arraycopy(shortToBytes(record.Distance ), 0, GPSbytes, 48, 2);
    		System.arraycopy(shortToBytes(record.FlySecond ), 0, GPSbytes, 50, 2);
    		
		DatagramPacket p = new DatagramPacket(GPSbytes, GPSbytes.length, udpServerHost, udp_port);
		try {
			s.send(p);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void SendTextMsg(String UserID, String msg) {
		SendCmd("M" + UserID + "|" + msg);
	}
	
	/**
	 * Raw peer command; the peer's '*' case takes the first letter of msg as the group.
	 */
	public void SendCMDMsg(String UserID, String msg) {
		SendCmd("*" + UserID + "|" + msg);
	}
	
	/**
	 * Joins IDs with commas as "*a,b|msg"; the join builds ",a,b" and drops the leading comma, so
	 * an empty array throws StringIndexOutOfBoundsException.
	 */
	public void SendMulCMDMsg(String[] UserID, String msg) {
		String StrUserID="";
		for(String arr:UserID){
			StrUserID=StrUserID+","+arr;
		}
		SendCmd("*" + StrUserID.substring(1) + "|" + msg);
	}

	public boolean isLogin() {
		return LoginFlag;
	}
    
    /**
     * Unsigned little-endian 16-bit value from 0 to 65535. Example: {0x10, 0x27} gives 0x2710 =
     * 10000.
     */
    public static int bytesToInt16(byte[] b, int offset){
        return ((b[offset+1] & 0xff) << 8) + (b[offset] & 0xff);
    }
    
    /**
     * Assembles eight little-endian bytes into the IEEE-754 bit pattern, the order doubleToBytes
     * writes.
     */
    public static double bytesToDouble(byte[] bytes){
    	long l = 0xff & bytes[0];
    	l |= 0xff00 & (((long)bytes[1]) << 8);
    	l |= 0xff0000 & (((long)bytes[2]) << 16);
    	l |= 0xff000000L & (((long)bytes[3]) << 24);
    	l |= 0xff00000000L & (((long)bytes[4]) << 32);
    	l |= 0xff0000000000L & (((long)bytes[5]) << 40);
    	l |= 0xff000000000000L & (((long)bytes[6]) << 48);
    	l |= 0xff00000000000000L & (((long)bytes[7]) << 56);
    	return Double.longBitsToDouble(l);
    }
	
	/**
	 * The shift 56-(7-i)*8 equals i*8, so b[0] holds the lowest byte, which is little-endian.
	 */
	public static byte[] doubleToBytes(double d) {  
        long n = Double.doubleToLongBits(d);  
        byte[] b = new byte[8];  
        for (int i = 0; i <8; i++) {  
            b[i] = (byte) (n >> (56-(7-i) * 8));  
        }  
        return b;  
    }
	
	/**
	 * Little-endian in the same way, so bytesTofloat(floatToBytes(f), 0) returns f.
	 */
	public static byte[] floatToBytes(float f) {  
        int n = Float.floatToIntBits(f); 
        byte[] b = new byte[4];  
        for (int i = 0; i < 4; i++) {  
            b[i] = (byte) (n >> (24-(3-i) * 8));  
        }  
        return b;  
    }
	
	/**
	 * Keeps only the low 16 bits, low byte first; -1 gives FF FF and 70000 gives the bytes of
	 * 4464.
	 */
	public static byte[] shortToBytes(int s){
		byte[] b = new byte[2];
		b[0] = (byte)s;
		b[1] = (byte)(s>>8);
        return b;
	}
	
	
	/**
	 * Reads four little-endian bytes at offset and reinterprets them as float bits.
	 */
	public static float bytesTofloat(byte[] b,int offset) {  
        int n = ((b[offset+ 3] & 0xff) << 24) + ((b[offset+ 2] & 0xff) << 16) + ((b[offset+ 1] & 0xff) << 8) + (b[offset+0] & 0xff);  
        return Float.intBitsToFloat(n);  
    } 
	
	/**
	 * Files that cannot be opened are skipped, but their IDs are still used up.
	 */
	private void SendFile(String FriendID, String[] sFilenames) {
		for (String tmpFilename:sFilenames){
			iFileID++;
			FileOBJ tmpFileObj = new FileOBJ();
			File tmpFile = new File(tmpFilename);
			tmpFileObj.FileID = String.valueOf(iFileID);
			tmpFileObj.Filename = tmpFile.getName();
			tmpFileObj.FilePath = tmpFile.getPath();
			tmpFileObj.FileLength = Long.toString(tmpFile.length());
			tmpFileObj.FileModDate = sDateFormat.format(new Date(tmpFile.lastModified()));
			tmpFileObj.RevUserID = FriendID;
			tmpFileObj.State = FileState.WaitConfim;
			try {
				tmpFileObj.tmpFileInputStream = new FileInputStream(tmpFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				continue;
			}
			SendFileList.add(tmpFileObj);
			// Offer "FB<friend>|<fid>|<name>|<length>|F<date>"; the StartSendFile index is the
			// position just appended.
			SendCmd("FB" + FriendID + "|"+ tmpFileObj.FileID + "|"+ tmpFileObj.Filename + "|"+ tmpFileObj.FileLength+"|F"+ tmpFileObj.FileModDate);
    		RaiseEvent(ehnetEvent.StartSendFile, null, null, new String[] {String.valueOf(SendFileList.size()-1),"F"});

		}
	}

	public void SendFile(String FriendID, String sFilename) {
		iFileID++;
		FileOBJ tmpFileObj = new FileOBJ();
		File tmpFile = new File(sFilename);
		tmpFileObj.FileID = String.valueOf(iFileID);
		tmpFileObj.Filename = tmpFile.getName();
		tmpFileObj.FilePath = tmpFile.getPath();
		tmpFileObj.FileLength = Long.toString(tmpFile.length());
		tmpFileObj.FileModDate = sDateFormat.format(new Date(tmpFile.lastModified()));
		tmpFileObj.RevUserID = FriendID;
		tmpFileObj.State = FileState.WaitConfim;
		try {
			tmpFileObj.tmpFileInputStream = new FileInputStream(tmpFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		SendFileList.add(tmpFileObj);
		SendCmd("FB" + FriendID + "|"+ tmpFileObj.FileID + "|"+ tmpFileObj.Filename + "|"+ tmpFileObj.FileLength+"|F"+ tmpFileObj.FileModDate);
		RaiseEvent(ehnetEvent.StartSendFile, null, null, new String[] {String.valueOf(SendFileList.size()-1),"F"});

	}
	/**
	 * Same as SendFile but flags the offer 'P', which makes the receiver accept it automatically
	 * into its picture folder.
	 */
	public void SendPicture(String FriendID, String sFilenames) {
		iFileID++;
		FileOBJ tmpFileObj = new FileOBJ();
		File tmpFile = new File(sFilenames);
		tmpFileObj.FileID = String.valueOf(iFileID);
		tmpFileObj.Filename = tmpFile.getName();
		tmpFileObj.FilePath = tmpFile.getPath();
		tmpFileObj.FileLength = Long.toString(tmpFile.length());
		tmpFileObj.FileModDate = sDateFormat.format(new Date(tmpFile.lastModified()));
		tmpFileObj.RevUserID = FriendID;
		tmpFileObj.State = FileState.WaitConfim;
		try {
			tmpFileObj.tmpFileInputStream = new FileInputStream(tmpFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		SendFileList.add(tmpFileObj);
		SendCmd("FB" + FriendID + "|"+ tmpFileObj.FileID + "|"+ tmpFileObj.Filename + "|"+ tmpFileObj.FileLength+"|P"+ tmpFileObj.FileModDate);
		RaiseEvent(ehnetEvent.StartSendFile, null, null, new String[] {String.valueOf(SendFileList.size()-1),"P"});
	}
	public void SendPicture(String FriendID, int FriendListItemIndex, String[] sFilenames) {
		for (String tmpFilename:sFilenames){
			iFileID++;
			FileOBJ tmpFileObj = new FileOBJ();
			File tmpFile = new File(tmpFilename);
			tmpFileObj.FileID = String.valueOf(iFileID);
			tmpFileObj.Filename = tmpFile.getName();
			tmpFileObj.FilePath = tmpFile.getPath();
			tmpFileObj.FileLength = Long.toString(tmpFile.length());
			tmpFileObj.FileModDate = sDateFormat.format(new Date(tmpFile.lastModified()));
			tmpFileObj.RevUserID = FriendID;
			tmpFileObj.State = FileState.WaitConfim;
			try {
				tmpFileObj.tmpFileInputStream = new FileInputStream(tmpFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				continue;
			}
			SendFileList.add(tmpFileObj);
			SendCmd("FB" + FriendID + "|"+ tmpFileObj.FileID + "|"+ tmpFileObj.Filename + "|"+ tmpFileObj.FileLength+"|P"+ tmpFileObj.FileModDate);
			RaiseEvent(ehnetEvent.StartSendFile, null, null, new String[] {String.valueOf(SendFileList.size()-1),"P"});

		}
	}
	/**
	 * Opens the target for appending and reports its existing length as CurrLength. The "FO" sent
	 * with that length makes the sender skip those bytes, so an earlier partial file resumes.
	 */
	public void ConfimReciveFile(FileOBJ foFileOBJ, boolean ConfimFile,
		String Writefilename) {
		File wfile = new File(Writefilename);
		try {
			foFileOBJ.tmpFileOutputStream = new FileOutputStream(wfile, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		foFileOBJ.CurrLength = String.valueOf(wfile.length());
		RevFileList.add(foFileOBJ);

		SendCmd("FO" + foFileOBJ.SendUserID + "|"+ foFileOBJ.FileID + "|"+ foFileOBJ.CurrLength);
		// Uses the Object overload, so the index arrives as an Integer in oArg, while pictures
		// send a String array with "P".
		RaiseEvent(ehnetEvent.StartRevFile, null, null, RevFileList.size()-1);
	}
	
	public void ConfimRecivePicture(FileOBJ foFileOBJ, boolean ConfimFile,
			String Writefilename) {
		File wfile = new File(Writefilename);
		try {
			foFileOBJ.tmpFileOutputStream = new FileOutputStream(wfile, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		foFileOBJ.CurrLength = String.valueOf(wfile.length());
		foFileOBJ.StartTime = System.currentTimeMillis();
		RevFileList.add(foFileOBJ);

		SendCmd("FO" + foFileOBJ.SendUserID + "|"+ foFileOBJ.FileID + "|"+ foFileOBJ.CurrLength);
		RaiseEvent(ehnetEvent.StartRevFile, null, null, new String[] {String.valueOf(RevFileList.size()-1),"P"});
	}
	
	/**
	 * Returns null when no outgoing transfer has this ID; callers in ProcessData dereference the
	 * result.
	 */
	private FileOBJ GetFileOBJbyFID(int itmpFileID) {
		for (int i = 0; i < SendFileList.size(); i++) {
			if (Integer.parseInt(SendFileList.get(i).FileID) == itmpFileID) {
				return SendFileList.get(i);
			}
		}
		for (FileOBJ tmpfile : SendFileList) {
			if (Integer.parseInt(tmpfile.FileID) == itmpFileID) {
				return tmpfile;
			}
		}
		return null;
	}

	/**
	 * Returns the position in SendFileList or -1; indices change as earlier transfers finish and
	 * are removed.
	 */
	private int GetFileIndexbyFID(int itmpFileID) {
		for (int i = 0; i < SendFileList.size(); i++) {
			if (Integer.parseInt(SendFileList.get(i).FileID) == itmpFileID) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Blocks on take until a record is queued; an interrupt is logged and the loop continues.
	 */
	private class SendGpsDataRunnable implements Runnable {
		public void run() {
			while(!done){
				try {
					TUDPDataEh record = netGpsData.take();
					sendGhostNewPosInter(record);
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class TCPClientThread extends Thread {
		/**
		 * Captures the UDP socket current when the thread was built, and closes it when this
		 * thread ends.
		 */
		DatagramSocket mySocket = s;

		public void run() {

			ConnectServer();
			// Kept so that, after a restart has replaced ClientThread, this thread closes only its
			// own connection.
			Socket myClient = mytcpClient;

			{
				try {
					// With a 60-second read timeout a silent link makes read throw, which raises
					// NetError; the 10-second keepalive keeps traffic coming while the link works.
					mytcpClient.setSoTimeout(60000);
					TCPInStream = mytcpClient.getInputStream();
					TCPOutStream = mytcpClient.getOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}

				myDataOutStream = new DataOutputStream(TCPOutStream);
			}

			CommError = false;
			do {
				try {

					byte[] cmdbytes;
					int RevicedCmdLength = 0;
					int LenBytes = 0;

					int LenLow = TCPInStream.read();
					int LenHight = TCPInStream.read();

					// Little-endian length, e.g. bytes 0x2C and 0x01 give 44 + 256 = 300.
					LenBytes = LenLow + LenHight * 256;
					if (LenLow != -1 && LenHight != -1) {    // 接收到数据
						cmdbytes = new byte[LenBytes];
						// A read may return fewer bytes than asked, so it repeats until the whole
						// frame is in.
						do {
							RevicedCmdLength += TCPInStream.read(cmdbytes,
									RevicedCmdLength, LenBytes
											- RevicedCmdLength);
						} while (RevicedCmdLength < LenBytes);
						
						// Any exception thrown here or by the reads sets CommError and ends this
						// loop.
						ProcessData(cmdbytes);		 //解析收到的消息
					}
					
				} catch (Exception e) {
					CommError = true;
					RaiseEvent(ehnetEvent.NetError, null, null, new String[] {});
				}
			} while (!CommError);
			mySocket.close();

			// A newer connection thread exists, so only this socket is closed; otherwise the
			// streams are closed unless close already ran.
			if (ClientThread != this) {
				try {
					myClient.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (!closing)	{
				close(false);
				closing = false;
			}
			else {closing = false;}

		}
	}

	
	public void SetLoginListener(ElralioListener.LoginListener loginListener)
	{
		LoginListener=loginListener;
	}
	public void SetUserStateListener(ElralioListener.UserStateListener userStateListener)
	{
		UserStateListener=userStateListener;
	}
	public void SetFriendsListener(ElralioListener.FriendsListener friendsListener)
	{
		FriendsListener=friendsListener;
	}
	public void SetMessageListener(ElralioListener.MessageListener messageListener)
	{
		MessageListener=messageListener;
	}
	public void SetGhostCommandListener(ElralioListener.GhostCommandListener ghostCommandListener)
	{
		GhostCommandListener=ghostCommandListener;
	}
	
	public void SetGhostUserLinkListener(ElralioListener.GhostUserLinkListener ghostUserLinkListener)
	{
		GhostUserLinkListener=ghostUserLinkListener;
	}
	
	public void SetFileTranslateListener(ElralioListener.FileTranslateListener fileTranslateListener)
	{
		FileTranslateListener=fileTranslateListener;
	}
	
	public void SetLocationListener(ElralioListener.LocationListener locationListener)
	{
		LocationListener=locationListener;
	}
	
	/**
	 * Linear scan returning the first entry with this ID, or null; FriendList must not be null.
	 */
	public UserProperty getUserPropertyByUserId(String FriendId)
	{
		for (UserProperty friend : FriendList) {
			if (friend.userID.equals(FriendId)){
				return friend;}
		}
		return null;
	}
	
	/**
	 * Nickname match returns the first entry found; an entry with a null nick throws.
	 */
	public UserProperty getUserPropertyByUserName(String FriendName)
	{
	    for(Iterator<UserProperty> it = FriendList.iterator(); it.hasNext();) 
	    {
	    	UserProperty friend = it.next();
	    	if (friend.userNick.equals(FriendName)) {
				return friend;}
		}
		return null;
	}
	
	/**
	 * Sends "GG<id>|1".
	 */
	public void StartGetLocation(String FriendID)
	{
		SendCmd("GG"+ FriendID + "|" + "1");
	}
	
	public void StopGetLocation(String FriendID)
	{
		SendCmd("GE"+ FriendID);
	}
	
	/**
	 * Arrives at the peer's '*' handler as "GR" and raises RequestUserLoction there.
	 */
	public void RequestUserLocation(String FriendID)
	{
		SendCmd("*"+ FriendID + "|" + "GR");
	}
	
	public void StopUserLocation(String FriendID)
	{
		SendCmd("*"+ FriendID + "|" + "GS");
	}
	
	public void GetTrack(String FriendID,String sDateTime)
	{
		SendCmd("~"+ FriendID +"|"+sDateTime);
	}
	
	public void AddFriend(String FriendID)
	{
		SendCmd("UA" + FriendID);
	}
	
	public void DelFriend(String FriendID)
	{
		SendCmd("UD" + FriendID);
	}
	
	public void RefuseAddFriend(String FriendID)
	{
		SendCmd("UN" + FriendID);
	}
	
	public void SendGhostHeartbeat(String FriendID) {
		SendCmd("*" + FriendID+"|CB" );
	}
	
	public void SendGhostHeartbeat(String[] FriendID) {
		SendMulCMDMsg(FriendID, "CB");
	}

	/**
	 * Appends the enum name, e.g. "*7|CURequest".
	 */
	public void SendGhostUnlock(String FriendID, RequestStatus status) {
		SendCmd("*" + FriendID+"|CU"+status );
	}
	public void SendGhostUnlock(String[] FriendID, RequestStatus status) {
		SendMulCMDMsg(FriendID, "CU" + status);
	}

	public void SendGhostLock(String FriendID, RequestStatus status) {
		SendCmd("*" + FriendID+"|CK"+status );
	}
	
	public void SendGhostLock(String[] FriendID, RequestStatus status) {
		SendMulCMDMsg(FriendID, "CK" + status);
	}
	
	public void SendGhostTakeoff(String FriendID, RequestStatus status) {
		SendCmd("*" + FriendID+"|CT"+status );
	}
	
	public void SendGhostTakeoff(String[] FriendID, RequestStatus status) {
		SendMulCMDMsg(FriendID, "CT" + status);
	}
	
	public void SendGhostReturn(String FriendID, RequestStatus status) {
		SendCmd("*" + FriendID+"|CR" +status);
	}
	public void SendGhostReturn(String[] FriendID, RequestStatus status) {
		SendMulCMDMsg(FriendID, "CR" + status);
	}
	
	public void SendGhostLand(String FriendID, RequestStatus status) {
		SendCmd("*" + FriendID+"|CL" +status);
	}
	public void SendGhostLand(String[] FriendID, RequestStatus status) {
		SendMulCMDMsg(FriendID, "CL" + status);
	}
	
	public void SendGhostHover(String FriendID, RequestStatus status) {
		SendCmd("*" + FriendID+"|CH" + status);
	}
	public void SendGhostHover(String[] FriendID, RequestStatus status) {
		SendMulCMDMsg(FriendID, "CH" + status);
	}
	
	/**
	 * The number is sent as decimal text, e.g. -3 gives "*7|CD-3".
	 */
	public void SendGhostUpDown(String FriendID, int number) {
		SendCmd("*" + FriendID+"|CD" + number);
	}
	public void SendGhostUpDown(String[] FriendID, int number) {
		SendMulCMDMsg(FriendID, "CD" + number);
	}
	
	public void SendGhostRotation(String FriendID, int number) {
		SendCmd("*" + FriendID+"|CZ" + number);
	}
	
	public void SendGhostRotation(String[] FriendID, int number) {
		SendMulCMDMsg(FriendID, "CZ" + number);
	}
	
	public void SendGimbalPitch(String FriendID, int number) {
		SendCmd("*" + FriendID+"|CP" + number);
	}
	
	public void SendGimbalPitch(String[] FriendID, int number) {
		SendMulCMDMsg(FriendID, "CP" + number);
	}
	
	public void SendGimbalRoll(String FriendID, int number) {
		SendCmd("*" + FriendID+"|CO" + number);
	}
	
	public void SendGimbalRoll(String[] FriendID, int number) {
		SendMulCMDMsg(FriendID, "CO" + number);
	}
	
	/**
	 * The '|' between the coordinates makes the peer see a third field, which its 'CC' case
	 * requires.
	 */
	public void SendGhostCommand(String FriendID, double Longitude,double Latitude) {
		SendCmd("*" + FriendID+"|CC" +Longitude+"|"+Latitude);
	}
	
	public void SendGhostCommand(String[] FriendID, double Longitude,double Latitude) {
		SendMulCMDMsg(FriendID, "CC" +Longitude+"|"+Latitude);
	}
	
	/**
	 * The peer checks only the third letter: 'C' means control and anything else browse.
	 */
	public void SendLinkShareBrowse(String FriendID, RequestStatus status) {
		SendCmd("*" + FriendID+"|LSB" +status);
	}
	
	public void SendLinkShareControl(String FriendID, RequestStatus status) {
		SendCmd("*" + FriendID+"|LSC"+status);
	}
	
	public void SendLinkRequestBrowse(String FriendID, RequestStatus status) {
		SendCmd("*" + FriendID+"|LRB" +status);
	}
	
	public void SendLinkRequestControl(String FriendID, RequestStatus status) {
		SendCmd("*" + FriendID+"|LRC" +status);
	}
	
	/**
	 * Orders entries by nickname with the collation rules for the China locale.
	 */
	public class AlphabetComparator implements Comparator<UserProperty> {
		private RuleBasedCollator collator = (RuleBasedCollator) Collator
				.getInstance(Locale.CHINA);

		public int compare(UserProperty lhs, UserProperty rhs) {
			CollationKey c1 = collator.getCollationKey(lhs.userNick);
			CollationKey c2 = collator.getCollationKey(rhs.userNick);
			int iComp = collator.compare(c1.getSourceString(), c2.getSourceString());

			return iComp;
		}
	}
	
	
	/**
	 * Splits the list into online and offline entries, sorts each by nickname and refills the same
	 * list, so holders of the list see the new order. Collections.sort is stable, so equal
	 * nicknames keep their relative order.
	 */
	public void PaiXuFunction(List<UserProperty> inList) {
		AlphabetComparator cfc = new AlphabetComparator();

		List<UserProperty> listOnline = new ArrayList<UserProperty>();
		List<UserProperty> listOutline = new ArrayList<UserProperty>();

		for (int i = 0; i < inList.size(); i++) {
			if (inList.get(i).userOnline) {
				listOnline.add(inList.get(i));
			} else {
				listOutline.add(inList.get(i));
			}
		}

		Collections.sort(listOnline, cfc);
		Collections.sort(listOutline, cfc);

		inList.clear();

		inList.addAll(listOnline);
		inList.addAll(listOutline);

	}
}
