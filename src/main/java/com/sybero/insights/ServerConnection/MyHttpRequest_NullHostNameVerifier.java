/*
 * Accepts every hostname for any session and logs the name; MyHttpRequest sets it only on
 * connections to user-trusted servers.
 */
package com.sybero.insights.ServerConnection;

import com.sybero.insights.Debug.ErrorManager;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class MyHttpRequest_NullHostNameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		ErrorManager.i("Null Host Name Verifier","Approving certificate for " + hostname);
		return true;
	}

}
