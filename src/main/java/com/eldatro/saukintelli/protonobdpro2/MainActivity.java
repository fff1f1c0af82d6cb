/*
 * Drives the main dashboard of an OBD reader. Four Gauge views show live values that a background
 * worker thread reads through a bound OBDadapterService and an ObdReader, and a periodic scan
 * turns diagnostic replies into trouble-code text. A one-line comma-separated file, setup.txt,
 * holds the chosen adapter address, vehicle model and gauge selections. onResume creates and reads
 * that file, and the dialogs and spinner rewrite it through readSetup and saveSetup. onResume also
 * starts and binds the service and schedules updateGauges, which reschedules itself every second
 * until the bind completes and then starts the worker; stopWorker, interrupts and waits on thread
 * liveness make an old worker return before a new one starts.
 */
package com.eldatro.saukintelli.protonobdpro2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.nitri.gauge.Gauge;

import obd.saukintelli.com.x10obd.R;

import obd.bluetooth.ObdReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the spinner listener itself, so vehicle model changes arrive in onItemSelected, while
 * every other UI event uses an anonymous listener set up in onCreate.
 */
public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener {


    /**
     * Set in onServiceConnected and used while serviceBound is true; its connected flag, status
     * text, streams and stopped flag are touched from the worker thread, the timers and UI
     * handlers alike.
     */
    OBDadapterService mboundService;
    /**
     * Null when the device has no Bluetooth; connectBluetooth, updateGauges and onBackPressed test
     * for that before using it.
     */
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


    /**
     * Becomes true only in onServiceConnected and false again on an unexpected disconnect, in
     * onPause or in onStop; updateGauges uses it to choose between polling again and starting the
     * worker.
     */
    boolean serviceBound = false;
    String btStatus = null;
    /**
     * Static, so the chosen device outlives this activity instance; set by the picker dialog and
     * by onActivityResult.
     */
    public static BluetoothDevice mBTDevice;
    /**
     * The static socket and its two streams are closed in onPause and onStop, but only when the
     * socket reports itself connected.
     */
    public static BluetoothSocket btSocket;
    public static OutputStream outputStream;
    public static InputStream inputStream;
    /**
     * Text for the engine-health label; the worker replaces it with readErrorCodes output and each
     * UI update copies it into enginetext.
     */
    String scanStatus = "scanning....";
    /**
     * Gate tested by the list, scan and extra buttons before they open another screen.
     */
    boolean btConnected;
    /**
     * Static address of the chosen adapter; onCreate sets the literal text "null", onResume
     * replaces it with the first setup field, and the picker preselects a bonded device whose
     * address contains it.
     */
    public static String selectedAddress;
    /**
     * One ObdReader is reused for every worker pass; its stopped flag is raised before the adapter
     * is handed to the external app.
     */
    final ObdReader getFromBT = new ObdReader();
    private static String TAG = "mainactivity";
    private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Holds each line while onResume reads setup.txt, and is null once that read loop ends.
     */
    String lastLine;
    /**
     * Scratch value written by each gauge runnable in updateGauges; those runnables run one after
     * another on the UI thread, so each reads back its own value before the next one overwrites
     * it.
     */
    float valuePerNick;

    /* rotates letters by 13 and digits by 5 */
    public static final String translateCommand(String s) {
        // Works on a copy in a StringBuffer and swaps characters in place; anything outside a-z,
        // A-Z and 0-9 passes through unchanged. Example: "aN3,7" becomes "nA8,2", and applying the
        // method twice gives back the input, so the same call serves commands and expected replies
        // taken from resources.
        StringBuffer strBuff1 = new StringBuffer(s);
        for (int i = 0; i < s.length(); i++) {
            char tmp = strBuff1.charAt(i);
            // Each pair of ranges splits an alphabet in half, so adding or subtracting the
            // half-width always lands inside the same class: 'm' + 13 is 'z' and 'n' - 13 is 'a'.
            if (strBuff1.charAt(i) >= 'a' && strBuff1.charAt(i) <= 'm') {
                tmp = (char) (strBuff1.charAt(i) + 13);
            } else if (strBuff1.charAt(i) >= 'n' && strBuff1.charAt(i) <= 'z') {
                tmp = (char) (strBuff1.charAt(i) - 13);
            } else if (strBuff1.charAt(i) >= 'A' && strBuff1.charAt(i) <= 'M') {
                tmp = (char) (strBuff1.charAt(i) + 13);
            } else if (strBuff1.charAt(i) >= 'N' && strBuff1.charAt(i) <= 'Z') {
                tmp = (char) (strBuff1.charAt(i) - 13);
            } else if (strBuff1.charAt(i) >= '0' && strBuff1.charAt(i) <= '4') {
                tmp = (char) (strBuff1.charAt(i) + 5);
            } else if (strBuff1.charAt(i) >= '5' && strBuff1.charAt(i) <= '9') {
                tmp = (char) (strBuff1.charAt(i) - 5);
            }
            strBuff1.setCharAt(i, tmp);
        }
        return strBuff1.toString();
    }
    /**
     * Replaces the whole of setup.txt with the given text, because MODE_PRIVATE opens the file for
     * overwrite; callers therefore pass the full comma-joined record, never a single field. Write
     * errors are printed and swallowed, so callers get no signal.
     */
    private void saveSetup(String data) {
        BufferedWriter bufferedWriter = null;
        try {
            FileOutputStream fileOutputStream = openFileOutput("setup.txt", Context.MODE_PRIVATE);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            bufferedWriter.write(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the writer flushes the buffered text to the file; if close is skipped, the
            // record may stay in the buffer.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    float maxValue2;
    /**
     * Second setup field: the spinner position as text, which onResume parses to restore the model
     * selection.
     */
    String vehicleListSelection;
    float maxValue3;
    /**
     * Raw text of the four gauge index fields from setup.txt, kept for logging after being parsed
     * into the index fields.
     */
    String gaugeIndexText1;
    float maxValue4;
    String gaugeIndexText2;
    String gaugeIndexText3;
    String gaugeIndexText4;

    /**
     * Setup fields from listColumn onward, handed to ShowData by the list button; the array has
     * the full record length, so slots past the copied fields stay null.
     */
    String[] realtimeItems;
    TextView textStatus, enginetext;
    /**
     * timer2 runs one-shot updateGauges calls; timer3 copies the service status every 500 ms. Both
     * are cancelled in onPause, in onStop and before the external launch.
     */
    Timer timer2, timer3;

    int sambung2;
    /**
     * The live-reading loop started by updateGauges; each path that restarts it first sets
     * stopWorker, interrupts it and waits until isAlive turns false.
     */
    Thread workerThread;
    /**
     * Cooperative stop flag checked by the worker loop together with the interrupt status; it is
     * raised before waiting on the thread and cleared afterwards so the next worker can run.
     */
    boolean stopWorker;
    Gauge gauge;
    Gauge gauge2, gauge3, gauge4;
    /**
     * Row index into loadPidList for each gauge; a value equal to or past the row count is the
     * "none" choice and leaves that gauge blank on a 0 to 100 scale.
     */
    int gauge2Index, gauge1Index, gauge3Index, gauge4Index;
    /**
     * When true, updateGauges stops rescheduling itself while the service is unbound; onPause,
     * onStop and the external launch set it, and only onCreate clears it.
     */
    boolean torqueLaunched;
    /**
     * Start positions of field groups in the setup record, read from string resources in onCreate:
     * modelColumn holds the spinner position followed by the model name, meterColumn the four
     * gauge indices, and listColumn the real-time items.
     */
    int modelColumn, listColumn, meterColumn;
    /**
     * Third setup field; a name containing the marker tested in readErrorCodes switches both scan
     * methods to their two-header layout.
     */
    String modelName;
    /**
     * Latest readings from the worker, kept in fields so the runnable it posts to the UI thread
     * can read them.
     */
    float value1, value2, value3, value4;
    Spinner vehicleSpinner;
    ArrayAdapter arrayAdapter;
    String upperText1, upperText2, upperText3, upperText4;
    String lowerText1, lowerText2, lowerText3, lowerText4;
    Button listButton, scanButton, torqueButton, extraButton;
    float minValue1, minValue2, minValue3, minValue4;
    float maxValue1;
    /**
     * True only after the user accepted an enable prompt from this activity; onBackPressed then
     * switches the adapter off again.
     */
    boolean bluetoothEnabled = false;
    /**
     * While true, onPause leaves InitiationService running and does not finish the activity.
     */
    private boolean keepServiceRunning = true;
    /**
     * The most recent picker dialog; connectBluetooth and every gauge click reassign it.
     */
    AlertDialog dialog;
    /**
     * Binding callbacks for OBDadapterService; the cast to LocalBinder works only when the service
     * runs in this process and returns that binder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            OBDadapterService.LocalBinder binder = (OBDadapterService.LocalBinder) service;
            Log.d(TAG, "serviceconn() before bind ");
            // The service reference is stored before the flag is raised, so code that sees
            // serviceBound as true finds mboundService already set.
            mboundService = binder.getService();
            serviceBound = true;
            Log.d(TAG, "serviceconn() after " + serviceBound);
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared and mboundService keeps its old reference, so callers test
            // serviceBound rather than null.
            serviceBound = false;
        }
    };
    /**
     * Uses getPackageInfo as a probe: it returns when the package exists and throws
     * NameNotFoundException otherwise, so the exception is the normal false path.
     */
    private boolean isPackageInstalled(String name) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Either asks the system to enable Bluetooth or, when it is already on, shows a single-choice
     * list of paired devices. Picking a device saves its address as the first setup field and
     * restarts the adapter search through the bound service. Only the status-text click calls this
     * method, and only while serviceBound is true, which the dialog handler relies on when it uses
     * mboundService.
     */
    private void connectBluetooth() {
        Log.d(TAG, "in btconnect()");
        if (mBluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), "Bluetooth Not Supported", Toast.LENGTH_SHORT).show();
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent turnonBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // On Android 12 and later BLUETOOTH_CONNECT is a runtime permission. Without it
                // the method shows a rationale dialog or requests the permission with code 100,
                // then returns without doing anything else, so the user must tap again after
                // granting it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "checked for permission and not gradnted on connecttobt1");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                            Log.d(TAG, "explain why here");
                            Toast.makeText(getApplicationContext(), "explain here", Toast.LENGTH_SHORT).show();
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(this);
                            builder.setTitle("Permissions");
                            builder.setMessage("We need this permission to connect to bluetooth adaper");
                            builder.create().show();
                        }
                        else {
                            Log.d(TAG, "starting dialog");
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 100);
                        }
                        return;
                    }
                }
                // Request code 0 routes the user's answer to onActivityResult, which sets
                // bluetoothEnabled and the status message.
                startActivityForResult(turnonBTIntent, 0);
                Intent intent = new Intent();
                intent.putExtra("item", "0");
                // setResult only changes what this activity returns to a caller that started it
                // for a result; it has no effect on the enable prompt.
                setResult(1, intent);
                Log.d(TAG, "setup() called line 1470 isbtenabled? " + btStatus);
                // updateGauges runs straight away, before the enable answer arrives, so it still
                // sees the adapter as disabled.
                updateGauges();
            } else {
                Log.d(TAG, "in btconnect() lepas select");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "checked for permission and not gradnted on connecttobt2");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                            Log.d(TAG, "explain why here");
                            Toast.makeText(getApplicationContext(), "explain here", Toast.LENGTH_SHORT).show();
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(this);
                            builder.setTitle("Permissions");
                            builder.setMessage("We need this permission to connect to bluetooth adaper");
                            builder.create().show();
                        }
                        else {
                            Log.d(TAG, "starting dialog");
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 100);
                        }
                        return;
                    }
                }
                // Two parallel lists are built in the same iteration order: macs keeps raw
                // addresses for matching, and entries shows each name and address on two lines.
                final Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
                final ArrayList<String> deviceMac = new ArrayList<>();
                int defaultSelection = 0;
                ArrayList<String> devices = new ArrayList<>();
                if (bondedDevices.size() > 0) {
                    int iter = 0;
                    for (BluetoothDevice iterator : bondedDevices) {
                        String BTName = iterator.getName();
                        String BTAdd = iterator.getAddress();
                        deviceMac.add(BTAdd);
                        devices.add(BTName + "\n" + BTAdd);
                        // Uses contains rather than equals, and the loop keeps going, so the last
                        // bonded device whose address contains selectedAddress becomes the
                        // preselected row; when nothing matches, row 0 is preselected.
                        if (BTAdd.contains(selectedAddress)) {
                            defaultSelection = iter;
                        }
                        iter = iter + 1;
                    }
                }
                Log.d(TAG, "selepas populate bt list");
                final String[] macs = deviceMac.toArray
                        (new String[deviceMac.size()]);
                final String[] entries = devices.toArray
                        (new String[devices.size()]);
                final AlertDialog.Builder builder;
                builder=new AlertDialog.Builder(this);
                // The handler fires on the first tap, so choosing a row both saves the device and
                // connects to it without a confirm button.
                builder.setSingleChoiceItems(entries, defaultSelection, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "building alertdialog");
                        if (bondedDevices.size() > 0) {
                            for (BluetoothDevice iterator : bondedDevices) {
                                String mac = iterator.getAddress();
                                // Matches against the address array captured when the dialog was
                                // built, so the choice does not depend on the set returning the
                                // same iteration order again.
                                if (mac.equals(macs[which])) {
                                    mBTDevice = iterator;
                                    selectedAddress = macs[which];
                                    //----FILE WRITE ----
                                    String[] setupDataFile = readSetup();
                                    String setupLine = macs[which];
                                    for (int i = 1; i < setupDataFile.length; i++) {
                                        setupLine = setupLine + "," + setupDataFile[i];
                                    }
                                    saveSetup(setupLine);
                                    break;
                                }
                            }
                        }

                        dialog.dismiss();
                        Log.d(TAG, "dalam connecttoBT()  " + mBTDevice);
                        // The old worker must have returned before updateGauges starts a new one;
                        // stopWorker is raised first so the loop condition fails on its next
                        // check, then cleared for the next worker.
                        stopWorker = true;
                        if (workerThread != null) {
                            if (workerThread.isAlive()) {
                                workerThread.interrupt();
                            }
                            // Blocks the UI thread until the worker has left its loop.
                            while(workerThread.isAlive()){}
                            stopWorker = false;
                        }
                        Log.d(TAG, "setup() called by 1560");
                        updateGauges();
                        // Clearing stopped lets the service search again, and findAdapter returns
                        // the text shown in the status label.
                        mboundService.stopped = false;
                        statusMessage = mboundService.findAdapter(selectedAddress);
                        textStatus.setText(statusMessage);
                    }
                });
                dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Reads the bundled PID table from a raw resource and keeps five columns per row, in the
     * positions updateGauges and the gauge dialogs index: [0] list label, [1] upper gauge text,
     * [2] lower gauge text, [3] minimum, [4] maximum. An IOException leaves an empty array, which
     * sends every gauge into its blank case.
     */
    public String[][] loadPidList() {
        InputStream inputStream;
        BufferedReader reader;
        inputStream = this.getResources().openRawResource(R.raw.pidlist2b);
        reader = new BufferedReader(
                new InputStreamReader(inputStream));
        String[][] setupDataExtract = new String[0][];
        try {
            String[][] parsedData = OBDadapterService.readTable(reader, ",");
            setupDataExtract = new String[parsedData.length][5];
            // columns kept: name, unit, description, minimum, maximum
            for (int x1 = 0; x1 < parsedData.length; x1++) {
                setupDataExtract[x1][0] = parsedData[x1][0];
                setupDataExtract[x1][1] = parsedData[x1][1];
                // Source column 6 is taken before columns 4 and 5, so the output order differs
                // from the file order; each source row needs at least seven columns.
                setupDataExtract[x1][2] = parsedData[x1][6];
                setupDataExtract[x1][3] = parsedData[x1][4];
                setupDataExtract[x1][4] = parsedData[x1][5];
            }
        } catch (IOException e) {
        }

        return setupDataExtract;
    }

    /**
     * Picks the scan command, the expected reply prefix and an optional header for the model,
     * decodes each resource string with translateCommand, and delegates to scanErrorCodes. The
     * marked model is scanned twice, once per receive header, and the two results are joined with
     * a newline, so the empty check below can only fire on the single-scan path.
     */
    public String readErrorCodes() {
        String selected;
        String scanCmd, scanOK, scanCmd2, scanOK2;
        if (modelName.contains("CFE")) {
            scanCmd = getResources().getString(R.string.scancmd2);
             scanCmd = translateCommand(scanCmd );
             scanOK = getResources().getString(R.string.scanOK2);
             scanOK = translateCommand(scanOK );
            // ATCRA7e8 and ATCRA7e9 are AT commands that each filter replies to one CAN receive
            // address, so the two calls read two different responding units.
            selected = scanErrorCodes(scanCmd, scanOK, "ATCRA7e8") + "\n";
            scanCmd2 = getResources().getString(R.string.scancmd2);
             scanCmd2 = translateCommand(scanCmd2);
             scanOK2 = getResources().getString(R.string.scanOK2);
             scanOK2 = translateCommand(scanOK2 );
            selected += scanErrorCodes(scanCmd2, scanOK2, "ATCRA7e9");
        } else {
            scanCmd = getResources().getString(R.string.scancmd);
             scanCmd = translateCommand(scanCmd );
             scanOK = getResources().getString(R.string.scanOK);
             scanOK = translateCommand(scanOK );
            selected = scanErrorCodes(scanCmd, scanOK, null);
        }
        // An empty result means the scan found nothing to report, or that the service was unbound
        // or disconnected, because scanErrorCodes returns "" in both cases.
        if (selected.length() == 0) {
            selected = "no error code exist";
        }
        return selected;
    }

    /**
     * Walks every running service the ActivityManager lists and compares class names; on recent
     * Android versions that list covers only this app's own services, which is all onCreate needs.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the fields of the last line of setup.txt, split on commas; an empty file yields the
     * one-element default. Callers overwrite fields by index and join them again, so the record
     * must already hold enough fields; onResume writes an eleven-field default when the file is
     * missing.
     */
    public String[] readSetup() {
        String[] setupDataExtract = {"l"};
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = openFileInput("setup.txt");
        } catch (FileNotFoundException e) {
            Log.d(TAG, "dalam readFile() fileread fail");
            e.printStackTrace();
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
        Log.d(TAG, "dalam readFile() inpustream" + fileInputStream.toString());
        StringBuffer stringBuffer = new StringBuffer();
        String lines;
        try {
            // Each pass replaces the array, so only the last line survives; saveSetup writes a
            // single line, so there is normally only one.
            while ((lines = bufferedReader.readLine()) != null) {
                setupDataExtract = lines.split(",");
                stringBuffer.append(lines);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "dalam FileRead() selepas read len" + setupDataExtract.length + stringBuffer.toString());
        return setupDataExtract;
    }

    String statusMessage;

    /**
     * Sends an optional header command and then the scan command. If the reply starts with scanOK,
     * the hex payload is turned into trouble codes such as P0133, each followed by its description
     * from the dtcgen raw table. Every command is retried up to five more times, and the method
     * ends by sending ATAR, the AT command that returns the adapter to automatic receive
     * addressing. Returns "" when the service is unbound or disconnected.
     */
    public String scanErrorCodes(String scanCmd, String scanOK, String headerAddress) {
        String scanData = "";
        String line;
        // Capacity is fixed at 50 decoded codes per reply; desc uses only columns 1 to 3 of each
        // row.
        String[] errorCodes = new String[50];
        String desc[][] = new String[50][10];
        String[] fullErrors = new String[50];
        int[] codeBytes = new int[5];
        boolean resume = false;
        if (serviceBound) {
            if (mboundService.connected) {


/*---PREHEADERS---*/
                if (headerAddress != null) {
                    String headerReply;
                    try {
                        mboundService.sendCommand(headerAddress);
                        headerReply = mboundService.readResponse();
                    } catch (IOException e) {
                        e.printStackTrace();
                        headerReply = "";
                    }
                    // Retries only while the reply lacks OK, for at most five extra sends; a
                    // failed send inside the loop keeps the previous reply.
                    for (int retry = 0; !headerReply.contains("OK") && retry < 5; retry++) {
                        try {
                            mboundService.sendCommand(headerAddress);
                            headerReply = mboundService.readResponse();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }


                try {
                    mboundService.sendCommand(scanCmd);
                    line = mboundService.readResponse();

                } catch (IOException e) {
                    e.printStackTrace();
                    line = null;
                }
                // Only a null reply is retried; a non-null reply with the wrong prefix goes
                // straight to the error text below.
                for (int retry = 0; line == null && retry < 5; retry++) {
                    try {
                        mboundService.sendCommand(scanCmd);
                        line = mboundService.readResponse();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // indexOf equal to 0 is a starts-with test against the decoded reply prefix.
                if (line != null && line.indexOf(scanOK) == 0) {
                    mboundService.status = "ECU connected";
                    // Commas and whitespace are stripped so the payload becomes one run of hex
                    // digits, two per byte.
                    String hexData = line.replace(",", "").replaceAll("\\s+", "").trim();
                    int step = 4;
                    int start;
                    int end;
                    int codeCount;
                    // For the marked model, codes start after one byte and follow each other with
                    // no gap (step 4); codeCount is 1 whenever end is above 1, so at most the
                    // first code is looked up.
                    if (modelName.contains("CFE")) {
                        end = hexData.length() - 3;
                        codeCount = end > 1 ? 1 : 0;
                        start = 2; //byte 0
                    } else {
                        // Otherwise the second byte is the code count, and each code is two bytes
                        // followed by one skipped byte (step 6). Example: "4302013300C10A00ABC"
                        // has length 19, so end is 16; the loop reads "0133" at 4 and "C10A" at
                        // 10, and codeCount is 2. Because i stays below length minus 3, i + 4
                        // never passes the end of the string.
                        codeCount = Integer.parseInt(hexData.substring(2, 4), 16);
                        end = hexData.length() - 3;
                        start = 4;//byte offset
                        step = 6;
                    }
                    int i1 = 0;
                    for (int i = start; i < end; i = i + step) {
                        errorCodes[i1] = hexData.substring(i, i + 4);
                        String firstByte = hexData.substring(i, i + 2);
                        String secondByte = hexData.substring(i + 2, i + 4);
                        try {
                            codeBytes[0] = Integer.parseInt(firstByte, 16);
                            codeBytes[1] = Integer.parseInt(secondByte, 16);
                            // the two top bits of the first byte select the code family
                            if ((codeBytes[0] & 0xc0) == 0xc0) {
                                // Top bits 11 give U, 10 give B, 01 give C and 00 give P; exactly
                                // one of the four tests matches.
                                desc[i1][1] = "U";
                            }
                            if ((codeBytes[0] & 0xc0) == 0x80) {
                                desc[i1][1] = "B";
                            }
                            if ((codeBytes[0] & 0xc0) == 0x40) {
                                desc[i1][1] = "C";
                            }
                            if ((codeBytes[0] & 0xc0) == 0) {
                                desc[i1][1] = "P";
                            }
                            // The low six bits and the second byte each become two lowercase hex
                            // digits, zero-padded. Example: bytes 0x01 and 0x33 give P, "01" and
                            // "33", so P0133; bytes 0xC1 and 0x0A give U010a, which the
                            // upper-casing below compares as U010A.
                            desc[i1][2] = Integer.toHexString((codeBytes[0] & 0x3f));
                            if (desc[i1][2].length() < 2) {
                                desc[i1][2] = "0" + desc[i1][2];
                            }
                            desc[i1][3] = Integer.toHexString(codeBytes[1]);
                            if (desc[i1][3].length() < 2) {
                                desc[i1][3] = "0" + desc[i1][3];
                            }
                            fullErrors[i1] = desc[i1][1] + desc[i1][2] + desc[i1][3];
                            // i1 advances only after a successful parse, so fullErrors fills from
                            // index 0 without gaps.
                            i1 = i1 + 1;
                        } catch (NumberFormatException nfe) {
                            //The String could not be parsed into an integer.
                            Log.d(TAG, nfe.getMessage());
                            scanData = "Error in reading error codes";
                            // A bad hex pair sets codeCount to zero so no lookup runs, while the
                            // loop still walks the later pairs.
                            codeCount = 0;
                        }
                    }
                    try {
                        // Walks fullErrors from 0 up to codeCount; a null entry in that range ends
                        // the lookup through the NullPointerException catch.
                        if (codeCount != 0) {
                            for (int i = 0; i < codeCount; i++) {
                                // P0000 counts as no fault and is left out of the text.
                                if (!fullErrors[i].toUpperCase().contains("P0000")) {
                                    // The raw table is reopened for each code, because the reader
                                    // is used up by the full pass below.
                                    InputStream inputStream = this.getResources().openRawResource(R.raw.dtcgen);
                                    BufferedReader reader = new BufferedReader(
                                            new InputStreamReader(inputStream));
                                    scanData = scanData + "\n" + fullErrors[i] + "  ";
                                    resume = false;
                                    String dtcLine;
                                    while ((dtcLine = reader.readLine()) != null) {
                                        String[] fields = dtcLine.split(",");
                                        // Each table line is code,description; when a code's text
                                        // contains the first field, that description is appended,
                                        // and every matching line is appended, not only the first.
                                        if (fullErrors[i].toUpperCase().contains(fields[0].toUpperCase().trim())) {
                                            scanData = scanData + fields[1];
                                            resume = true;
                                        }
                                    }
                                    // A code with no table match is still listed, followed by the
                                    // fixed label.
                                    if (!resume) {
                                        scanData = scanData + "custom error codes";
                                    }
                                    reader.close();
                                }
                            }
                        }
                    } catch (IOException | NullPointerException ex) {
                        Log.e(getClass().getCanonicalName(), ex.getMessage(), ex);
                    }
                }
                // Replaces any decoded text with the failure message when there was no reply or
                // the prefix did not match; a null reply prints as "null".
                if (line == null || line.indexOf(scanOK) != 0) {
                    scanData = "Error in scanning error codes. " + line;
                }
                try {
                    // ATAR is sent after every scan, including a failed one, and resent up to five
                    // more times until the reply contains OK.
                    mboundService.sendCommand("ATAR");
                    String resetReply = mboundService.readResponse();
                    for (int retry = 0; !resetReply.contains("OK") && retry < 5; retry++) {
                        mboundService.sendCommand("ATAR");
                        resetReply = mboundService.readResponse();
                    }
                    // Normal exit; the final return is reached when the service is unbound or
                    // disconnected, or when an IOException hits the ATAR exchange.
                    return scanData;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return scanData;
    }

    /**
     * Loads the PID table, posts each gauge's labels and range to the UI thread, and stops any
     * running worker and ShowData thread. It then either schedules itself again after one second
     * while the service is unbound, or starts a fresh worker that reads four PIDs in a loop. The
     * old worker is always waited on before a new one is created.
     */
    public void updateGauges() {
        gauge.setDeltaTimeInterval(8);
        gauge.setNeedleStepFactor(1);
        gauge2.setDeltaTimeInterval(8);
        gauge2.setNeedleStepFactor(1);
        gauge3.setDeltaTimeInterval(8);
        gauge3.setNeedleStepFactor(1);

        gauge4.setDeltaTimeInterval(8);
        gauge4.setNeedleStepFactor(1);

        String[][] rows = loadPidList();
        String[] nameMini = new String[rows.length];
        float[] minNumb = new float[rows.length];
        float[] maxNumb = new float[rows.length];
        String[] unitOnly = new String[rows.length];


        for (int v = 0; v < rows.length; v++) {
            nameMini[v] = rows[v][2];
            // The minimum and maximum columns must parse as floats; a non-numeric cell throws
            // NumberFormatException out of this method.
            minNumb[v] = Float.parseFloat(rows[v][3]);
            maxNumb[v] = Float.parseFloat(rows[v][4]);
            unitOnly[v] = rows[v][1];
        }

        Log.d(TAG, "in setup() selected index " + gauge1Index);
        // An index at or past the row count is the extra "none" item from the gauge dialog, so the
        // gauge gets empty labels and a 0 to 100 scale.
        if (gauge1Index < rows.length) {
            upperText1 = unitOnly[gauge1Index];
            lowerText1 = nameMini[gauge1Index];
            minValue1 = minNumb[gauge1Index];
            maxValue1 = maxNumb[gauge1Index];
        } else {
            upperText1 = "";
            lowerText1 = "";
            minValue1 = 0;
            maxValue1 = 100;
        }
        Log.d(TAG, "in setup() minmax val1a " + minValue1 + " " + maxValue1 + " " + valuePerNick);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only gauge 1 rounds its step to two decimals: a 0 to 8000 range gives 80.0, 0 to
                // 255 gives 2.55, and 0 to 3.333 gives 0.03333, rounded to 0.03.
                valuePerNick = (maxValue1 - minValue1) / 100;
                valuePerNick = Math.round(valuePerNick * 100);
                valuePerNick = (float) (valuePerNick / 100.0);
                Log.d(TAG, "in setup() minmax val2a " + minValue1 + " " + maxValue1 + " " + valuePerNick);
                gauge.setTotalNicks(120);
                gauge.setMajorNickInterval(10);
                gauge.setUpperText(upperText1);
                gauge.setLowerText(lowerText1);
                gauge.setMinValue(minValue1);
                gauge.setMaxValue(maxValue1);
                gauge.setValuePerNick(valuePerNick);

            }
        });


        /*-----------gauge2---------*/
        if (gauge2Index < rows.length) {
            upperText2 = unitOnly[gauge2Index];
            lowerText2 = nameMini[gauge2Index];
            minValue2 = minNumb[gauge2Index];
            maxValue2 = maxNumb[gauge2Index];
        } else {
            upperText2 = "";
            lowerText2 = "";
            minValue2 = 0;
            maxValue2 = 100;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Gauges 2 to 4 keep the unrounded step; for example a 0 to 255 range gives 2.55
                // and a blank 0 to 100 gauge gives 1.0.
                valuePerNick = (maxValue2 - minValue2) / 100;

                gauge2.setTotalNicks(120);
                gauge2.setMajorNickInterval(10);
                gauge2.setUpperText(upperText2);
                gauge2.setLowerText(lowerText2);
                gauge2.setMinValue(minValue2);
                gauge2.setMaxValue(maxValue2);
                gauge2.setValuePerNick(valuePerNick);
            }
        });
        /*gauge3-----------------*/
        if (gauge3Index < rows.length) {
            upperText3 = unitOnly[gauge3Index];
            lowerText3 = nameMini[gauge3Index];
            minValue3 = minNumb[gauge3Index];
            maxValue3 = maxNumb[gauge3Index];
        } else {
            upperText3 = "";
            lowerText3 = "";
            minValue3 = 0;
            maxValue3 = 100;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                valuePerNick = (maxValue3 - minValue3) / 100;
                gauge3.setTotalNicks(120);
                gauge3.setMajorNickInterval(10);
                gauge3.setUpperText(upperText3);
                gauge3.setLowerText(lowerText3);
                gauge3.setMinValue(minValue3);
                gauge3.setMaxValue(maxValue3);
                gauge3.setValuePerNick(valuePerNick);
            }
        });
        /*gauge4---------==---------*/
        if (gauge4Index < rows.length) {
            upperText4 = unitOnly[gauge4Index];
            lowerText4 = nameMini[gauge4Index];
            minValue4 = minNumb[gauge4Index];
            maxValue4 = maxNumb[gauge4Index];
        } else {
            upperText4 = "";
            lowerText4 = "";
            minValue4 = 0;
            maxValue4 = 100;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                valuePerNick = (maxValue4 - minValue4) / 100;
                gauge4.setTotalNicks(120);
                gauge4.setMajorNickInterval(10);
                gauge4.setUpperText(upperText4);
                gauge4.setLowerText(lowerText4);
                gauge4.setMinValue(minValue4);
                gauge4.setMaxValue(maxValue4);
                gauge4.setValuePerNick(valuePerNick);
            }
        });


        // The previous worker is stopped so that a new one starts only after the old one has
        // returned. stopWorker fails the loop condition, the interrupt reaches calls that respond
        // to it, and the wait holds this thread until the old loop exits.
        if (workerThread != null) {
            stopWorker = true;
            if (!workerThread.isInterrupted())
                workerThread.interrupt();
            Log.d(TAG, "in setup() closing old workerthred" + workerThread.isAlive() + workerThread.isInterrupted());
            while (workerThread.isAlive()) {
                //NO NOT CALL ANY FUNCTION HERE
                stopWorker = true;
            }
            Log.d(TAG, "in setup() 2after closing old owrker thread");
            stopWorker = false;
        }
        // The static data thread of ShowData is also interrupted and waited on, so it is no longer
        // running when this method continues.
        if (ShowData.dataThread != null) {
            Log.d(TAG, "in setup() 3closing showdata thread" + ShowData.dataThread.isAlive() + ShowData.dataThread.isInterrupted());
            ShowData.dataThread.interrupt();
            while (ShowData.dataThread.isAlive()) {
            }
        }


        // Toasts and dialogs go through runOnUiThread, because timer threads also call this.
        if (mBluetoothAdapter == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Bluetooth Not Supported", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                // The counter only grows here and only onCreate resets it, so the enable prompt
                // appears on the first call that finds Bluetooth off in an activity instance;
                // later calls fall through.
                bluetoothRetryCount = bluetoothRetryCount + 1;
                if (bluetoothRetryCount < 2) {
                    Intent turnonBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            Log.d(TAG, "checked for permission and not gradnted on setup");
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                                Log.d(TAG, "explain why here");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "explain here", Toast.LENGTH_SHORT).show();
                                        AlertDialog.Builder builder;
                                        builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setTitle("Permissions");
                                        builder.setMessage("We need this permission to connect to bluetooth adaper");
                                        builder.create().show();
                                    }
                                });
                            }
                            else {
                                Log.d(TAG, "starting dialog");
                                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 100);
                            }
                            // Returning here skips both the rescheduling and the worker, so
                            // updates stop until something calls updateGauges again.
                            return;
                        }
                    }
                    startActivityForResult(turnonBTIntent, 0);
                    Intent intent = new Intent();
                    intent.putExtra("item", "0");
                    setResult(1, intent);
                }

            }
        }
        // While the service is still binding, the method runs itself again after one second; this
        // is how the first timer call from onResume waits for onServiceConnected.
        if (serviceBound == false) {
            if (torqueLaunched == false) {
                // The old timer is cancelled before a new one replaces it, so this path keeps one
                // pending retry.
                if (timer2 != null) {
                    timer2.cancel();
                }

                timer2 = new Timer();
                TimerTask updateTask = new TimerTask() {
                    @Override
                    public void run() {
                        {
                            Log.d(TAG, "setup() called by timertask 1008");
                            updateGauges();
                        }
                    }
                };
                timer2.schedule(updateTask, 1000);
            }
        } else {
            Log.d(TAG, "in setup() 4starting new thread");
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Starting the clock here delays the first code scan until ten seconds after
                    // the worker starts.
                    long scanTimer3 = SystemClock.uptimeMillis();
                    Log.d(TAG, "setup() new thread 5dalamrun()" + stopWorker + mboundService.connected + mBluetoothAdapter.isEnabled());

                    while ((!Thread.currentThread().isInterrupted())
                            && (!stopWorker)) {

                        // The indices are copied on every pass, so a gauge choice made while the
                        // loop runs takes effect on the next query.
                        int pidA = gauge1Index, pidB = gauge2Index, pidC = gauge3Index, pidD = gauge4Index;
                        int[] params = new int[4];
                        params[0] = pidA;
                        params[1] = pidB;
                        params[2] = pidC;
                        params[3] = pidD;
                        // While the service is not connected, the loop keeps cycling without
                        // querying until it is stopped or the connection returns.
                        if ((mboundService.connected)) {
                            btConnected = true;
                            // rescan error codes every 10 seconds
                            if ((SystemClock.uptimeMillis() - scanTimer3) > 10000) {
                                scanTimer3 = SystemClock.uptimeMillis();
                                scanStatus = readErrorCodes();
                            }
                            try {
                                // queryPids returns a table whose row 1 holds the four values as
                                // text, in params order; each value must parse as a float.
                                String[][] readings = getFromBT.queryPids(MainActivity.this, params, mboundService.outStream, mboundService.inStream);
                                value1 = Float.parseFloat(readings[1][0]);
                                value2 = Float.parseFloat(readings[1][1]);
                                value3 = Float.parseFloat(readings[1][2]);
                                value4 = Float.parseFloat(readings[1][3]);

                                // The readings and scanStatus are posted to the UI thread, because
                                // views may only be changed there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        enginetext.setText(scanStatus);
                                        gauge.moveToValue(value1);
                                        gauge2.moveToValue(value2);
                                        gauge3.moveToValue(value3);
                                        gauge4.moveToValue(value4);

                                    }
                                });
                            } catch (IOException e) {
                                Log.d(TAG, "setup() exception " + e.getMessage());
                                // An IOException ends this worker: the loop flag is raised, the
                                // labels show reconnecting, the service restarts its adapter
                                // search if Bluetooth is on, and updateGauges runs again after one
                                // second to start a new worker.
                                stopWorker = true;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textStatus.setText("connecting..");
                                        enginetext.setText("scanning....");

                                    }
                                });
                                if (mBluetoothAdapter.isEnabled()) {
                                    mboundService.stopped = false;
                                    mboundService.findAdapter(selectedAddress);
                                }
                                e.printStackTrace();
                                timer2 = new Timer();
                                TimerTask updateTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        {
                                            Log.d(TAG, "setup() called by line 1075");
                                            updateGauges();
                                        }
                                    }
                                };
                                timer2.schedule(updateTask, 1000);
                            }
                        }
                    }
                    Log.d(TAG, "in setup after new thread 7stopped" + stopWorker);
                }
            });
            workerThread.start();
        }
    }

    /**
     * Handles two request codes: 1 returns a chosen device name in the "item" extra, and 0 is the
     * answer to the Bluetooth enable prompt sent by connectBluetooth or updateGauges.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "dalam onactivity result " + Integer.toString(resultCode) + " " + Integer.toString(requestCode));
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                selectedAddress = data.getStringExtra("item");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "checked for permission and not gradnted on activityresult");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                            Log.d(TAG, "explain why here");
                            Toast.makeText(getApplicationContext(), "explain here", Toast.LENGTH_SHORT).show();
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(this);
                            builder.setTitle("Permissions");
                            builder.setMessage("We need this permission to connect to bluetooth adaper");
                            builder.create().show();
                        }
                        else {
                            Log.d(TAG, "starting dialog");
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 100);
                        }
                        return;
                    }
                }
                final Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
                if (bondedDevices.size() > 0) {
                    //looping through newPairedDevices
                    for (BluetoothDevice iterator : bondedDevices) {
                        // The device is matched by its display name, not its address, so the
                        // returned item must hold the name.
                        String mac = iterator.getName();
                        if (mac.equals(selectedAddress)) {
                            mBTDevice = iterator;
                            break;
                        }
                    }
                }
            }

        }


        // Only an accepted prompt sets bluetoothEnabled, which later lets onBackPressed turn the
        // adapter off again.
        if (requestCode == 0) {
            Log.d(TAG, "btooth request" + resultCode);
            if (resultCode == RESULT_OK) {
                bluetoothEnabled = true;
                statusMessage = "bluetooth is ON";
            } else {
                statusMessage = "bluetooth is not ON. Please switch ON bluetooth";
                textStatus.setText("bluetooth is not ON. Please switch ON bluetooth");
            }
        }
    }

    /**
     * Runs the default back handling first, then stops the service's connection thread and, if
     * this activity turned Bluetooth on, turns it off again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // stopped is raised before the interrupt, the same order the external launch uses.
        if (mboundService != null && mboundService.connectThread != null) {
            mboundService.stopped = true;
            Log.d(TAG, "onPause interrupting worker ");
            mboundService.connectThread.interrupt();
        }
        if (mBluetoothAdapter != null) {
            if (bluetoothEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "checked for permission and not gradnted on backressed");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                            Log.d(TAG, "explain why here");
                            Toast.makeText(getApplicationContext(), "explain here", Toast.LENGTH_SHORT).show();
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(this);
                            builder.setTitle("Permissions");
                            builder.setMessage("We need this permission to connect to bluetooth adaper");
                            builder.create().show();
                        }
                        else {
                            Log.d(TAG, "starting dialog");
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 100);
                        }
                        return;
                    }
                }
                mBluetoothAdapter.disable();
            }
        }

    }

    /**
     * Binds the views, resets state, fills the three-entry model spinner, asks for notification
     * permission on Android 13 and later, starts InitiationService if it is not running, and wires
     * the click handlers. It neither reads setup.txt nor starts gauge updates; onResume does both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Intent initiationIntent = new Intent(this, InitiationService.class);
        listButton = findViewById(R.id.listrealtime);
        scanButton = findViewById(R.id.scan);
        torqueButton = findViewById(R.id.torquepro);
        textStatus = findViewById(R.id.status);
        extraButton = findViewById(R.id.extrafuntion);
        gauge = findViewById(R.id.gauge);
        gauge2 = findViewById(R.id.gaugeleft);
        gauge3 = findViewById(R.id.gaugecenter);
        gauge4 = findViewById(R.id.gaugeright);

        enginetext = findViewById(R.id.enginehealth);
        vehicleSpinner = findViewById(R.id.vehicellist);
        sambung2 = 0;
        btConnected = true;
        // The literal text "null" stays until onResume reads the stored address.
        selectedAddress = "null";
        lastLine = "kosong";
        bluetoothRetryCount = 0;
        stopWorker = false;
        gauge1Index = 0;
        torqueLaunched = false;
        // The column positions come from resources as text and must parse as integers, or onCreate
        // throws.
        listColumn = Integer.parseInt(getResources().getString(R.string.listIndex));
        modelColumn = Integer.parseInt(getResources().getString(R.string.modelIndex));
        meterColumn = Integer.parseInt(getResources().getString(R.string.meterIndex));
        vehicleSpinner.setOnItemSelectedListener(this);
        List<String> vModel = new ArrayList<String>();
        // onResume restores the spinner from the stored position, not the text, so the order of
        // these entries must match the positions already saved.
        vModel.add("Campro");
        vModel.add("Wira VDO");
        vModel.add("Campro CFE");
        arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, vModel);
        vehicleSpinner.setAdapter(arrayAdapter);
        Log.d(TAG, "onCreate starting..." + SystemClock.uptimeMillis());

        Log.d(TAG, "flavor protonfree");
        // Request code 102 leads to the notification branch of onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "checked for permission and not gradnted oncreate");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.POST_NOTIFICATIONS)) {
                    Log.d(TAG, "explain why here");
                    Toast.makeText(getApplicationContext(), "explain here", Toast.LENGTH_SHORT).show();
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permissions");
                    builder.setMessage("We need this permission to run background service");
                    builder.create().show();
                }
                else {
                    Log.d(TAG, "starting dialog");
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 102);
                }
            }
        }
        // On Android 8 and later the service is started as a foreground service, which requires it
        // to call startForeground soon after starting.
        if (!isServiceRunning(InitiationService.class)) {
            initiationIntent.putExtra("inputExtra", "Do not close this!");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                startForegroundService(initiationIntent);

            } else {
                startService(initiationIntent);
            }
        }

        // Tapping the status text opens the device picker, but only once the service is bound,
        // because the picker's handler uses mboundService.
        textStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (serviceBound) {
                    btConnected = true;
                    connectBluetooth();
                }


            }
        });
        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (btConnected) {
                    Intent intent = new Intent(getBaseContext(), ShowData.class);
                    // realtimeItems is filled in onResume and sent to ShowData under the "items"
                    // key.
                    Log.d(TAG, "starting realtime items" + realtimeItems[0] + "getFromBT isntance" + getFromBT);
                    intent.putExtra("items", realtimeItems);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "Btooth not connected" + mBTDevice,
                            Toast.LENGTH_LONG).show();

                }

            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (btConnected) {
                    Intent intent = new Intent(getBaseContext(), ScanError.class);
                    intent.putExtra("modelName", modelName);

                    startActivity(intent);


                } else {
                    Toast.makeText(getApplicationContext(), "Btooth not connected" + mBTDevice, Toast.LENGTH_LONG).show();

                }


            }

        });
        torqueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Before the external package is launched, every reader, timer and the service's
                // socket and streams are shut down, which releases the Bluetooth link for the
                // other app.
                boolean installed = isPackageInstalled("org.prowl.torque");
                Log.d(TAG, "launch torque clicked" + installed);
                if (installed) {

                    /*close connection with service and other timers*/
                    stopWorker = true;
                    // torqueLaunched also keeps updateGauges from rescheduling itself while the
                    // service is unbound.
                    getFromBT.stopped = true;
                    torqueLaunched = true;
                    if (timer2 != null) {
                        timer2.cancel();
                    }
                    if (timer3 != null) {
                        timer3.cancel();
                    }
                    Log.d(TAG, "starting torque " + workerThread + stopWorker + btSocket);
                    if (workerThread != null) {
                        stopWorker = true;
                        getFromBT.stopped = true;
                        Log.d(TAG, "starting torque - interrupting worker ");
                        workerThread.interrupt();
                    }
                    if (serviceBound) {
                        // connected and stopped are set before the interrupt; the handler then
                        // waits until the service's connection thread has exited, and only then
                        // closes the socket.
                        mboundService.connected = false;
                        mboundService.stopped = true;
                        Log.d(TAG, "starting torque, stopfindadpt =" + mboundService.stopped);
                        if (mboundService.connectThread != null) {
                            Log.d(TAG, "starting torque, interrupting mboundservice worker ");
                            mboundService.connectThread.interrupt();
                            while (mboundService.connectThread.isAlive()) {

                            }
                        }
                        BluetoothSocket socket = mboundService.socket;
                        if (socket != null) {
                            try {
                                // The socket is closed first, then its streams; errors from close
                                // are ignored.
                                socket.close();
                                OutputStream outStream = mboundService.outStream;
                                if (outStream != null)
                                    outStream.close();
                                InputStream inStream = mboundService.inStream;
                                if (inStream != null)
                                    inStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    Intent launchIntent = MainActivity.this.getPackageManager()
                            .getLaunchIntentForPackage("org.prowl.torque");
                    startActivity(launchIntent);
                } else {
                    Toast.makeText(getApplicationContext(), "Torque not installed, please get it from Googleplay", Toast.LENGTH_LONG).show();
                }

            }
        });

        extraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (btConnected) {
                    Intent intent = new Intent(getBaseContext(), extraFunction.class);
                    intent.putExtra("modelName", modelName);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "Btooth not connected" + mBTDevice, Toast.LENGTH_LONG).show();
                }

            }
        });
        // Opens a single-choice list of every PID label plus "none", with the gauge's current
        // index preselected.
        gauge.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String[][] pidList = loadPidList();
                // The list has one extra entry, "none", at index pidList.length; choosing it
                // leaves the gauge blank in updateGauges.
                int itemCount = pidList.length + 1;
                String[] gaugeItems = new String[itemCount];
                Log.d(TAG, "gauge name lentgh " + gaugeItems.length + " " + pidList.length);
                // Opening the list raises stopWorker, which pauses live updates until onResume
                // schedules updateGauges and a new worker starts.
                stopWorker = true;
                for (int z = 0; z < pidList.length; z++) {

                    gaugeItems[z] = pidList[z][0];
                }
                gaugeItems[pidList.length] = "none";
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(MainActivity.this);
                builder.setSingleChoiceItems(gaugeItems, gauge1Index, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new index goes both to the field and to the setup record at
                        // meterColumn; the other three gauges use meterColumn + 1 to + 3.
                        gauge1Index = which;
                        Log.d(TAG, "gauge item selected" + which);

                        String[] setupDataExtract = readSetup();
                        String setupLine = setupDataExtract[0];
                        setupDataExtract[meterColumn] = Integer.toString(gauge1Index);

                        for (int i = 1; i < setupDataExtract.length; i++) {
                            setupLine = setupLine + "," + setupDataExtract[i];
                        }

                        saveSetup(setupLine);
                        dialog.dismiss();
                        // onResume is called directly to reload setup.txt, start and bind the
                        // service again, and reschedule updateGauges with the new selection.
                        onResume();
                    }
                });

                dialog = builder.create();
                dialog.show();


            }

        });
        gauge2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String[][] pidList = loadPidList();
                int itemCount = pidList.length + 1;
                String[] gaugeItems = new String[itemCount];
                Log.d(TAG, "gauge name lentgh " + gaugeItems.length + " " + pidList.length);

                stopWorker = true;
                for (int z = 0; z < pidList.length; z++) {

                    gaugeItems[z] = pidList[z][0];
                }
                gaugeItems[pidList.length] = "none";
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(MainActivity.this);
                builder.setSingleChoiceItems(gaugeItems, gauge2Index, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gauge2Index = which;
                        Log.d(TAG, "gauge item selected" + which);
                        String[] setupDataExtract = readSetup();
                        String setupLine = setupDataExtract[0];
                        // Gauge 2's index sits one field after gauge 1's in the record.
                        setupDataExtract[meterColumn + 1] = Integer.toString(gauge2Index);

                        for (int i = 1; i < setupDataExtract.length; i++) {
                            setupLine = setupLine + "," + setupDataExtract[i];
                        }
                        saveSetup(setupLine);
                        dialog.dismiss();
                        onResume();
                    }
                });
                dialog = builder.create();
                dialog.show();

            }
        });
        gauge3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String[][] pidList = loadPidList();
                int itemCount = pidList.length + 1;
                String[] gaugeItems = new String[itemCount];
                Log.d(TAG, "gauge name lentgh " + gaugeItems.length + " " + pidList.length);
                stopWorker = true;
                for (int z = 0; z < pidList.length; z++) {

                    gaugeItems[z] = pidList[z][0];
                }
                gaugeItems[pidList.length] = "none";
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(MainActivity.this);
                builder.setSingleChoiceItems(gaugeItems, gauge3Index, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gauge3Index = which;
                        Log.d(TAG, "gauge item selected" + which);
                        String[] setupDataExtract = readSetup();
                        String setupLine = setupDataExtract[0];
                        setupDataExtract[meterColumn + 2] = Integer.toString(gauge3Index);

                        for (int i = 1; i < setupDataExtract.length; i++) {
                            setupLine = setupLine + "," + setupDataExtract[i];
                        }
                        saveSetup(setupLine);
                        dialog.dismiss();
                        onResume();
                    }

                });

                dialog = builder.create();
                dialog.show();

            }

        });
        gauge4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String[][] pidList = loadPidList();
                int itemCount = pidList.length + 1;
                String[] gaugeItems = new String[itemCount];
                Log.d(TAG, "gauge name lentgh " + gaugeItems.length + " " + pidList.length);
                stopWorker = true;
                for (int z = 0; z < pidList.length; z++) {

                    gaugeItems[z] = pidList[z][0];
                }
                gaugeItems[pidList.length] = "none";
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(MainActivity.this);
                builder.setSingleChoiceItems(gaugeItems, gauge4Index, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gauge4Index = which;

                        Log.d(TAG, "gauge item selected" + which);
                        String[] setupDataExtract = readSetup();
                        String setupLine = setupDataExtract[0];
                        // Gauge 4 writes at meterColumn + 3, the last of the four index fields.
                        setupDataExtract[meterColumn + 3] = Integer.toString(gauge4Index);

                        for (int i = 1; i < setupDataExtract.length; i++) {
                            setupLine = setupLine + "," + setupDataExtract[i];
                        }
                        saveSetup(setupLine);
                        dialog.dismiss();
                        onResume();
                    }

                });

                dialog = builder.create();
                dialog.show();
            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Runs when the spinner position changes, including changes made by setSelection in onResume.
     * It saves the position at modelColumn and the model name just after it, stops the worker,
     * passes the model to a bound service and restarts its adapter search, then rebuilds the
     * gauges.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {
        String currentModel = parent.getItemAtPosition(pos).toString();
        String[] setupDataExtract = readSetup();
        String setupLine = setupDataExtract[0];

        // Example with modelColumn 1: record "A,0,X,1,2,3,4" and position 2 become
        // "A,2,Y,1,2,3,4", where Y is the chosen entry's text; the other fields are kept.
        setupDataExtract[modelColumn] = Integer.toString(pos);
        setupDataExtract[modelColumn + 1] = currentModel;
        modelName = currentModel;
        for (int i = 1; i < setupDataExtract.length; i++) {
            setupLine = setupLine + "," + setupDataExtract[i];
        }
        saveSetup(setupLine);
        Toast.makeText(parent.getContext(), "Vehicle model: " + currentModel, Toast.LENGTH_LONG).show();
        if (workerThread != null) {
            stopWorker = true;
            if (workerThread.isAlive()) {
                workerThread.interrupt();
            }
            while (workerThread.isAlive()) ;
            stopWorker = false;
        }
        if (serviceBound) {
            mboundService.vehicleModel = modelName;
            mboundService.stopped = false;
            textStatus.setText("connecting...");
            statusMessage = mboundService.findAdapter(selectedAddress);
            textStatus.setText(statusMessage);
        }
        Log.d(TAG, "setup() called by 1892");
        updateGauges();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action; any other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    /**
     * Counts updateGauges calls that found Bluetooth off; a prompt is shown only when it reaches
     * 1.
     */
    int bluetoothRetryCount;
    /**
     * Releases everything that reads the adapter: the service is asked to stop and is unbound, the
     * timers and the worker are stopped, and the static socket is closed if it is connected.
     * Setting torqueLaunched keeps updateGauges from rescheduling itself after this.
     */
    @Override
    protected void onPause() {
        super.onPause();
       /*close connection with service and other timers*/
        if (serviceBound) {
            mboundService.requestStop();
            // serviceBound is cleared by hand after unbinding, because onServiceDisconnected is
            // not called for a normal unbind.
            unbindService(mConnection);
            serviceBound=false;
        }
        torqueLaunched = true;
        if (timer2 != null) {
            timer2.cancel();
        }
        if (timer3 != null) {
            timer3.cancel();
        }
        Log.d(TAG, "onPause " + workerThread + stopWorker + btSocket);
        if (workerThread != null) {
            stopWorker = true;
            Log.d(TAG, "onPause interrupting worker ");
            workerThread.interrupt();
            while (workerThread.isAlive()) {
            }
        }
        if (btSocket != null) {
            if (btSocket.isConnected()) {
                try {
                    btSocket.close();
                    // The static streams are closed with the socket; an exception from any close
                    // skips the closes after it.
                    outputStream.close();
                    inputStream.close();

                } catch (IOException e) {
                }
            }

        }

        if(!keepServiceRunning) {
            stopService(new Intent(this, InitiationService.class));
            finish();
        }
        Log.d(TAG, "onPause complete ");
    }

    /**
     * Maps request codes to toasts: 100 for Bluetooth connect, 101 for storage and 102 for
     * notifications. Nothing is retried; the user repeats the action that asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty grantResults means the request was cancelled, and it is reported as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Bluetooth Permission Granted", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this, "Bluetooth Permission Denied", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "post notification Permission Granted", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this, "post notification Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Makes sure setup.txt exists and loads the stored address, model, gauge indices and real-time
     * items. It then starts and binds OBDadapterService with the address and model as extras and
     * starts two timers: a one-shot updateGauges after one second, and a status copier every 500
     * ms.
     */
    @Override
    protected void onResume() {
        super.onResume();
        btConnected = true;
        gauge1Index = 0;
        String[] setupDataExtract = {"roi","oo"};
        Log.d(TAG, "falvour in onresumede.nitri.gauge");
        //creating setup.txt if not exist
        FileInputStream fileInputStream = null;
        boolean createFile = false;
        try {
            fileInputStream = openFileInput("setup.txt");
        } catch (FileNotFoundException e) {
            Log.d(TAG, "fileread fail");
            e.printStackTrace();
            // createFile marks a first run; the default record written next has eleven fields, so
            // every index used elsewhere exists.
            createFile = true;
        }
        if (createFile) {
            BufferedWriter bufferedWriter = null;
            try {
                FileOutputStream fileOutputStream = openFileOutput("setup.txt", Context.MODE_PRIVATE);
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
                // Field layout: address, spinner position, model name, four gauge indices, then
                // four more values.
                String dummySetup = "00:0D:18:00:00:01,0,Campro,1,2,3,4,1,2,3,4";
                bufferedWriter.write(dummySetup);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The stream is reopened only after the default file has been written.
        if (fileInputStream == null) {
            try {
                fileInputStream = openFileInput("setup.txt");
            } catch (FileNotFoundException e) {
                Log.d(TAG, "file write fail");
                e.printStackTrace();
            }
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
        Log.d(TAG, "onresume inputstream" + fileInputStream.toString());
        StringBuffer stringBuffer = new StringBuffer();
        Log.d(TAG, "dlm true");
        try {

            // As in readSetup, only the last line's fields are kept.
            while ((lastLine = bufferedReader.readLine()) != null) {
                setupDataExtract = lastLine.split(",");
                stringBuffer.append(lastLine);
            }
            selectedAddress = setupDataExtract[0];

            vehicleListSelection = setupDataExtract[1];
            modelName = setupDataExtract[2];

            gaugeIndexText1 = setupDataExtract[3];
            // The gauge fields must hold integers, since parseInt failures are not caught here.
            gauge1Index = Integer.parseInt(gaugeIndexText1);
            gaugeIndexText2 = setupDataExtract[4];
            gauge2Index = Integer.parseInt(gaugeIndexText2);
            gaugeIndexText3 = setupDataExtract[5];
            gauge3Index = Integer.parseInt(gaugeIndexText3);
            gaugeIndexText4 = setupDataExtract[6];
            gauge4Index = Integer.parseInt(gaugeIndexText4);

            // setSelection can fire onItemSelected, which rewrites the record and calls
            // updateGauges.
            vehicleSpinner.setSelection(Integer.parseInt(vehicleListSelection));
            realtimeItems = new String[setupDataExtract.length];
            // Example with listColumn 7 and the eleven-field default: realtimeItems[0] to [3] get
            // fields 7 to 10, and slots 4 to 10 stay null.
            for (int i = listColumn; i < setupDataExtract.length; i++) {
                realtimeItems[i - listColumn] = setupDataExtract[i];
            }
        } catch (IOException e) {
            Log.d(TAG, "exception dlm read");
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "on resume to start service" + modelColumn + listColumn);
        final Intent intent = new Intent(this, OBDadapterService.class);

        intent.putExtra("device", selectedAddress);
        intent.putExtra("modelName", modelName);
        Log.d(TAG, "onresume Starting svc");
        startService(intent);
        Log.d(TAG, "onresume service started to binding");
        // startService keeps the service running past an unbind. Binding is asynchronous, so
        // serviceBound stays false until onServiceConnected runs, which is why updateGauges keeps
        // polling.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "onresume bound" + serviceBound);
        Log.d(TAG, selectedAddress + gaugeIndexText1 + gaugeIndexText2 + gaugeIndexText3 + realtimeItems[0] + realtimeItems[1] + realtimeItems[2] + realtimeItems[3] + stringBuffer.toString());
        Log.d(TAG, "on resume " + selectedAddress + "and" + mBTDevice);
        // Each resume replaces both timers, so repeated onResume calls, including those from the
        // gauge dialogs, do not stack timers.
        if (timer2 != null) {
            timer2.cancel();
            timer2 = null;
        }
        timer2 = new Timer();

        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "setup() called by schedule line 725");
                updateGauges();
            }
        };
        timer2.schedule(updateTask, 1000);
/*----------------timer to show the connection status*/

        if (timer3 != null) {
            timer3.cancel();
            timer3 = null;
        }
        timer3 = new Timer();

        TimerTask statusTask = new TimerTask() {
            @Override
            public void run() {
                if (serviceBound) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs every 500 ms after a one-second delay and copies the service's
                            // status text to the label; nothing is copied while unbound.
                            textStatus.setText(mboundService.status);
                        }
                    });
                }
            }
        };
        timer3.schedule(statusTask, 1000, 500);

    }

    /**
     * Repeats the onPause cleanup, except that it waits for the worker without interrupting it and
     * never stops InitiationService.
     */
    @Override
    protected void onStop() {
        super.onStop();
        torqueLaunched = true;
        if (serviceBound) {
            mboundService.requestStop();
            unbindService(mConnection);
            serviceBound = false;
        }
        if (timer2 != null) {
            timer2.cancel();
        }
        if (timer3 != null) {
            timer3.cancel();
        }
        if (workerThread != null) {
            stopWorker = true;
            while (workerThread.isAlive()) {
            }
        }
        if (btSocket != null) {
            if (btSocket.isConnected()) {
                try {
                    btSocket.close();
                    outputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                }
            }

        }
    }


}
