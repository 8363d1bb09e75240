/*
 * Holds one server entry as a mutable bean. The single-name constructor fills the connection
 * strings with empty text and the numbers with zero, leaving the auxiliary list null and the root
 * server name unset. The full constructor copies every value as given, nulls included. Getters and
 * setters read and write the fields directly, with no checks or copies, so a list handed in stays
 * shared with the caller.
 */
package com.jaltatec.wasel.models;

import java.util.ArrayList;

public class Server {
	
	private int id = 0;
	private int port = 0;
	private boolean hidden = false;
	private boolean vip = false;
	/**
	 * Null unless the full constructor receives a list. The getter returns it as stored, so
	 * callers must handle null and share the same list object.
	 */
	private ArrayList<Integer> auxilarryIpList = null;
	/**
	 * Starts empty; StartVPNConnectionTask stores the base64-decoded certificate text here.
	 */
	private String caCrt = "";
	private String authPass = "";
	private String name;
	private String address;
	private String driver;
	private String proto;
	private int loaded;
	private String username;
	private String vpnPassword;
	/**
	 * Filled by StartVPNConnectionTask from the reply's remaining_time field; zero until then.
	 */
	private int reminingTime;
	private String outIP;
	private String rootServerName;
	
	/**
	 * Sets the name plus empty strings and zero for the connection fields. The field initialisers
	 * leave id, port, both flags, caCrt and authPass at zero, false or empty, and rootServerName
	 * and the IP list stay null.
	 */
	public Server(String serverName) {
		this.name = serverName;
		address = "";
		driver = "";
		proto = "";
		loaded = 0;
		username = "";
		vpnPassword = "";
		reminingTime = 0;
		outIP = "";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPort() {
		return port;
	}

	/**
	 * When tunnelling over SSH, StartVPNConnectionTask stores the local forwarding port here
	 * instead of the server's own port.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isVip() {
		return vip;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}

	public ArrayList<Integer> getAuxilarryIpList() {
		return auxilarryIpList;
	}

	public void setAuxilarryIpList(ArrayList<Integer> auxilarryIpList) {
		this.auxilarryIpList = auxilarryIpList;
	}

	public String getCaCrt() {
		return caCrt;
	}

	public void setCaCrt(String caCrt) {
		this.caCrt = caCrt;
	}

	public String getAuthPass() {
		return authPass;
	}

	public void setAuthPass(String authPass) {
		this.authPass = authPass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getProto() {
		return proto;
	}

	public void setProto(String proto) {
		this.proto = proto;
	}

	public int getLoaded() {
		return loaded;
	}

	public void setLoaded(int loaded) {
		this.loaded = loaded;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getVpnPassword() {
		return vpnPassword;
	}

	public void setVpnPassword(String vpnPassword) {
		this.vpnPassword = vpnPassword;
	}

	public int getReminingTime() {
		return reminingTime;
	}

	public void setReminingTime(int reminingTime) {
		this.reminingTime = reminingTime;
	}

	public String getOutIP() {
		return outIP;
	}

	public void setOutIP(String outIP) {
		this.outIP = outIP;
	}
	
	public String getRootServerName() {
		return rootServerName;
	}
	
	/**
	 * Writes rootServerName, not name, even though the parameter is called name.
	 */
	public void setRootServerName(String name) {
		this.rootServerName = name;
	}
	

	/**
	 * Assigns each argument exactly as passed, including null strings and lists, so nothing keeps
	 * the empty defaults of the other constructor.
	 */
	public Server(int id, int port, boolean hidden, boolean vip,
			ArrayList<Integer> auxilarryIpList, String caCrt, String authPass,
			String name, String address, String driver, String proto,
			int loaded, String username, String vpnPassword, int reminingTime, String outIP, String rootServerName) {
		this.id = id;
		this.port = port;
		this.hidden = hidden;
		this.vip = vip;
		this.auxilarryIpList = auxilarryIpList;
		this.caCrt = caCrt;
		this.authPass = authPass;
		this.name = name;
		this.address = address;
		this.driver = driver;
		this.proto = proto;
		this.loaded = loaded;
		this.username = username;
		this.vpnPassword = vpnPassword;
		this.reminingTime = reminingTime;
		this.outIP = outIP;
		this.rootServerName = rootServerName;
	}
	
	
	

}
