package com.zalriza.slot_machine.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details that a query returned, by SKU.
 */
public class Inventory {
	private Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}
}
