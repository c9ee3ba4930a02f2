/*
 * Tests AgentBehaviorSelectionModule by building tagged XML of the kind the tagging server sends
 * and checking which bunsetsu the module wraps in GESTURE elements. The bs, utterance and gestures
 * helpers compose the input, and gestures also cuts the body of utterance 1 out of the string that
 * process2 returns. The tests cover the rules for beats, pointing, quotations and contrast. They
 * also check that a failed call leaves no state behind for the next call, and that main reads the
 * first line of a Shift_JIS file.
 */
package CAST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AgentBehaviorSelectionModuleTest
{
    /**
     * The opening tag of a beat, with its attributes in the order the module writes them. Every
     * expected string below is built from it.
     */
    static final String BEAT = "<GESTURE hand=\"r\" type=\"beat\" shape=\"beat1\" state=\"a\">";

    /** A tagged bunsetsu of one word, as the tagging server writes it. */
    static String bs(int id, String dp, String fts, String text)
    {
        // FTS holds the features joined by "-+-", which is how the tests list several tags on one
        // bunsetsu.
        return "<BUNSETSU ID=\"" + id + "\" DP=\"" + dp + "\" FTS=\"" + fts + "\"><W POS=\"名詞\" LEM=\"" + text + "\">" + text + "</W></BUNSETSU>";
    }

    /** The same bunsetsu as createGesXML writes it. */
    static String out(String text)
    {
        // In the output only the words remain; the ID, DP and FTS attributes are dropped.
        return "<BUNSETSU><W POS=\"名詞\" LEM=\"" + text + "\">" + text + "</W></BUNSETSU>";
    }

    static String utterance(int uid, String... bunsetsu)
    {
        return "<UTTERANCE UID=\"" + uid + "\">" + String.join("", bunsetsu) + "</UTTERANCE>";
    }

    static String gestures(String... bunsetsu) throws Exception
    {
        String tagged = "<?xml version=\"1.0\" encoding=\"utf-8\"?><DATA>" + utterance(1, bunsetsu) + "</DATA>";
        String xml = AgentBehaviorSelectionModule.process2(XMLBase.createXMLS(tagged));
        // 19 is the length of <UTTERANCE UID="1">. The substring is therefore everything between
        // that opening tag and the first closing tag.
        return xml.substring(xml.indexOf("<UTTERANCE UID=\"1\">") + 19, xml.indexOf("</UTTERANCE>"));
    }

    @Test
    public void whWordsOfEveryUtteranceGetABeat() throws Exception
    {
        Document tagged = XMLBase.createXMLS("<DATA>"
                + utterance(1, bs(0, "1D", "文頭-+-体言-+-指示詞", "どこへ"), bs(1, "-1D", "文末-+-用言:動", "行きますか"))
                + utterance(2, bs(0, "1D", "文頭-+-体言-+-指示詞-+-ガ", "だれが"), bs(1, "-1D", "文末-+-用言:動", "来た"))
                + "</DATA>");
        // Both utterances are processed in one call. The GESTURE list therefore spans the whole
        // document, in document order.
        NodeList gestures = AgentBehaviorSelectionModule.process(tagged).getElementsByTagName("GESTURE");

        // In each utterance only the first bunsetsu, tagged 指示詞, gets a gesture; the verb bunsetsu
        // gets none.
        assertEquals(2, gestures.getLength());
        for (int i = 0; i < 2; i++)
        {
            Element gesture = (Element) gestures.item(i);
            assertEquals("r beat beat1 a", gesture.getAttribute("hand") + " " + gesture.getAttribute("type") + " "
                    + gesture.getAttribute("shape") + " " + gesture.getAttribute("state"));
        }
        // The gesture wraps the bunsetsu, so its text content is the word.
        assertEquals("どこへ", gestures.item(0).getTextContent());
        assertEquals("だれが", gestures.item(1).getTextContent());
    }

    @Test
    public void woCueNumberAndDemonstrativeRules() throws Exception
    {
        // ends in a noun bunsetsu that depends on nothing
        String result = gestures(bs(0, "1D", "ヲ", "本を"), bs(1, "2D", "", "まず"), bs(2, "3D", "指示詞-+-ハ", "これは"),
                bs(3, "4D", "", "あの"), bs(4, "-1D", "体言-+-数量", "3個"));

        // The ヲ bunsetsu gets a beat. まず and あの both have an empty FTS, yet only まず is expected to
        // get a beat. The 指示詞 bunsetsu gets a pointing gesture whose other attributes are "NA",
        // and the 数量 bunsetsu at the end gets a beat.
        assertEquals(BEAT + out("本を") + "</GESTURE>" + BEAT + out("まず") + "</GESTURE>"
                + "<GESTURE hand=\"NA\" type=\"pointing\" shape=\"NA\" state=\"NA\">" + out("これは") + "</GESTURE>"
                + out("あの") + BEAT + out("3個") + "</GESTURE>", result);
    }

    @Test
    public void quotationSpansBothBunsetsuAndMarksWhatFollows() throws Exception
    {
        // The ト bunsetsu and the following 補文ト bunsetsu share one beat, and the verb after the
        // quotation gets its own beat.
        assertEquals(BEAT + out("行くと") + out("言って") + "</GESTURE>" + BEAT + out("帰った") + "</GESTURE>",
                gestures(bs(0, "1D", "ト", "行くと"), bs(1, "2D", "補文ト", "言って"), bs(2, "-1D", "用言:動", "帰った")));
        // with a formal noun the following bunsetsu gets no gesture of its own
        assertEquals(BEAT + out("行くと") + out("言う") + "</GESTURE>" + out("ことだ"),
                gestures(bs(0, "1D", "ト", "行くと"), bs(1, "2D", "補文ト-+-形副名詞", "言う"), bs(2, "-1D", "用言:判", "ことだ")));
    }

    @Test
    public void aBunsetsuThatEndsOneQuotationAndStartsTheNextBlocksNoLaterGesture() throws Exception
    {
        // 言うと closes the first quotation inside that beat. 言って and 帰った still get separate beats
        // afterwards.
        assertEquals(BEAT + out("行くと") + out("言うと") + "</GESTURE>" + BEAT + out("言って") + "</GESTURE>"
                + BEAT + out("帰った") + "</GESTURE>",
                gestures(bs(0, "1D", "ト", "行くと"), bs(1, "2D", "補文ト-+-ト", "言うと"), bs(2, "3D", "補文ト", "言って"),
                        bs(3, "-1D", "用言:動", "帰った")));
    }

    @Test
    public void aCallThatFailedLeavesNothingForTheNext() throws Exception
    {
        try
        {
            // The first utterance is processed before the UID "two" fails to parse as a number and
            // throws NumberFormatException.
            AgentBehaviorSelectionModule.process(XMLBase.createXMLS("<DATA>" + utterance(1, bs(0, "-1D", "指示詞", "どこ"))
                    + "<UTTERANCE UID=\"two\"/></DATA>"));
            fail();
        }
        catch (NumberFormatException e)
        {
        }
        // A single noun bunsetsu gets no gesture. This shows that nothing from the failed call,
        // such as the どこ beat, carries over into this call.
        assertEquals(out("本"), gestures(bs(0, "-1D", "体言", "本")));
    }

    @Test
    public void parallelBunsetsuGetAContrast() throws Exception
    {
        // A 3P dependency (parallel) yields one contrast around りんご and みかん, whose attributes are
        // the literal string "null". バナナ and 買う get no gesture.
        assertEquals("<GESTURE hand=\"null\" type=\"contrast\" shape=\"null\" state=\"null\">" + out("りんご") + out("みかん")
                + "</GESTURE>" + out("バナナ") + out("買う"),
                gestures(bs(0, "1D", "体言", "りんご"), bs(1, "3P", "体言", "みかん"), bs(2, "3D", "体言", "バナナ"),
                        bs(3, "-1D", "用言:動", "買う")));
    }

    @Test
    public void mainReadsTheFirstLineOfAShiftJisFile() throws Exception
    {
        File file = File.createTempFile("tagged", ".txt");
        file.deleteOnExit();
        FileOutputStream stream = new FileOutputStream(file);
        // The declaration says utf-8 but the bytes are Shift_JIS. The expected beat on どこ shows
        // that main decodes the line as Shift_JIS, and the second line must not reach the parser.
        stream.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><DATA>" + utterance(1, bs(0, "-1D", "指示詞", "どこ"))
                + "</DATA>\nsecond line").getBytes("Shift_JIS"));
        stream.close();

        // stdout captures System.out as UTF-8, so the Japanese text in the printed result can be
        // compared directly.
        String printed = TestServer.stdout(() -> AgentBehaviorSelectionModule.main(new String[] {file.getPath()}));
        assertTrue(printed, printed.contains(BEAT + out("どこ") + "</GESTURE></UTTERANCE>"));
    }
}
