package obd.bluetooth;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.eldatro.saukintelli.protonobdpro2.OBDadapterService;
import com.eldatro.saukintelli.protonobdpro2.PluginReceiver1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Timer;

import obd.saukintelli.com.x10obd.R;

/**
 * Loads a PID table from a raw resource, writes commands to the given stream and parses the
 * replies. The static fields are shared by every instance.
 */
public class ObdReader {
	static boolean timedOut;
	static String dataTitle = "";
	static byte[] buffer;
	static int byteCounter;
	static String lastResponse;
	static int sampleCount;

	int[] pidIndices;
	int[] pidCodes;
	String[] pidLabels;
	String[] pidNames;
	String[] resultNames;
	float[] results;
	float[] multipliers;
	float[] gains;
	float[] scales;
	float[] offsets;
	String[] pidCommands;
	String[] shortNames;
	String[][] resultTable;
	String logTag = "getFBT";
	int[] byteCounts;
	Timer timer;
	InputStream input;
	OutputStream output;
	public boolean stopped;

	/**
	 * Returns rows 0, 1 and 2 holding names, values as text and units, with one column per
	 * requested index. Synchronized, so one query at a time uses this instance's streams.
	 */
	public synchronized String[][] queryPids(Context context, int[] pidIndices, OutputStream outputStream, InputStream inputStream) throws IOException {
		this.pidIndices = pidIndices;
		this.stopped = false;
		// The table is fixed at 100 by 100, so pidIndices may hold at most 100 entries.
		this.resultTable = new String[100][100];
		int a = 0, b = 0;

		// inisialisasi inputstream dan outputstram
		input = inputStream;
		output = outputStream;

		/** read pidcommand nya disini
		 *  pidCommands presentation command to OBDII scanner
		 * */
		try {
			InputStream inputStream2 = context.getResources().openRawResource(R.raw.pidlist2b);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream2));
			// Each row needs at least 12 comma-separated columns, since column 11 is read. A
			// NumberFormatException is not caught here and leaves the method.
			String[][] arr = OBDadapterService.readTable(bufferedReader, ",");//membaca file txt raw

			pidNames = new String[arr.length];
			Log.d(logTag, " readfile: arr" + arr.length);
			pidCodes = new int[arr.length];
			pidCommands = new String[arr.length];
			shortNames = new String[arr.length];
			pidLabels = new String[arr.length];
			multipliers = new float[arr.length];
			gains = new float[arr.length];
			scales = new float[arr.length];
			offsets = new float[arr.length];
			byteCounts = new int[arr.length];

