/*
 * Plain holder for one traffic hotspot record: an area code, a city name, an id, a display name
 * and a type, each read and written through its own getter and setter with no checks.
 */
package com.plugin.sdcardapk.newrttc;

public class HotSpotTrafficInfo {
	/**
	 * The type is stored as a String in hotSpotType, so these int values must be converted before
	 * comparing against it.
	 */
	public static final int HOTSPOT_TYPE_ROAD = 0;
	public static final int HOTSPOT_TYPE_BUSINESS = 1;
	private String adminCode;// 热点信息区域编号
	private String cityName;// 热点信息城市名
	private String hotSpotId;// 热点号id
	private String hotSpotName;// 热点名称
	private String hotSpotType; // 热点类型：0：道路；1：商圈

	public String getAdminCode() {
		return adminCode;
	}

	public void setAdminCode(String adminCode) {
		this.adminCode = adminCode;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getHotSpotId() {
		return hotSpotId;
	}

	public void setHotSpotId(String hotSpotId) {
		this.hotSpotId = hotSpotId;
	}

	public String getHotSpotName() {
		return hotSpotName;
	}

	public void setHotSpotName(String hotSpotName) {
		this.hotSpotName = hotSpotName;
	}

	public String getHotSpotType() {
		return hotSpotType;
	}

	public void setHotSpotType(String hotSpotType) {
		this.hotSpotType = hotSpotType;
	}
}
