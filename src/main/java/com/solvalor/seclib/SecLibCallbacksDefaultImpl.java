/*
 * A do-nothing SecLibCallbacks that SecLibJNI installs as its starting callback, so native
 * notifications have a target before registerCallback is called.
 */
package com.solvalor.seclib;

public class SecLibCallbacksDefaultImpl implements SecLibCallbacks{

	@Override
	public int groupPeerStatusNotify(PeerInfo info) {
		return 0;
	}

	@Override
	public int peerConnNotify(PeerInfo peerInfo, int socket, char is_listen) {
		return 0;
	}

	@Override
	public int presDisconnNotify(int retry_flag) {
		// The only non-zero default; SecLibJNI stores it in retry_flag_ and returns it to the
		// caller.
		return -1;
	}

	@Override
	public void presConnNotify() {
		
	}

	@Override
	public void smsNotify(String msg, String peerId, String groupId, int len) {
		
	}

	@Override
	public void netChangedNotify(char networkType) {
		
	}

	@Override
	public int terminateNotify() {
		return 0;
	}

	@Override
	public void smsNotifyEx(String msg, String peerId, String groupId,
			String instanceId, int len) {
		
	}

}
