/*
 * Exercises TelnetCommunicator and TerminalBuffer together without Android. Each test opens a
 * loopback server on a free port and connects the communicator to it. It then either feeds the
 * communicator a byte stream and checks what is drawn into the buffer, or checks the bytes the
 * communicator sends back. show calls receiveProcess until it returns 11, which these tests rely
 * on as the end of the stream once the server has closed.
 */
package kr.zaldenix.TJTelnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

// TelnetCommunicator joined to a TerminalBuffer as TerminalActivity joins them; a loopback ServerSocket plays the server
public class TelnetCommunicatorTest {
    private ServerSocket Server;
    private TelnetCommunicator TelComm;
    private TerminalBuffer TermBuffer;
    
    private Socket connect() throws Exception {
        // Port 0 picks a free port, and the backlog of one lets connect finish before accept is
        // called.
        Server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        TelComm = new TelnetCommunicator();
        TermBuffer = new TerminalBuffer(80, 24);
        TelComm.setBuffer(TermBuffer);
        TelComm.setHost("127.0.0.1:" + Server.getLocalPort());
        assertEquals(1, TelComm.connect());
        Socket s = Server.accept();
        s.setSoTimeout(5000);
        return s;
    }
    
    // The server sends data and closes; everything is drawn into the buffer
    private void show(String data) throws Exception {
        try(Socket s = connect()){
            s.getOutputStream().write(data.getBytes("MS949"));
        }
        while( TelComm.receiveProcess() != 11 );
        Server.close();
    }
    
    private String row(int r){
        StringBuilder sb = new StringBuilder();
        for(int c=0;c<TermBuffer.getColCount();c++){
            // Only each cell's first byte is taken, so only the ASCII cells of a row read
            // correctly.
            sb.append((char)TermBuffer.getCharMS949(r, c)[0]);
        }
        return sb.toString().replaceAll(" +$", "");
    }
    
    @Test
    public void textWrapsScrollsAndShowsKorean() throws Exception {
        String line = new String(new char[80]).replace('\0', 'x');
        // After "top" and 80 x's the cursor rests at column 80, so "y" wraps to row 2. Of the 22
        // line breaks, 21 reach row 23 and the last scrolls once, dropping "top". The bare CR
        // returns to column 0, so "e" overwrites "f".
        show("top\r\n" + line + "y" + new String(new char[22]).replace("\0", "\r\n") + "fnd \ud55c\uae00\re");   // a bare CR
        assertEquals(line, row(0));         // "top" scrolled off
        assertEquals("y", row(1));          // wrapped
        assertEquals("end", row(23).substring(0, 3));
        // The first syllable follows "end " at column 4 and fills columns 4 and 5, so the second
        // starts at column 6.
        assertArrayEquals(new byte[]{(byte)0xC7, (byte)0xD1}, TermBuffer.getCharMS949(23, 4));
        assertEquals("\ud55c", Encoding.fromMS949KR(TermBuffer.getCharMS949(23, 4)));
        assertEquals("\uae00", Encoding.fromMS949KR(TermBuffer.getCharMS949(23, 6)));
    }
    
    @Test
    public void escapeSequencesMoveClearAndColour() throws Exception {
        show("hello\b\bXY"                          // row 0: helXY
            + "\033[3;5H*"                          // (2,4)
            + "\033[B\033[2D#"                      // (3,3)
            + "\033[2A\033[3C@"                     // (1,7)
            + "\033[s"                              // saves (1,8)
            + "\033[2;1H\033[1;31;44mR\033[0m"      // (1,0) bold red on blue
            + "\033[u!"                             // (1,8)
            + "\033[3;1H\033[J"                     // clears '*' and '#'
            + "\033[1;5H\033[K"                     // row 0: helX
            + "\033[H\033M");                       // scrolls down a row
        // The final scroll moved every row down one, so the stream's row 0 is now row 1.
        assertEquals("", row(0));
        assertEquals("helX", row(1));
        assertEquals("R      @!", row(2));
        // Bold sets 0x01 and codes 31 and 44 fill the foreground and background bits, giving
        // 0x0411; the cell written after the reset keeps the default.
        assertEquals(0x0411, TermBuffer.getAtt(2, 0));
        assertEquals(0x0070, TermBuffer.getAtt(2, 8));
        assertEquals("", row(3));
        assertEquals("", row(4));
        assertEquals(true, TermBuffer.isCursor(0, 0));
    }
    
    @Test
    public void optionsAreAnswered() throws Exception {
        try(Socket s = connect()){
            s.getOutputStream().write(new byte[]{(byte)255, (byte)253, 24, (byte)255, (byte)250, 24, 1, (byte)255, (byte)240});
            while( TelComm.receiveProcess() != 2 );
            TelComm.sendProcess();
            TelComm.sendProcess();
            // Fourteen bytes: a three-byte answer to the first request, then an eleven-byte one
            // carrying the name XTERM.
            byte[] reply = new byte[14];
            new DataInputStream(s.getInputStream()).readFully(reply);
            assertArrayEquals(new byte[]{(byte)255, (byte)251, 24,
                    (byte)255, (byte)250, 24, 0, 'X', 'T', 'E', 'R', 'M', (byte)255, (byte)240}, reply);
        }
        TelComm.disconnect();
        Server.close();
    }
}
