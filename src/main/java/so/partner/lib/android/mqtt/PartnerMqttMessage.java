package so.partner.lib.android.mqtt;

/**
 * The JSON payload of a partner message; with always set, its receipt is confirmed with msgKey.
 */
class PartnerMqttMessage {
	boolean always;
	String msgKey;
}
