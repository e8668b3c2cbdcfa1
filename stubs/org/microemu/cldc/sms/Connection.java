/*
 * Stand-in for the phone's SMS network (host side, not part of the MIDlet). The emulator's
 * Connector opens every "sms://" URL through this class name; this copy comes ahead of the no-op
 * class of the same name in microemu-jsr-120 and serves one phone.
 *
 * Folders: system property sms.dir (default target/sms), with outbox/ and inbox/ below it.
 * - Sending (client connection "sms://<number>[:<port>]"): each message sent becomes one file
 *   outbox/<millis>-<n>.txt for a text message or outbox/<millis>-<n>.bin for a binary one.
 *   First line: the address (e.g. sms://+5550000:50000). Then, for text, the text as it is
 *   (UTF-8); for binary, the bytes in hex on one line. The same is printed as one line on
 *   standard output: "SMS> <address> text <text, newlines as \n>" or "SMS> <address> bin <hex>".
 * - Receiving (server connection "sms://:<port>"): a file put into inbox/ whose name ends in
 *   .txt (payload: its UTF-8 text, as a TextMessage) or .bin (payload: its raw bytes, as a
 *   BinaryMessage) is taken, oldest name first, deleted, and delivered to the server connection
 *   opened last: its MessageListener is notified and receive() returns the message, from
 *   sms://+5550000. Write the file under another name and rename it, so no half file is read.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation, Runnable {
    private static final File DIR = new File(System.getProperty("sms.dir", "target/sms"));
    private static Connection server;
    private static int sent;

    private String address;
    private MessageListener listener;
    private final Vector queue = new Vector();
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (name.startsWith("sms://:")) {
            new File(DIR, "inbox").mkdirs();
            server = this;
            Thread thread = new Thread(this, "sms-inbox");
            thread.setDaemon(true);
            thread.start();
        } else {
            this.address = name;
        }
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, this.address);
    }

    public Message newMessage(String type, String address) {
        Sms message;
        if (TEXT_MESSAGE.equals(type)) {
            message = new Text();
        } else if (BINARY_MESSAGE.equals(type)) {
            message = new Binary();
        } else {
            throw new IllegalArgumentException(type);
        }
        message.address = address;
        return message;
    }

    public int numberOfSegments(Message message) {
        if (message instanceof TextMessage) {
            String text = ((TextMessage) message).getPayloadText();
            int length = text == null ? 0 : text.length();
            return length <= 160 ? 1 : (length + 152) / 153;
        }
        byte[] data = ((BinaryMessage) message).getPayloadData();
        int length = data == null ? 0 : data.length;
        return length <= 140 ? 1 : (length + 132) / 133;
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress() != null ? message.getAddress() : this.address;
        if (to == null) {
            throw new IllegalArgumentException("no address");
        }
        File outbox = new File(DIR, "outbox");
        outbox.mkdirs();
        String body;
        String kind;
        if (message instanceof TextMessage) {
            kind = "text";
            body = ((TextMessage) message).getPayloadText();
            if (body == null) {
                body = "";
            }
        } else {
            kind = "bin";
            byte[] data = ((BinaryMessage) message).getPayloadData();
            StringBuffer hex = new StringBuffer();
            for (int i = 0; data != null && i < data.length; i++) {
                hex.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));
            }
            body = hex.toString();
        }
        String name;
        synchronized (Connection.class) {
            name = System.currentTimeMillis() + "-" + (++sent) + (kind.equals("text") ? ".txt" : ".bin");
        }
        OutputStream out = new FileOutputStream(new File(outbox, name));
        try {
            out.write((to + "\n" + body).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        System.out.println("SMS> " + to + " " + kind + " " + body.replace("\\", "\\\\").replace("\n", "\\n"));
    }

    public synchronized Message receive() throws IOException {
        while (this.queue.isEmpty()) {
            if (this.closed) {
                throw new IOException("connection closed");
            }
            try {
                wait();
            } catch (InterruptedException e) {
                throw new java.io.InterruptedIOException();
            }
        }
        Message message = (Message) this.queue.elementAt(0);
        this.queue.removeElementAt(0);
        return message;
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        this.listener = listener;
    }

    public synchronized void close() throws IOException {
        this.closed = true;
        if (server == this) {
            server = null;
        }
        notifyAll();
    }

    public void run() {
        File inbox = new File(DIR, "inbox");
        while (!this.closed) {
            String[] names = inbox.list();
            if (names != null) {
                Arrays.sort(names);
                for (int i = 0; i < names.length && server == this; i++) {
                    if (names[i].endsWith(".txt") || names[i].endsWith(".bin")) {
                        try {
                            deliver(new File(inbox, names[i]));
                        } catch (IOException e) {
                            System.out.println("SMS< " + names[i] + " not delivered: " + e);
                        }
                    }
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void deliver(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        file.delete();
        Sms message;
        if (file.getName().endsWith(".txt")) {
            Text text = new Text();
            text.text = new String(data, "UTF-8");
            message = text;
        } else {
            Binary binary = new Binary();
            binary.data = data;
            message = binary;
        }
        message.address = "sms://+5550000";
        message.timestamp = new Date();
        System.out.println("SMS< " + file.getName() + " (" + data.length + " bytes)");
        synchronized (this) {
            this.queue.addElement(message);
            notifyAll();
        }
        if (this.listener != null) {
            this.listener.notifyIncomingMessage(this);
        }
    }

    static class Sms implements Message {
        String address;
        Date timestamp;

        public String getAddress() {
            return this.address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return this.timestamp;
        }
    }

    static final class Text extends Sms implements TextMessage {
        String text;

        public String getPayloadText() {
            return this.text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static final class Binary extends Sms implements BinaryMessage {
        byte[] data;

        public byte[] getPayloadData() {
            return this.data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}
