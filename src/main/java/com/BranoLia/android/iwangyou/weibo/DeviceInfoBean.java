/*
 * Immutable holder for a device's model name, release string, two integer measurements and API
 * level, filled once by the constructor and read through getters.
 */
package com.BranoLia.android.iwangyou.weibo;

import java.io.UnsupportedEncodingException;

public class DeviceInfoBean {
	
	private String model;
	private String release;
	private int wp;
	private int hp;
	private int apilevel;
	
	
	
	public DeviceInfoBean(String model, String release, int wp, int hp,
			int apilevel) {
		super();
		
		try {
			// Round-trips the model through UTF-8 bytes; a null model throws NullPointerException
			// here, and an encoding failure leaves the field null.
			this.model = new String(model.getBytes("utf-8"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		this.release = release;
		this.wp = wp;
		this.hp = hp;
		this.apilevel = apilevel;
	}
	public String getModel() {
		return model;
	}
	public String getRelease() {
		return release;
	}
	public int getWp() {
		return wp;
	}
	public int getHp() {
		return hp;
	}
	public int getApilevel() {
		return apilevel;
	}
	

}
