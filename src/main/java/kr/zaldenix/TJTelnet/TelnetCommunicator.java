/*
 * Runs the client side of a Telnet session over one socket and feeds what it receives into a
 * TerminalBuffer. The caller sets the host, connects, may negotiate and attaches a buffer with
 * setBuffer, then calls receiveProcess and sendProcess repeatedly. Each receiveProcess call reads
 * a byte and sends Telnet commands to the option handlers, ESC sequences to cursor and attribute
 * calls, and other bytes to the buffer as text. Replies and user input are queued in
 * SendDataQueue, and each sendProcess call writes one queued array. Results are int codes: 1 ok, 2
 * read timeout, 11 empty host or end of stream, 101 I/O error, 102 other error.
 */
package kr.zaldenix.TJTelnet;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Queue;

public class TelnetCommunicator {
    /**
     * Holds the raw string given to setHost(String), which is kept even when parsing it fails;
     * TelHost and TelPort hold the parsed parts.
     */
    private String TelHostName = "";
    private String TelHost = "";
    private int TelPort = 23;
    
    private Socket TelSocket = null;
    private PushbackInputStream TelInStream = null;
    private OutputStream TelOutStream = null;
    private TerminalBuffer TermBuffer = null;
    
    /**
     * Holds outgoing data in FIFO order; each entry is written whole by one sendData call.
     */
    private Queue<byte[]> SendDataQueue = new LinkedList<byte[]>();
    
    class CMD{
        public static final int SE    = 240;    // Subnegotiation End
        public static final int EOR   = 239;    // FOR END OF RECORD
        public static final int EOF   = 236;    // FOR END OF FILE
        public static final int SB    = 250;    // Subnegotiation Begins
        public static final int WILL  = 251;    // will
        public static final int WONT  = 252;    // wont
        public static final int DO    = 253;    // do
        public static final int DONT  = 254;    // dont
        public static final int IAC   = 255;    // Interpret as Command
    }
    
    class OPT{
        public static final int ECHO        = 1;
        public static final int SGA         = 3;
        public static final int STATUS      = 5;
        public static final int LOGOUT      = 18;
        
        public static final int TTYPE       = 24;
        public static final int EOR         = 25;
        public static final int NAWS        = 31;
        public static final int TSPEED      = 32;
        public static final int LFLOW       = 33;
        public static final int XDISPLOC    = 35;
        public static final int NEWENV      = 39;
    }
    
    /**
     * Parses "host" or "host:port". The host part is trimmed but the port is not, so "bbs:2323"
     * gives bbs and 2323, and "bbs" gives port 23. "bbs: 23", "a:b:c" and ":" all return false.
     */
    public boolean setHost(String hostname){
        TelHostName = hostname;
        
        String[] hostsplit = hostname.split(":");
        if( hostsplit.length > 2 || hostsplit.length < 1 ){
            return false;
        }
        
        try{
            return setHost(hostsplit[0].trim(), (hostsplit.length == 2)?Integer.parseInt(hostsplit[1]):23);
        }catch(NumberFormatException e){
            return false;
        }
    }
    
    /**
     * Rejects a blank host or port 0 and otherwise stores both as given. A negative or too large
     * port passes here, and connect then returns 102 because InetSocketAddress throws
     * IllegalArgumentException for it.
     */
    public boolean setHost(String hostname,int port){
        if( hostname.trim().length() == 0 ){
            return false;
        }
        if( port == 0 ){
            return false;
        }
        TelHost = hostname;
        TelPort = port;
        
        return true;
    }
    
    public String getHost(){
        return TelHost;
    }
    
    public int getPort(){
        return TelPort;
    }
    
    public String getHostName(){
        return TelHostName;
    }
    
    public void setBuffer(TerminalBuffer buf){
        TermBuffer = buf;
    }
    
    public boolean isConnected(){
        if( TelSocket == null ){
            return false;
        } else {
            return TelSocket.isConnected();
        }
    }
    
