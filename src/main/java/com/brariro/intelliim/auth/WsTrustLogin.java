package com.brariro.intelliim.auth;

import android.net.SSLCertificateSocketFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.brariro.intelliim.android.MyApplication;
import com.brariro.intelliim.android.ServerConfig;
import com.brariro.intelliim.db.Account;
import com.brariro.intelliim.msgs.MsgLyncTktLoginData;
import com.brariro.intelliim.serial.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Gets a web ticket for a Lync account and hands it to the IM server in MsgLyncTktLoginData.
 * <p>
 * NTLM: two GETs to webTktSvcWin on one keep-alive connection. The first carries
 * "Authorization: NTLM " + base64(NEGOTIATE) and must be answered 401 with
 * "WWW-Authenticate: NTLM " + base64(CHALLENGE); the second carries "Authorization: NTLM " +
 * base64(AUTHENTICATE) and is answered 200 with the ticket as the body, or 401 for bad credentials.
 * <p>
 * SAML: a POST of a WS-Trust RequestSecurityToken (SOAP 1.2, UsernameToken with the account's
 * userid and password, AppliesTo webTktSvcFed) to stsAuthURL, answered 200 with the token as the
 * content of a RequestedSecurityToken element; then a POST of that token (the element's inner text,
 * as is) to webTktSvcFed, answered 200 with the ticket as the body.
 * <p>
 * The ticket is the whole 200 body, sent unchanged as ticketData. Both return 200 once the ticket is
 * queued for the IM server, -200 when NTLM with LAN credentials was refused (401), an HTTP status
 * when a service answered otherwise, and -1 on any other failure.
 */
public class WsTrustLogin {
	private static final String rst = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
			+ " xmlns:wsa=\"http://www.w3.org/2005/08/addressing\""
			+ " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
			+ " xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\""
			+ " xmlns:wst=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
			+ "<s:Header><wsa:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</wsa:Action>"
			+ "<wsse:Security s:mustUnderstand=\"1\"><wsse:UsernameToken><wsse:Username>%1$s</wsse:Username>"
			+ "<wsse:Password>%2$s</wsse:Password></wsse:UsernameToken></wsse:Security></s:Header>"
			+ "<s:Body><wst:RequestSecurityToken><wsp:AppliesTo><wsa:EndpointReference><wsa:Address>%3$s</wsa:Address>"
			+ "</wsa:EndpointReference></wsp:AppliesTo>"
			+ "<wst:KeyType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Bearer</wst:KeyType>"
			+ "<wst:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</wst:RequestType>"
			+ "</wst:RequestSecurityToken></s:Body></s:Envelope>";
	// One factory and verifier for all requests, so the NTLM legs can share a kept-alive connection.
	private static SSLSocketFactory socketFactory = ServerConfig.isCertificateValidationDisabled(MyApplication.getAppContext()) ? SSLCertificateSocketFactory.getInsecure(10000, null) : null;
	private static HostnameVerifier anyHost = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	static int loginNtlm(Account account, String user, String domain) {
		if (!account.supportsNtlm)
			return -1;
		try {
			HttpURLConnection connection = open(account.webTktSvcWin);
			connection.setRequestProperty("Authorization", "NTLM " + Base64.encodeToString(negotiateMessage(), Base64.NO_WRAP));
			int status = connection.getResponseCode();
			String challenge = connection.getHeaderField("WWW-Authenticate");
			readBody(connection);
			if (status != 401 || challenge == null || !challenge.startsWith("NTLM "))
				return status;
			// NtlmAuthMessage takes the user before the domain.
			String loginName = user != null ? user : account.userid;
			NtlmAuthMessage auth = new NtlmAuthMessage(challenge.substring(5).trim(), account.getPassword(), loginName, domain);
			connection = open(account.webTktSvcWin);
			connection.setRequestProperty("Authorization", "NTLM " + Base64.encodeToString(auth.toMessage(), Base64.NO_WRAP));
			status = connection.getResponseCode();
			byte[] ticket = readBody(connection);
			if (status == 401 && user != null)
				return -200;
			if (status != 200)
				return status;
			return sendTicket(account, loginName, "NTLM", ticket);
		}
		catch (Exception e) {
			return -1;
		}
	}

	static int requestSamlToken(Account account) {
		try {
			String request = String.format(rst, TextUtils.htmlEncode(account.userid),
					TextUtils.htmlEncode(account.getPassword()), TextUtils.htmlEncode(account.webTktSvcFed));
			HttpURLConnection connection = post(account.stsAuthURL, "application/soap+xml; charset=utf-8", request.getBytes("UTF-8"));
			int status = connection.getResponseCode();
			String response = new String(readBody(connection), "UTF-8");
			if (status != 200)
				return status;
			int start = response.indexOf("RequestedSecurityToken>");
			int end = response.lastIndexOf("RequestedSecurityToken>");
			if (start < 0 || end == start)
				return -1;
			String token = response.substring(start + "RequestedSecurityToken>".length(), response.lastIndexOf('<', end));
			connection = post(account.webTktSvcFed, "text/xml; charset=utf-8", token.getBytes("UTF-8"));
			status = connection.getResponseCode();
			byte[] ticket = readBody(connection);
			if (status != 200)
				return status;
			return sendTicket(account, account.userid, "SAML", ticket);
		}
		catch (Exception e) {
			return -1;
		}
	}

	private static int sendTicket(Account account, String loginName, String tokenType, byte[] ticket) {
		MsgLyncTktLoginData msg = new MsgLyncTktLoginData();
		msg.accountId = account.acctId;
		msg.loginName = loginName;
		msg.domain = LyncUpdateTask.getDomain(account.userid);
		msg.tokenType = tokenType;
		msg.acctKey = Long.toString(account.acctKey);
		msg.sipAddress = account.userid;
		msg.ticketData = ticket;
		msg.deviceUuid = account.deviceUuid;
		return SocketConnection.send(msg) ? 200 : -1;
	}

	// NEGOTIATE_MESSAGE (MS-NLMP 2.2.1.1): no domain or workstation supplied, version included.
	private static byte[] negotiateMessage() {
		byte[] message = new byte[40];
		System.arraycopy("NTLMSSP".getBytes(), 0, message, 0, 7);
		message[8] = 1;
		NtlmAuthMessage.writeLong(message, 12, 4, 0x62088215L); // flags
		NtlmAuthMessage.writeLong(message, 20, 4, 40); // domain name offset, length 0
		NtlmAuthMessage.writeLong(message, 28, 4, 40); // workstation offset, length 0
		NtlmAuthMessage.writeLong(message, 32, 8, 0x0F0000000A280105L); // version
		return message;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (socketFactory != null && connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
			((HttpsURLConnection) connection).setHostnameVerifier(anyHost);
		}
		return connection;
	}

	private static HttpURLConnection post(String url, String contentType, byte[] content) throws IOException {
		HttpURLConnection connection = open(url);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", contentType);
		connection.setFixedLengthStreamingMode(content.length);
		connection.getOutputStream().write(content);
		return connection;
	}

	// Reads the whole body, so the connection can be kept alive.
	private static byte[] readBody(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
		}
		return out.toByteArray();
	}
}
