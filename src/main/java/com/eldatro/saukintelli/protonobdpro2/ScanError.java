/*
 * Reads diagnostic trouble codes from a vehicle through a bound OBDadapterService and shows them
 * with text descriptions. onResume binds the service and registers the four buttons as click
 * targets, and serviceConnection stores the service and sets bound once it connects. A scan click
 * starts a Timer thread that waits one second and calls readDtcCodes. It calls it once, or twice
 * with different receive filters when model contains "CFE", then posts the text back through
 * handler to resultView. readDtcCodes talks to the adapter only through sendCommand, decodes each
 * two-byte code into a letter plus four hex digits and looks up descriptions in a raw resource.
 * The other buttons only print fixed notices, and onPause cancels the timers and unbinds.
 */
package com.eldatro.saukintelli.protonobdpro2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import obd.saukintelli.com.x10obd.R;

/**
 * State is shared across threads: faultText and codeCount are written on pollTimer's thread while
 * posted Runnables read faultText on the UI thread, and bound and service are set by the
 * serviceConnection callbacks.
 */
public class ScanError extends Activity implements View.OnClickListener {
	Timer startTimer;
	OBDadapterService service;
	/**
	 * Comes from the launching Intent's "modelName" extra in onCreate; whether it contains "CFE"
	 * selects both the command set and the decoding path in readDtcCodes.
	 */
	String model;
	String scanCommand;
	String eraseCommand;
	String scanOkText;
	String eraseOkText;
	String space = " ";
	int scanCount = 1;
	int retryCount = 0;
	int errorIndex = 0;
	int codeCount = 0; 
	String lastResponse = null;
	int stepIndex = 1;
	private Button scanButton;
	private Button eraseButton;
	boolean signalStatusActive;
	private Button signalButton;
	private Button diagnosisButton;
	boolean diagnosisStatusActive;
	private NumberFormat numberFormat;
	/**
	 * Latest result text, built on the pollTimer thread by the scan task and also read by
	 * showProgressAndText.
	 */
	String faultText = "";
	/**
	 * Each button click cancels any existing timer before acting; cancel drops tasks that have not
	 * started, while a task already running finishes on its own thread.
	 */
	Timer pollTimer;
	TextView resultView;
	String scanResult = "";

	String logTag = "ScanError";
	/**
	 * Set true only in onServiceConnected and cleared on disconnect or in onPause; readDtcCodes
	 * tests it before touching service.
	 */
	boolean bound = false;

