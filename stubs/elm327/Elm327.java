/*
 * Stand-in for the hardware: an ELM327 Bluetooth OBD-II adapter with the car's ECUs behind it.
 * It is not the app's code and not a device driver: it reads the command lines that the app
 * writes on the Bluetooth socket and answers them as the adapter would, from the sensor values
 * and stored trouble codes it is given.
 */
package elm327;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * AT settings get "OK" (ATZ its version line), anything else unknown "?", and every reply ends
 * with the "&gt;" prompt. OBD requests go to the first ECU, or to the one picked with ATCRA, and
 * reach it only over the car's protocol (ATSP) or with the protocol on automatic. Mode 22 reads a
 * sensor, mode 18 (KWP2000) reads the stored codes with their count and a status byte each, and
 * mode 03 reads them two bytes each, padded to whole frames of three.
 */
public class Elm327 {

    /** One ECU: raw data bytes by mode 22 identifier, and stored trouble codes such as "P0133". */
    public static class Ecu {
        public final Map<Integer, int[]> sensors = new LinkedHashMap<>();
        public final List<String> codes = new ArrayList<>();
    }

    private final Map<String, Ecu> ecus = new LinkedHashMap<>();
    private final String carProtocol;
    private String protocol = "0";
    private String receiveAddress;
    private final StringBuilder line = new StringBuilder();
    private final StringBuilder pending = new StringBuilder();

    /** carProtocol is the ELM327 protocol number the car's bus uses, e.g. "5" or "6". */
    public Elm327(String carProtocol) {
        this.carProtocol = carProtocol;
    }

    /** The ECU answering from the given CAN id, e.g. "7E8"; the first one made answers by default. */
    public synchronized Ecu ecu(String canId) {
        return ecus.computeIfAbsent(canId.toUpperCase(Locale.ROOT), id -> new Ecu());
    }

    /** The reply lines to one command, without the prompt. */
    public synchronized String answer(String command) {
        String cmd = command.replace(" ", "").toUpperCase(Locale.ROOT);
        if (cmd.startsWith("AT")) {
            return setting(cmd.substring(2));
        }
        if (cmd.isEmpty() || cmd.length() % 2 != 0 || !cmd.matches("[0-9A-F]+")) {
            return "?";
        }
        if (!protocol.equals("0") && !protocol.equals(carProtocol)) {
            return "UNABLE TO CONNECT";
        }
        Ecu ecu = receiveAddress == null ? ecus.values().stream().findFirst().orElse(null) : ecus.get(receiveAddress);
        if (ecu == null) {
            return "NO DATA";
        }
        int mode = Integer.parseInt(cmd.substring(0, 2), 16);
        List<Integer> reply = new ArrayList<>();
        reply.add(mode + 0x40);
        if (mode == 0x22) {
            int id = cmd.length() == 6 ? Integer.parseInt(cmd.substring(2), 16) : -1;
            int[] data = ecu.sensors.get(id);
            if (data == null) {
                return "7F 22 31";
            }
            reply.add(id >> 8);
            reply.add(id & 0xFF);
            for (int b : data) {
                reply.add(b);
            }
        } else if (mode == 0x18) {
            reply.add(ecu.codes.size());
            for (String code : ecu.codes) {
                addCode(reply, code);
                reply.add(0xE0);
            }
        } else if (mode == 0x03) {
            for (String code : ecu.codes) {
                addCode(reply, code);
            }
            int slots = Math.max(3, (ecu.codes.size() + 2) / 3 * 3);
            for (int i = ecu.codes.size(); i < slots; i++) {
                reply.add(0);
                reply.add(0);
            }
        } else {
            return String.format("7F %02X 11", mode);
        }
        StringBuilder text = new StringBuilder();
        for (int b : reply) {
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return text.toString();
    }

    /** P, C, B, U in the top two bits, then the four digits. */
    private static void addCode(List<Integer> reply, String code) {
        int value = ("PCBU".indexOf(code.charAt(0)) << 14) | Integer.parseInt(code.substring(1), 16);
        reply.add(value >> 8);
        reply.add(value & 0xFF);
    }

    private String setting(String at) {
        if (at.equals("Z")) {
            protocol = "0";
            receiveAddress = null;
            return "ELM327 v1.5";
        }
        if (at.startsWith("SP") && at.length() == 3) {
            protocol = at.substring(2);
        } else if (at.startsWith("CRA") && at.length() > 3) {
            receiveAddress = at.substring(3);
        } else if (at.equals("AR")) {
            receiveAddress = null;
        } else if (!at.matches("E[01]|H[01]|SH[0-9A-F]{3,6}")) {
            return "?";
        }
        return "OK";
    }

    /** What the app writes: each command ends with a carriage return. */
    public final OutputStream commands = new OutputStream() {
        @Override
        public void write(int b) {
            synchronized (Elm327.this) {
                if (b == '\r') {
                    pending.append(answer(line.toString())).append("\r\r>");
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            }
        }
    };

    /** What the app reads: the replies, each ending with the prompt. */
    public final InputStream replies = new InputStream() {
        @Override
        public int available() {
            synchronized (Elm327.this) {
                return pending.length();
            }
        }

        @Override
        public int read() {
            synchronized (Elm327.this) {
                if (pending.length() == 0) {
                    return -1;
                }
                char c = pending.charAt(0);
                pending.deleteCharAt(0);
                return c;
            }
        }
    };
}
