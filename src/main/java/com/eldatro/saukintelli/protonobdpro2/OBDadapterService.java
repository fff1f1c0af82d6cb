/*
 * Bound and started service that links to a paired Bluetooth serial adapter and runs its startup
 * exchange. onStartCommand stores the device address and model name, and one second later
 * reconnect calls findAdapter. findAdapter tears down any old socket and connect thread and runs
 * initConnection on a new thread; a failure there schedules another findAdapter a second later.
 * initConnection opens an RFCOMM socket, sends setup commands decoded with rot13 from string
 * resources, and sets status, which clients read through LocalBinder. The flags connected, stopped
 * and stopRequested are shared by binder callers, timer threads and the connect thread.
 */
package com.eldatro.saukintelli.protonobdpro2;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import androidx.core.content.ContextCompat;

import obd.saukintelli.com.x10obd.R;

public class OBDadapterService extends Service {
	
	private static String logTag = "BoundService";
	private IBinder binder = new LocalBinder();

	/**
	 * Written by the connect thread and timer threads and read by callers, hence volatile;
	 * stopRequested makes the wait loops in readResponse end early.
	 */
	volatile boolean connected, stopRequested;
	
	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
	String deviceAddress; BluetoothDevice device; BluetoothSocket socket;
	OutputStream outStream; InputStream inStream;
	Thread connectThread;
	/**
	 * Static, so every instance shares them; readResponse resets them at the start of each call.
	 */
	static byte[] receiveBuffer; static int bytesRead; static String response; static boolean timedOut;
	/**
	 * Set when initConnection finishes; while true, findAdapter returns "stopped" without
	 * connecting, until reconnect or onStartCommand clears it.
	 */
	boolean stopped=false;
	String status;
	String vehicleModel;
	/**
	 * connectTimer runs the delayed reconnect from onStartCommand; retryTimer runs the retry after
	 * a failed connect.
	 */
	Timer connectTimer;
    Timer retryTimer;

