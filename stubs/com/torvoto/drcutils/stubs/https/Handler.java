/*
 * Stand-in, for local runs and tests only: started with
 * -Djava.protocol.handler.pkgs=com.torvoto.drcutils.stubs, the JVM opens every https URL through
 * this handler, which opens the same path and query over http on the StubServer at the port in
 * the system property drc.stub.port. This points the storage client at the stand-in.
 */
package com.torvoto.drcutils.stubs.https;

import com.torvoto.drcutils.stubs.StubServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", "localhost", Integer.getInteger(StubServer.PORT_PROPERTY), url.getFile()).openConnection();
    }
}
