/*
 * Tests LanguageTaggingModule against a TestServer that reads EUC-JP and answers in UTF-8. The
 * constructor's host and port are used by the later static process call. The tests check that each
 * "/"-separated segment becomes one numbered UTTERANCE under DATA, and that main tags its built-in
 * sample.
 */
package CAST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LanguageTaggingModuleTest
{
    @Test
    public void eachSegmentBecomesAnUtteranceFromTheServersLinesUntilEnd() throws Exception
    {
        // the segment comes back as the text of a W, so the request's encoding shows in the result
        TestServer knp = new TestServer("EUC-JP", "UTF-8", request -> "<UTTERANCE>\n<W>" + request + "</W>\n</UTTERANCE>\nEND\n<after/>\n");
        new LanguageTaggingModule("127.0.0.1", knp.port());
        // "//" splits the text into two segments. Each segment is sent on its own connection, and
        // the UID numbers start at 1.
        Document doc = LanguageTaggingModule.process("今日は//天気");

        assertEquals("DATA", doc.getDocumentElement().getTagName());
        Element first = (Element) doc.getElementsByTagName("UTTERANCE").item(0);
        Element second = (Element) doc.getElementsByTagName("UTTERANCE").item(1);
        assertEquals(2, doc.getElementsByTagName("UTTERANCE").getLength());
        assertEquals("1", first.getAttribute("UID"));
        // 今日は comes back intact only if the request was written in EUC-JP and the reply read as
        // UTF-8.
        assertEquals("今日は", first.getTextContent());
        assertEquals("2", second.getAttribute("UID"));
        assertEquals("天気", second.getTextContent());
    }

    @Test
    public void mainTagsItsSampleOnTheServerNamedByItsArguments() throws Exception
    {
        TestServer knp = new TestServer("EUC-JP", "UTF-8", request -> "<UTTERANCE><BUNSETSU/></UTTERANCE>\nEND\n");
        // main takes the host and then the port, and prints the document after "outputFromKNP: ".
        String out = TestServer.stdout(() -> LanguageTaggingModule.main(new String[] {"127.0.0.1", "" + knp.port()}));

        assertTrue(out, out.startsWith("outputFromKNP: <?xml version=\"1.0\" encoding=\"utf-8\"?><DATA><UTTERANCE UID=\"1\"><BUNSETSU/>"));
        // the sample's ten '/'-separated segments, one connection each
        assertEquals(10, knp.requests.size());
        assertTrue(out, out.contains("<UTTERANCE UID=\"10\"><BUNSETSU/></UTTERANCE></DATA>"));
    }
}
