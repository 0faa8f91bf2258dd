/*
 * A plain holder of four strings: apiKey, device, type and alias.
 */
package so.partner.lib.android.mqtt;

@Deprecated
class SessionInfoRequest {
	String apiKey;
	String device;
	String type;
	String alias;
}
