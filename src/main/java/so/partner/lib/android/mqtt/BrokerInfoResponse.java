/*
 * A StandardResponse whose data holds one broker string, with no behavior.
 */
package so.partner.lib.android.mqtt;

@Deprecated
class BrokerInfoResponse extends StandardResponse {
	Data data;
	
	static class Data {
		String broker;
	}
}
