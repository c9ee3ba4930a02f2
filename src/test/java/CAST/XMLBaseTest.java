/*
 * Tests XMLBase: it parses strings in UTF-8 and Shift_JIS, builds from a file path or from a
 * string, and serializes and pretty-prints a document. The last test runs the demo main.
 */
package CAST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.w3c.dom.Document;

public class XMLBaseTest
{
    @Test
    public void parsesTextInUtf8AndShiftJis() throws Exception
    {
        Document utf8 = XMLBase.createXMLS("<?xml version='1.0' encoding='utf-8'?><W LEM=\"今日\">今日</W>");
        assertEquals("今日", utf8.getDocumentElement().getAttribute("LEM"));
        // createXMLSsjis is the variant for text whose declaration names Shift_JIS.
        Document sjis = XMLBase.createXMLSsjis("<?xml version='1.0' encoding='Shift_JIS'?><W>天気です</W>");
        assertEquals("天気です", sjis.getDocumentElement().getTextContent());
    }

    @Test
    public void readsAFileWhoseNameEndsInXml() throws Exception
    {
        File file = File.createTempFile("cast", ".xml");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write("<?xml version='1.0' encoding='utf-8'?><DATA><W>雨</W></DATA>".getBytes("UTF-8"));
        out.close();
        // A path ending in .xml is read as a file. Otherwise the string itself is parsed, as
        // "<DATA/>" shows on the next line.
        assertEquals("雨", new XMLBase(file.getPath()).doc.getDocumentElement().getTextContent());
        assertEquals("DATA", new XMLBase("<DATA/>").doc.getDocumentElement().getTagName());
    }

    @Test
    public void writesAndPrettyPrints() throws Exception
    {
        Document doc = XMLBase.createXMLS("<A x=\"1\"><B>t</B>  </A>");
        // endsWith allows for an XML declaration before the element. The whitespace-only text "  "
        // survives serialization.
        assertTrue(XMLBase.toString(doc).endsWith("<A x=\"1\"><B>t</B>  </A>"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XMLBase.pprint(doc.getDocumentElement(), new PrintStream(bytes, true, "UTF-8"));
        // Each element and text starts on a new line, indented three spaces per level. No closing
        // tags are printed, and the whitespace-only text prints nothing.
        assertEquals("\n<A x=\"1\">\n   <B>\n      t", bytes.toString("UTF-8"));
    }

    @Test
    public void demoPrintsTheWords() throws Exception
    {
        String out = TestServer.stdout(() -> XMLBase.main(new String[0]));
        assertTrue(out, out.contains("Bunsetsu FTS: a,b") && out.contains("Word: e POS: c LEM: d"));
    }
}
