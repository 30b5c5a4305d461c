package com.solvalor.seclib;

/**
 * Connection details filled by SecLibJNI.connect: the native library sets the fields by these
 * names.
 */
public class ConnInfo {
	int conn_id;
	char conn_type;
	String remote_peer_id;
	
	public int getConn_id(){
		return conn_id;
	}
	
	public void setConn_id(int connId){
		conn_id = connId;
	}
	
	public char getConn_type(){
		return conn_type;
	}
	
	public String getRemote_peer_id(){
		return remote_peer_id;
	}
	
	public void setRemote_peer_id(String remotePeerId){
		remote_peer_id = remotePeerId;
	}
}
