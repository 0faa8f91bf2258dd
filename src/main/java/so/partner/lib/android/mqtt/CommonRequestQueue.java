/*
 * Lazily builds one Volley queue on the first call and returns it ever after, bound to the
 * application context so no passed-in activity is held; synchronized so two first calls cannot
 * build two.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for all connections.
 */
class CommonRequestQueue {
	private static RequestQueue sQueue;
	
	private CommonRequestQueue() {
	}
	
	static synchronized RequestQueue getQueue(Context context) {
		if (sQueue == null) {
			sQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return sQueue;
	}
}
