/*
 * An Android screen that binds to Torque's remote service, takes its exclusive OBD lock, checks
 * that the ECU answers, and reads and describes trouble codes when the scan button is pressed.
 * onResume decodes the command texts with shiftText, wires the buttons and binds; if the bind call
 * succeeds, pollTimer runs checkTorqueConnection once on a background thread, which sets
 * lockState, ecuResponse and resultMessage. A scan runs readErrorCodes on scanTimer's thread and
 * needs both ecuResponse and torqueService. onPause cancels the timers, releases a held lock and
 * unbinds. Remote calls run off the main thread, so view updates go through uiHandler or
 * runOnUiThread.
 */
package obd.saukintelli.com.x10obd;

import org.prowl.torque.remote.ITorqueService;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eldatro.saukintelli.protonobdpro2.InitiationService;
import com.eldatro.saukintelli.protonobdpro2.PluginReceiver1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for all four buttons, and onClick dispatches on the view id.
 */
public class PluginActivity extends Activity implements View.OnClickListener {

    /**
     * Created in onResume only when bindService returns true; it runs the single delayed
     * connection check and is cancelled in onPause.
     */
    private Timer pollTimer;

    /**
     * Created in onCreate on the main thread, so runnables posted to it from timer threads run on
     * the main thread, where views may be touched.
     */
    private Handler uiHandler;

    private NumberFormat numberFormat;


    private static final byte[] keyBytes =
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Set and cleared by serviceConnection on the main thread but read from timer threads, so it
     * can turn null between two remote calls.
     */
    private ITorqueService torqueService;

    private Button scanButton;

    private Button eraseButton;

    private Button diagnosisButton;

    private Button signalButton;

    /**
     * Holds Arrays.toString of the latest reply, so a null reply becomes the text "null" and the
     * loops that search it for "OK" keep retrying.
     */
    String lastReply = " ";

    /**
     * Last requestExclusiveLock("OBD") value. It starts at 1, so onPause releases nothing before a
     * check has run.
     */
    int lockState = 1;

    /**
     * Bounds the retry loops in checkTorqueConnection; its value carries over from one loop to the
     * next unless it is set back to 0 in between.
     */
    int retryCount = 0;

    int counter = 0;

    /**
     * Number of codes decoded by the latest readErrorCodes call, and also the next free slot in
     * its codes array.
     */
    int codeIndex = 0;

    String[] lastResponse = null;

    /**
     * Except for ecuResponse, these are command and reply texts decoded by shiftText from string
     * resources in onResume; checkTorqueConnection's else branch overwrites four of them with
     * alternate resources. ecuResponse holds the upper-cased vehicle profile info, and its "CFE"
     * marker picks the reply layout in readErrorCodes and the scan commands in onClick.
     */
    String ecuResponse, initCmd1, initCmd2, testCmd, expectedObdOk, obdErrorText, initCmd0, scanOkText, eraseCmd, eraseOkText;

    int stage = 1;

    String notes = "";

    /**
     * Written on timer threads and read by runnables posted to the main thread; it holds the text
     * shown after a check or a scan.
     */
    String resultMessage = "";

    TextView statusText;

    private boolean bound = true;

    /**
     * Runs one scan at a time; each button press cancels it first, and a task that is already
     * running still finishes, because Timer.cancel does not interrupt it.
     */
    Timer scanTimer;

    /**
     * Passed to bindService in onResume and to unbindService in onPause; Android calls these
     * methods on the main thread.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The connection with the service has been established, so we now have an object
            // we can use to communicate with it.
            torqueService = ITorqueService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing it makes the null checks in the timer tasks skip remote calls once the
            // service is gone.
            torqueService = null;
        }
    };

    /**
     * Matches by fully qualified class name against every running service that ActivityManager
     * reports, so it returns true only when a service with exactly serviceClass.getName() is
     * running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests the whole list rather than a capped number of entries.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Locks Torque's OBD access and checks that the ECU answers.
     */
    private void checkTorqueConnection() {

        // Captured by both UI runnables, which show the bar before the remote calls and hide it
        // afterwards.
        final ProgressBar progressBar = findViewById(R.id.simpleProgressBar);

        // This method runs on pollTimer's thread, so view changes are passed to the main thread;
        // the buttons stay disabled until the check ends, so no scan overlaps it.
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);


