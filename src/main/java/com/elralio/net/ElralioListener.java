package com.elralio.net;

import com.elralio.net.UserClass.FileOBJ;
import com.elralio.net.UserClass.FileType;
import com.elralio.net.UserClass.LoginState;
import com.elralio.net.UserClass.RequestStatus;
import com.elralio.net.UserClass.TUDPDataEh;

/**
 * Groups the callback interfaces that MyHandler calls when a network event reaches it. Every
 * callback is optional: a listener left null on UserClass makes MyHandler drop that event without
 * notice.
 */
public class ElralioListener {
	/**
	 * 用户登录结果通知类
	 */
	public interface LoginListener {

		/**
		 * 用户登录结果通知
		 * 
		 * @param tLogin
		 *            <p>
		 *            回调参数1：登录是否成功，参数类型：LoginState 枚举，值 <br>
		 *            LoginNoUser <br>
		 *            LoginOk 成功 <br>
		 *            LoginPwdError 密码不匹配 <br>
		 *            LoginDropped <br>
		 *            LoginOtherError <br>
		 * @param state
		 *            <p>
		 *            当回调参数1的值为LoginOk的时候，该值为用户的昵称。<br>
		 *            否则该参数无意义。<br>
		 */
		void UserLogin(LoginState tLogin, String state);


		/**
		 * 网络断开
		 * 
		 */
		void NetError();

		/**
		 * 好友列表刷新结束
		 */
		void RefreshFriendListCompleted();
	}

	/**
	 * 好友增删，状态交互等通知类
	 */
	public interface FriendsListener {

		/**
		 * 1：收到好友请求通知
		 * 
		 * @param userName
		 *            （发出好友请求的用户名）
		 */
		void RequestAddFriend(String userName, String callString);

		/**
		 * 2：好友被删除
		 * 
		 * @param userIndex
		 *            (删除该用户的好友)
		 */
		void FriendDel(String userIndex);

		/**
		 * 3：请求被拒绝
		 * 
		 * @param userName
		 *            （拒绝请求的好友用户名参数类型String）
		 * @param callID
		 *            （需要申请好友的用户的登入名）
		 */
		void RefuseAddFriend(String userName, String callID);

		/**
		 * 4：删除好友信息，回调成功给调用函数
		 * 
		 * @param userName
		 *            (解析回调的用户索引)
		 * @param flag
		 *            (true 删除好友状态执行成功 false
		 *            删除好友状态执行失败)
		 */
		void DelFriendStatus(String userName, boolean flag);

		/**
		 * 5：请求用户不存在
		 * 
		 * @param callID
		 *            （不存在的用户登入名）
		 */
		void UserNotExist(String callID);

		/**
		 * 6： 好友添加实现,通知UI好友添加完毕
		 * 
		 * @param callName
		 *            (好友名)
		 */
		void AddedFriend(String callName);
	}

	/**
	 * 用户在线状态交互通知类
	 */
	public interface UserStateListener {

		/**
		 * 1：用户上线通知显示
		 * 
		 * @param userIndex
		 *            (用户索引)
		 * @param userName
		 *            （用户登入名）
		 * @param userIP
		 *            （用户IP）
		 */
		void UserOnline(int userIndex, String userName, String userIP);

		/**
		 * 2：用户下线通知，
		 * 
		 * @param userIndex
		 *            （用户索引）
		 * @param userName
		 *            （用户登入名）
		 */
		void UserOffline(int userIndex, String userName);

	}

	/**
	 * 聊天信息、指令等信息的通知类
	 */
	public interface MessageListener {

		/**
		 * 聊天信息通知
		 * 
		 * @param fromuser
		 *            （聊天者）
		 * @param msg
		 *            （聊天内容）
		 * @param sendTime
		 *            （发送时间）
		 */
		void TextMessage(String fromuser, String msg, String sendTime);

		/**
		 * 指令调用通知
		 * 
		 * @param fromuser
		 *            （命令发出者）
		 * @param cmd
		 *            （命令内容）
		 * @param SendTime
		 *            （发送时间）
		 */
		void CommandArrival(String fromuser, String cmd, String SendTime);
	}

