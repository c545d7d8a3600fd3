/*
 * Runs the real TerminalActivity under Robolectric against a loopback ServerSocket and checks both
 * directions. Keys and buttons must reach the server as bytes, and server events or bad input must
 * end the screen. The activity's handler runs on the main looper, so the network thread's results
 * show only after that looper is idled, which waitFor and expect do before checking. The 5 s
 * socket read timeout and waitFor's 250 polls of 20 ms limit how long a broken case can hang.
 */
package kr.zaldenix.TJTelnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

// The real TerminalActivity against a loopback ServerSocket that plays the telnet server
@RunWith(RobolectricTestRunner.class)
public class TerminalActivityTest {
    private ServerSocket Server = null;
    
    @After
    public void closeServer() throws Exception {
        if( Server != null ){
            Server.close();
        }
    }
    
    private ActivityController<TerminalActivity> start(int port){
        // Only the hostname extra is set; setup runs onCreate, which starts the connection thread.
        Intent intent = new Intent().putExtra(TerminalActivity.EXTRA_HOSTNAME, "127.0.0.1:" + port);
        return Robolectric.buildActivity(TerminalActivity.class, intent).setup();
    }
    
    private ActivityController<TerminalActivity> startWithServer() throws Exception {
        Server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        return start(Server.getLocalPort());
    }
    
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Idles between polls so handler messages from the network thread are processed, and gives
        // up after about 5 s.
        for(int i=0;i<250 && !done.getAsBoolean();i++){
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if( !done.getAsBoolean() ){
            fail("timed out");
        }
    }
    
    private static void expect(DataInputStream in, int... bytes) throws Exception {
        // Processes queued handler messages first, so input posted by the view is already in the
        // send queue when the read blocks.
        shadowOf(Looper.getMainLooper()).idle();
        byte[] got = new byte[bytes.length];
        in.readFully(got);
        byte[] want = new byte[bytes.length];
        for(int i=0;i<bytes.length;i++){
            want[i] = (byte)bytes[i];
        }
        assertArrayEquals(want, got);
    }
    
    @Test
    public void typedKeysReachTheServerAndLeavingLogsOut() throws Exception {
        ActivityController<TerminalActivity> controller = startWithServer();
        TerminalActivity activity = controller.get();
        Socket s = Server.accept();
        s.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        // The first bytes are what negotiate sends right after connecting.
        expect(in, 255, 253, 3, 255, 251, 3, 255, 251, 31);    // negotiate()
        
        TerminalView view = (TerminalView)((ViewGroup)activity.findViewById(R.id.TerminalViewLayout)).getChildAt(0);
        assertTrue(view.hasFocus());
        view.append("l");
        expect(in, 'l');
        view.append("\ud55c");                                  // a Korean syllable, composed then committed by Enter
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The syllable arrives as its two MS949 bytes, and Enter adds CR and LF.
        expect(in, 0xC7, 0xD1, 13, 10);
        view.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        expect(in, 8);
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        expect(in, 27, '[', 'A');
        view.onKeyDown(KeyEvent.KEYCODE_7, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        expect(in, '7');
        
        activity.findViewById(R.id.CtrlImage).performClick();
        assertTrue(activity.findViewById(R.id.CtrlOnImage).isShown());
        // With Ctrl on, 'c' (0x63) masked with 0x1F arrives as 3, and Ctrl switches off again, so
        // the plain Ctrl image shows.
        view.append("c");
        expect(in, 3);
        assertTrue(activity.findViewById(R.id.CtrlImage).isShown());
        // The Esc listener calls send directly, without going through the handler.
        activity.findViewById(R.id.EscImage).performClick();
        expect(in, 27);
        
        s.getOutputStream().write("\033[1;32mok\r\n".getBytes());
        // Gives the network thread time to read the text into the buffer before the view draws it.
        Thread.sleep(500);
        view.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));    // what arrived is drawn
        
        // Destroying clears Running; the session then sends the logout bytes and disconnects,
        // which the server sees as end of stream.
        controller.pause().stop().destroy();
        expect(in, 255, 253, 18);                               // logout()
        assertEquals(-1, in.read());                            // disconnect()
        s.close();
    }
    
    @Test
    public void refusedPortShowsTheErrorDialog() throws Exception {
        // Binding and closing a socket yields a port with no listener, so connect fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        TerminalActivity activity = start(closed.getLocalPort()).get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The network message appears only when showError gets 101, so this checks the code that
        // connect returned.
        assertEquals(activity.getString(R.string.error_msg_network),
                ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }
    
    @Test
    public void serverClosingEndsTheScreen() throws Exception {
        TerminalActivity activity = startWithServer().get();
        // Closing at once makes receiveProcess report the end, which posts the disconnect toast
        // and then finishes.
        Server.accept().close();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.telnet_disconnect), ShadowToast.getTextOfLatestToast());
    }
    
    @Test
    public void wrongHostnameClosesTheScreen() throws Exception {
        for(String hostname : new String[]{"a:b:c", "a:x"}){     // too many parts, a port that is no number
            Intent intent = new Intent().putExtra(TerminalActivity.EXTRA_HOSTNAME, hostname);
            // setHost rejects these inside onCreate, so the screen is already finishing when setup
            // returns, without any idling.
            TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
            assertTrue(activity.isFinishing());
            assertEquals(activity.getString(R.string.telnet_wrong), ShadowToast.getTextOfLatestToast());
        }
    }
}
