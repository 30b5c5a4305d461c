package com.solvalor.seclib;

public class CoreConfig {
	// Core runtime related configs
	String group_id;			// group name
	String instance_id;
	String peer_id;				//< login id 
	String presence_domain;		//< FQDN of presence server 
	String stun_domain;			//< FQDN of stun server 
	/**
	 * Ports are char, Java's unsigned 16-bit type, so the range 0–65535 matches the TCP/UDP port
	 * range with no negative values; the same holds for presence_port and stun_port below.
	 */
	char service_port;			//< port number for service conn 
	char presence_port;			//< port number for presence conn 
	char stun_port;				//< port number for stun conn 
	int log_level;				//< log level 
	/**
	 * A timeout field that is never set stays 0, because Java zero-fills int fields.
	 */
	int ctimeout_sec_tcp;		//< connect time out for tcp (value in seconds) 
	int ctimeout_sec_udp;		//< connect time out for udp (value in seconds) 
	int ctimeout_sec_turn;			//< connect time for udp Turn (value in seconds) 
	int ctimeout_sec_plain_udp;	//< connect time out for plain udp (value in seconds) 
	String log_path;//< log folder 
	/**
	 * Kept as a char code rather than a number or string, like fwk_target and server_type below.
	 */
	char auth_type;				//< type of auth
	/**
	 * Kept here as a plain String; only toString masks it, and the getter hands out the stored
	 * value.
	 */
	String token;				//< previously fetched token from server
	String token_secret;		//< previously fetched token secret from server
	String email;				//< email id
	String appid;				//< app id
	String app_secret;			//< app secret
	String guid;				//< device unique id
	char proxy_port_instance;	//< port instance of proxy
	int mcc;			/*< MCC */
	String cc;					//< country code 
	char fwk_target;			/* framework target */
	char server_type; /*< server type */
	
	
	public String getInstance_id(){
		return instance_id;
	}
	
	/**
	 * Every setter here stores its argument exactly as given, with no null, empty or range check.
	 */
	public void setInstance_id(String instanceId){
		instance_id = instanceId;
	}
	
	public String getLog_path(){
		return log_path;
	}
	
