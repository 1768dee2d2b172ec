package kr.co.obrinex.common.barcode.client;

/**
 * Provides an easy abstraction for the origin of barcode scanner client
 * sources.
 */
public enum IntentSource {
	/**
	 * NONE sits alongside the three named sources, so an origin value can always be set.
	 */
	NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
