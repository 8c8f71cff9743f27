/*
 * Reads the kernel's socket tables under /proc (tcp, udp, tcp6 and udp6) and turns each data row
 * into a Connection. It can read every socket on the system, or only the rows of one process's
 * tables whose uid column matches a given uid. Each row is split on whitespace, and its hex
 * address:port pairs and hex counters are decoded by the three private helpers before being
 * written into Connection fields. A shared instance is created on the first call to getInstance
 * and kept in a static field. Exceptions are logged and swallowed, so both public methods return a
 * list, possibly partial or empty.
 */
package com.calbelix.model;

import com.calbelix.log.file.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class ConnectionScanner {

    private final String tag = ConnectionScanner.class.getSimpleName();

    private static ConnectionScanner instance = null;


    final String[] states = {"ESTBLSH","SYNSENT","SYNRECV","FWAIT1","FWAIT2","TMEWAIT","CLOSED","CLSWAIT","LASTACK","LISTEN","CLOSING","UNKNOWN"};

    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * class keeps its default public constructor, so code can still create separate instances with
     * new.
     */
    public static ConnectionScanner getInstance() {
        if (instance == null) {
            instance = new ConnectionScanner();
        }

        return instance;
    }

    // /proc/net stores IPv4 addresses as hex in little-endian byte order
    private final String hexToIpv4(final String s){
        try {
            // A long is used so that values with the top bit set, such as FFFFFFFF, parse without
            // overflow; non-hex text, or a value too large for a long, throws and falls to the
            // catch.
            long bytes = Long.parseLong(s, 16);
            // Reverses the four bytes: the column text 0100007F parses to 0x0100007F, and its low
            // 32 bits become 0x7F000001, printed as 127.0.0.1. The << 24 term leaves bits above
            // bit 31, but each octet below is masked with 0xFF, so only the low 32 bits reach the
            // string.
            bytes = (bytes >> 8 & 0x0000FF00L) | (bytes >>> 24 | bytes << 24 | bytes << 8 & 0x00FF0000L);
            return ((bytes >> 24) & 0xFF) + "." + ((bytes >> 16) & 0xFF) + "." + ((bytes >> 8) & 0xFF) + "." + (bytes & 0xFF);
        }catch(Exception e){
            Logger.d("NetworkLog",e.toString());
            // On failure this returns the text -1.-1.-1.-1 rather than null, so callers get a
            // string in every case.
            return -1 + "." + -1 + "." + -1 + "." + -1;
        }
    }

    // Only IPv4-compatible and IPv4-mapped IPv6 addresses are converted
    private final String hexToIpv6(final String s){
        try {
            String[] diff;
            // Chooses the prefix to strip: 24 zeros for the IPv4-compatible form, otherwise the
            // IPv4-mapped pattern, matched literally and therefore case-sensitively. Input shorter
            // than 24 characters throws in substring and yields -1.-1.-1.-1.
            if(s.substring(0, 24).equals("000000000000000000000000"))
                diff = s.split("000000000000000000000000");
            else
                diff = s.split("0000000000000000FFFF0000");
            if(diff.length == 2){
                long bytes2 = Long.parseLong(diff[1], 16);
                bytes2 = (bytes2 >> 8 & 0x0000FF00L) | (bytes2 >>> 24 | bytes2 << 24 | bytes2 << 8 & 0x00FF0000L);
                return ((bytes2 >> 24) & 0xFF) + "." + ((bytes2 >> 16) & 0xFF) + "." + ((bytes2 >> 8) & 0xFF) + "." + (bytes2 & 0xFF);
            }
            else
                return -2 + "." + -2 + "." + -2 + "." + -2;
        }catch(Exception e){
            Logger.d("NetworkLog",e.toString());
            return -1 + "." + -1 + "." + -1 + "." + -1;
        }

    }

    /**
     * Decodes hex columns such as ports, state and counters, so 1F90 gives 8080. Values above
     * 7FFFFFFF overflow int and, like non-hex text, return -1 after logging.
     */
    private final int parseHexInt(final String s){
        int d;
        try {
            d = Integer.parseInt(s,16);
            return d;
        }catch(Exception e){
            Logger.d("NetworkLog",e.toString());
            return -1;
        }
    }

    /**
     * Reads tcp, udp, tcp6 and udp6, in that order, from /proc/<pid>/net. It keeps only rows whose
     * uid column equals uid as text, so "10123" matches but "010123" does not. Each table has its
     * own try block, so a missing table skips only itself, and an exception partway through a
     * table ends that table's loop but keeps the rows already added.
     */
    public ArrayList<Connection> getConnectionsForPid(String pid, String uid){
        ArrayList<Connection> data = new ArrayList<Connection>();
        try{
            BufferedReader bTcpStream = new BufferedReader(new FileReader("/proc/" + pid + "/net/tcp"));
            String tcpLine;
            while((tcpLine = bTcpStream.readLine()) != null) {
                // trim removes the leading padding, so part 0 is the slot number. Splitting on
                // runs of whitespace, at most 10 parts, gives 1 local addr:port, 2 remote
                // addr:port, 3 state, 4 tx_queue:rx_queue, 5 tr:tm->when, 7 uid, with the
                // remainder of the line in part 9.
                String[] temp = tcpLine.trim().split("\\s+",10);
                // The header row begins with the word sl; every other row is treated as data.
                if(!temp[0].equals("sl")) {
                    Connection fam = new Connection();
                    String[] sd = temp[1].split(":",2);
                    String[] dd = temp[2].split(":",2);
                    String[] txrx = temp[4].split(":",2);
                    String[] trtm = temp[5].split(":",2);

                    // Only rows whose uid equals the uid argument are kept.
                    if(uid.equals(temp[7])){
                        // Fields are filled by column position: localAddress gets the local IP,
                        // remoteAddress the local port, protocol the remote IP and processName the
                        // remote port. inode gets the pid argument and owner gets the table label.
                        fam.localAddress = hexToIpv4(sd[0]);
                        fam.remoteAddress = String.valueOf(parseHexInt(sd[1]));
                        fam.protocol = hexToIpv4(dd[0]);
                        fam.processName = String.valueOf(parseHexInt(dd[1]));
                        fam.uid = temp[7];
                        fam.state = parseHexInt(temp[3]);
                        fam.inode = pid;
                        fam.owner = "tcp";
                        // txCounters take the two halves of column 4 and rxCounters the two halves
                        // of column 5, each decoded from hex.
                        fam.txCounters[0] = parseHexInt(txrx[0]);
                        fam.txCounters[1] = parseHexInt(txrx[1]);
                        fam.rxCounters[0] = parseHexInt(trtm[0]);
                        fam.rxCounters[1] = parseHexInt(trtm[1]);
                        data.add(fam);
                    }



                }
            }
            bTcpStream.close();
        }catch(Exception e){
            Logger.d("NetworkLog",e.toString());
        }


        try{
            // The udp table is parsed exactly like the tcp one; only the owner label differs.
            BufferedReader bUdpStream = new BufferedReader(new FileReader("/proc/" + pid + "/net/udp"));
            String udpLine;
            while((udpLine = bUdpStream.readLine()) != null) {
                String[] temp = udpLine.trim().split("\\s+", 10);
                if (!temp[0].equals("sl")) {
                    Connection fam = new Connection();
                    String[] sd = temp[1].split(":", 2);
                    String[] dd = temp[2].split(":", 2);
                    String[] txrx = temp[4].split(":", 2);
                    String[] trtm = temp[5].split(":", 2);
                    if(uid.equals(temp[7])){
                        fam.localAddress = hexToIpv4(sd[0]);
                        fam.remoteAddress = String.valueOf(parseHexInt(sd[1]));
                        fam.protocol = hexToIpv4(dd[0]);
                        fam.processName = String.valueOf(parseHexInt(dd[1]));
                        fam.uid = temp[7];
                        fam.state = parseHexInt(temp[3]);
                        fam.inode = pid;
                        fam.owner = "udp";
                        fam.txCounters[0] = parseHexInt(txrx[0]);
                        fam.txCounters[1] = parseHexInt(txrx[1]);
                        fam.rxCounters[0] = parseHexInt(trtm[0]);
                        fam.rxCounters[1] = parseHexInt(trtm[1]);
                        data.add(fam);
                    }


                }
            }
            bUdpStream.close();
        }catch(Exception e){
            Logger.d("NetworkLog",e.toString());
        }



        try{
            // IPv6 tables have 32-digit address columns, so addresses go through hexToIpv6; in
            // this block the Connection is built only after the uid test passes.
            BufferedReader bTcpIpv6Stream = new BufferedReader(new FileReader("/proc/" + pid + "/net/tcp6"));
            String tcp6Line;
            while((tcp6Line = bTcpIpv6Stream.readLine()) != null) {
                String[] temp = tcp6Line.trim().split("\\s+",10);
                if(!temp[0].equals("sl")) {

                    if(uid.equals(temp[7])){
                        Connection fam = new Connection();
                        String[] sd = temp[1].split(":", 2);
                        String[] dd = temp[2].split(":", 2);
                        String[] txrx = temp[4].split(":", 2);
                        String[] trtm = temp[5].split(":", 2);
                        fam.localAddress = hexToIpv6(sd[0]);
                        fam.remoteAddress = String.valueOf(parseHexInt(sd[1]));
                        fam.protocol = hexToIpv6(dd[0]);
                        fam.processName = String.valueOf(parseHexInt(dd[1]));
                        fam.uid = temp[7];
                        fam.state = parseHexInt(temp[3]);
                        fam.inode = pid;
                        fam.owner = "tcp6";
                        fam.txCounters[0] = parseHexInt(txrx[0]);
                        fam.txCounters[1] = parseHexInt(txrx[1]);
                        fam.rxCounters[0] = parseHexInt(trtm[0]);
                        fam.rxCounters[1] = parseHexInt(trtm[1]);
                        data.add(fam);
                    }

                }
            }
            bTcpIpv6Stream.close();
        }catch(Exception e){
            Logger.d("NetworkLog",e.toString());
        }


        try{
            BufferedReader bUdpIpv6Stream = new BufferedReader(new FileReader("/proc/" + pid + "/net/udp6"));
            String udp6Line;
            while((udp6Line = bUdpIpv6Stream.readLine()) != null) {
                String[] temp = udp6Line.trim().split("\\s+",10);
                if(!temp[0].equals("sl")) {

                    if(uid.equals(temp[7])){
                        Connection fam = new Connection();
                        String[] sd = temp[1].split(":", 2);
                        String[] dd = temp[2].split(":", 2);
                        String[] txrx = temp[4].split(":", 2);
                        String[] trtm = temp[5].split(":", 2);
                        fam.localAddress = hexToIpv6(sd[0]);
                        fam.remoteAddress = String.valueOf(parseHexInt(sd[1]));
                        fam.protocol = hexToIpv6(dd[0]);
                        fam.processName = String.valueOf(parseHexInt(dd[1]));
                        fam.uid = temp[7];
                        fam.inode = pid;
                        fam.state = parseHexInt(temp[3]);
                        fam.owner = "udp6";
                        fam.txCounters[0] = parseHexInt(txrx[0]);
                        fam.txCounters[1] = parseHexInt(txrx[1]);
                        fam.rxCounters[0] = parseHexInt(trtm[0]);
                        fam.rxCounters[1] = parseHexInt(trtm[1]);
                        data.add(fam);
                    }

                }
            }
            for(int h = 0; h < data.size(); h++){
                Connection fam = data.get(h);
                String.format("Pid:%s Uid:%s proto:%s src:%s spt:%s dst:%s dpt:%s", fam.inode, fam.uid, fam.owner, fam.localAddress, fam.remoteAddress, fam.protocol, fam.processName);
            }
            bUdpIpv6Stream.close();
        }catch(Exception e){
            Logger.d("NetworkLog",e.toString());
        }


        // Rows are grouped by table in reading order, and nothing is merged or deduplicated across
        // tables.
        return data;
    }

    /**
     * Reads the system-wide tables /proc/net/tcp, udp, tcp6 and udp6 with no uid filter, so every
     * data row is returned. All four tables share one try block: if one fails to open or a row
     * fails to parse, later tables are not read and the rows gathered so far are returned.
     */
    public ArrayList<Connection> getAllConnections(){
        ArrayList<Connection> data = new ArrayList<Connection>();


        try{
            BufferedReader bTcpStream = new BufferedReader(new FileReader("/proc/net/tcp"));
            String tcpLine;
            while((tcpLine = bTcpStream.readLine()) != null) {

                String[] temp = tcpLine.trim().split("\\s+",10);
                if(!temp[0].equals("sl")) {
                    Connection fam = new Connection();
                    String[] sd = temp[1].split(":",2);
                    String[] dd = temp[2].split(":",2);
                    String[] txrx = temp[4].split(":",2);
                    String[] trtm = temp[5].split(":",2);


                    // Uses the same column-to-field mapping as getConnectionsForPid, except that
                    // inode is not set here.
                    fam.localAddress = hexToIpv4(sd[0]);
                    fam.remoteAddress = String.valueOf(parseHexInt(sd[1]));
                    fam.protocol = hexToIpv4(dd[0]);
                    fam.processName = String.valueOf(parseHexInt(dd[1]));
                    fam.uid = temp[7];
                    fam.state = parseHexInt(temp[3]);
                    fam.txCounters[0] = parseHexInt(txrx[0]);
                    fam.txCounters[1] = parseHexInt(txrx[1]);
                    fam.rxCounters[0] = parseHexInt(trtm[0]);
                    fam.rxCounters[1] = parseHexInt(trtm[1]);
                    fam.owner = "tcp";
                    data.add(fam);


                }
            }
            bTcpStream.close();


            BufferedReader bUdpStream = new BufferedReader(new FileReader("/proc/net/udp"));
            String udpLine;
            while((udpLine = bUdpStream.readLine()) != null) {
                String[] temp = udpLine.trim().split("\\s+",10);
                if(!temp[0].equals("sl")) {
                    Connection fam = new Connection();
                    String[] sd = temp[1].split(":",2);
                    String[] dd = temp[2].split(":",2);
                    String[] txrx = temp[4].split(":",2);
                    String[] trtm = temp[5].split(":",2);
                    fam.txCounters[0] = parseHexInt(txrx[0]);
                    fam.txCounters[1] = parseHexInt(txrx[1]);
                    fam.rxCounters[0] = parseHexInt(trtm[0]);
                    fam.rxCounters[1] = parseHexInt(trtm[1]);
                    fam.localAddress = hexToIpv4(sd[0]);
                    fam.remoteAddress = String.valueOf(parseHexInt(sd[1]));
                    fam.protocol = hexToIpv4(dd[0]);
                    fam.processName = String.valueOf(parseHexInt(dd[1]));
                    fam.uid = temp[7];
                    fam.state = parseHexInt(temp[3]);
                    fam.owner = "udp";
                    fam.txCounters[0] = parseHexInt(txrx[0]);
                    fam.txCounters[1] = parseHexInt(txrx[1]);
                    fam.rxCounters[0] = parseHexInt(trtm[0]);
                    fam.rxCounters[1] = parseHexInt(trtm[1]);
                    data.add(fam);

                }
            }
            bUdpStream.close();


            // Addresses in the IPv6 tables that match neither prefix handled by hexToIpv6 come out
            // as -2.-2.-2.-2.
            BufferedReader bTcpIpv6Stream = new BufferedReader(new FileReader("/proc/net/tcp6"));
            String tcp6Line;
            while((tcp6Line = bTcpIpv6Stream.readLine()) != null) {
                String[] temp = tcp6Line.trim().split("\\s+",10);
                if(!temp[0].equals("sl")) {
                    Connection fam = new Connection();
                    String[] sd = temp[1].split(":", 2);
                    String[] dd = temp[2].split(":", 2);
                    String[] txrx = temp[4].split(":", 2);
                    String[] trtm = temp[5].split(":", 2);
                    fam.localAddress = hexToIpv6(sd[0]);
                    fam.remoteAddress = String.valueOf(parseHexInt(sd[1]));
                    fam.protocol = hexToIpv6(dd[0]);
                    fam.processName = String.valueOf(parseHexInt(dd[1]));
                    fam.uid = temp[7];
                    fam.state = parseHexInt(temp[3]);
                    fam.owner = "tcp6";

                    fam.txCounters[0] = parseHexInt(txrx[0]);
                    fam.txCounters[1] = parseHexInt(txrx[1]);
                    fam.rxCounters[0] = parseHexInt(trtm[0]);
                    fam.rxCounters[1] = parseHexInt(trtm[1]);

                    data.add(fam);

                }
            }
            bTcpIpv6Stream.close();


            BufferedReader bUdpIpv6Stream = new BufferedReader(new FileReader("/proc/net/udp6"));
            String udp6Line;
            while ((udp6Line = bUdpIpv6Stream.readLine()) != null) {
                String[] temp = udp6Line.trim().split("\\s+", 10);
                if (!temp[0].equals("sl")) {
                    Connection fam = new Connection();
                    String[] sd = temp[1].split(":", 2);
                    String[] dd = temp[2].split(":", 2);
                    String[] txrx = temp[4].split(":", 2);
                    String[] trtm = temp[5].split(":", 2);
                    fam.localAddress = hexToIpv6(sd[0]);
                    fam.remoteAddress = String.valueOf(parseHexInt(sd[1]));
                    fam.protocol = hexToIpv6(dd[0]);
                    fam.processName = String.valueOf(parseHexInt(dd[1]));
                    fam.uid = temp[7];
                    fam.owner = "udp6";
                    fam.state = parseHexInt(temp[3]);
                    fam.txCounters[0] = parseHexInt(txrx[0]);
                    fam.txCounters[1] = parseHexInt(txrx[1]);
                    fam.rxCounters[0] = parseHexInt(trtm[0]);
                    fam.rxCounters[1] = parseHexInt(trtm[1]);
                    data.add(fam);

                }
            }
            for (int h = 0; h < data.size(); h++) {
                Connection fam = data.get(h);
                String.format("Pid:%s Uid:%s proto:%s src:%s spt:%s dst:%s dpt:%s", fam.inode, fam.uid, fam.owner, fam.localAddress, fam.remoteAddress, fam.protocol, fam.processName);
            }
            bUdpIpv6Stream.close();
            return data;
            }
        catch (Exception e) {
            Logger.d("NetworkLog", e.toString());
        }

        // Reached only after a caught exception, and returns whatever rows were added before it.
        return data;
    }
}
