// Stand-in for the RealSpeak text-to-speech server that CAST.RealSpeakTimeScheduler calls.
// It speaks nothing: it reads the text in romaji with kakasi and gives each letter a phoneme
// code and a fixed viseme length, so the events it returns are computed from the text.
// Run: java stubs/RealSpeakServer.java PORT   (needs Debian's kakasi)

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;

public class RealSpeakServer
{
    static final int VISEME_MS = 80;
    static final String BOOKMARK = "<bookmark mark='Word'/>";

    public static void main(String[] args) throws Exception
    {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        while (true)
        {
            // one connection after another: "temp;" and the bookmarked text in, events and EndStream out
            try (Socket socket = server.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "Shift_JIS"));
                String line = in.readLine();
                Writer out = new OutputStreamWriter(socket.getOutputStream(), "Shift_JIS");
                out.write(events(line.substring(line.indexOf(';') + 1)) + "EndStream\n");
                out.flush();
            }
            catch (Exception e)
            {
                System.err.println("RealSpeakServer: " + e);
            }
        }
    }

    /**
     * A BookMark line for each bookmark and a Phoneme and a Viseme line for each romaji letter;
     * sp is the character offset in the text without its bookmarks.
     */
    static String events(String speech) throws Exception
    {
        StringBuffer out = new StringBuffer();
        String[] words = speech.split(BOOKMARK, -1);
        int offset = 0;
        for (int w = 0; w < words.length; w++)
        {
            if (w > 0)
                out.append("BookMark,sn=1,sp=" + offset + "\n");
            String romaji = romaji(words[w]);
            for (int i = 0; i < romaji.length(); i++)
            {
                out.append("Phoneme,sn=1,sp=" + offset + ",0,0,0,ph=" + phoneme(romaji.charAt(i)) + "\n");
                out.append("Viseme,0,0,du=" + VISEME_MS + "\n");
            }
            offset += words[w].length();
        }
        return out.toString();
    }

    /**
     * Codes from the groups that RealSpeakTimeScheduler.mapPhonToViseme knows.
     */
    static int phoneme(char c)
    {
        c = Character.toLowerCase(c);
        if (c == 'a') return 10;
        if (c == 'i') return 21;
        if (c == 'u') return 43;
        if (c == 'e') return 22;
        if (c == 'o') return 35;
        if ("bmp".indexOf(c) >= 0) return 17;
        if ("fv".indexOf(c) >= 0) return 24;
        if ("rw".indexOf(c) >= 0) return 38;
        if (c >= 'a' && c <= 'z') return 19;
        return 1;
    }

    static String romaji(String text) throws Exception
    {
        if (text.isEmpty())
            return text;
        Process p = new ProcessBuilder("kakasi", "-i", "utf8", "-o", "utf8", "-Ja", "-Ha", "-Ka").start();
        Writer w = new OutputStreamWriter(p.getOutputStream(), "UTF-8");
        w.write(text + "\n");
        w.close();
        String romaji = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")).readLine();
        p.waitFor();
        return romaji == null ? "" : romaji;
    }
}