	/**
	 * Lets a client in the same process get this service object from the binder and call its
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
        OBDadapterService getService() {
            // Return this service instance so clients can call public methods
            return OBDadapterService.this;
        }
    }
	
	
	// read Raw pid table  
	public static String[][] readTable( BufferedReader br, String delimiter) throws IOException {
		// Rows are gathered first because the column count is known only after the last line. For
		// example, rows of 3 and 5 fields give a 2-by-5 array whose first row ends with two empty
		// strings.
		Vector table = new Vector();
		int maxColumns = 0;
		int row, col;

		// ////////////// Read data /////////////////////
		// read and parse whole data. Find how many column will be needed	
		while (true) {			
			// read 
			String line = br.readLine();
			if (line == null) { break; }
			// Lines starting with # are skipped, and so are lines of five or fewer characters
			// after trimming.
			if (!line.trim().startsWith("#") && line.trim().length()>5) {
			    // get column vector and put it in the table
			    Vector tokens=splitQuoted(line.trim(), delimiter);
	
			    table.addElement(tokens);
	
			    // find the most capacity row
			    if (tokens.size() > maxColumns) { maxColumns = tokens.size(); }
		    }
		}				        	    
		
		// Closes the reader it was given, so the caller cannot read from it afterwards.
		br.close();
        
		// //////////// Copy data into strings[][] /////////////////
		String[][] strings = new String[table.size()][maxColumns];
	
		// Fill the strings matrix
		for ( row = 0; row < table.size(); row++) {

			Vector tmp = (Vector) table.elementAt(row);

			for ( col = 0; col < tmp.size(); col++)
				strings[row][col] = (String) tmp.elementAt(col);
			
			for (int i = tmp.size(); i < maxColumns; i++) {
				strings[row][i] = "";
			}
		}
		
		return strings;
        
	}

	// splitting the string based on delimiter
	public static Vector splitQuoted( String str, String delimiter) {

		// Delimiters come back as tokens so empty fields can be detected, and every token is
		// trimmed, so spaces beside a delimiter are lost even inside quotes. With a comma, "a,,b"
		// gives a, "", b; ",a" gives "", a; and "a," gives a, "".
		Vector res = new Vector();
		StringTokenizer st = new StringTokenizer(str, delimiter, true);
		String prevToken = "";
		boolean lastToken = false;
		boolean inQuotes = false;

		while (st.hasMoreTokens()) {
		    String token = st.nextToken().trim();

		    //If its just delimiter then skip, if its previous token was also delimiter then save an empty string
		    if (token.equals(delimiter) && !inQuotes) {
		    	// A delimiter adds an empty field only when it follows another delimiter or opens
		    	// the line; the first delimiter after a value adds nothing.
		    	if (lastToken || res.size() == 0)
					res.addElement("");
		        lastToken = true;
		    }
		    else {
		        //If the token starts with Quote, then indicate that it is in quotes,
		        //Also indicate that its not a last token.
		        if (token.startsWith("\"") && !inQuotes) {
			        // The opening quote is dropped, and the text is buffered in prevToken until a
			        // token ending in a quote closes the field.
			        prevToken = token.substring(1);
			        //If it start's with quote and also ends with quote then make inQuote false
			        if (token.endsWith("\"") && token.length() > 1) {
			        	inQuotes = false;
			        	token = prevToken.substring(0, prevToken.length()-1);
			        	prevToken = "";
			        }
			        else
			            inQuotes = true;
		        }
		        else if (inQuotes) {
		            //If it is in Quote and ends with quotes then inQuote should be made false
		            if (token.endsWith("\""))	{
		            	// Delimiters inside quotes arrive here as ordinary tokens, so "\"x,y\",z"
		            	// first builds prevToken "x," and then yields x,y followed by z.
		            	token = prevToken + token.substring(0,token.length()-1);
		            	prevToken = "";
		            	inQuotes = false;
		            }
		            else
		            	prevToken += token;
		        }
	
		        lastToken = false;
		        // Nothing is added while a quoted field is still open, so a quote left unclosed at
		        // the end drops its buffered text.
		        if (!inQuotes)
		        	res.addElement(token);
		    }
		}

		//Corner Case
		if (lastToken) res.addElement("");
		return res;
	}

	// Rot13 for letters, rotate by 5 for digits
	public static final String rot13( final String s) {
		// Letters move 13 places and digits 5 places within their ranges, so applying it twice
		// gives back the input. For example, 'a' becomes 'n', 'Q' becomes 'D' and '3' becomes '8';
		// other characters are copied unchanged.
		final StringBuffer buffer = new StringBuffer();
		for ( int i=0; i<s.length(); i++) {
			int c = s.charAt(i);
			if( c >= 'a' && c <= 'm') c += 13;
			else if( c >= 'n' && c <= 'z') c -= 13;
			else if( c >= 'A' && c <= 'M') c += 13;
			else if( c >= 'A' && c <= 'Z') c -= 13;
            else if( c >= '0' && c <= '4') c += 5;
            else if( c >= '5' && c <= '9') c -= 5;			
			buffer.append((char)c);			
		}
		return buffer.toString();
	}

	/**
	 * Runs on the connect thread and blocks it with busy waits; it needs device from findAdapter
	 * and vehicleModel from onStartCommand.
	 */
	public String initConnection() throws IOException {
		Log.d(logTag,"dalam communicte");

        status = "connecting...";
        
        // Reset ELM chip 


        String protocolCommand,headerCommand;
        // A model name containing "CFE" selects the second protocol and header command pair; any
        // other name uses the first pair.
        if ( !vehicleModel.contains("CFE") ) {
        	protocolCommand = rot13(getResources().getString(R.string.protocol)); 
        	headerCommand = rot13(getResources().getString(R.string.header));
        	Log.d(logTag,"model has no CFE");
        }
        else {
        	protocolCommand = rot13(getResources().getString(R.string.protocol2)); 
        	headerCommand = rot13(getResources().getString(R.string.header2));
        	Log.d(logTag,"model contains CFE");
        }
        delay(1000);
		
		openSocket();

		status = "BT connected";
		delay(500);
		Log.d(logTag,"b4"+ connected);
		
		int  attempts=0;
        String reply = "";
        // The reset command is sent twice, and its replies are read but not checked.
        for (int i = 0; i < 2; i++) {
			sendCommand(rot13(getResources().getString(R.string.resetAdapter)));
			readResponse();
        }

		attempts = 0; reply = "";
		// Each setup command is sent at most twice and stops early once the reply contains OK; a
		// step that never gets OK does not halt the sequence.
		while (!reply.contains("OK") && (attempts < 2)) {
			sendCommand(rot13(getResources().getString(R.string.echoOFF)));  	   
    		reply = readResponse();
			attempts++;
        }
        
		attempts = 0; reply = "";
        while (!reply.contains("OK") && (attempts < 2)) {
			sendCommand(rot13(getResources().getString(R.string.omitheader)));  	   
			reply=readResponse();
			attempts++;
        }

		attempts = 0; reply = "";
        while (!reply.contains("OK") && (attempts < 2)) {
			sendCommand(protocolCommand);
    		reply=readResponse();
			attempts++;
        }

		attempts = 0; reply = "";
		while (!reply.contains("OK") && (attempts < 2)) {
			sendCommand(headerCommand);	   
			reply = readResponse();
			attempts++;
        }
		
		// Waiting time of 2 seconds 
		long startTime = SystemClock.uptimeMillis();
	    long elapsedTime = SystemClock.uptimeMillis();
		while((elapsedTime - startTime)<2000) {
           	elapsedTime = SystemClock.uptimeMillis();
		}

		// check response to test cmd
        sendCommand(rot13(getResources().getString(R.string.testcmd)));
     	   
        String resp0100 = readResponse();
        // Success means only that the reply contains the responseOK resource text somewhere.
        int indResp = resp0100.indexOf(getResources().getString(R.string.responseOK));

        
        if (indResp >= 0) {
        	status="ECU connected";
        }
        else {
        	status="ECU connection error";
        }
        
        // Reaching this line means the socket opened, so connected is set even when the ECU check
        // failed.
        connected = true;
		Log.d(logTag,"BTconnected "+ connected);
        stopped = true;
        
        return status;
	}
	
	
	/**
	 * Makes any waiting readResponse return early; the flag stays set until onRebind or
	 * onStartCommand clears it.
	 */
	public void requestStop() {
		stopRequested = true;
		Log.d(logTag,"in exit loop");
	}
	
