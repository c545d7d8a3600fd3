/*
 * Drives the app against a real telnet host named by the host system property. It types the host
 * into the list screen and starts the terminal with the resulting intent. It then types each
 * character of the text property, presses Enter, and draws the whole window into
 * target/terminal.png. Waits are done by pumping the main looper, because the network thread's
 * messages are handled there.
 */
package kr.zaldenix.TJTelnet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

// Not a test: runs the app as a phone user would, under Robolectric as the Android host (see README).
// mvn -q test -Dtest=RunApp -Dhost=127.0.0.1:2323 -Dtext="ls"
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class RunApp {
    private int Toasts = 0;
    
    /**
     * Pumps the main looper every 20 ms until millis have passed and prints each newly shown
     * toast; Toasts counts the toasts already printed.
     */
    private void idle(long millis) throws Exception {
        for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)){
            shadowOf(Looper.getMainLooper()).idle();
            for(; Toasts < ShadowToast.shownToastCount(); Toasts++){
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
    
    @Test
    public void run() throws Exception {
        HostnameListActivity list = Robolectric.buildActivity(HostnameListActivity.class).setup().get();
        ((EditText)list.findViewById(R.id.HostnameText)).setText(System.getProperty("host", "127.0.0.1:2323"));
        list.findViewById(R.id.HostnameConnect).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        
        // setup runs onCreate, which starts the network thread, so the connection begins here.
        ActivityController<TerminalActivity> terminal = Robolectric.buildActivity(TerminalActivity.class, intent).setup();
        TerminalView view = (TerminalView)((ViewGroup)terminal.get().findViewById(R.id.TerminalViewLayout)).getChildAt(0);
        // Two seconds for the connection and the server's first screen.
        idle(2000);
        for(char ch : System.getProperty("text", "ls").toCharArray()){
            view.append(String.valueOf(ch));
            idle(100);
        }
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle(3000);
        
        View screen = terminal.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try(FileOutputStream out = new FileOutputStream("target/terminal.png")){
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/terminal.png");
        // Destroying clears Running, so the session logs out and disconnects during the final
        // idle.
        terminal.pause().stop().destroy();
        idle(500);
    }
}
