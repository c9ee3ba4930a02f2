// Stand-in for the HitVoice text-to-speech server that CAST.HitVoiceTimeScheduler calls.
// It speaks nothing: it reads the text in half-width katakana with kakasi and gives each mora a
// fixed length, so the timings it returns are computed from the text, not measured.
// Run: java stubs/HitVoiceServer.java PORT   (needs Debian's kakasi)

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;

public class HitVoiceServer
{
    static final int MORA_MS = 150;      // each mora, and the pause for any other character

    public static void main(String[] args) throws Exception
    {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        while (true)
        {
            // one connection after another: "cid_uid;B00textB01text…Bn" in, timings and END out
            try (Socket socket = server.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "Shift_JIS"));
                String line = in.readLine();
                Writer out = new OutputStreamWriter(socket.getOutputStream(), "Shift_JIS");
                out.write(timings(line.substring(line.indexOf(';') + 1)) + "\nEND\n");
                out.flush();
            }
            catch (Exception e)
            {
                System.err.println("HitVoiceServer: " + e);
            }
        }
    }

    /**
     * "0", then each bookmark and each mora with its end time in ms, then the total.
     */
    static String timings(String speech) throws Exception
    {
        StringBuffer out = new StringBuffer("0");
        int time = 0;
        int from = 0;
        for (int n = 0; ; n++)
        {
            // the bookmarks come in order, B00, B01 …, as HitVoiceTimeScheduler numbers them
            String name = (n < 10 ? "B0" : "B") + n;
            int at = speech.indexOf(name, from);
            String kana = kakasi(speech.substring(from, at < 0 ? speech.length() : at));
            for (int i = 0; i < kana.length(); )
            {
                int j = i + 1;
                if (isLetter(kana.charAt(i)))
                {
                    while (j < kana.length() && "\uff9e\uff9f\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e".indexOf(kana.charAt(j)) >= 0)
                        j++;
                    time += MORA_MS;
                    out.append(" " + kana.substring(i, j) + " " + time);
                }
                else
                {
                    time += MORA_MS;
                }
                i = j;
            }
            if (at < 0)
                break;
            out.append(" " + name + " " + time);
            from = at + name.length();
        }
        return out.append(" " + time).toString();
    }

    static boolean isLetter(char c)
    {
        return c >= '\uff66' && c <= '\uff9d';
    }

    static String kakasi(String text) throws Exception
    {
        if (text.isEmpty())
            return text;
        Process p = new ProcessBuilder("kakasi", "-i", "utf8", "-o", "utf8", "-Jk", "-Hk", "-Kk").start();
        Writer w = new OutputStreamWriter(p.getOutputStream(), "UTF-8");
        w.write(text + "\n");
        w.close();
        String kana = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")).readLine();
        p.waitFor();
        return kana == null ? "" : kana;
    }
}
