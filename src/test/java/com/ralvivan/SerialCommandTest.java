package com.ralvivan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralvivan.support.util.ProtocolUtil.AbortableCommand.AbortAction;
import com.ralvivan.support.util.ProtocolUtil.AbortableCommand.AbortMode;
import com.ralvivan.support.util.ProtocolUtil.TimedCommand;
import com.ralvivan.support.util.SerialCommandProcessor;
import com.ralvivan.support.util.SerialCommandProcessor.ByteUtils;
import com.ralvivan.support.util.SerialCommandProcessor.ResponseParser;
import com.ralvivan.support.util.SerialCommandProcessor.TypedResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SerialCommandTest {
    // The caller's own protocol: "R" and a register asks for its value, "V", the register and the value answer.
    enum Command { READ }

    enum Kind { VALUE }

    static final class Reply extends TypedResponse<Kind> {
        final byte[] bytes;

        Reply(byte[] bytes) {
            this.bytes = bytes;
        }

        public Kind getResponseType() {
            return Kind.VALUE;
        }
    }

    static final class ReadRegister extends TimedCommand<Kind, Reply, Integer, Integer> {
        ReadRegister() {
            super(5000, AbortAction.Unabort, AbortMode.Unabortable, Kind.VALUE);
        }

        protected byte[] encode(Integer register) {
            return new byte[] {'R', register.byteValue()};
        }

        protected Integer parseResponse(Reply reply) {
            return reply == null ? null : reply.bytes[2] & 0xff;
        }
    }

    @Test
    public void commandGetsItsResponseOverTheSerialLine() throws Exception {
        // The far end of a pty line of the device: for each answer this test gives it, it waits for a
        // command, hands it on to this test and sends the answer; it gives up after a minute.
        Process far = new ProcessBuilder("python3", "-c", "import os, pty, signal\nsignal.alarm(60)\n"
                + "m, s = pty.openpty()\nprint(os.ttyname(s), flush=True)\n"
                + "for a in iter(lambda: os.read(0, 64), b''):\n os.write(1, os.read(m, 64))\n os.write(m, a)")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        InputStream sent = far.getInputStream();
        OutputStream answer = far.getOutputStream();
        String tty = "";
        for (int c; (c = sent.read()) > '\n'; ) tty += (char) c;
        answer.write(new byte[] {'V', 7, (byte) 200});
        answer.flush();

        SerialCommandProcessor<Command, Kind, Reply> processor = SerialCommandProcessor.create(tty, 9600);
        processor.setResponseParser(new ResponseParser<Reply>() {
            public void parse(List<Byte> bytes, List<Reply> pieces) {
                for (; bytes.size() >= 3; bytes.subList(0, 3).clear())
                    pieces.add(new Reply(ByteUtils.subListToBytes(bytes, 0, 3)));
            }
        });
        processor.registerExecutor(Command.READ, new ReadRegister());
        processor.start();
        assertEquals(Integer.valueOf(200), ((ReadRegister) processor.getExecutor(Command.READ)).execute(7));
        byte[] command = new byte[2];
        assertEquals(2, sent.read(command));
        assertArrayEquals(new byte[] {'R', 7}, command);

        // an answer that comes after a call gave up is not the answer to the next call
        ReadRegister read = (ReadRegister) processor.getExecutor(Command.READ);
        assertNull(read.execute(7));
        answer.write(new byte[] {'V', 7, 100});
        answer.flush();
        Thread.sleep(500);
        answer.write(new byte[] {'V', 7, (byte) 201});
        answer.flush();
        assertEquals(Integer.valueOf(201), read.execute(7));
        processor.stop();
        answer.close();
        far.waitFor();
    }
}
