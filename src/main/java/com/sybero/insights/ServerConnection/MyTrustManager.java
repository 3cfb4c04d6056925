package com.sybero.insights.ServerConnection;

import android.content.Context;
import android.util.Base64;

import com.sybero.insights.Config.Config_Functions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Used only for a server that the participant chose to trust (MyHttpRequest.showCertificateWarning):
 * the first certificate that the server presents after that choice is kept, and only that one is
 * accepted from then on.
 */
public class MyTrustManager implements X509TrustManager {

	private final Context context;
	private final String server_address;

	public MyTrustManager(Context context, String server_address) {
		this.context = context;
		this.server_address = server_address;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		String certificate = Base64.encodeToString(chain[0].getEncoded(), Base64.NO_WRAP);
		String trusted_certificate = Config_Functions.getConfigString(context, "ID_SP_TRUSTED_CERTIFICATE_" + server_address, "");
		if (trusted_certificate.isEmpty()) {
			Config_Functions.putConfigString(context, "ID_SP_TRUSTED_CERTIFICATE_" + server_address, certificate);
		} else if (!trusted_certificate.equals(certificate)) {
			throw new CertificateException("Not the certificate that was trusted for " + server_address);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