	/**
	 * Returns at once while the connection runs on connectThread, so the returned status may
	 * already have been changed by that thread.
	 */
	public String findAdapter( String device) {
		connected  = false;
		deviceAddress = device;
        Log.d(logTag,"checking stopfindadapater "+stopped);
        if (stopped) {			
    		return "stopped";
        } 
		if (bluetoothAdapter != null) {
			Log.d(logTag,"check permgranted is:"+ PackageManager.PERMISSION_GRANTED);
			Log.d(logTag,"check permdenied is:"+ PackageManager.PERMISSION_DENIED);
			Log.d(logTag,"check permission bt"+ContextCompat.checkSelfPermission(OBDadapterService.this,Manifest.permission.BLUETOOTH_CONNECT));
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

				if (ContextCompat.checkSelfPermission(OBDadapterService.this, Manifest.permission.BLUETOOTH_CONNECT)
						!= PackageManager.PERMISSION_GRANTED) {
					return "no BT permision";
				}

			}
			// Picks the bonded device whose address matches; if none matches, device keeps
			// whatever an earlier call stored.
			Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
			if (bondedDevices.size() > 0) {
				for (BluetoothDevice curdevice : bondedDevices) {
					if (curdevice.getAddress().equals(deviceAddress))
						this.device = curdevice;
				}
			}
	    	status = "finding adapter...";
	    	
	    	// The old socket, connect thread and retry timer are all stopped before a new thread
	    	// starts, so only one thread uses the streams.
	    	if ( socket != null ) {
	    		try {
		    		Log.d(logTag,"closing socket");
	    		    socket.close();
                    while (socket.isConnected()) {
                        // do nothing - wait till socket closes
                    }
		    		Log.d(logTag,"socket closed");		    		
	    		} catch ( IOException ex ) {
	    			ex.printStackTrace();
	    		}
	    	}

	    	// stop a previous connect thread before starting a new one
	    	if ( connectThread != null ) {
	    		connectThread.interrupt();
	    		// The old thread may be inside delay or a read loop, neither of which checks
	    		// interrupts, so this repeats every 100 ms until the thread ends.
	    		while ( connectThread.isAlive() ) {
	    			connectThread.interrupt();
	    			delay(100);
	    		}	    		
	    	}
	    	// Cancelled once the old thread has ended, since its failure schedules a retry.
	    	if ( retryTimer != null ) { 
	    		retryTimer.cancel(); 
	    	}

			Log.d(logTag," dlm findadapter() conecting" + deviceAddress + " " + this.device);
		    //connect to bluetooth device on a separate thread
			connectThread = new Thread(new Runnable() {
				public void run() {
					try {
						if (!connected) {
							initConnection();
						}

					} catch ( Exception ex ) {
						Log.d (logTag,"findadapter exception"+ex.getMessage());
		                // Any exception from initConnection replaces the retry timer. The new
		                // timer calls findAdapter again after one second if Bluetooth is on and no
		                // link exists, so failed attempts repeat until one succeeds or Bluetooth
		                // is turned off.
		                if ( retryTimer != null ) { 
			    		    retryTimer.cancel(); 
			    	    }
		                retryTimer = new Timer();
		                retryTimer.schedule( new TimerTask() {
							public void run() {
								if ( bluetoothAdapter.isEnabled() ) {
									if ( !connected ) {
										findAdapter(deviceAddress);
									}
								}
							}
		                }, 1000 ); 		                
		    	   		ex.printStackTrace();
					}
				}
			});
			connectThread.start();
			
        } else {
        	status="Bluetooth not supported";
        	return "Bluetooth not supported";
        }
		
