/*
 * Runs one telnet session on screen. onCreate builds a TerminalBuffer that is shared by the
 * TerminalView that draws it and the TelnetCommunicator that fills it, then starts a network
 * thread running session. That thread reports back through TelnetHandler, which runs on the main
 * looper, so toasts, dialogs, redraws and finish all happen on the UI thread. The same handler
 * also takes outgoing bytes into the communicator's send queue. Both threads lock on TelComm
 * around the queue and sendProcess. Leaving the screen clears Running, and the network thread then
 * logs out and disconnects.
 */
package kr.zaldenix.TJTelnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class TerminalActivity extends Activity {
    public static final String EXTRA_HOSTNAME = "kr.zaldenix.TJTelnet.hostname";
    
    // What the network thread reports to the handler
    private static final int MSG_CONNECTED  = 1;
    private static final int MSG_REDRAW     = 2;
    private static final int MSG_ERROR      = 3;
    /**
     * Codes 11 and 12 end the screen after their toast; codes 21 to 23 are handled in
     * handleMessage as outgoing input.
     */
    private static final int MSG_CLOSED     = 11;
    private static final int MSG_FAIL       = 12;
    
    private TerminalBuffer TermBuffer = null;
    private TerminalView TermView = null;
    private TelnetCommunicator TelComm = null;
    private TelnetHandler TelHandler = null;
    private View CtrlImage = null;
    private View CtrlOnImage = null;
    
    private boolean CtrlOn = false;
    /**
     * Written on the main thread in onCreate and onDestroy and read by the network thread on each
     * loop pass, hence volatile.
     */
    private volatile boolean Running = false;
    
    public class TelnetHandler extends Handler {
        /**
         * Bound to the main looper, so messages posted from the network thread are handled on the
         * UI thread.
         */
        public TelnetHandler(){
            super(Looper.getMainLooper());
        }
        
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case 21:    // bytes as they are
                    send((byte[])msg.obj);
                    break;
                case 22:    // BackSpace
                    send(new byte[]{8});
                    break;
                case 23:    // a typed character
                    byte[] data = (byte[])msg.obj;
                    if( CtrlOn ){
                        // Keeps the low five bits of the first byte: 'c' is 0x63, and 0x63 & 0x1F
                        // gives 3. Ctrl then switches off, so it applies to one character only.
                        data[0] &= 0x1F;
                        setCtrl(false);
                    }
                    send(data);
                    break;
                case MSG_CONNECTED:
                    Toast.makeText(TerminalActivity.this, R.string.telnet_connect, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_REDRAW:
                    TermView.invalidate();
                    break;
                case MSG_ERROR:
                    showError(msg.arg1);
                    break;
                case MSG_CLOSED:
                    Toast.makeText(TerminalActivity.this, R.string.telnet_disconnect, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case MSG_FAIL:
                    Toast.makeText(TerminalActivity.this, R.string.telnet_fail, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminal);
        
        // 80 columns by 24 rows; the view and the communicator are both given this same object.
        TermBuffer = new TerminalBuffer(80, 24);
        TelHandler = new TelnetHandler();
        TermView = new TerminalView(this, TelHandler);
        ((ViewGroup)findViewById(R.id.TerminalViewLayout)).addView(TermView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TermView.requestFocus();
        TelComm = new TelnetCommunicator();
        TermView.setBuffer(TermBuffer);
        TelComm.setBuffer(TermBuffer);
        
        CtrlImage = findViewById(R.id.CtrlImage);
        CtrlOnImage = findViewById(R.id.CtrlOnImage);
        CtrlImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                setCtrl(true);
            }
        });
        CtrlOnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                setCtrl(false);
            }
        });
        findViewById(R.id.EscImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                send(new byte[]{27});
            }
        });
        
        // A hostname that setHost rejects ends the screen here, before Running is set or the
        // thread is started.
        if( !TelComm.setHost(getIntent().getStringExtra(EXTRA_HOSTNAME)) ){
            Toast.makeText(this, R.string.telnet_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Running = true;
        new Thread(new Runnable() {
            @Override
            public void run(){
                session();
            }
        }).start();
    }
    
    @Override
    protected void onDestroy(){
        Running = false;
        super.onDestroy();
    }
    
    // The network thread: connect, then receive and send until the screen is left or the line ends
    private void session(){
        int ret = TelComm.connect();
        // Any result other than 1 goes to MSG_ERROR as arg1; showError picks the network message
        // for 101.
        if( ret != 1 ){
            TelHandler.sendMessage(TelHandler.obtainMessage(MSG_ERROR, ret, 0));
            return;
        }
        TelHandler.sendEmptyMessage(MSG_CONNECTED);
        TelComm.negotiate();
        while( Running ){
            ret = TelComm.receiveProcess();
            if( ret == 1 ){
                // Skips posting while a redraw is already queued, so a burst of data causes one
                // invalidate rather than one per chunk.
                if( !TelHandler.hasMessages(MSG_REDRAW) ){
                    TelHandler.sendEmptyMessage(MSG_REDRAW);
                }
            } else if( ret == 11 ){
                TelHandler.sendEmptyMessage(MSG_CLOSED);
                break;
            } else if( ret == 101 || ret == 102 ){
                TelHandler.sendEmptyMessage(MSG_FAIL);
                break;
            }
            // Sends what the UI thread queued, under the same lock that send takes.
            synchronized(TelComm){
                TelComm.sendProcess();
            }
        }
        // Only leaving the screen logs out; when the loop ended on close or failure, Running is
        // still true and the session only disconnects.
        if( !Running ){
            synchronized(TelComm){
                TelComm.logout();
                TelComm.sendProcess();
            }
        }
        TelComm.disconnect();
    }
    
    /**
     * Called on the UI thread; it only queues the bytes, and the network thread sends them on its
     * next pass.
     */
    private void send(byte[] data){
        synchronized(TelComm){
            TelComm.addSendQueue(data);
        }
    }
    
    private void setCtrl(boolean on){
        // Exactly one of the two Ctrl images is visible, so a tap on the visible one toggles the
        // state.
        CtrlOn = on;
        CtrlImage.setVisibility(on ? View.GONE : View.VISIBLE);
        CtrlOnImage.setVisibility(on ? View.VISIBLE : View.GONE);
    }
    
    private void showError(int code){
        new AlertDialog.Builder(this)
            .setTitle(R.string.error_title)
            .setMessage(code == 101 ? R.string.error_msg_network : R.string.error_msg)
            .setIcon(code == 101 ? R.drawable.ic_dialog_error_network : R.drawable.ic_dialog_error)
            .setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which){
                    finish();
                }
            })
            .show();
    }
}
