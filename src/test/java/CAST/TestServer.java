package CAST;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.Function;

/**
 * A server on 127.0.0.1 and an ephemeral port that answers every connection: it reads one request
 * line in one encoding, records it, and writes back what reply makes of it in the other.
 */
class TestServer extends Thread
{
    final ServerSocket server;
    final String requestEncoding;
    final String replyEncoding;
    final Function<String, String> reply;
    final Vector requests = new Vector();
    /** Whether a connection is reset, not closed, after the reply. */
    boolean reset;

    TestServer(String requestEncoding, String replyEncoding, Function<String, String> reply) throws Exception
    {
        this.server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        this.requestEncoding = requestEncoding;
        this.replyEncoding = replyEncoding;
        this.reply = reply;
        setDaemon(true);
        start();
    }

    int port()
    {
        return server.getLocalPort();
    }

    public void run()
    {
        try
        {
            while (true)
            {
                try (Socket socket = server.accept())
                {
                    String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), requestEncoding)).readLine();
                    requests.addElement(request);
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), replyEncoding);
                    out.write(reply.apply(request));
                    out.flush();
                    socket.setSoLinger(reset, 0);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    interface Job
    {
        void run() throws Exception;
    }

    /** What the job prints to System.out. */
    static String stdout(Job job) throws Exception
    {
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try
        {
            job.run();
        }
        finally
        {
            System.setOut(saved);
        }
        return bytes.toString("UTF-8");
    }
}