		return status;
	  
	}	

	// Load Raw file from resources	
	public String[][] loadPidList() throws IOException {
		
		// Parses the raw pid list with a comma as the delimiter; each non-comment line becomes one
		// row.
		InputStream rawList = getResources().openRawResource(R.raw.pidlist2b);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(rawList));
		String[][] resultPidList =  readTable( bReader, ",");
		bReader.close();
		
    	return resultPidList;
    }
	
	// function delay
	public void delay ( int delayMillis ) {
		// Busy-waits on the uptime clock instead of sleeping, so the calling thread stays busy for
		// the whole delay and ignores interrupts.
		long startTime = SystemClock.uptimeMillis();
	    long elapsedTime = 0;
		while(elapsedTime < delayMillis) {
           	elapsedTime = SystemClock.uptimeMillis() - startTime;
		}
	}
	
	// open SPP protocol
	void openSocket() throws IOException {
		status = "opening BT...";
		// With no socket yet, a new one is created to the serial port profile UUID on the device
		// chosen by findAdapter; connect blocks until it succeeds or throws.
		if (socket == null) {

		UUID SSP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		Log.d(logTag,"openBT() UUID"+ SSP_UUID);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(OBDadapterService.this, Manifest.permission.BLUETOOTH_CONNECT)
					!= PackageManager.PERMISSION_GRANTED) {
				// Without the connect permission on API 31 and newer, it returns before any socket
				// or stream is created.
				return;
			}
		}
		socket = device.createRfcommSocketToServiceRecord(SSP_UUID);
		Log.d(logTag,"openBT() mmsocket"+device+socket.isConnected());
		socket.connect();

			Log.d(logTag,"openBT() lepqas connect UUID"+ SSP_UUID);
		} else {
			// A socket closed by findAdapter reports itself as not connected, so this branch
			// replaces it with a fresh one; a socket that is still connected is reused.
			if (!socket.isConnected()) {
				UUID SSP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				Log.d(logTag, "openBT() socket!=null UUID" + SSP_UUID);
				Log.d(logTag, "open BT() socket!=null socket mmsocket" + device);
				socket = device.createRfcommSocketToServiceRecord(SSP_UUID);
				socket.connect();
				Log.d(logTag, "openBT() socket!=null lepas connect UUID" + SSP_UUID);
			}
		}
		Log.d(logTag,"dlm openBT() lepas output stream"+socket.isConnected());
		// The streams are fetched on every call, so they always belong to the current socket.
		outStream = socket.getOutputStream(); 
		inStream = socket.getInputStream();
		
	}


	// read response
	public String readResponse() throws IOException {
		// Waits up to one second for the first bytes, then reads until a '>' prompt arrives or
		// another second passes, removing all whitespace. For example, the bytes "OK\r\r>" give
		// "OK". It returns an empty string when two or fewer bytes arrive or an IOException
		// occurs.
		bytesRead = 0;
		receiveBuffer = new byte[1024]; 
        response = "";
        String teststring="";
        String testresponse="";
        String rawBytes="";
        timedOut = false;
		try {
			int bytesAvailable = inStream.available();
			long startTime = SystemClock.uptimeMillis();
			long elapsedTime = 0;

			Log.d(logTag,"in receivedata bytesavailable = "+bytesAvailable);

            while ( bytesAvailable==0 ) {

			    bytesAvailable = inStream.available();			
			    elapsedTime = SystemClock.uptimeMillis() - startTime;

                // stopRequested ends the wait early, and the result is then empty unless more than
                // two bytes had arrived.
                if ( stopRequested ) { break; }

			    // wait until bluetooth responds, timeout 1 seconds to exit anyway
                if ( elapsedTime > 1000 ) {
					timedOut  = true;
					break;
				}
            }
           
			if ( bytesAvailable > 2 ) {
				byte[] rcvBuffer = new byte[bytesAvailable];
				inStream.read(rcvBuffer);				
				rawBytes = (Arrays.toString(rcvBuffer));

				teststring = new String(rcvBuffer,"US-ASCII").replaceAll("\\r", "").replaceAll("\\s","");
				Log.d(logTag,"dlm reveivedata() teststring"+teststring);
				
				// The second one-second limit counts from the first read, not from the start of
				// the call.
				startTime = SystemClock.uptimeMillis();

				// waiting untill find ">" as a sign respone had receieved fully
				while ( !teststring.contains(">") ) {

				    bytesAvailable = inStream.available();

					// The buffer is sized to the bytes available right now, so each pass reads
					// only what has already arrived.
					byte[] rcvBuffer2 = new byte[bytesAvailable];
				
					if ( stopRequested ) { break; }

				    elapsedTime = SystemClock.uptimeMillis() - startTime;
				
				    if(elapsedTime>1000) {
				    	timedOut  = true;
				    	status = "comm error";
				    	break;
				    }
                
				    if (bytesAvailable > 0) {
					    inStream.read(rcvBuffer2);
					    rawBytes = rawBytes + (Arrays.toString(rcvBuffer2));
					    testresponse = new String(rcvBuffer2,"US-ASCII");
					    teststring = teststring + testresponse;
					    teststring = (teststring.replaceAll("\\r","")).replaceAll("\\s","") ;					
					    Log.d(logTag,"dlm receiedata() teststring3"+teststring);
				    }
                }

				
				// Anything after the first '>' is discarded.
				if ( teststring.indexOf(">") != -1 ) {
					teststring = teststring.substring(0,teststring.indexOf(">"));
				}

				teststring = teststring.replaceAll( ">", "" );	
				response = teststring;		
				Log.d(logTag," dlm receievedata() response="+response);

			}
		} catch (IOException ex) {
	    	 ex.printStackTrace();
	    	 Log.d(logTag,"dlm receivedata exception "+ex.getMessage());
		}
        return response;
    }

	// send command
	public void sendCommand( String command ) throws IOException {
		Log.d(logTag,"sending data to BT"+command);
		// Each command ends with a carriage return; getBytes uses the platform default charset.
		String cmd = command + "\r";
		outStream.write(cmd.getBytes());
		
	}	

	/**
	 * Calls findAdapter only when there is no socket or it is disconnected, first clearing
	 * connected and stopped so findAdapter does not return early; a connected socket is left
	 * alone.
	 */
	public void reconnect() {

		Log.d(logTag,"teruskan, device=" +deviceAddress+" veh model "+vehicleModel);
		if ( socket != null ) {

			Log.d(logTag, "onStartCommand "+socket.isConnected());
			if ( !socket.isConnected() ) {	
				connected = false; stopped = false;
				findAdapter(deviceAddress);
			}
		} else {
			connected = false; stopped = false;
			findAdapter(deviceAddress);
		}

	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(logTag,"in onBind");
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.v(logTag,"in onCreate");
		
		status = "";
		// All flags start cleared, so the first findAdapter goes ahead.
		connected = false; stopRequested = false; stopped=false;
		
	}

	@Override
	public void onDestroy() {    
		super.onDestroy();
		
		Log.v(logTag,"in onDestroy");
		
		// Timers are cancelled before the socket closes so that no scheduled reconnect or retry
		// runs after destruction.
		if ( connectTimer != null) { connectTimer.cancel(); }
		if ( retryTimer != null) { retryTimer.cancel(); }
		
		if ( socket != null ) {
			try {			
				socket.close();
			} catch ( IOException ex ) {
	    	   ex.printStackTrace();
	    	}
        }		
	}

	@Override
	public void onRebind(Intent intent) {
		Log.v(logTag,"in onRebind");
		super.onRebind(intent);
		stopRequested = false;
  
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
		  super.onStartCommand(intent, flags, startId);
		  Log.d(logTag,"onStartCommand ");
		  // A new start clears both stop flags, so readResponse and findAdapter work again.
		  stopRequested = false; stopped=false;		  
		  
		  // The start intent supplies "device" and "modelName"; initConnection reads the model
		  // name, so it must be present.
		  deviceAddress = intent.getStringExtra("device");
		  vehicleModel = intent.getStringExtra("modelName"); 
		  // Any pending reconnect is cancelled, so quick repeated starts lead to a single
		  // reconnect, one second after the last start.
		  if ( connectTimer != null ) { connectTimer.cancel(); connectTimer = null; }
		  connectTimer = new Timer();
		  connectTimer.schedule(new TimerTask() {
			  public void run() { reconnect(); }
		  }, 1000);
		  
		  return START_NOT_STICKY;
    }
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(logTag,"in onUnbind");
		// Makes a read in progress stop, and the pending reconnect is cancelled as well.
		stopRequested = true;
		
		if ( connectTimer != null) { connectTimer.cancel(); }
		
		return true; // to enable rebind()
	}

}
