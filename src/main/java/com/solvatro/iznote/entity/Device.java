/*
 * Immutable pair of two identifiers, set once in the constructor and exposed only through getters.
 */
package com.solvatro.iznote.entity;

/**
 * 设备信息，随请求以 device 发送：appid 为本次安装生成的标识，identifier 为设备标识。
 */
public class Device {
	private String appid;
	private String identifier;

	public Device(String appid, String identifier) {
		this.appid = appid;
		this.identifier = identifier;
	}

	public String getAppid() {
		return appid;
	}

	public String getIdentifier() {
		return identifier;
	}
}