                signalButton.setEnabled(false);
                eraseButton.setEnabled(false);
                diagnosisButton.setEnabled(false);
                scanButton.setEnabled(false);
                // Update UI visibility during operation
            }
        });
        // A RemoteException from any remote call jumps to the catch below, which skips the
        // remaining checks but not the UI restore that follows.
        try {
            if (isServiceRunning(InitiationService.class)) {

                try {
                    // Adds a further second of delay, on top of pollTimer's one second, before the
                    // first lock request.
                    Thread.sleep(1000);
                } catch (
                        InterruptedException ie) {
                    ie.printStackTrace();

                }
                uiHandler.post(new Runnable() {
                    public void run() {
                        statusText.setText("Please wait...Checking to lock Torque.... Do not exit. Exiting now may disrupt the Plugin operation\n");
                    }
                });
                Log.d("Torque", "isConn from pluginAct " + PluginReceiver1.isConnected);
                // A lockState of 0 is treated as locked. The loop polls up to 20 more times with
                // no delay, and on -2 calls releaseExclusiveLock("OBD", false) before polling
                // again. While Torque's service has not connected, lockState stays 1 and nothing
                // is polled.
                lockState = torqueService == null ? 1 : torqueService.requestExclusiveLock("OBD");

                while (lockState != 0 && retryCount < 20 && torqueService != null) {
                    if (lockState == -2) {

                        torqueService.releaseExclusiveLock("OBD", false);

                    }
                    lockState = torqueService.requestExclusiveLock("OBD");
                    retryCount++;
                }
                // Set back to 0 so the "OK" loop below gets its full five retries.
                retryCount = 0;
                if (lockState == 0) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            statusText.setText("Torque is locked, checking OBD communication.....please wait");
                        }
                    });

                    // The decoded command is retried up to five more times until the joined reply
                    // contains "OK"; the result is not checked after that.
                    String[] lastReply1 = torqueService.sendCommandGetResponse("", shiftText(getResources().getString(R.string.omitheader)));
                    lastReply = Arrays.toString(lastReply1);
                    while (!lastReply.contains("OK") && retryCount < 5) {
                             lastReply1 = torqueService.sendCommandGetResponse("",shiftText(getResources().getString(R.string.omitheader)));
                             lastReply = Arrays.toString(lastReply1);
                            retryCount++;
                    }
                    retryCount=0;
                    // The profile text selects the path: a match on the vehprofile resource
                    // without "CFE" runs the ECU test, and any other profile loads the alternate
                    // scan and erase texts.
                    String[] response = torqueService.getVehicleProfileInformation();
                    // Stored upper-cased, so the later contains("CFE") checks match the marker in
                    // any letter case.
                    ecuResponse = Arrays.toString(response);
                    ecuResponse = ecuResponse.toUpperCase();
                    if ((Arrays.toString(response).toUpperCase().contains(getResources().getString(R.string.vehprofile)))&&(!Arrays.toString(response).toUpperCase().contains("CFE"))) {

                    // The test command is first retried only while the reply is null, at most five
                    // more times.
                    String[] OBDReply = torqueService.sendCommandGetResponse("", testCmd);
                while (OBDReply == null&&retryCount < 5) {
                    OBDReply = torqueService.sendCommandGetResponse("", testCmd);
                    retryCount++;
                              }
                retryCount =0;
                lastReply = Arrays.toString(OBDReply);
                // Each of up to five rounds re-sends the three init commands in the order cmd0,
                // cmd1, cmd2, ignoring their replies, and then repeats the test until the reply
                // contains expectedObdOk.
                while (!lastReply.contains(expectedObdOk) && retryCount < 5) {
                     torqueService.sendCommandGetResponse("", initCmd0);
                     torqueService.sendCommandGetResponse("", initCmd1);
                     torqueService.sendCommandGetResponse("", initCmd2);
                    OBDReply = torqueService.sendCommandGetResponse("", testCmd);
                    lastReply = Arrays.toString(OBDReply);
                    retryCount++;
                }
                // Only the failure case writes resultMessage here; on success it keeps its earlier
                // value.
                if (!lastReply.contains(expectedObdOk)) {

                            resultMessage = "It seems that we cannot talk to the ECU. Make sure you allow Torque to initiate communication and you have selected the right vehicle profile. Please restart this plugin";
                        }
                    }

                    else
               {
                    // Replaces the onResume values with the alternate resource texts for profiles
                    // that did not take the test path above.
                    obdErrorText = shiftText(getResources().getString(R.string.scancmd2));
                    scanOkText = shiftText(getResources().getString(R.string.scanOK2));
                    eraseOkText = shiftText(getResources().getString(R.string.eraseOK2));
                    eraseCmd = shiftText(getResources().getString(R.string.erasecmd2));


                }
            }

                // Checked after the whole locked branch, so it also reports the case where
                // torqueService was null and lockState stayed at 1.
                if (lockState != 0) {
                    resultMessage = "cannot lock torque - please allow plugin to access torque by checking the 'Allow plugins full access' checkbox in Settings-->Plugins. Otherwise, check connectivity to dongle and restart this plugin";
                }

           }
            // A separate check, so when the service is not running this message is the one shown,
            // and lockState keeps its value from an earlier check.
            if (!isServiceRunning(InitiationService.class)) {

                resultMessage = "start Torque from ProtonOBDPro";


            }
        }catch (RemoteException e) {
            // Only logged; resultMessage keeps its previous value and the restore steps below
            // still run.
            Log.e(getClass().getCanonicalName(), e.getMessage(), e);


        }
        // Also after a RemoteException, so the screen never stays disabled.
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                // Update UI visibility during operation
                signalButton.setEnabled(true);
                eraseButton.setEnabled(true);
                diagnosisButton.setEnabled(true);
                scanButton.setEnabled(true);
            }
        });
        // Copied into a final local for the runnable, so later writes to resultMessage, for
        // example by a scan, do not change what this post shows.
        final String s = resultMessage;
        uiHandler.post(new Runnable() {
            public void run() {
                statusText.setText(s);
                Log.d("Torque", "print from minta");
            }
        });
    }
    /**
     * Rotates ASCII letters by 13 within their case and digits by 5, and passes every other
     * character through. Each mapping is its own inverse, so applying it twice returns the input;
     * for example "a7Z" becomes "n2M" ('a' 97+13=110 'n', '7' 55-5=50 '2', 'Z' 90-13=77 'M').
     */
    public static final String shiftText(String s) {
        StringBuffer out = new StringBuffer();
        int i = 0;

        while (i < s.length()) {
            char c = s.charAt(i);

            if (c >= 97 && c <= 109) // shift 13 places
                c = (char) (c + 13);
            else if (c >= 110 && c <= 122) // shift 13 places
                c = (char) (c - 13);
            else if (c >= 65 && c <= 77) // shift 13 places
                c = (char) (c + 13);
            else if (c >= 78 && c <= 90)  // shift 13 places
                c = (char) (c - 13);
            else if (c >= 48 && c <= 52)  // shift 5 places
                c = (char) (c + 5);
            else if (c >= 53 && c <= 57)  // shift 5 places
                c = (char) (c - 5);

            out.append(c);
            i++;
        }

        return out.toString();
    }


    /**
     * Can first set a receive filter with getDesiredCanID, then sends scanCmd and decodes the
     * joined hex reply into codes such as P0103, looks each code up in the raw dtcgen CSV, and at
     * the end sends the ELM327 ATAR command to restore automatic receive. It makes blocking remote
     * calls, so it is called from scanTimer's thread.
     */
    public String readErrorCodes(String scanCmd, String scanOK, String getDesiredCanID) {
        String CANRep = null, CANReply1;
        String line, retval = "";
        String[] parts;
        // Per-code slots: index 1 holds the letter, and indexes 2 and 3 hold the two-digit hex
        // texts; the codes and codeHex arrays have 50 rows.
        final String[][] codeHex = new String[50][10];
        String[] codes = new String[50];
        int[] codeBytes = new int[5];

        codeIndex = 0;

        try {
            if (getDesiredCanID != null) {
                CANReply1 = Arrays.toString(torqueService.sendCommandGetResponse("", getDesiredCanID));
                int index = 0;
                // Retries the filter command up to five more times until the reply contains "OK";
                // a failure is not reported to the caller.
                while (!CANReply1.contains("OK") && index < 5) {
                    CANReply1 = Arrays.toString(torqueService.sendCommandGetResponse("", getDesiredCanID));
                    index++;
                }
            }

            String[] OBDReply = torqueService.sendCommandGetResponse("", scanCmd);
            int count = 0;
            while (OBDReply == null && count <5  ) {
                OBDReply = torqueService.sendCommandGetResponse("", scanCmd);
                count++;
            }

            // A valid reply must have scanOK at index 1 of Arrays.toString, right after the
            // opening bracket, which means the first reply element starts with it.
            if (OBDReply != null && Arrays.toString(OBDReply).indexOf(scanOK) == 1) {

                CANRep = Arrays.toString(OBDReply);
                retval = CANRep;
                // Joins all reply elements into one run of hex digits with brackets, commas and
                // whitespace removed, e.g. "[43 02 01 03]" becomes "43020103".
                String code = CANRep.replace(",", "").replace("[", "").replace("]", "").replaceAll("\\s+", "");
                code = code.trim();
                // number of codes to look up in the description file
                int codeCount;
                if (!(ecuResponse.contains("CFE"))) {
                    // Non-CFE layout: characters 2–3 give the code count in hex, and codes of four
                    // hex digits start at character 4 and step by six, skipping two characters
                    // after each code. E.g. "4302010300012300" gives count 2 and codes "0103" at
                    // index 4 and "0123" at index 10.
                    codeCount = Integer.parseInt(code.substring(2, 4), 16);

                    // The loop bound length-3 keeps index+4 within the string, so substring never
                    // runs past the end; with length 16 the last start tried is 10.
                    int totalreadings = code.length() - 3;

                    for (int index = 4; index < totalreadings; index += 6) {
                        // Overwritten below once both bytes parse; if parsing fails, codeIndex
                        // does not advance and the next code reuses this slot.
                        codes[codeIndex] = code.substring(index, index + 4);

                        String firstByte = code.substring(index, index + 2);
                        String secondByte = code.substring(index + 2, index + 4);
                        try {
                            codeBytes[0] = Integer.parseInt(firstByte, 16);
                            codeBytes[1] = Integer.parseInt(secondByte, 16);
                        } catch (NumberFormatException e) {
                            Log.d("Pluginactiity", "exception " + e.getMessage());
                            // not a code: skipped, so the bytes of the previous one are not reused
                            continue;
                        }

                        // The top two bits of the first byte pick the letter (00 P, 01 C, 10 B, 11
                        // U); the low six bits and the second byte become two hex digits each.
                        // E.g. bytes 0x41 0x23 give C, "01" and "23", so "C0123".
                        final int ALPHA = 0xC0, NUMERIC = 0x3F;
                        if ((codeBytes[0] & ALPHA) == 0xC0) {
                            codeHex[codeIndex][1] = "U";
                        }
                        if ((codeBytes[0] & ALPHA) == 0x80) {
                            codeHex[codeIndex][1] = "B";
                        }
                        if ((codeBytes[0] & ALPHA) == 0x40) {
                            codeHex[codeIndex][1] = "C";
                        }
                        if ((codeBytes[0] & ALPHA) == 0x00) {
                            codeHex[codeIndex][1] = "P";
                        }

                        codeHex[codeIndex][2] = Integer.toHexString((codeBytes[0] & NUMERIC));
                        // Padding to two digits keeps every code at one letter plus four hex
                        // digits, e.g. 0x01 becomes "01" rather than "1".
                        if (codeHex[codeIndex][2].length() < 2) {
                            codeHex[codeIndex][2] = "0" + codeHex[codeIndex][2];
                        }
                        codeHex[codeIndex][3] = Integer.toHexString(codeBytes[1]);
                        if (codeHex[codeIndex][3].length() < 2) {
                            codeHex[codeIndex][3] = "0" + codeHex[codeIndex][3];
                        }
                        codes[codeIndex] = codeHex[codeIndex][1] + codeHex[codeIndex][2] + codeHex[codeIndex][3];
                        codeIndex++;
                    }
                } else
                {
                    int totalreadings = code.length() - 3;
                    // CFE layout: there is no count field, and codes start at character 2 and step
                    // by four with no gap; codeCount is 1 when the joined reply has more than four
                    // characters, and 0 otherwise.
                    codeCount = totalreadings > 1 ? 1 : 0;

                    for (int index = 2; index < totalreadings; index += 4) {
                        codes[codeIndex] = code.substring(index, index + 4);

                        String firstByte = code.substring(index, index + 2);
                        String secondByte = code.substring(index + 2, index + 4);
                        try {
                            codeBytes[0] = Integer.parseInt(firstByte, 16);
                            codeBytes[1] = Integer.parseInt(secondByte, 16);
                        } catch (NumberFormatException e) {
                            Log.d("Pluginactiity", "exception " + e.getMessage());
                            // not a code: skipped, so the bytes of the previous one are not reused
                            continue;
                        }

                        final int ALPHA = 0xC0, NUMERIC = 0x3F;
                        if ((codeBytes[0] & ALPHA) == 0xC0) {
                            codeHex[codeIndex][1] = "U";
                        }
                        if ((codeBytes[0] & ALPHA) == 0x80) {
                            codeHex[codeIndex][1] = "B";
                        }
                        if ((codeBytes[0] & ALPHA) == 0x40) {
                            codeHex[codeIndex][1] = "C";
                        }
                        if ((codeBytes[0] & ALPHA) == 0x00) {
                            codeHex[codeIndex][1] = "P";
                        }

                        codeHex[codeIndex][2] = Integer.toHexString((codeBytes[0] & NUMERIC));
                        if (codeHex[codeIndex][2].length() < 2) {
                            codeHex[codeIndex][2] = "0" + codeHex[codeIndex][2];
                        }
                        codeHex[codeIndex][3] = Integer.toHexString(codeBytes[1]);
                        if (codeHex[codeIndex][3].length() < 2) {
                            codeHex[codeIndex][3] = "0" + codeHex[codeIndex][3];
                        }
                        codes[codeIndex] = codeHex[codeIndex][1] + codeHex[codeIndex][2] + codeHex[codeIndex][3];
                        codeIndex++;
                    }

                }
                // From here retval is rebuilt as this header followed by one line for each code
                // that is described.
                retval = "Error Codes";

                if (codeCount != 0) {

                    try {
                        // The count comes from the reply, so it is capped at the codes decoded.
                        for (int i = 0; i < codeCount && i < codeIndex; i++) {
                            // Codes containing P0000, where both bytes are zero, get no line.
                            if (!codes[i].toUpperCase().contains("P0000")) {
                                //get the file
                                InputStream is = getResources().openRawResource(R.raw.dtcgen);
                                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                                //read through the entire file
                                retval = retval + "\n" + codes[i] + "  ";
                                boolean check = false;
                                while ((line = reader.readLine()) != null) {
                                    //split based on comma (,) symbol of CSV file
                                    parts = line.split(",");

                                    // A row matches when the code contains its first column, and
                                    // each matching row appends its second column, so several
                                    // matches are joined with no separator.
                                    if (codes[i].toUpperCase().contains((parts[0].toUpperCase().trim()))) {
                                        retval += parts[1];
                                        check = true;
                                    }
                                }
                                if (!check) {
                                    retval += "custom error codes";
                                }
                                // Closed on the normal path; an IOException ends the lookup loop,
                                // and the text built so far is returned.
                                reader.close();
                            }
                        }
                    } catch (IOException e) {
                        Log.e(getClass().getCanonicalName(), e.getMessage(), e);
                    }
                }
                // A count of 0 replaces the header with the no-code text, whatever was decoded.
                if (codeCount == 0) {
                    retval = " no error code exists";
                }
            }

            // A failed scan replaces retval with the raw reply text, which is "null" when every
            // attempt returned null.
            if (OBDReply == null || Arrays.toString(OBDReply).indexOf(scanOK) != 1) {
                retval = "Error in scanning error codes. " + Arrays.toString(OBDReply);
            }
            // Sent after a scan whether or not it succeeded, unless a RemoteException skipped it,
            // and retried up to five more times until the reply contains "OK".
            CANReply1 = Arrays.toString(torqueService.sendCommandGetResponse("", "ATAR"));
            int index = 0;
            while (!CANReply1.contains("OK") && index < 5) {
                CANReply1 = Arrays.toString(torqueService.sendCommandGetResponse("", "ATAR"));
                index++;
            }
        } catch (RemoteException e) {
            Log.e(getClass().getCanonicalName(), e.getMessage(), e);
        }
        // After a RemoteException this is whatever retval held when it was raised: "" if it came
        // before the scan reply.
        return retval;
    }
    /**
     * Each button first cancels a pending scan and sets the status text size; only scan makes
     * remote calls, and the other buttons post fixed text.
     */
    @Override
    public void onClick(View v) {
        // Scanning calls readErrorCodes on the scanTimer thread, and the result is posted when the
        // remote calls are done.
        if (v.getId() == R.id.scan_button) {
            //Handling scan error button press event here
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            statusText.setText("scan button pressed");
            final String[][] codeHex = new String[50][10];
            codeIndex = 0;
            resultMessage = "";
            // ecuResponse is set only by checkTorqueConnection. Before that runs, or once Torque's
            // service has disconnected, nothing is scanned, and the empty resultMessage is shown.
            // The remote calls run on the scanTimer thread, so the screen stays responsive; scan
            // is enabled again when the result is shown.
            scanButton.setEnabled(false);
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (ecuResponse != null && torqueService != null) {
                        // CFE profiles are scanned twice with the alternate command, once with the
                        // 7e8 filter and once with the 7e9 filter, and the two results are joined
                        // by a newline.
                        if (ecuResponse.contains("CFE")) {

                            String ercmd = shiftText(getResources().getString(R.string.scancmd2));
                            String ersuc = shiftText(getResources().getString(R.string.scanOK2));
                            resultMessage = readErrorCodes(ercmd, ersuc, "ATCRA7e8");
                            resultMessage+="\n";
                            resultMessage+=readErrorCodes(ercmd, ersuc, "ATCRA7e9");

                        } else {
                            String ercmd = shiftText(getResources().getString(R.string.scancmd));
                            String ersuc = shiftText(getResources().getString(R.string.scanOK));
                            resultMessage = readErrorCodes(ercmd, ersuc, null);
                        }
                    }
                    // Posted even when no scan ran, so the scan button is enabled again and the
                    // empty or previous text is shown.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            statusText.setText(resultMessage);
                            scanButton.setEnabled(true);
                            Log.d("Torque", "print from scan erro");
                        }
                    });
                }
            }, 0);

        }
        if (v.getId() == R.id.erase) {
            //Handling erase button press event here
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
            // Erase sends no command to the vehicle; it only shows this text.
            resultMessage="Sorry, this feature is not available in this free version of the plugin.";

            uiHandler.post(new Runnable() {
                public void run() {
                    statusText.setText(resultMessage);
                    Log.d("Torque", "print from erase");
                }
            });
        }
        if (v.getId() == R.id.signal_status) {
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
            //Handling signal button press event here
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The two posts run back to back in queue order, so the second text replaces the
            // first.
            uiHandler.post(new Runnable() {
                public void run() {
                    final String scanState = "checking signal status, please wait";
                    statusText.setText(scanState);
                }
            });
            uiHandler.post(new Runnable() {
                public void run() {
                    final String scanState = "Sorry this feature is only available in full version of this plugin";
                    statusText.setText(scanState);
                }
            });
        }
        if (v.getId() == R.id.diagnosis_status) {
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
            //Handling diagnosis button press event here
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            uiHandler.post(new Runnable() {
                public void run() {
                    final String scanState = "checking diagnosis status, please wait";
                    statusText.setText(scanState);
                }
            });
            uiHandler.post(new Runnable() {
                public void run() {
                    final String scanState = "Sorry this feature is only available in full version of this plugin";
                    statusText.setText(scanState);
                }
            });
        }
    }

        /**
         * Builds the layout, action bar, number formatter and uiHandler; uiHandler must exist
         * before the task scheduled in onResume posts to it.
         */
        @Override
        public void onCreate (Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            Log.d("Torque", "plugin activity started oncreate");

            setContentView(R.layout.main);

            View layout = LayoutInflater.from(this).inflate(R.layout.main, null);


           scanButton = findViewById(R.id.scan_button);

           eraseButton = findViewById(R.id.erase);

           diagnosisButton = findViewById(R.id.diagnosis_status);

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.mipmap.ic_launcher);


            // Setup number formatter
            numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(2);

            // Initiate handler
            uiHandler = new Handler();


            setContentView(layout);



        }

        @Override
        public boolean onCreateOptionsMenu (Menu menu){
            // Inflates the menu that holds the instruction and about items handled in
            // onOptionsItemSelected.
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu, menu);

            return true;
        }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.instruction) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Instructions");
            builder.setMessage("To run this as plugin in Torque Pro, launch Torque Pro from this app");
            Dialog dialog = builder.create();
            dialog.show();
            // Must call show() prior to fetching text view
            TextView messageView = dialog.findViewById(android.R.id.message);
            messageView.setTextSize(15);

        }
        if (itemId == R.id.about) {
            ImageView icon = new ImageView(this); // Create an icon
            icon.setImageResource(R.drawable.logo);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.app_label)+"\n Version:1.1.6\n\n");
            builder.setView(icon);
            Dialog dialog = builder.create();
            dialog.show();
            // Must call show() prior to fetching text view
            TextView messageView = dialog.findViewById(android.R.id.message);
            messageView.setTextSize(30);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Log.d("Torque", "onPause");
        super.onPause();
        if (pollTimer != null) {
            // Remove the timer
            pollTimer.cancel();
        }

        if (scanTimer != null) {
            scanTimer.cancel();
        }


            // Releases Torque's OBD access only when a check left lockState at 0 or -2, and the
            // service is still connected.
            if (((lockState == 0) || (lockState == -2)) && torqueService != null) {
                //Release torque resource
                try{
                    torqueService.releaseExclusiveLock("OBD", false);

                } catch (RemoteException e) {
                    Log.e(getClass().getCanonicalName(), e.getMessage(), e);
                }
            }
            // onServiceDisconnected is not called for this unbind, so torqueService keeps its last
            // value until a new connection replaces it.
            unbindService(serviceConnection);
    }

        @Override
        protected void onResume () {
            super.onResume();
            Log.d("Torque", "plugin activity started on resume");

            initCmd1= shiftText(getResources().getString(R.string.cmd1));
            initCmd2=shiftText(getResources().getString(R.string.cmd2));
            testCmd = shiftText(getResources().getString(R.string.testcmd));
            expectedObdOk = shiftText(getResources().getString(R.string.OBDOK));
            obdErrorText = shiftText(getResources().getString(R.string.OBDerror));
            initCmd0 = shiftText(getResources().getString(R.string.cmd0));
            scanOkText = shiftText(getResources().getString(R.string.scanOK));
            eraseOkText = shiftText(getResources().getString(R.string.eraseOK));
            eraseCmd = shiftText(getResources().getString(R.string.erasecmd));

            // statusText is first assigned here, so every runnable that writes to it relies on
            // onResume having run.
            statusText = findViewById(R.id.textview2);

            scanButton = findViewById(R.id.scan_button);
            scanButton.setOnClickListener(this);

            eraseButton = findViewById(R.id.erase);
            eraseButton.setOnClickListener(this);

            diagnosisButton = findViewById(R.id.diagnosis_status);
            diagnosisButton.setOnClickListener(this);

            signalButton = findViewById(R.id.signal_status);
            signalButton.setOnClickListener(this);


            Toast.makeText(getApplicationContext(), "Free version - limited PIDs. Get the paid version to read more data ", Toast.LENGTH_LONG).show();

                // Start the poller
            Intent serviceIntent = new Intent();
            serviceIntent.setClassName("org.prowl.torque", "org.prowl.torque.remote.TorqueService");
            // Flag 0 leaves out BIND_AUTO_CREATE, so the connection comes up only while the
            // service is running; onServiceConnected may arrive late or not at all, and the check
            // then finds torqueService null.
            boolean ret = bindService(serviceIntent, serviceConnection, 0);

            if (ret) {
                // Run the connection check once, one second after binding.
                pollTimer = new Timer();
                pollTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on pollTimer's thread, so the blocking remote calls stay off the
                        // main thread.
                        checkTorqueConnection();

                    }
                }, 1000);
            }
        }


}
