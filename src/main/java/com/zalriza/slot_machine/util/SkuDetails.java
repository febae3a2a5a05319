package com.zalriza.slot_machine.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the JSON that the billing service returns for it.
 */
public class SkuDetails {
	private String sku;
	private String description;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		description = o.optString("description");
	}

	public String getSku() {
		return sku;
	}

	public String getDescription() {
		return description;
	}
}
