/*
 * Answers each incoming datagram on a daemon thread with a server packet stamped from
 * System.currentTimeMillis.
 */
package backend;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Minimal NTP v3 server of the stand-in backend: answers every request with this machine's clock.
 */
final class Ntp {

    /** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01. */
    private static final long EPOCH_OFFSET = 2208988800L;

    private final DatagramSocket socket;
    private final Thread thread;

    Ntp(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "backend-ntp");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] request = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                long receive = System.currentTimeMillis();
                ByteBuffer reply = ByteBuffer.allocate(48);
                reply.put((byte) 0x1C);        // LI 0, version 3, mode 4 (server)
                // Fixed here, unlike a real NTP server, which reports its stratum, source, delay
                // and dispersion from its own time sync.
                reply.put((byte) 1);           // stratum 1
                reply.put(request[2]);         // poll interval as asked
                reply.put((byte) -20);         // precision about 1 microsecond
                reply.putInt(0);               // root delay
                reply.putInt(0);               // root dispersion
                reply.put("LOCL".getBytes());  // reference id
                putTime(reply, receive);       // reference timestamp
                reply.put(request, 40, 8);     // originate = the client's transmit timestamp
                putTime(reply, receive);       // receive timestamp
                putTime(reply, System.currentTimeMillis()); // transmit timestamp
                socket.send(new DatagramPacket(reply.array(), 48, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("[backend] ntp: " + e);
                }
            }
        }
    }

    private static void putTime(ByteBuffer buffer, long millis) {
        buffer.putInt((int) (millis / 1000 + EPOCH_OFFSET));
        buffer.putInt((int) ((millis % 1000) * 0x100000000L / 1000));
    }

    /** Returns once the port is free again: the socket is released when its receiving thread has left. */
    void stop() {
        socket.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