    /**
     * Returns 1 without doing anything when already connected. Otherwise it closes any previous
     * socket and opens a fresh one with a 3000 ms connect timeout. The 300 ms read timeout makes a
     * read with no data throw SocketTimeoutException, which receiveProcess reports as 2.
     */
    public int connect(){
        int ret = 1;        // Success
        
        if( !isConnected() ){
            if( TelHost.trim().length() == 0 ){
                ret = 11;    // Empty Hostname
            } else if( TelPort == 0 ){
                ret = 11;    // Empty Port
            } else {
                try{
                    if( TelSocket != null ){
                        TelSocket.close();
                    }
                    TelSocket = new Socket();
                    TelSocket.connect(new InetSocketAddress(TelHost, TelPort), 3000);
                    TelInStream = new PushbackInputStream(TelSocket.getInputStream());
                    TelOutStream = TelSocket.getOutputStream();
                    TelSocket.setSoTimeout(300);
                }catch(IOException e){
                    Log.e("TJTelnet","TelnetCommunicator.connect()",e);
                    ret = 101;
                }catch(Exception e){
                    Log.e("TJTelnet","TelnetCommunicator.connect()",e);
                    ret = 102;
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Only queues IAC DO SGA, IAC WILL SGA and IAC WILL NAWS as separate arrays; each reaches the
     * server only when sendProcess drains it.
     */
    public void negotiate(){
        if( isConnected() ){
            try {
                sendOpt(CMD.DO  , OPT.SGA);
                sendOpt(CMD.WILL, OPT.SGA);
                sendOpt(CMD.WILL, OPT.NAWS);
            }catch(Exception e){
                Log.e("TJTelnet","TelnetCommunicator.negotiate()",e);
            }
        }
    }
    
    public void logout(){
        try {
            sendOpt(CMD.DO,OPT.LOGOUT);
        }catch(Exception e){
            Log.e("TJTelnet","TelnetCommunicator.logout()",e);
        }
    }
    
    /**
     * Also drops the TermBuffer reference, so setBuffer is needed again before receiveProcess
     * after a reconnect. Errors are swallowed, and the socket field is cleared only when every
     * step before it succeeds.
     */
    public void disconnect(){
        try {
            if( TelSocket != null ){
                TermBuffer = null;
                if( TelSocket.isConnected() ){
                    TelSocket.shutdownInput();
                    TelSocket.shutdownOutput();
                }
                TelInStream = null;
                TelOutStream = null;
                TelSocket.close();
                TelSocket = null;
            }
        }catch(Exception e){ }
    }
    
    public void sendData() throws IOException{
        if( !SendDataQueue.isEmpty() ){
            TelOutStream.write(SendDataQueue.poll());
            TelOutStream.flush();
        }
    }
    
    public void addSendQueue(byte[] data){
        SendDataQueue.add(data);
    }
    
    /**
     * Each int keeps only its low 8 bits, so 255 (IAC) becomes byte -1 and goes out as 0xFF.
     */
    public void addSendQueue(int... data){
        byte[] bData = new byte[data.length];
        for(int i=0;i<data.length;i++){
            bData[i] = (byte)data[i];
        }
        SendDataQueue.add(bData);
    }
    
    public void sendOpt(int opt,int subopt){
        addSendQueue(CMD.IAC , opt , subopt);
    }
    
    /**
     * Frames IAC SB opt values IAC SE in an array of subopt.length + 5. For example,
     * sendSubOpt(24, 0, 'X') queues 255 250 24 0 88 255 240.
     */
    public void sendSubOpt(int opt,int... subopt){
        int optcnt = subopt.length;
        int[] data = new int[optcnt+5];
        data[0] = CMD.IAC;
        data[1] = CMD.SB;
        data[2] = opt;
        for(int i=0;i<optcnt;i++){
            data[3+i] = subopt[i];
        }
        data[optcnt+3] = CMD.IAC;
        data[optcnt+4] = CMD.SE;
        
        addSendQueue(data);
    }
    
    /**
     * Runs after an IAC has been read, so the next two bytes are the command and the option. DO
     * and WILL are answered only for the options listed, and unlisted ones get no reply. Every
     * DONT gets WONT and every WONT gets DONT. SB goes to recieveSubOpt, and any other command,
     * such as a doubled IAC, is dropped along with the byte after it.
     */
    public void recieveOpt() throws IOException{
        int opt,subopt;
        
        opt = TelInStream.read();
        subopt = TelInStream.read();
        
        switch(opt){
            case CMD.DO:
                switch(subopt){
                    case OPT.ECHO:
                    case OPT.SGA:
                    case OPT.TTYPE:
                    case OPT.NAWS:
                    case OPT.TSPEED:
                    case OPT.NEWENV:
                        sendOpt(CMD.WILL , subopt);
                        break;
                    case OPT.LFLOW:
                    case OPT.XDISPLOC:
                        sendOpt(CMD.WONT , subopt);
                        break;
                }
                break;
            case CMD.DONT:
                sendOpt(CMD.WONT , subopt);
                break;
            case CMD.WILL:
                switch(subopt){
                    case OPT.ECHO:
                    case OPT.SGA:
                    case OPT.EOR:
                        sendOpt(CMD.DO , subopt);
                        break;
                    case OPT.STATUS:
                        sendOpt(CMD.DONT , subopt);
                        break;
                }
                break;
            case CMD.WONT:
                sendOpt(CMD.DONT , subopt);
                break;
            case CMD.SB:
                recieveSubOpt(subopt);
        }
    }
    
    /**
     * Skips the sub-negotiation body up to and including IAC SE, or to end of stream, using prev
     * as a one-byte lookbehind to spot the pair. Only TTYPE, TSPEED and NEWENV are answered: with
     * XTERM, with 38400,38400 and with a lone 0, each value list led by a 0 byte.
     */
    public void recieveSubOpt(int opt) throws IOException{
        byte[] value = new byte[256];
        int prev,cur,count;
        
        prev = TelInStream.read();
        for(count=0;;count++){
            cur = TelInStream.read();
            if( cur < 0 || ( prev == CMD.IAC && cur == CMD.SE ) ){
                break;
            }
            if( count < value.length ){
                value[count] = (byte)prev;
            }
            prev = cur;
        }
        switch(opt){
            case OPT.TTYPE:
                sendSubOpt(opt,0,'X','T','E','R','M');
                break;
            case OPT.TSPEED:
                sendSubOpt(opt,0,'3','8','4','0','0',',','3','8','4','0','0');
                break;
            case OPT.NEWENV:
                sendSubOpt(opt,0);
                break;
        }
    }
    
    /**
     * Runs after ESC has been read. '#', '(' and ')' consume one more byte and ignore it, 'M'
     * scrolls by 1, '[' starts a CSI sequence, and any other byte is dropped.
     */
    public void recieveEscSeq() throws IOException{
        boolean loop;
        int ctrl;
        int[] params = new int[3];
        int index;
        
        ctrl = TelInStream.read();
        switch(ctrl){
            case '#':
                ctrl = TelInStream.read();
                break;
            case '(':
            case ')':
                    ctrl = TelInStream.read();
                break;
            case '[':
                // Digits build up to three decimal parameters, ';' moves to the next one, and the
                // first other byte ends the loop and picks the action. For ESC [ 1 2 ; 4 0 H the
                // parameters become 12 and 40, and setCursor receives 11 and 39.
                index = 0;
                loop = true;
                while(loop){
                    loop = false;
                    ctrl = TelInStream.read();
                    switch(ctrl){
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            // Digits of a fourth or later parameter are read but discarded, so
                            // index may pass the array end without a write out of range.
                            if( index < params.length ){
                                params[index] *= 10;
                                params[index] += ctrl - '0';
                            }
                            loop = true;
                            break;
                        case ';':
                            index++;
                            loop = true;
                            break;
                        // A missing or zero count still moves one step because Math.max raises 0
                        // to 1, so ESC [ A and ESC [ 1 A act alike.
                        case 'A': // Cursor Up
                            TermBuffer.moveCursor(0, -Math.max(params[0],1));
                            break;
                        case 'B': // Cursor Down
                            TermBuffer.moveCursor(0, Math.max(params[0], 1));
                            break;
                        case 'C': // Cursor Right
                            TermBuffer.moveCursor( Math.max(params[0],1), 0);
                            break;
                        case 'D': // Cursor Left
                            TermBuffer.moveCursor(-Math.max(params[0],1), 0);
                            break;
                        case 'H':
                        case 'f':
                            TermBuffer.setCursor(params[0]-1, params[1]-1);
                            break;
                        case 'J':
                        case 'j':
                            // Parameters 0, 1 and 2 select clear modes 1, 2 and 0; missing
                            // parameters stay 0, and other values do nothing.
                            switch(params[0]){
                                case 0:
                                    TermBuffer.clear(1);
                                    break;
                                case 1:
                                    TermBuffer.clear(2);
                                    break;
                                case 2:
                                    TermBuffer.clear(0);
                                    break;
                            }
                            break;
                        case 'K':
                        case 'k':
                            switch(params[0]){
                                case 0:
                                    TermBuffer.clear(3);
                                    break;
                                case 1:
                                    TermBuffer.clear(4);
                                    break;
                                case 2:
                                    TermBuffer.clear(5);
                                    break;
                            }
                            break;
                        case 'm':
                            // Applies each given parameter in order, at most three. ESC [ 1 ; 3 1
                            // m calls setAtt(1) then setAtt(31), and a bare ESC [ m calls
                            // setAtt(0).
                            for(int i=0;i<=index && i<params.length;i++){
                                TermBuffer.setAtt(params[i]);
                            }
                            break;
                        case 'S':
                        case 's':
                            TermBuffer.saveCursorAtt();
                            break;
                        case 'U':
                        case 'u':
                            TermBuffer.restoreCursorAtt();
                            break;
                    }
                }
                break;
            case 'M':
                TermBuffer.scroll(1);
                break;
        }
    }
    
    /**
     * Handles the byte it reads, or the whole command or escape sequence that byte starts, while
     * holding the TermBuffer lock that TerminalView also takes around its composition updates.
     */
    public int receiveProcess() {
        int value;
        
        try{
            value = TelInStream.read();
            
            synchronized(TermBuffer){
                if( value < 0 ){
                    return 11;
                } else if( value == CMD.IAC ){ // Opt Sequence
                    recieveOpt();
                } else if( value == 27 ) { // ESC Sequence
                    recieveEscSeq();
                } else if ( value == 7 ){ // BEEP
                    ;
                } else if ( value == 8 ){ // BackSpace
                    TermBuffer.moveCursor(-1, 0);
                } else if( value == 10 ){ // LF
                    TermBuffer.nextLine();
                } else if( value == 13 ){ // CR
                    // After CR the next byte is read at once. LF also advances a line, NUL and end
                    // of stream are dropped, and any other byte is pushed back for the next call.
                    TermBuffer.cr();
                    if( (value = TelInStream.read()) == 10 ){
                        TermBuffer.nextLine();
                    } else if( value > 0 ){  // not CR LF or CR NUL: the byte is the next one's
                        TelInStream.unread(value);
                    }
                } else if( value == 2 ){
                    TermBuffer.putChar(' ');
                } else {
                    // All other bytes, including each half of a two-byte MS949 character, go to
                    // putChar one at a time.
                    TermBuffer.putChar(value);
                }
            }
        }catch(SocketTimeoutException e){
            return 2;
        }catch(IOException e){
            Log.e("TJTelnet","TelnetCommunicator.receiveProcess()",e);
            return 101;
        }catch(Exception e){
            Log.e("TJTelnet","TelnetCommunicator.receiveProcess()",e);
            return 102;
        }
        
        return 1;
    }
    
    /**
     * Sends at most one queued array per call, and returns 1 also when the queue is empty.
     */
    public int sendProcess(){
        try{
            if( !SendDataQueue.isEmpty() ){
                sendData();
            }
        }catch(IOException e){
            Log.e("TJTelnet","TelnetCommunicator.sendProcess()",e);
            return 101;
        }catch(Exception e){
            Log.e("TJTelnet","TelnetCommunicator.sendProcess()",e);
            return 102;
        }
        
        return 1;
    }
}