	public void setLog_path(String logPath){
		log_path = logPath;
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
	
	public String getPresence_domain(){
		return presence_domain;
	}
	
	public void setPresence_domain(String presenceDomain){
		presence_domain = presenceDomain;
	}
	
	public String getStun_domain(){
		return stun_domain;
	}
	
	public void setStun_domain(String stunDomain){
		stun_domain = stunDomain;
	}
	
	public char getService_port(){
		return service_port;
	}
	
	/**
	 * Callers holding an int port must cast to char, and the cast keeps only the low 16 bits; for
	 * example (char)70000 stores 70000 − 65536 = 4464.
	 */
	public void setService_port(char servicePort){
		service_port = servicePort;
	}
	
	public char getPresence_port(){
		return presence_port;
	}
	
	public void setPresence_port(char presencePort){
		presence_port = presencePort;
	}
	
	public char getStun_port(){
		return stun_port;
	}
	
	public void setStun_port(char stunPort){
		stun_port = stunPort;
	}
	
	public int getLog_level(){
		return log_level;
	}
	
	public void setLog_level(int logLevel){
		log_level = logLevel;
	}
	
	public int getCtimeout_sec_tcp() {
		return ctimeout_sec_tcp;
	}

	public void setCtimeout_sec_tcp(int ctimeout_sec_tcp) {
		this.ctimeout_sec_tcp = ctimeout_sec_tcp;
	}
	
	public int getCtimeout_sec_udp() {
		return ctimeout_sec_udp;
	}

	public void setCtimeout_sec_udp(int ctimeout_sec_udp) {
		this.ctimeout_sec_udp = ctimeout_sec_udp;
	}
	
	public int getCtimeout_sec_turn() {
		return ctimeout_sec_turn;
	}

	public void setCtimeout_sec_turn(int ctimeout_sec_turn) {
		this.ctimeout_sec_turn = ctimeout_sec_turn;
	}

	public int getCtimeout_sec_plain_udp() {
		return ctimeout_sec_plain_udp;
	}

	public void setCtimeout_sec_plain_udp(int ctimeout_sec_plain_udp) {
		this.ctimeout_sec_plain_udp = ctimeout_sec_plain_udp;
	}
	
	public char getAuth_type(){
		return auth_type;
	}
	
	public void setAuth_type(char authType){
		auth_type = authType;
	}
	
	public String getToken(){
		return token;
	}
	
	public void setToken(String tokenVal){
		token = tokenVal;
	}
	
	public String getToken_secret(){
		return token_secret;
	}
	
	public void setToken_secret(String tokenSecret){
		token_secret = tokenSecret;
	}
	
	public String getEmail(){
		return email;
	}
	
	public void setEmail(String emailId){
		email = emailId;
	}
	
	public String getAppid(){
		return appid;
	}
	
	public void setAppid(String appId){
		appid = appId;
	}
	
	public String getApp_secret(){
		return app_secret;
	}
	
	public void setApp_secret(String appSecret){
		app_secret = appSecret;
	}
	
	public String getGuid(){
		return guid;
	}
	
	public void setGuid(String guidVal){
		guid = guidVal;
	}
	
	public char getProxy_port_instance(){
		return proxy_port_instance;
	}
	
	public void setProxy_port_instance(char proxyPortInstance){
		proxy_port_instance = proxyPortInstance;
	}
	
	public int getMcc(){
		return mcc;
	}
	
	public void setMcc(int mccVal){
		mcc = mccVal;
	}
	
	public String getCc(){
		return cc;
	}
	
	public void setCc(String ccVal){
		cc = ccVal;
	}
	public char getFwk_target(){
		return fwk_target;
	}
	
	public void setFwk_target(char fwkTarget){
		fwk_target = fwkTarget;
	}
	
	public char getServer_type(){
		return server_type;
	}
	
	public void setServer_type(char server_type){
		this.server_type = server_type;
	}
	

	@Override
	public String toString() {
		// Each field goes on its own line, led by "\n", so the result begins with a line break.
		StringBuilder builder = new StringBuilder();
		builder.append("\n group_id : ").append(group_id);
		builder.append("\n instance_id : ").append(instance_id);
		builder.append("\n peer_id : ").append(peer_id);
		builder.append("\n presence_domain : ").append(presence_domain);
		builder.append("\n stun_domain : ").append(stun_domain);
		// StringBuilder.append(char) writes the character whose code is the value, not its decimal
		// digits; for example, a port of 80 prints as "P". The same applies to every char field
		// below.
		builder.append("\n service_port : ").append(service_port);
		builder.append("\n presence_port : ").append(presence_port);
		builder.append("\n stun_port : ").append(stun_port);
		builder.append("\n log_level : ").append(log_level);
		builder.append("\n ctimeout_sec_tcp : ").append(ctimeout_sec_tcp);
		builder.append("\n ctimeout_sec_udp : ").append(ctimeout_sec_udp);
		builder.append("\n ctimeout_sec_plain_udp : ").append(ctimeout_sec_plain_udp);
		builder.append("\n log_path : ").append(log_path);
		builder.append("\n auth_type : ").append(auth_type);
		// Only whether a token is present is shown: "null" when unset, "<hidden>" otherwise;
		// token_secret is handled the same way.
		builder.append("\n token : ").append(token == null ? "null" : "<hidden>");
		builder.append("\n token_secret : ").append(token_secret == null ? "null" : "<hidden>");
		builder.append("\n email : ").append(email);
		builder.append("\n appid : ").append(appid);
		// guid, email and appid are written out as they are, unmasked.
		builder.append("\n guid : ").append(guid);
		builder.append("\n proxy_port_instance : ").append(proxy_port_instance);
		builder.append("\n mcc : ").append(mcc);
		builder.append("\n cc : ").append(cc);
		builder.append("\n fwk_target : ").append(fwk_target);
		builder.append("\n server_type : ").append(server_type);
		return builder.toString();
	}
}
