/*
 * A StandardResponse whose data holds a session id and a broker string.
 */
package so.partner.lib.android.mqtt;

@Deprecated
class SessionAndBrokerInfoResponse extends StandardResponse {
	Data data;
	
	static class Data {
		Session session;
		String broker;
	}
	
	static class Session {
		String sid;
	}
}
