/*
 * A serializable record of one peer. It holds its peer, group and instance ids, a status code, its
 * local and mapped addresses and ports, a NAT type, a firewall flag and a network type. Objects of
 * this type are passed to SecLibJNI's peer query methods and to the SecLibCallbacks notifications.
 * toString hides the peer and group ids and leaves out the addresses.
 */
package com.solvalor.seclib;

import java.io.Serializable;

public class PeerInfo implements Serializable{
	
	/**
	 * Fixed so that Java serialization accepts older serialized forms after a recompile; changing
	 * it makes reading those bytes fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -4532597303922083253L;
	String peer_id;
	String group_id;
	short peer_status;
	String local_ip;
	/**
	 * Ports here are int, unlike the char ports in CoreConfig.
	 */
	int service_port;
	String mapped_ip;
	int mapped_port;
	short nat_type;
	boolean is_fw;
	short network_type;
	String instance_id;
	
	@Override
	public String toString() {
		// For example, peer_id "p1" with a null group_id gives "peer_id:<Secret>, group_id: null";
		// local_ip, mapped_ip, both ports and is_fw are never printed.
		return "PeerInfo[peer_id:"+nullOrSecret(peer_id)
			+", group_id: "+nullOrSecret(group_id)
			+", instance_id: "+instance_id
			+", peer_status:"+peer_status
			+", network_type:"+network_type
			+", nat_type:"+nat_type
			+", "
			+"]";
		
	}
	
	public String getGroup_id(){
		return group_id;
	}
	
	public void setGroup_id(String groupId){
		group_id = groupId;
	}
	
	public String getPeer_id(){
		return peer_id;
	}
	
	public void setPeer_id(String peerId){
		peer_id = peerId;
	}
	
	public short getPeer_status(){
		return peer_status;
	}
	
	public void setPeer_status(short peer_Status){
		peer_status = peer_Status;
	}
	
	public String getLocal_ip(){
		return local_ip;
	}
	
	public void setLocal_ip(String loIpAddr){
		local_ip = loIpAddr;
	}
	
	public int getService_port(){
		return service_port;
	}
	
	public void setService_port(int servPort){
		service_port = servPort;
	}
	
	public String getMapped_ip(){
		return mapped_ip;
	}
	
	public void setMapped_ip(String maIpAddr){
		mapped_ip = maIpAddr;
	}
	
	public int getMapped_port(){
		return mapped_port;
	}
	
	public void setMapped_port(int maPort){
		mapped_port = maPort;
	}
	
	public short getNat_type() {
		return nat_type;
	}

	public void setNat_type(short nat_type) {
		this.nat_type = nat_type;
	}
	
	public boolean isfw() {
		return is_fw;
	}

	public void setfw(boolean is_fw) {
		this.is_fw = is_fw;
	}
	
	public short getNetwork_type(){
		return network_type;
	}
	
	public void setNetwork_type(short net_type){
		network_type = net_type;
	}
	
	public String getInstance_id(){
		return instance_id;
	}
	
	public void setInstance_id(String instanceId){
		instance_id = instanceId;
	}
	
	/**
	 * A null input returns null, which string concatenation turns into "null"; any other value,
	 * even an empty string, becomes "<Secret>".
	 */
	private String nullOrSecret(String s){
		return (s==null)?null:"<Secret>";
	}
}
