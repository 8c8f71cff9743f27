package com.ralvivan.device;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * Device stand-in: Android's local server socket on the JDK's Unix-domain sockets. A name is a
 * socket file in /dev/socket of the device root; binding a name in use fails, as on the device.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel channel;
    private File file;

    static File fileOf(String name) {
        return new File("/dev/socket", name);
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        file = fileOf(name);
        file.getParentFile().mkdirs();
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.bind(UnixDomainSocketAddress.of(file.toPath()));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        if (channel.isOpen()) {
            channel.close();
            file.delete();
        }
    }
}
