package so.partner.lib.android.mqtt;

/**
 * A partner server's answer; code "SUCCEED" on success.
 */
class StandardResponse {
	String code;
}
