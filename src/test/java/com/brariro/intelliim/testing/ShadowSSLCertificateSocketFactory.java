package com.brariro.intelliim.testing;

import android.net.SSLCertificateSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Test helper. Under Robolectric the real SSLCertificateSocketFactory casts its delegate's
 * sockets to com.android.org.conscrypt.OpenSSLSocketImpl, which the host's Conscrypt socket is not
 * (ClassCastException); this shadow returns the delegate's socket without the cast. The real
 * insecure delegate is made with the provider "AndroidOpenSSL", which the host lacks, and then
 * falls back to the default (validating) factory; so for a factory from getInsecure() the delegate
 * is made here, with the class's own INSECURE_TRUST_MANAGER and key managers. The no-argument
 * createSocket() (used by HttpsURLConnection) has the same cast and is shadowed too.
 * Use with @Config(shadows = ShadowSSLCertificateSocketFactory.class).
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
	@RealObject
	private SSLCertificateSocketFactory realFactory;
	private SSLSocketFactory insecureDelegate;

	@Implementation
	protected Socket createSocket(Socket k, String host, int port, boolean close) throws IOException {
		return delegate().createSocket(k, host, port, close);
	}

	@Implementation
	protected Socket createSocket() throws IOException {
		return delegate().createSocket();
	}

	private synchronized SSLSocketFactory delegate() throws IOException {
		if (ReflectionHelpers.<Boolean>getField(realFactory, "mSecure"))
			return ReflectionHelpers.callInstanceMethod(realFactory, "getDelegate");
		if (insecureDelegate == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(ReflectionHelpers.<KeyManager[]>getField(realFactory, "mKeyManagers"),
						ReflectionHelpers.<TrustManager[]>getStaticField(SSLCertificateSocketFactory.class, "INSECURE_TRUST_MANAGER"), null);
				insecureDelegate = context.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return insecureDelegate;
	}
}
