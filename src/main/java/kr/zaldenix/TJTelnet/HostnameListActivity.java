/*
 * Keeps a list of hostnames the user has connected to, and opens a terminal screen for the one
 * chosen. The list is stored in the activity's private preferences as one newline-joined string.
 * onCreate splits that string into Hosts, and every change goes through saveHosts, which refreshes
 * the adapter and writes the string back. A host can be typed and connected with the button,
 * tapped in the list, or connected or deleted from a long-press menu. Every path ends in connect,
 * which starts TerminalActivity with the hostname as an extra.
 */
package kr.zaldenix.TJTelnet;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class HostnameListActivity extends ListActivity {
    private static final String PREF_HOSTS = "hosts";
    private static final int MENU_CONNECT = 1;
    private static final int MENU_DELETE = 2;
    
    private SharedPreferences Prefs = null;
    /**
     * The adapter shows this list directly, so each change to it must be followed by
     * notifyDataSetChanged, as saveHosts does.
     */
    private ArrayList<String> Hosts = new ArrayList<String>();
    private ArrayAdapter<String> HostsAdapter = null;
    private EditText HostnameText = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hostnamelist);
        
        Prefs = getPreferences(MODE_PRIVATE);
        String saved = Prefs.getString(PREF_HOSTS, "");
        // An empty stored string would split into one empty entry, so nothing is added in that
        // case.
        if( saved.length() > 0 ){
            Hosts.addAll(Arrays.asList(saved.split("\n")));
        }
        HostsAdapter = new ArrayAdapter<String>(this, R.layout.hostnamelistitem, Hosts);
        setListAdapter(HostsAdapter);
        registerForContextMenu(getListView());
        
        HostnameText = findViewById(R.id.HostnameText);
        findViewById(R.id.HostnameConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                String hostname = HostnameText.getText().toString().trim();
                if( hostname.length() == 0 ){
                    Toast.makeText(HostnameListActivity.this, R.string.hostname_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A duplicate is skipped, so connecting twice to the same host keeps one entry;
                // the connect happens either way.
                if( !Hosts.contains(hostname) ){
                    Hosts.add(hostname);
                    saveHosts();
                }
                connect(hostname);
            }
        });
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
        connect(Hosts.get(position));
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        // The position of the long-pressed row gives the menu its title; onContextItemSelected
        // reads the same position again.
        menu.setHeaderTitle(Hosts.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position));
        menu.setHeaderIcon(R.drawable.ic_menu_terminal);
        menu.add(0, MENU_CONNECT, 0, R.string.hostnamelist_context_connect);
        menu.add(0, MENU_DELETE, 0, R.string.hostnamelist_context_delete);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item){
        int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        switch(item.getItemId()){
            case MENU_CONNECT:
                connect(Hosts.get(position));
                return true;
            case MENU_DELETE:
                // Removing shifts later entries down by one; saveHosts then redraws the list and
                // rewrites the stored string.
                Hosts.remove(position);
                saveHosts();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    private void saveHosts(){
        HostsAdapter.notifyDataSetChanged();
        // Joined with the same newline that onCreate splits on; apply writes the preferences in
        // the background.
        Prefs.edit().putString(PREF_HOSTS, TextUtils.join("\n", Hosts)).apply();
    }
    
    private void connect(String hostname){
        Intent intent = new Intent(this, TerminalActivity.class);
        intent.putExtra(TerminalActivity.EXTRA_HOSTNAME, hostname);
        startActivity(intent);
    }
}
