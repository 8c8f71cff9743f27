package com.ralvivan.support.util;

import com.ralvivan.support.util.SerialPortManager.PortConfigurator.DataBits;
import com.ralvivan.support.util.SerialPortManager.PortConfigurator.Parity;
import com.ralvivan.support.util.SerialPortManager.PortConfigurator.StopBits;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Serial port calls: open, close and select through SerialPortManager and the native serial library.
 */
public final class SerialPort {
    private SerialPort() {
    }

    /**
     * A null data bits, parity or stop bits setting keeps the port's own.
     */
    public static FileDescriptor open(String port, int baudRate, int flags, DataBits dataBits, Parity parity,
                                      StopBits stopBits) throws IOException {
        return SerialPortManager.openConfigured(port, baudRate, flags, dataBits, parity, stopBits);
    }

    public static void close(FileDescriptor fd) {
        SerialPortManager.close(fd);
    }

    /**
     * Waits until fd has data to read or timeoutMillis pass.
     */
    public static Selection select(FileDescriptor fd, long timeoutMillis) {
        return SerialPortManager.select(new FileDescriptor[]{fd}, null, null, timeoutMillis, 0);
    }

    /**
     * @return the descriptors that have data to read, an empty array on timeout, null on error
     */
    public static FileDescriptor[] select(int timeoutMillis, FileDescriptor... fds) {
        Selection selection = SerialPortManager.select(fds, null, null, timeoutMillis, 0);
        switch (selection.getStatus()) {
            case Succeed:
                return selection.getReadableDescriptors();
            case Timeout:
                return new FileDescriptor[0];
            default:
                return null;
        }
    }

    public static abstract class Selection {
        public enum Status {
            Succeed, Timeout, Failed
        }

        public abstract Status getStatus();

        public abstract FileDescriptor[] getReadableDescriptors();

        public abstract FileDescriptor[] getWritableDescriptors();

        public abstract FileDescriptor[] getExceptionDescriptors();

        public abstract boolean hasReadable();

        public abstract boolean hasWritable();

        public abstract boolean hasException();
    }

    public static final class SerialPortConfig {
        private final String port;
        private final int baudRate;
        private final int flags;
        private final DataBits dataBits;
        private final Parity parity;
        private final StopBits stopBits;

        private SerialPortConfig(String port, int baudRate, int flags, DataBits dataBits, Parity parity,
                                 StopBits stopBits) {
            this.port = port;
            this.baudRate = baudRate;
            this.flags = flags;
            this.dataBits = dataBits;
            this.parity = parity;
            this.stopBits = stopBits;
        }

        public static SerialPortConfig create(String port, int baudRate, int flags) {
            return create(port, baudRate, flags, null, null, null);
        }

        public static SerialPortConfig create(String port, int baudRate, int flags, DataBits dataBits,
                                              Parity parity, StopBits stopBits) {
            return new SerialPortConfig(port, baudRate, flags, dataBits, parity, stopBits);
        }

        public String getPort() {
            return port;
        }

        public int getBaudRate() {
            return baudRate;
        }

        public int getFlags() {
            return flags;
        }

        public DataBits getDataBits() {
            return dataBits;
        }

        public Parity getParity() {
            return parity;
        }

        public StopBits getStopBits() {
            return stopBits;
        }
    }

    /**
     * Entry points of the native serial library: open, termios, select and close on descriptors.
     */
    public static final class NativeFunctions {
        static {
            System.loadLibrary("serial_port");
        }

        /** @return the descriptor's number */
        public static native int a(FileDescriptor fd);

        /** select on the numbers; out gets the ready ones of each set; @return select's result */
        public static native int a(int[] read, int[] write, int[] except, long millis, long micros, int[][] out);

        /** @return the speed constant of baudRate, or -1 */
        public static native int c(int baudRate);

        /** @return the number of the opened file, or -1 */
        public static native int a(String path, int flags);

        /** @return errno */
        public static native int b();

        /** tcgetattr */
        public static native int a(int fd, V0.b termios);

        /** close */
        public static native int a(int fd);

        /** cfmakeraw */
        public static native void a(V0.b termios);

        /** cfsetispeed */
        public static native int a(V0.b termios, int speed);

        /** cfsetospeed */
        public static native int b(V0.b termios, int speed);

        /** tcflush */
        public static native int b(int fd, int queue);

        /** ioctl */
        public static native int a(int fd, int request, V0.b termios);

        /** @return a descriptor object for the number */
        public static native FileDescriptor b(int fd);

        public static final class V0 {
            /**
             * A termios: c is its control flags, a the whole structure as the library keeps it.
             */
            public static final class b {
                public int c;
                byte[] a;
            }
        }
    }
}
