/*
 * Checks the hostname list end to end under Robolectric. An empty entry only shows a toast. A
 * typed host starts TerminalActivity with the host as the extra, and it is stored once even when
 * connected twice. The list survives a new activity instance through the saved preferences. The
 * second context-menu item deletes the host from both the list and storage.
 */
package kr.zaldenix.TJTelnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HostnameListActivityTest {
    private static HostnameListActivity start(){
        return Robolectric.buildActivity(HostnameListActivity.class).setup().visible().get();
    }
    
    @Test
    public void connectKeepsTheHostAndDeleteRemovesIt(){
        HostnameListActivity activity = start();
        activity.findViewById(R.id.HostnameConnect).performClick();
        assertEquals(activity.getString(R.string.hostname_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        
        ((EditText)activity.findViewById(R.id.HostnameText)).setText("127.0.0.1:2323");
        activity.findViewById(R.id.HostnameConnect).performClick();
        activity.findViewById(R.id.HostnameConnect).performClick();
        // Returns the first of the two started intents; both carry the same host.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TerminalActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.1:2323", started.getStringExtra(TerminalActivity.EXTRA_HOSTNAME));
        
        activity = start();                                     // kept once, across a restart
        ListView list = activity.getListView();
        assertEquals(1, list.getCount());
        assertEquals("127.0.0.1:2323", list.getItemAtPosition(0));
        
        // Runs queued main-thread work before the first list row is fetched for the long press.
        shadowOf(Looper.getMainLooper()).idle();
        list.showContextMenuForChild(list.getChildAt(0));       // a long press
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 is the second item that onCreateContextMenu adds.
        shadowOf(menu).clickOnItem(1);                          // Delete
        assertEquals(0, list.getCount());
        assertEquals(0, start().getListView().getCount());
    }
}
