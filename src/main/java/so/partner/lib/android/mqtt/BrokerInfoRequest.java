/*
 * A plain holder for one apiKey string, with no behavior.
 */
package so.partner.lib.android.mqtt;

@Deprecated
class BrokerInfoRequest {
	String apiKey;
}
