package com.ralvivan.device;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

/**
 * Device stand-in: Android's local socket on the JDK's Unix-domain sockets (see
 * ShadowLocalServerSocket). Its descriptor is the channel's own, so select works on it.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    SocketChannel channel;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(UnixDomainSocketAddress.of(ShadowLocalServerSocket.fileOf(endpoint.getName()).toPath()));
    }

    @Implementation
    protected InputStream getInputStream() {
        final InputStream in = Channels.newInputStream(channel);
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, len);
            }

            @Override
            public int available() throws IOException {
                return (Integer) call("available");
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return (FileDescriptor) call("getFD");
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null)
            channel.close();
    }

    private Object call(String method) {
        try {
            java.lang.reflect.Method m = channel.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(channel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
