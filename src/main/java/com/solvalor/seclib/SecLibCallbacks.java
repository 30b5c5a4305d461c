package com.solvalor.seclib;

/**
 * SecLibJNI forwards each event to the one registered implementation. It keeps the value returned
 * by presDisconnNotify as its retry flag.
 */
public interface SecLibCallbacks {
	/**
	 * Callback For Group and Peer Status Notification
	 * @param info
	 */
	int groupPeerStatusNotify(PeerInfo info);
	/**
	 * Callback For Peer Connect
	 * @param peerInfo
	 * @param socket
	 * @param is_listen
	 */
	int peerConnNotify(PeerInfo peerInfo, int socket, char is_listen);
	/**
	 * Callback For Presence Disconnect
	 * @param retry_flag
	 */
	int presDisconnNotify(int retry_flag);
	/**
	 * Callback For Presence Connect
	 */
	void presConnNotify();
	/**
	 * Callback For Sms
	 * @param msg
	 * @param peerId
	 * @param groupId
	 * @param len
	 */
	void smsNotify(String msg, String peerId, String groupId, int len);
	/**
	 * Callback For Network Changes
	 * @param networkType
	 */
	void netChangedNotify(char networkType);
	/**
	 * Callback For Terminate
	 */
	int terminateNotify();
	/**
	 * Callback For Sms with instance id
	 */
	void smsNotifyEx(String msg, String peerId, String groupId, String instanceId, int len);
}