	/**
	 * 
	 * 文件收发通知类
	 * 
	 */
	public interface FileTranslateListener {

		/**
		 * The percent runs from 0 to 100. Speed is bytes per millisecond, truncated to a whole
		 * number, because MyHandler computes it with long division.
		 */
		void FileSendProgress(int ID, float OncePercent, float speed);// 发送进度回调
		void FileSendFinish(int ID, String _remoteFile, String _CallBack);// 发送完成回调
		void FileSendRefused(int ID, String _localFile, String _CallBack);// 对方拒绝接收

		/**
		 * Receives the FileOBJ taken from the event. MyHandler reads the first character of its
		 * FileModDate, but does not pass any file type here.
		 */
		void ReceiveFileConfim(FileOBJ tmpFileOBJ);// 确认是否接收文件的回调
		void StartRevFile(int ID);// 准备接收

		/**
		 * Types is null when the type character is not 'F', 'P' or 'V'.
		 */
		void StartSendFile(int ID, FileType Types);// 请求接收后，回调，准备开始发送。
		/**
		 * The percent is CurrLength / FileLength * 100. Speed is bytes per millisecond, cast to
		 * int.
		 */
		void FileRevProgress(int ID, float percent, float speed);// 接收进度回调
		void FileRevFinish(int ID, String _remoteFile, String _CallBack);// 接收完成回调
	}


	public interface StreamTranslateListener {
		void StreamSendProgress(int ByteLength);// 发送进度回调

		void StreamSendFinish(int ID);// 发送完成回调

		void StreamRevProgress(int ID, int ByteLength);// 接收进度回调

		void StreamRevStart(int ID);// 接收开始回调

		void StreamRevFinish(int ID);// 接收完成回调
	}

	public interface LocationListener {
		/**
		 * Called only for events whose first object argument is "$".
		 */
		void GetUserLocation(String userID, TUDPDataEh tmpLoction);// 用户位置点回调
		void RemoveUserLocation();// 删除用户位置点
		void RequestUserLoction();// 请求当前用户位置点
		void GetUserTrack(String History);// 得到用户历史轨迹
		void GetUserNewTrack(String userID, TUDPDataEh tmpLoction);// 用户新轨迹点回调
		void GetUserNewTrackEnd(String userID);// 用户新轨迹结束回调
	}

	/**
	 * All methods may throw. MyHandler catches any exception, prints it and goes on, so one
	 * failing call does not stop later events.
	 */
	public interface GhostCommandListener {

		void RequestGimbalRoll(String callID, int pwm) throws Exception;

		void RequestGimbalPitch(String callID, int pwm) throws Exception;

		void RequestGhostRotation(String callID, int rotation) throws Exception;

		void RequestGhostUpDown(String callID, int upDown) throws Exception;

		void RequestGhostHover(String callID, RequestStatus ghostIndex) throws Exception;

		void RequestGhostLand(String callID, RequestStatus ghostIndex) throws Exception;

		void RequestGhostReturn(String callID, RequestStatus ghostIndex) throws Exception;

		void RequestGhostTakeoff(String callID, RequestStatus ghostIndex) throws Exception;

		void RequestGhostCommand(String uavcallID, double lati, double lngi) throws Exception;

		void RequestGhostLock(String uavcallID, RequestStatus requestObj) throws Exception;

		void RequestGhostUnlock(String uavcallID, RequestStatus requestObj) throws Exception;

		void RequestGhostHeartbeat(String uavcallID) throws Exception;

	}

	/**
	 * Exceptions are caught the same way as for GhostCommandListener. A tagLink name that does not
	 * match a RequestStatus constant also ends in that catch, and the callback is skipped.
	 */
	public interface GhostUserLinkListener {

		void LinkRequestControl(String FriendName, RequestStatus tagLink) throws Exception;

		void LinkRequestBrowse(String FriendName, RequestStatus tagLink) throws Exception;

		void LinkShareControl(String FriendName, RequestStatus tagLink) throws Exception;

		void LinkShareBrowse(String FriendName, RequestStatus tagLink) throws Exception;

	}




}
