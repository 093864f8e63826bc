// Stand-in for the HTTP proxy tunnel class the app imports: not the real library; only the members this app calls.
// It opens an HTTP CONNECT tunnel through the proxy and layers the given SSL socket factory over it.
package com.tunnel.proxy.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

public class HttpProxyTunnel {
    /**
     * Connects to the proxy, asks it to CONNECT to host:port and, on a 200 answer, returns an SSL socket
     * over the tunnel. The TLS handshake is left to the caller.
     */
    public Socket connectThroughProxy(SSLSocketFactory factory, InetSocketAddress proxy, String host, int port) throws IOException {
        InetSocketAddress proxyAddr = proxy.isUnresolved() ? new InetSocketAddress(proxy.getHostString(), proxy.getPort()) : proxy;
        Socket tunnel = new Socket();
        try {
            tunnel.connect(proxyAddr);
            String target = (host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host) + ":" + port;
            OutputStream out = tunnel.getOutputStream();
            out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            // Read the status line and headers one byte at a time, so no byte after the blank line is consumed.
            InputStream in = tunnel.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
                int b = in.read();
                if (b < 0)
                    throw new IOException("Proxy closed the connection during CONNECT");
                head.append((char) b);
            }
            String statusLine = head.substring(0, head.indexOf("\r\n"));
            String[] parts = statusLine.split(" ", 3);
            if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("200"))
                throw new IOException("Proxy CONNECT failed: " + statusLine);

            return factory.createSocket(tunnel, host, port, true);
        } catch (IOException e) {
            tunnel.close();
            throw e;
        }
    }
}
