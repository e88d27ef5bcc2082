/*
 * Plain holder used in the subs list of A37Config: an id plus a list of string-to-string maps, set
 * and read through getters and setters.
 */
package com.telbetix.kokos.sdk.events.model;

import java.util.ArrayList;
import java.util.HashMap;

public class Sub {
	String id;
	ArrayList<HashMap<String, String>> subCfg;

	public ArrayList<HashMap<String, String>> getSubCfg() {
		return subCfg;
	}

	public void setSubCfg(ArrayList<HashMap<String, String>> subCfg) {
		this.subCfg = subCfg;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