	/**
	 * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI thread
	 * and may touch views.
	 */
	private Handler handler;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// The cast requires the service's onBind to return its LocalBinder; service is
        	// assigned before bound becomes true, so code that tests bound sees a non-null
        	// reference.
        	OBDadapterService.LocalBinder b = (OBDadapterService.LocalBinder) binder;
			Log.d("Showdata","trying to bind");
            service = b.getService();
			Log.d("Showdata","successbind");
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };


	/**
	 * Called on startTimer's thread one second after binding; both Runnables are queued in order
	 * on the UI thread, so the bar is shown then hidden and the buttons end up enabled.
	 */
	private void showProgressAndText() {
		final ProgressBar progressBar = findViewById(R.id.simpleProgressBar);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				signalButton.setEnabled(false);
				eraseButton.setEnabled(false);
				diagnosisButton.setEnabled(false);
				scanButton.setEnabled(false);
			}
		});
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.INVISIBLE);
				signalButton.setEnabled(true);
				eraseButton.setEnabled(true);
				diagnosisButton.setEnabled(true);
				scanButton.setEnabled(true);
			}
		});

		// Captures faultText at call time; a later scan writing faultText does not change what
		// this post displays.
		final String text = faultText;

		handler.post(new Runnable() {

			public void run() {
				resultView.setText(text);
				Log.d("Torque", "print from minta");
			}
		});
	}
	//rot13 for letters, rot5 for digits
	public final static String rot13(String s)
    {
        // Letters move 13 places within their case and digits 5 places, so applying rot13 twice
        // returns the input, and other characters pass unchanged; example: "a1Z" becomes "n6M".
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < s.length(); i++)
        {
                int cc = s.charAt(i);
                if (cc >= 'a' && cc <= 'm') cc += 13;
                else if (cc >= 'n' && cc <= 'z') cc -= 13;
                else if (cc >= 'A' && cc <= 'M') cc += 13;
                else if (cc >= 'A' && cc <= 'Z') cc -= 13;
                else if (cc >= '0' && cc <= '4') cc += 5;
                else if (cc >= '5' && cc <= '9') cc -= 5;
                buffer.append((char)cc);
        }
        return buffer.toString();
    }
	
	
	
	public void waitOneSecond() 
	{
		// Spins until uptimeMillis has advanced by 1000, blocking the calling thread; in this
		// class it is called only from the pollTimer task, off the UI thread.
		long currentTime = SystemClock.uptimeMillis();
		long elapsedTime = 0;
		while (elapsedTime < 1000) {
			elapsedTime = SystemClock.uptimeMillis() - currentTime;
		}
	}
	
	public String sendCommand(String cmdvar) 
	{
		// On a read IOException the method returns ""; a failed send is only printed and the read
		// still runs.
		String response = "";
		ReentrantLock ll = new ReentrantLock();
		ll.lock();
		try {
			service.sendCommand(cmdvar);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			response = service.readResponse();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ll.unlock();
		
		return response;
	}
	
	
	/**
	 * Sends prepcmd until its reply contains "OK", then sends cmdvar and decodes a reply whose
	 * first two characters contain okval into lines such as "P0123" followed by a description. It
	 * returns "" when the service is not bound or not connected. When the reply does not start
	 * with okval, it returns an error message holding the raw reply.
	 */
	public String readDtcCodes(String cmdvar,String okval,String prepcmd)
	{
		int countOfCodes;	
		// Room for 50 decoded codes; column 0 of DTCCodesArray stays unused and columns 1 to 3
		// hold the letter and two hex pairs.
		String[] DTCLong = new String[50];
		String[][] DTCCodesArray= new String[50][10];
		String[] DTCFullArray= new String[50];
		int j = 0;
		int[] bytes = new int[5];
		String firstByte;
		String secondByte;
		
		
		
		Log.d(logTag, "scan n get fault");
		String dtclocaltemp = "";
		int i = 0;
		String tempcmd= "";
		if(bound && service.connected)
		{
			if (prepcmd != null) {
				tempcmd = sendCommand(prepcmd);
				i = 0;
				// At most six sends in all, the first plus five retries, stopping at the first
				// reply that contains "OK".
				while (!tempcmd.contains("OK") && i < 5) {
					tempcmd = sendCommand(prepcmd);
					i++;
				}

			}
			
			String dtcstring = sendCommand(cmdvar); 
			i=0;
			// Retries only on a null reply; the empty string sendCommand returns after a failed
			// read is not retried.
			while(dtcstring == null && i < 5) //try maximum 5 times
			{
				dtcstring = sendCommand(cmdvar); 
				i++;
			}
			
			// Commas and every whitespace run are removed so the hex digits lie contiguous and
			// fixed offsets can be used below.
			if(((dtcstring != null) && (dtcstring.length() >= 2) && (dtcstring.substring(0,2).contains(okval))))//response received, strip commas and whitespace
			{
                tempcmd = dtcstring.replace(",", "");
				tempcmd = tempcmd.replaceAll("\\s+","");
                tempcmd = tempcmd.trim();
                Log.d(logTag, "DTCLong " + tempcmd);
				
				if (model.contains("CFE")) {
					// at most one code is looked up for CFE responses
					countOfCodes = (tempcmd.length() - 3 > 1) ? 1 : 0;
					// Codes begin right after the two response characters and sit back to back,
					// four hex characters each, and the loop needs at least four characters left;
					// in a 10-character reply codes are read at indexes 2 and 6.
					i = 2;
					while (i < tempcmd.length() - 3) {
                        DTCLong[j] = tempcmd.substring(i, i + 4); // hex
						firstByte = tempcmd.substring(i, i + 2); // byte 1
						secondByte = tempcmd.substring(i + 2, i + 4); // byte 2
						try {
							bytes[0] = Integer.parseInt(firstByte, 16);
							bytes[1] = Integer.parseInt(secondByte, 16);

                        } catch (NumberFormatException e) {
                            Log.d(logTag, "exception " +e.getMessage());
						}
						// process the received response bytes
                        if ((bytes[0] & 0xC0) == 0xC0)
                            DTCCodesArray[j][1] = "U";

                        if ((bytes[0] & 0xC0) == 0x80)
                            DTCCodesArray[j][1] = "B";

                        if ((bytes[0] & 0xC0) == 0x40)
                            DTCCodesArray[j][1] = "C";

                        if ((bytes[0] & 0xC0) == 0x00)
                            DTCCodesArray[j][1] = "P";

                        // The top two bits of the first byte pick the letter above (00 P, 01 C, 10
                        // B, 11 U), and the low six bits and the second byte become two-digit hex.
                        // Example: bytes 0x01 0x23 give "P", "01", "23", so "P0123", and 0xC1 0x00
                        // gives "U0100". toHexString yields lowercase digits, which the lookup
                        // handles by upper-casing both sides.
                        DTCCodesArray[j][2] = Integer
                                .toHexString(bytes[0] & 0x3F); // get last
                        // 6 bits to second digit
                        if (DTCCodesArray[j][2].length() < 2)
                            DTCCodesArray[j][2] = "0"
                                    + DTCCodesArray[j][2];

                        DTCCodesArray[j][3] = Integer
                                .toHexString(bytes[1]);
                        if (DTCCodesArray[j][3].length() < 2)
                            DTCCodesArray[j][3] = "0"
                                    + DTCCodesArray[j][3];

                        DTCFullArray[j] = DTCCodesArray[j][1]
                                + DTCCodesArray[j][2]
                                + DTCCodesArray[j][3];
                        j++;
                        i = i + 4;
                    }
				} else {
                    // For instance, if characters 2 and 3 are "02", countOfCodes is 2 and only the
                    // first two decoded entries get a description.
                    countOfCodes = Integer.parseInt(tempcmd.substring(2, 4), 16); // 2nd byte will have total fault codes
                    i = 4; // index starts at 4th element
                    // Each code is four hex characters followed by two skipped ones, hence the
                    // step of 6: codes are read at indexes 4, 10, 16 and so on while four
                    // characters remain.
                    while (i < (tempcmd.length() - 3)) {
                        DTCLong[j] = tempcmd.substring(i, i + 4); // hex
                        firstByte = tempcmd.substring(i, i + 2); // byte 1
                        secondByte = tempcmd.substring(i + 2, i + 4); // byte 2
                        try {
							bytes[0] = Integer.parseInt(firstByte, 16);
							bytes[1] = Integer.parseInt(secondByte, 16);
						} catch (NumberFormatException e) {
                            Log.d(logTag, "exception " +e.getMessage());
						}
                        // process the received response bytes
                        if ((bytes[0] & 0xC0) == 0xC0)
                            DTCCodesArray[j][1] = "U";

                        if ((bytes[0] & 0xC0) == 0x80)
                            DTCCodesArray[j][1] = "B";

                        if ((bytes[0] & 0xC0) == 0x40)
                            DTCCodesArray[j][1] = "C";

                        if ((bytes[0] & 0xC0) == 0x00)
                            DTCCodesArray[j][1] = "P";

                        DTCCodesArray[j][2] = Integer.toHexString(bytes[0] & 0x3F); // get last
                        // 6 bits to second digit
                        if (DTCCodesArray[j][2].length() < 2)
                            DTCCodesArray[j][2] = "0" + DTCCodesArray[j][2];

                        DTCCodesArray[j][3] = Integer.toHexString(bytes[1]);
                        if (DTCCodesArray[j][3].length() < 2)
                            DTCCodesArray[j][3] = "0" + DTCCodesArray[j][3];

                        DTCFullArray[j] = DTCCodesArray[j][1] + DTCCodesArray[j][2] + DTCCodesArray[j][3];
                        j++;
                        i = i + 6;
                    }
                }
			
				
						
						
				// Looks up the first countOfCodes entries. If the count exceeds the number
				// decoded, DTCFullArray[ml] is null, and the caught NullPointerException stops the
				// loop while keeping the text built so far.
				if(countOfCodes != 0) //get DTC full codes
				{
					// look up descriptions of the DTC codes
					int ml =0;
					
					
					while(ml < countOfCodes)
					{
						try
						{
							// Entries equal to P0000 add nothing, not even a line.
							if(!DTCFullArray[ml].toUpperCase().contains("P0000"))
							{

								boolean match = false;
								// The raw file is reopened and read from its start for every code,
								// so each code is compared against all lines.
								InputStream inputStream = getResources().openRawResource(R.raw.dtcgen);
							    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
								dtclocaltemp = dtclocaltemp + "\n" + DTCFullArray[ml] + "  ";
	                            while (true) {
	                                String dtctemp = in.readLine();
	                                if (dtctemp == null) {
	                                    if (match == false) {
	                                        // indicate the DTC code is not found in the lookup file
	                                        dtclocaltemp = dtclocaltemp + "custom error codes";
	                                    }
	                                    in.close();
	                                    break;
	                                }

	                                String[] dtc = dtctemp.split(",");
	                                // Matching is a case-insensitive substring test and reading
	                                // continues after a hit, so every matching line appends its
	                                // field 1 text.
	                                if (DTCFullArray[ml].toUpperCase().contains(dtc[0].toUpperCase().trim())) {
	                                    dtclocaltemp = dtclocaltemp + dtc[1];
	                                    match = true;
	                                }
	                            }
	            			}
							
								
						}
						catch(IOException|NullPointerException e)
    					{
    						Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
    						
    						break;
    					}
						ml += 1;
					}// end while
				}


			}//end if response ok
			// A reply that does not begin exactly at okval replaces any decoded text with an error
			// message; a null reply appears as "null" through string concatenation.
			if(!((dtcstring != null) && (dtcstring.indexOf(okval) == 0)))
			{
				dtcstring = "Error in scanning error codes. " + dtcstring ;
				dtclocaltemp = dtcstring;
			}

			// Sent after every scan while connected, retried up to five more times until "OK", to
			// return the adapter to automatic receive addressing after a prepcmd such as ATCRA.
			tempcmd = sendCommand("ATAR");
			Log.d(logTag, "ATARsent response recvd" + tempcmd);
		
			i = 0;
			while(!tempcmd.contains("OK") && i < 5) //req not successful
			{
				Log.d(logTag, "resend ATAR" + i);
				tempcmd = sendCommand("ATAR");
				i++;
			}
		}
		return dtclocaltemp;
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.scan_button) 
		{
			Log.d(logTag, "scan btn pressed");

			// Every branch first drops an unstarted scan task this way, so only the newest click
			// schedules work.
			if(pollTimer!=null)
			{
				pollTimer.cancel();
				pollTimer = null;
			}
			
			Log.d(logTag, "timer cancelled");
			resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			resultView.setText("scan button pressed");
			diagnosisStatusActive = true;
			signalStatusActive = true;
			// The one-second wait and the scan run on the pollTimer thread, so the screen stays
			// responsive; the result is posted to the UI thread, which enables scan again.
			scanButton.setEnabled(false);
			pollTimer = new Timer();
			pollTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					waitOneSecond();
					codeCount = 0;
					// The results for the two receive addresses are joined with a newline into one
					// faultText.
					if (model.contains("CFE")) {
						// query both ECU receive addresses
						faultText = readDtcCodes(rot13(getResources().getString(R.string.scancmd2)), rot13(getResources().getString(R.string.scanOK2)), "ATCRA7e8"); 
						faultText = faultText + "\n"; 
						faultText = faultText + readDtcCodes(rot13(getResources().getString(R.string.scancmd2)), rot13(getResources().getString(R.string.scanOK2)), "ATCRA7e9"); 
						
					} else {
						faultText = readDtcCodes(rot13(getResources().getString(R.string.scancmd)), rot13(getResources().getString(R.string.scanOK)), null);
						Log.d(logTag, "returned from sendngetfault " + faultText);
					
					}
				
					// Covers the "" returned when the service is not bound or connected. A CFE
					// scan with two empty results leaves just "\n", length 1, which also reads as
					// no codes.
					if(faultText.length() < 2)
						faultText = "No error codes exist";
					Log.d(logTag, "scan going to print");

					handler.post(new Runnable() {

						public void run() {
							Log.d(logTag, "scan going to print in");
							resultView.setText(faultText);
							scanButton.setEnabled(true);
							Log.d("Torque", "print from scan erro");
						}
					});
				}
			}, 0);
		}//end if scan

		if (v.getId() == R.id.erase) 
		{
			resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				
			if(pollTimer!=null)
			{
				pollTimer.cancel();
				pollTimer = null;
			}
			
			Log.d(logTag, eraseCommand);
			
			// Erase only shows a notice; eraseCommand is logged but never sent.
			faultText = "Sorry, this feature is not available in this free version of the plugin.";
			
			handler.post(new Runnable() {

				public void run() {
					resultView.setText(faultText);
					Log.d("Torque", "print from erase");
				}
			});
		} 
		
		if (v.getId() == R.id.signal_status) 
		{
			signalStatusActive = true;
			diagnosisStatusActive = false;
			if(pollTimer!=null)
			{
				pollTimer.cancel();
				pollTimer = null;
			}
			resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// Both posts run back to back on the UI thread, so the second message replaces the
			// "please wait" text almost at once; the diagnosis branch below behaves the same way.
			handler.post(new Runnable() {

				public void run() {
					resultView.setText("checking signal status, please wait");
				}
			});
			

			//This feature is available only in paid version.
			
			handler.post(new Runnable() {

				public void run() {
					resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					resultView.setText("sorry this feature is not available in this free version");
				}
			});
		}
		if (v.getId() == R.id.diagnosis_status) 
		{
			diagnosisStatusActive = true;
			signalStatusActive = false;
			if(pollTimer!=null)
			{
				pollTimer.cancel();
				pollTimer = null;
			}
			resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			
			handler.post(new Runnable() {

				public void run() {
					resultView.setText("checking diagnosis status, please wait");
				}
			});
			handler.post(new Runnable() {

				public void run() {
					resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					resultView.setText("sorry this feature is not available in this free version");
				}
			});
		}
	}
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(logTag, "plugin activity started oncreate");
		// The layout is inflated twice. The buttons found here belong to the first copy, which
		// setContentView(plugin) replaces below, so onResume looks the views up again from the
		// displayed copy.
		setContentView(R.layout.main);
		LayoutInflater factory = LayoutInflater.from(this);
		View plugin = factory.inflate(R.layout.main, null);
		scanButton = findViewById(R.id.scan_button);
		eraseButton = findViewById(R.id.erase);
		diagnosisButton = findViewById(R.id.diagnosis_status);
		signalButton = findViewById(R.id.signal_status);
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		handler = new Handler();
		setContentView(plugin);

		Intent intent = getIntent();
		// The Intent must carry "modelName"; without it model is null and the contains call below
		// throws.
		model = intent.getStringExtra("modelName");
		// Commands and expected reply prefixes are stored rot13-encoded in string resources and
		// decoded here; CFE models use the resources ending in 2.
		if (model.contains("CFE")) {
			scanCommand = rot13(getResources().getString(R.string.scancmd2));
			eraseCommand = rot13(getResources().getString(R.string.erasecmd2));
			scanOkText = rot13(getResources().getString(R.string.scanOK2));
			eraseOkText = rot13(getResources().getString(R.string.eraseOK2));
		}
		else
		{
			scanCommand = rot13(getResources().getString(R.string.scancmd));
			eraseCommand = rot13(getResources().getString(R.string.erasecmd));
			scanOkText = rot13(getResources().getString(R.string.scanOK));
			eraseOkText = rot13(getResources().getString(R.string.eraseOK));
		}
			
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		// The message text size is set after show(), once the dialog's message view exists.
		if (id == R.id.instruction) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle("Instructions");
			builder1.setMessage("This plugin is for Proton cars\n\n"
					+ "New vehicles with CFE engine does not require any setup. "
					+ "Vehicles with older CAMPRO and CPS engines are supported and requires special setup as below\n"
					+ "\n1. This plugin requires full access to OBD device. Check the 'Allow plugin full access' in Settings --> Plugins\n"
					+ "\n2. Create a new vehicle profile in Torque. Under Menu, select 'Vehicle Profile'. then click 'create new profile'..., \n"
					+ "\n3. Name the profile 'PROTON'. Scroll to the bottom and click 'Show advance settings'\n"
					+ "\n4. Scroll to the bottom. In 'Preferred OBD Protocol' select 'ISO 14230(fast init,10.4baud)'\n"
					+ "\n\n\n5. Click 'Save'\n"
					+ "\n6. Create another vehicle profile and name it 'Blank' scroll to the bottom and 'Save'. Do not put any advanced settings\n"
					+ "\n7. Select the Proton CPS vehicle profile you created earlier everytime you want scan CAMPRO engines other than CFE by tapping on Menu --> 'Vehicle Profile'-->select the ones that you created. For other vehicles, use the 'Blank' profile.\n"
					+ "\n8. Create custom PIDs from Settings --> Manage extra PID/Sensors --> tap settings and select 'Add predefinedset'. Select 'Proton PIDs'\n"
					+ "\n9. Now you are ready to use the Torque for scanning your car. Create new display in 'Realtime Information' and select PIDs which starts with '{PROTON}'");
			AlertDialog alert = builder1.create();
			alert.show();
			
			((TextView) alert.findViewById(android.R.id.message)).setTextSize(15);

		}
		// Shows the logo image with the app label in large text, using the same after-show sizing.
		if (id == R.id.about) {
			ImageView img = new ImageView(this);
			img.setImageResource(R.drawable.logo);
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(getResources().getString(R.string.app_label)+"\n Version:1.1.6\n\n");
			builder1.setView(img);

			AlertDialog alert = builder1.create();
			alert.show();
			TextView mTV = alert.findViewById(android.R.id.message);
			((TextView) alert.findViewById(android.R.id.message)).setTextSize(30);
		}

		// Returns the superclass result, so both handled items also go through the default
		// handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() 
	{
		Log.d("Torque","onPause");
		super.onPause();
		// Cancelling stops a pending showProgressAndText and any unstarted scan; a scan already
		// running continues on its timer thread.
		if(startTimer!=null)
			startTimer.cancel();
		if(pollTimer!=null)
		{
			pollTimer.cancel();
			
		}
		
		// Teardown order: stop the service's work and clear bound so that no scan uses the service
		// after pause, then unbind. The unbind pairs with the bindService made on every onResume,
		// even when the service has not connected yet.
		if(bound)
		{
		   	 service.requestStop();
				bound = false;
		}
		unbindService(serviceConnection);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(logTag, "plugin activity started on resume " + model);
		
		 // Views are looked up again on each resume from the displayed layout, and this activity
		 // is set as the click listener for all four buttons.
		 scanButton = findViewById(R.id.scan_button);
		 scanButton.setOnClickListener(this);
		 eraseButton = findViewById(R.id.erase);
		 eraseButton.setOnClickListener(this);
		 diagnosisButton = findViewById(R.id.diagnosis_status);
		 diagnosisButton.setOnClickListener(this);
		 signalButton = findViewById(R.id.signal_status);
		 signalButton.setOnClickListener(this);
		 resultView = findViewById(R.id.textview2);
		 
		Toast.makeText(getApplicationContext(), "Free version - limited PIDs. Get the paid version to read more data ",Toast.LENGTH_LONG).show();
		
	    Intent intent = new Intent(this, OBDadapterService.class);
	    Log.d(logTag, "binding");
	    // BIND_AUTO_CREATE creates the service if needed; the connection arrives later through
	    // serviceConnection, so the bound value logged next does not reflect this bind.
	    boolean ret = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	    Log.d(logTag, "bound" + bound);

		
		signalStatusActive = false;
		diagnosisStatusActive = false;
		// Only when the bind was accepted, showProgressAndText runs one second later on
		// startTimer's thread and shows the current faultText.
		if(ret)
		{
		startTimer= new Timer();
		startTimer.schedule(new TimerTask() {// give the service connection time to complete
			@Override
			public void run() {
				showProgressAndText();
			}
		}, 1000);
		
		
		}
	
	}



	
	
}
