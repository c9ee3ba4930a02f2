// Stand-in for the Japanese dependency-tagging server that CAST.LanguageTaggingModule calls.
// Not the real parser: MeCab with the JUMAN dictionary does the morphological analysis, and
// bunsetsu, dependencies and features are derived from its output by the simple rules below.
// Run: java stubs/KnpServer.java PORT   (needs Debian's mecab and mecab-jumandic-utf8)

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class KnpServer
{
    static final String DIC = "/var/lib/mecab/dic/juman-utf8";
    static final List FUNCTION_POS = Arrays.asList("助詞", "助動詞", "判定詞", "特殊", "接尾辞");

    public static void main(String[] args) throws Exception
    {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        while (true)
        {
            // one connection after another: a request line in EUC-JP, a reply in UTF-8
            try (Socket socket = server.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "EUC-JP"));
                String line = in.readLine();
                Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                out.write(tag(line == null ? "" : line) + "\nEND\n");
                out.flush();
            }
            catch (Exception e)
            {
                System.err.println("KnpServer: " + e);
            }
        }
    }

    /**
     * Each morpheme is {surface, POS, sub-POS, conjugation type, conjugation form, base form,
     * reading, notes}.
     */
    static Vector mecab(String text) throws Exception
    {
        Process p = new ProcessBuilder("mecab", "-d", DIC).start();
        Writer w = new OutputStreamWriter(p.getOutputStream(), "UTF-8");
        w.write(text + "\n");
        w.close();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        Vector morphemes = new Vector();
        String line;
        while ((line = r.readLine()) != null && !line.equals("EOS"))
        {
            int tab = line.indexOf('\t');
            String[] f = Arrays.copyOf(line.substring(tab + 1).split(",", 7), 7);
            String[] m = new String[8];
            m[0] = line.substring(0, tab);
            System.arraycopy(f, 0, m, 1, 7);
            morphemes.addElement(m);
        }
        p.waitFor();
        return morphemes;
    }

    static String tag(String text) throws Exception
    {
        // bunsetsu: a new one at each content morpheme, unless a prefix comes just before it
        Vector morphemes = mecab(text);
        Vector bunsetsu = new Vector();
        String[] before = null;
        for (int i = 0; i < morphemes.size(); i++)
        {
            String[] m = (String[]) morphemes.elementAt(i);
            boolean opens = !FUNCTION_POS.contains(m[1]) && !(before != null && before[1].equals("接頭辞"));
            if (bunsetsu.isEmpty() || opens)
                bunsetsu.addElement(new Vector());
            ((Vector) bunsetsu.lastElement()).addElement(m);
            before = m;
        }

        StringBuffer out = new StringBuffer("<UTTERANCE>");
        for (int id = 0; id < bunsetsu.size(); id++)
        {
            Vector b = (Vector) bunsetsu.elementAt(id);
            // Each bunsetsu depends on the next one, and the last one on none, so this stub never
            // produces a P (parallel) dependency. KNP, by contrast, chooses dependency targets by
            // analysis and marks parallel ones with P.
            String dp = (id == bunsetsu.size() - 1) ? "-1D" : (id + 1) + "D";
            out.append("<BUNSETSU ID=\"" + id + "\" DP=\"" + dp + "\" FTS=\""
                    + escape(features(b, id == 0, id == bunsetsu.size() - 1)) + "\">");
            for (int i = 0; i < b.size(); i++)
            {
                String[] m = (String[]) b.elementAt(i);
                String lemma = (m[5] == null || m[5].equals("*")) ? m[0] : m[5];
                out.append("<W POS=\"" + escape(m[1]) + "\" LEM=\"" + escape(lemma) + "\">" + escape(m[0]) + "</W>");
            }
            out.append("</BUNSETSU>");
        }
        return out.append("</UTTERANCE>").toString();
    }

    /**
     * Only the tags that CAST.AgentBehaviorSelectionModule tests, joined by "-+-".
     */
    static String features(Vector b, boolean first, boolean last)
    {
        Vector tags = new Vector();
        String[] head = null;
        String[] particle = null;
        for (int i = 0; i < b.size(); i++)
        {
            String[] m = (String[]) b.elementAt(i);
            if (!FUNCTION_POS.contains(m[1]) && !m[1].equals("接頭辞"))
                head = m;
            if (m[1].equals("助詞"))
                particle = m;
        }
        boolean taigen = head != null
                && (head[1].equals("名詞") || (head[1].equals("指示詞") && head[2].equals("名詞形態指示詞")));
        if (first)
            tags.addElement("文頭");
        if (last)
            tags.addElement("文末");
        if (taigen)
            tags.addElement("体言");
        for (int i = 0; i < b.size(); i++)
        {
            String[] m = (String[]) b.elementAt(i);
            String yougen = m[1].equals("動詞") ? "用言:動" : m[1].equals("形容詞") ? "用言:形" : m[1].equals("判定詞") ? "用言:判" : null;
            if (yougen != null && !tags.contains(yougen))
                tags.addElement(yougen);
            if (m[2] != null && m[2].equals("数詞") && !tags.contains("数量"))
                tags.addElement("数量");
            if (m[7] != null && m[7].contains("カテゴリ:時間") && !tags.contains("時間"))
                tags.addElement("時間");
            if (m[1].equals("指示詞") && m[2] != null)
            {
                String demonstrative = m[2].equals("名詞形態指示詞") ? "指示詞" : m[2];
                if (!tags.contains(demonstrative))
                    tags.addElement(demonstrative);
            }
        }
        if (particle != null)
        {
            String p = particle[0];
            String kaku = p.equals("は") ? "ハ" : p.equals("が") ? "ガ" : p.equals("を") ? "ヲ"
                    : p.equals("に") ? "ニ" : p.equals("と") ? "ト" : p.equals("の") ? "係:ノ格" : null;
            if (kaku != null)
                tags.addElement(kaku);
            if (taigen && p.equals("は"))
                tags.addElement("提題");
        }
        return String.join("-+-", tags);
    }

    static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
