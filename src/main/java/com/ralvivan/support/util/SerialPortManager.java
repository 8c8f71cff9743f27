/*
 * Opens and configures serial port files, closes them, and waits on sets of descriptors, all
 * through SerialPort.NativeFunctions. openConfigured checks the baud rate and gets an integer
 * handle. It then runs a NativeFunctions.V0.b object named termios through native calls and
 * through PortConfigurator, which changes bits of its field c in place, and finally wraps the
 * handle in a FileDescriptor. Once the handle exists, every failure hands it to the same call
 * close() uses before throwing. select turns descriptors into integer ids, passes the id arrays
 * on, and maps the ids left in its output array back to the caller's FileDescriptor objects inside
 * a SelectResult.
 */
package com.ralvivan.support.util;

import com.ralvivan.support.util.SerialPort.NativeFunctions;
import com.ralvivan.support.util.SerialPort.Selection;
import com.ralvivan.support.util.SerialPort.Selection.Status;
import com.ralvivan.support.util.SerialPortManager.PortConfigurator.DataBits;
import com.ralvivan.support.util.SerialPortManager.PortConfigurator.Parity;
import com.ralvivan.support.util.SerialPortManager.PortConfigurator.StopBits;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SerialPortManager {
    private static final String TAG = "SerialPortImpl";

    /**
     * Immutable result of one select call; null descriptor arrays become the shared empty array,
     * so readers never see null.
     */
    static final class SelectResult extends Selection {
        private final static FileDescriptor[] EMPTY_DESCRIPTORS = new FileDescriptor[0];

        private final Status status;
        private final FileDescriptor[] readDescriptors;
        private final FileDescriptor[] writeDescriptors;
        private final FileDescriptor[] exceptDescriptors;

        private SelectResult(Status status, FileDescriptor[] readDescriptors,
                             FileDescriptor[] writeDescriptors, FileDescriptor[] exceptDescriptors) {
            if (status == null)
                throw new NullPointerException();
            this.status = status;
            this.readDescriptors = readDescriptors != null ? readDescriptors : EMPTY_DESCRIPTORS;
            this.writeDescriptors = writeDescriptors != null ? writeDescriptors : EMPTY_DESCRIPTORS;
            this.exceptDescriptors = exceptDescriptors != null ? exceptDescriptors : EMPTY_DESCRIPTORS;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /**
         * Every descriptor accessor and has-check requires Succeed, so after Timeout or Failed
         * only getStatus may be called; returned arrays are clones, so callers cannot change the
         * stored ones.
         */
        @Override
        public FileDescriptor[] getReadableDescriptors() {
            if (status != Status.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return readDescriptors.clone();
        }

        @Override
        public FileDescriptor[] getWritableDescriptors() {
            if (status != Status.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return writeDescriptors.clone();
        }

        @Override
        public FileDescriptor[] getExceptionDescriptors() {
            if (status != Status.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return exceptDescriptors.clone();
        }

        @Override
        public boolean hasReadable() {
            if (status != Status.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return readDescriptors != null && readDescriptors.length != 0;
        }

        @Override
        public boolean hasWritable() {
            if (status != Status.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return writeDescriptors != null && writeDescriptors.length != 0;

        }

        @Override
        public boolean hasException() {
            if (status != Status.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return exceptDescriptors != null && exceptDescriptors.length != 0;

        }

        private static class StatusMapper {
            /**
             * Maps the native count: 3 gives Succeed, 0 gives Timeout, and -1 or any other
             * negative gives Failed.
             */
            public final static Status toStatus(int intStatus) {
                return intStatus > 0 ? Status.Succeed : (intStatus == 0 ? Status.Timeout : Status.Failed);
            }
        }

    }

    /**
     * select选择文件标识集中至少一个的描述符就绪*/
    static SelectResult select(final FileDescriptor[] waitRead, final FileDescriptor[] waitWrite, final FileDescriptor[] waitExcept, final long millseconds, final long microseconds) {
        // Keyed by the id NativeFunctions.a returns for each descriptor, so ready ids can be
        // turned back into the caller's objects; there is one map per set because a descriptor may
        // be watched in several sets at once.
        Map<Integer, FileDescriptor> waitRead4code = new HashMap<Integer, FileDescriptor>();
        Map<Integer, FileDescriptor> waitWrite4code = new HashMap<Integer, FileDescriptor>();
        Map<Integer, FileDescriptor> waitExcept4code = new HashMap<Integer, FileDescriptor>();
        // A null or empty set is skipped and that set's native array stays null; in the read set a
        // null, invalid or repeated descriptor throws IllegalArgumentException before the native
        // wait is reached.
        if (waitRead != null && waitRead.length > 0) {
            for (FileDescriptor val : waitRead) {
                if (val == null || !val.valid()) throw new IllegalArgumentException();
                int id = NativeFunctions.a(val);
                if (waitRead4code.containsKey(id)) throw new IllegalArgumentException();
                waitRead4code.put(id, val);
            }
        }
        if (waitWrite != null && waitWrite.length > 0) {
            for (FileDescriptor val : waitWrite) {
                // Invalid descriptors, and ids repeated within this set, are rejected.
                if (!val.valid()) throw new IllegalArgumentException();
                int id = NativeFunctions.a(val);
                if (waitWrite4code.containsKey(id)) throw new IllegalArgumentException();
                waitWrite4code.put(id, val);
            }
        }
        if (waitExcept != null && waitExcept.length > 0) {
            for (FileDescriptor val : waitExcept) {
                if (!val.valid()) throw new IllegalArgumentException();
                int id = NativeFunctions.a(val);
                if (waitExcept4code.containsKey(id)) throw new IllegalArgumentException();
                waitExcept4code.put(id, val);
            }
        }
        int[] waitRead4codeForNative = null, waitWrite4codeForNative = null, waitExcept4codeForNative = null;
        if (!waitRead4code.isEmpty()) {
            // The id arrays follow HashMap key order, not the caller's order, and results are
            // matched by id so order does not matter; for example, a read set {fdA, fdB} with ids
            // 12 and 7 may go out as {7, 12}.
            Integer[] temp = waitRead4code.keySet().toArray(new Integer[0]);
            waitRead4codeForNative = new int[temp.length];
            for (int i = 0; i < waitRead4codeForNative.length; i++) {
                waitRead4codeForNative[i] = temp[i];
            }
        }

        if (!waitWrite4code.isEmpty()) {
            Integer[] temp = waitWrite4code.keySet().toArray(new Integer[0]);
            waitWrite4codeForNative = new int[temp.length];
            for (int i = 0; i < waitWrite4codeForNative.length; i++) {
                waitWrite4codeForNative[i] = temp[i];
            }
        }

        if (!waitExcept4code.isEmpty()) {
            Integer[] temp = waitExcept4code.keySet().toArray(new Integer[0]);
            waitExcept4codeForNative = new int[temp.length];
            for (int i = 0; i < waitExcept4codeForNative.length; i++) {
                waitExcept4codeForNative[i] = temp[i];
            }
        }
        // Slots 0, 1 and 2 are read back as read, write and exception ids, and a null or empty
        // slot means none for that set.
        int[][] outReadyWaitNativeCmd = new int[3][];
        final int selectStatusCore = NativeFunctions.a(
                waitRead4codeForNative, waitWrite4codeForNative,
                waitExcept4codeForNative, millseconds, microseconds,
                outReadyWaitNativeCmd);

        // Zero or negative means Timeout or Failed; the output slots are not read, and the result
        // holds only empty arrays.
        if (selectStatusCore <= 0) {
            return new SelectResult(
                    SelectResult.StatusMapper.toStatus(selectStatusCore),
                    null, null, null);
        } else {
            FileDescriptor[] readFds = null;
            FileDescriptor[] writeFds = null;
            FileDescriptor[] exceptFds = null;

            if (outReadyWaitNativeCmd[0] != null && outReadyWaitNativeCmd[0].length > 0) {
                readFds = new FileDescriptor[outReadyWaitNativeCmd[0].length];
                for (int i = 0; i < readFds.length; i++) {
                    // Each ready id is looked up in the map of its own set, so the caller gets
                    // back the very FileDescriptor objects it passed in.
                    readFds[i] = waitRead4code.get(outReadyWaitNativeCmd[0][i]);
                }
            }
            if (outReadyWaitNativeCmd[1] != null && outReadyWaitNativeCmd[1].length > 0) {
                writeFds = new FileDescriptor[outReadyWaitNativeCmd[1].length];
                for (int i = 0; i < writeFds.length; i++) {
                    writeFds[i] = waitWrite4code.get(outReadyWaitNativeCmd[1][i]);
                }
            }
            if (outReadyWaitNativeCmd[2] != null && outReadyWaitNativeCmd[2].length > 0) {
                exceptFds = new FileDescriptor[outReadyWaitNativeCmd[2].length];
                for (int i = 0; i < exceptFds.length; i++) {
                    exceptFds[i] = waitExcept4code.get(outReadyWaitNativeCmd[2][i]);
                }
            }
            SelectResult selectResult = new SelectResult(
                    SelectResult.StatusMapper.toStatus(selectStatusCore), readFds,
                    writeFds, exceptFds);
            return selectResult;
        }

    }

    /**
     * 以默认数据位,停止位,校验位打开串口
     *
     * @param path     串口文件路径
     * @param baudrate 波特率
     * @param flags    打开标志
     * @return FileDescriptor
     * @throws IOException
     */
    static FileDescriptor open(final String path, final int baudrate,
                               final int flags) throws IOException {

        // Null data bits, parity and stop bits mean no PortConfigurator is created, and those bits
        // stay as the earlier native steps leave them.
        return openConfigured(path, baudrate, flags, null, null, null);
    }

    /**
     * 打开指定数据位,停止位,校验位, 若某项为null表示不设置该项,保持默认值
     *
     * @param path     串口文件路径
     * @param baudrate 波特率
     * @param flags    打开标志
     * @param dataBits 数据位
     * @param parity   校验方式
     * @param stopBits 停止位
     * @return FileDescriptor
     * @throws IOException
     */
    static FileDescriptor openConfigured(final String path, final int baudrate,
                                         final int flags, final DataBits dataBits, final Parity parity,
                                         final StopBits stopBits) throws IOException {

        // A -1 from the baud-rate mapping rejects the rate before the file is opened, so an
        // unsupported rate never leaves an open handle.
        final int nativeBaudrate = NativeFunctions.c(baudrate);
        if (nativeBaudrate == -1)
            throw new IllegalArgumentException();
        int handle = NativeFunctions.a(path, flags);
        // Logged and thrown with the value NativeFunctions.b() returns; no handle exists yet, so
        // nothing is released here.
        if (handle == -1) {
            SenterLog.error(TAG, "无法打开串口:", path, " errono:", NativeFunctions.b());
            throw new IOException("无法打开串口: errono:" + NativeFunctions.b());
        }

        // The same termios object is edited by every later step and passed to the call marked
        // 设置配置, so all changes must happen before that call.
        NativeFunctions.V0.b termios = new NativeFunctions.V0.b();

        //失败则关闭文件,并抛出异常
        if (NativeFunctions.a(handle, termios) != 0) {
            NativeFunctions.a(handle);
            throw new IOException("无法打开串口");
        }

        // Runs before PortConfigurator, so the requested data bits, parity and stop bits are
        // applied on top of whatever this leaves in termios.
        NativeFunctions.a(termios);

        // Each option is applied only when non-null, in the order data bits, parity, stop bits;
        // each setter touches only its own bits of termios.c, so their order does not change the
        // result.
        if (dataBits != null || stopBits != null || parity != null) {
            PortConfigurator customConfigurator = new PortConfigurator(termios);
            if (dataBits != null)
                customConfigurator.setDataBits(dataBits);
            if (parity != null)
                customConfigurator.setParity(parity);
            if (stopBits != null)
                customConfigurator.setStopBits(stopBits);
        }

        //键入输出设为相同波特率
        NativeFunctions.a(termios, nativeBaudrate);
        NativeFunctions.b(termios, nativeBaudrate);

        NativeFunctions.b(handle, 0);

        //设置配置
        if (NativeFunctions.a(handle, 21506, termios) != 0) {
            NativeFunctions.a(handle);
            throw new IOException("无法打开串口");
        }

        NativeFunctions.b(handle, 2);

        final FileDescriptor fileDescriptor = NativeFunctions.b(handle);

        // A failed wrap releases the handle and throws IllegalStateException, not IOException, so
        // callers catching only IOException will not catch it.
        if (fileDescriptor == null) {
            NativeFunctions.a(handle);
            throw new IllegalStateException("串口无法被封装");
        }

        return fileDescriptor;

    }

    /**
     * 打开串口文件, 不设置串口参数
     */
    private FileDescriptor openWithHandle(final String path, final Integer baudrate,
                                          final int flags, final DataBits dataBits, final Parity parity,
                                          final StopBits stopBits) throws IOException {
        // baudrate is checked only when given; this path opens and wraps the file but changes no
        // port settings.
        if (baudrate != null && NativeFunctions.c(baudrate) == -1)
            throw new IllegalArgumentException();

        final int handle;

        if ((handle = NativeFunctions.a(path, flags)) == -1)
            throw new IOException("无法打开串口");

        final FileDescriptor fileDescriptor = NativeFunctions.b(handle);

        if (fileDescriptor == null) {
            NativeFunctions.a(handle);
            throw new IllegalStateException("串口无法被封装");
        }

        return fileDescriptor;

    }

    /**
     * 关闭串口
     *
     * @param fileDescriptor 串口文件标识
     */
    static void close(final FileDescriptor fileDescriptor) {
        // Null or invalid descriptors are ignored without error.
        if (fileDescriptor != null && fileDescriptor.valid()) {
            NativeFunctions.a(NativeFunctions.a(fileDescriptor));
        }

    }

    /**
     * Changes bits of the field c of the termios object it was given, in place; it keeps no copy,
     * so edits show up in the object openConfigured later passes on.
     */
    public final static class PortConfigurator {

        public enum Parity {
            Non(), Odd(), Event(), Mark(), Space();
            /**
             * Parity flags are combined: Event sets EVENT_FLAG alone (0x100), Odd adds ODD_FLAG
             * (0x300), Mark sets all three (0x40000300), and Space sets EVENT_FLAG and MARK_FLAG
             * (0x40000100).
             */
            private static final int MARK_FLAG      = 0x40000000;
            private static final int ODD_FLAG       = 0x00000200;
            private static final int EVENT_FLAG     = 0x00000100;
        }

        public enum DataBits {
            CSize5 , CSize6 , CSize7 , CSize8 ;
            /**
             * SIZE_MASK covers both size bits, so the four flags 0x00, 0x10, 0x20 and 0x30 are
             * every value of that two-bit field.
             */
            private static final int SIZE_MASK  = 0x00000030;
            private static final int SIZE5_FLAG = 0x00000000;
            private static final int SIZE6_FLAG = 0x00000010;
            private static final int SIZE7_FLAG = 0x00000020;
            private static final int SIZE8_FLAG = 0x00000030;
        }

        public enum StopBits {
            StopBits1 ,	StopBits2;
            private static final int STOP_BIT_FLAG = 0x00000040;
        }

        private final NativeFunctions.V0.b termios;

		PortConfigurator(NativeFunctions.V0.b termios) {
            if (termios == null)
                throw new NullPointerException();
            this.termios = termios;
		}

		void setDataBits(final DataBits dataBits) {

			// Each case clears SIZE_MASK before ORing in its flag, so the new size never mixes
			// with an earlier one: c ending in 0x3F with CSize6 becomes 0x0F and then 0x1F. A null
			// dataBits throws NullPointerException from the switch.
			switch (dataBits) {
				case CSize5: {
					this.termios.c &= (~DataBits.SIZE_MASK);
					this.termios.c |= DataBits.SIZE5_FLAG;
					break;
				}
				case CSize6: {
					this.termios.c &= (~DataBits.SIZE_MASK);
					this.termios.c |= DataBits.SIZE6_FLAG;
					break;
				}
				case CSize7: {
					this.termios.c &= (~DataBits.SIZE_MASK);
					this.termios.c |= DataBits.SIZE7_FLAG;
					break;
				}
				case CSize8: {
					this.termios.c &= (~DataBits.SIZE_MASK);
					this.termios.c |= DataBits.SIZE8_FLAG;
					break;
				}
				// Reached only by a DataBits constant added without a case here.
				default: {
					throw new IllegalArgumentException();
				}
			}

		}

		/**
		 * All three parity flags are cleared first so a new mode never keeps bits of the old one,
		 * which is why Non leaves every parity bit clear.
		 */
		void setParity(final Parity parity) {

			//清除校验位
			this.termios.c &= ~Parity.EVENT_FLAG;
			this.termios.c &= ~Parity.ODD_FLAG;
			this.termios.c &= ~Parity.MARK_FLAG;

			switch (parity) {
				case Non: {
					break;
				}
				case Event: {
					this.termios.c |= Parity.EVENT_FLAG;
					break;
				}
				case Odd: {
					this.termios.c |= Parity.ODD_FLAG | Parity.EVENT_FLAG;
					break;
				}
				case Mark: {
					this.termios.c |= Parity.EVENT_FLAG | Parity.ODD_FLAG
							| Parity.MARK_FLAG;
					break;
				}
				case Space: {
					this.termios.c |= Parity.EVENT_FLAG | Parity.MARK_FLAG;
					break;
				}
				default: {
					throw new IllegalArgumentException();
				}
			}
		}

		void setStopBits(final StopBits stopBits) {
			// StopBits1 clears STOP_BIT_FLAG (0x40) and StopBits2 sets it; other bits of c are
			// untouched.
			switch (stopBits) {
				case StopBits1: {
					this.termios.c &= (~StopBits.STOP_BIT_FLAG);
					break;
				}
				case StopBits2: {
					this.termios.c |= StopBits.STOP_BIT_FLAG;
					break;
				}
				default: {
					throw new IllegalArgumentException();
				}
			}

		}
	}
}