			for (int i = 0; i < arr.length; i++) {
				pidNames[i] = arr[i][1];
				// Column 2 is hex, e.g. "0C" gives 12, and adding 87 gives 99 before the command
				// is built.
				pidCodes[i] = Integer.parseInt(arr[i][2], 16);
				pidCodes[i] += 87;
				pidCommands[i] = PluginReceiver1.PluginService.toCommand(pidCodes[i]);
				shortNames[i] = arr[i][3];
				pidLabels[i] = arr[i][6];
				gains[i] = Float.parseFloat(arr[i][8]);
				multipliers[i] = Float.parseFloat(arr[i][7]);
				scales[i] = Float.parseFloat(arr[i][9]);
				offsets[i] = Float.parseFloat(arr[i][10]);
				byteCounts[i] = Integer.parseInt(arr[i][11]);
			}
			bufferedReader.close();
		} catch (IOException e) {
			// kasi log apa bila ada exception dari readfile to arraycommand
			Log.d(logTag, "getResult(): exception readfile" + e.getMessage());
		}

		// Cancelling stops the old timer's thread before it is replaced. A daemon thread does not
		// keep the process alive after the last query.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer(true);

		sampleCount++;
		int responseCount = 0;
		dataTitle="realTime Data \n";
		// This log line needs the table to have at least three rows.
		Log.d(logTag, "getresult()b4response " + pidIndices.length + " " + pidNames[2]);
		resultNames = new String[pidIndices.length];
		results = new float[pidIndices.length];
		String[] units = new String[pidIndices.length];
		long timeStart;
		String response;
		int pend;

		/** Loop membaca respon pid apabila result valid lengkap beserta unit
		 *  looping berdasar panjangnya pidIndices masuk getResultnya
		 *  karena banyaknnya pidIndices yg masuk getResult setiap 1 row harus diisi terdapat conditional dimana
		 *  apabila datanya tidak ada maka isi dgn data 0,"","" */

		for ( int x=0 ; x < pidIndices.length; x++) {
			// An index equal to pidNames.length marks an empty slot, filled with "", 0 and "".
			if (pidIndices[x] != pidNames.length) {
				resultNames[x] = pidNames[pidIndices[x]];
				units[x] = pidLabels[pidIndices[x]];
				//nilai awal uptimemillis
				timeStart = SystemClock.uptimeMillis();

				// Once stopped or interrupted, the loop ends and the remaining slots keep null names
				// and 0 values.
				if (!stopped && !Thread.currentThread().isInterrupted()) {
					sendCommand(pidCommands[pidIndices[x]]);
					Log.d(logTag, "getresult(): data sent to BT success");

					//inisialisai receivedata
					response = readResponse();
					//loop sebelum terima response yg diharapkan dan batasi response apabila lama tanpa response
					while (response.isEmpty() && !stopped && !Thread.currentThread().isInterrupted()) {
						response = readResponse();
						// The 1000 ms budget counts from before the command was sent.
						if (SystemClock.uptimeMillis() - timeStart > 1000) {
							timedOut = true;
							break;
						}
					}

					//inverse untuk mencocokan repsonya , jika tidak ketemu maka akan bernilai -1
					responseCount = response.indexOf(context.getResources().getString(R.string.responseOK));
					pend = response.length() - responseCount;
					// indexOf gives -1 when the expected text is absent, and then results[x] keeps
					// 0.
					if (responseCount >= 0) {
						try {
							// a is the two hex chars at offsets 6 and 7 from the match. b is the
							// hex text from offset 8 on, and is read only when at least 10 chars
							// remain from the match.
							a = Integer.parseInt(response.substring(responseCount + 6, responseCount + 8), 16);
							if (pend < 10) {
								b = 0;
							} else b = Integer.parseInt(response.substring(responseCount + 8), 16);
						} catch (NumberFormatException | StringIndexOutOfBoundsException z) {
							Log.d(logTag, "exception " + z.getMessage());
							// a reply that does not parse counts as unanswered, so results[x] keeps 0
							continue;
						}
						Log.d(logTag, "a dan b " + a + " " + b + "pekali" + gains[pidIndices[x]] + "  " + gains[pidIndices[x]]+scales[pidIndices[x]]
								+ " " + offsets[pidIndices[x]]);
						// Example: a=26, b=248, gain 256, multiplier 1, scale 0.25, offset 0 gives
						// (6656+248)*0.25 = 1726.
						results[x] = (a * gains[pidIndices[x]] + b * multipliers[pidIndices[x]]) * scales[pidIndices[x]] + offsets[pidIndices[x]];
					}
					Log.d(logTag, "pid" + pidCommands[pidIndices[x]] + " y " + sampleCount);
					Log.d(logTag, "dataresponse1" + dataTitle + " x " + x + " y " + sampleCount);
				} else {
					break;
				}
			} else {
				resultNames[x] = "";
				results[x] = 0;
				units[x] = "";
			}
		}
		Log.d(logTag, "dataresponse2" + dataTitle + " length " + resultNames.length + "comeror? " + timedOut);
		// Only columns up to resultNames.length are filled, and the other cells stay null.
		for (int z = 0; z < resultNames.length; z++) {
			resultTable[0][z] = resultNames[z];
			resultTable[1][z] = Float.toString(results[z]);
			resultTable[2][z] = units[z];
		}
		return resultTable;
	}

	//file penanganan read/receive data
	public String readResponse() throws IOException {
		int bytesAvailable;
		long startTime;
		//log terima data
		Log.d(logTag,"receivedata() start");
		// Resets the shared static state at the start of each read.
		byteCounter = 0;
		buffer = new byte[1024];
		lastResponse = "";
		timedOut = false;
		//mengecek jumlah bytes dari strem input yg dapat diambil harus lebih dari 2 array bytes
		bytesAvailable = input.available();
		startTime = SystemClock.uptimeMillis();
		//looping berfungsi batasi response yg tdk sesuai(2bytes) dan lebih dari 1second
		while (bytesAvailable == 0) {
			//mengecek jumlah bytes dari strem input yg dapat diambil harus lebih dari 2 array bytes
			bytesAvailable = input.available();
			long sa = SystemClock.uptimeMillis() - startTime;
			if (stopped || Thread.currentThread().isInterrupted()) {
				break;
			}
			//  jika waktu untuk mndapatkan datanya lebih dari 1 second
			if (sa > 1000) {
				timedOut = true;
				break;
			}
		}
		// Two or fewer available bytes are not read, so they stay in the stream and this call
		// returns "".
		if (bytesAvailable > 2) {
			byte[] rawBuffer = new byte[bytesAvailable];
			input.read(rawBuffer);
			//testString string dari array byte sebagai US-ASCII
			String testString = new String(rawBuffer, "US-ASCII");
			testString = testString.replaceAll("\\r", "");
			testString = testString.replaceAll("\\s", "");
			Log.d(logTag,"receivedata() teststring" + testString);
			//sent response yg tdk sesuai atau waktu lbih dari 1second
			long an = SystemClock.uptimeMillis();
			// The ">" prompt marks the end of the reply, and its chunks are joined until it
			// appears.
			while (!testString.contains(">")) {
				int testAvailable = input.available();
				byte[] tempBuff = new byte[testAvailable];
				if (stopped || Thread.currentThread().isInterrupted()) {
					break;
				}
				if (SystemClock.uptimeMillis() - an > 1000) {
					timedOut = true;
					break;
				} else if (testAvailable > 0) {
					input.read(tempBuff);
					testString = (testString + new String(tempBuff, "US-ASCII"));
					testString = testString.replaceAll("\\r", "");
					testString = testString.replaceAll("\\s", "");
					Log.d(logTag, "receivedata() lepas >: teststring3" + testString);
				}
			}
			lastResponse = testString;
			// The prompt char is stripped so callers see only the reply text.
			lastResponse = lastResponse.replaceAll(">", "");
			//return response setelah modifikasi pencocokan regular expression
			Log.d(logTag, " receivedata(): final response" + lastResponse);
		}
		return lastResponse;
	}
	/** prosedur untuk meng-write pidcommand to outputstream bluetooth */
	public void sendCommand(String com) throws IOException {
		Log.d(logTag,"sendata(): sending data");
		//baca pidcommand + \r trail(guide)
		String command = com + "\r";
		//kirim command to BT
		output.write(command.getBytes());
	}
}
