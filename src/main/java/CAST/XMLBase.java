/*
 * Parses XML into DOM Documents from a file path, a UTF-8 string or a Shift_JIS string, and turns
 * off external general and parameter entities on each parser factory before building. It also
 * turns a Document back into a markup string and prints an element tree with indentation. The
 * string constructor chooses file or string parsing by the name's suffix, and the Document
 * constructor keeps the given tree as it is. main parses a sample utterance and prints the FTS
 * feature of each bunsetsu and the POS and LEM attributes of each word.
 */
package CAST;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XMLBase
{
    /**
     * Set by one of the two constructors; no method of this class reads it afterward.
     */
    Document doc;

    public XMLBase(String xml) throws Exception
    {
        // Only the suffix decides: "cmd.xml" is opened as a file through createXMLF, and any other
        // string is parsed as markup by createXMLS.
        if (xml.endsWith(".xml"))
        {
            doc = createXMLF(xml);
        }
        else
        {
            doc = createXMLS(xml);
        }
    }

    public XMLBase(Document doc)
    {
        this.doc = doc;
    }

    public static Document createXMLS(String xml) throws Exception
    {
        // The parser reads bytes, so the string is first encoded as UTF-8.
        ByteArrayInputStream inputString = new ByteArrayInputStream(xml.getBytes("UTF8"));
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = dbfactory.newDocumentBuilder();
        Document doc = builder.parse(inputString);

        return doc;
    }

    public static Document createXMLSsjis(String xml) throws Exception
    {
        // Same steps as createXMLS, except the string is encoded as Shift_JIS bytes.
        ByteArrayInputStream inputString = new ByteArrayInputStream(xml.getBytes("shift_jis"));
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = dbfactory.newDocumentBuilder();
        Document doc = builder.parse(inputString);

        return doc;
    }

    public static Document createXMLF(String xmlFileName) throws Exception
    {
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = dbfactory.newDocumentBuilder();
        // A relative name is resolved against the working directory, as java.io.File does.
        Document doc = builder.parse(new File(xmlFileName));

        return doc;
    }

    public static String toString(Document xml)
    {
        try
        {
            TransformerFactory transFactory = TransformerFactory.newInstance();
            // With no stylesheet, the transformer copies the tree unchanged into the writer.
            // makeEventVec splits this text on '<' and '>'.
            Transformer transformer = transFactory.newTransformer();
            DOMSource source = new DOMSource(xml);
            StringWriter writer = new StringWriter();
            StreamResult output = new StreamResult(writer);
            transformer.transform(source, output);
            return writer.toString();
        }
        catch (Exception e)
        {
            // On any failure the exception's text is returned in place of markup, and no exception
            // reaches the caller.
            return e.toString();
        }
    }

    public static void pprint(Document dc)
    {
        pprint(dc.getDocumentElement(), 0, System.out);
    }

    public static void pprint(Node n, PrintStream out)
    {
        pprint(n, 0, out);
    }

    /**
     * Each element starts on a new line, indented by its depth, followed by its attributes in
     * double quotes and then its children. No closing tags are printed. Node types other than
     * Element and Text, such as comments, print nothing.
     */
    private static void pprint(Node n, int indent, PrintStream out)
    {
        if (n instanceof Element)
        {
            out.print("\n");
            for (int i = 0; i < indent; i++)
            {
                out.print(" ");
            }
            out.print("<" + n.getNodeName());
            // print the attributes
            NamedNodeMap attributes = ((Element) n).getAttributes();

            for (int i = 0; i < attributes.getLength(); i++)
            {
                Attr attribute = (Attr) attributes.item(i);
                out.print(" " + attribute.getName() + "=" + "\"" + attribute.getValue() + "\"");
            }
            out.print(">");
            NodeList children = n.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                // Indentation grows by three spaces per level: the root is at 0, its children at 3
                // and their children at 6.
                pprint(children.item(i), indent + 3, out);
            }
        }

        else if (n instanceof Text)
        {
            // Text that is only whitespace, such as line breaks between tags, is skipped. Other
            // text has its newlines turned into spaces and is trimmed.
            if (((Text) n).getData().trim().length() > 0)
            {
                out.print("\n");
                for (int i = 0; i < indent; i++)
                {
                    out.print(" ");
                }
                out.print(((Text) n).getData().replace('\n', ' ').trim());
            }
        }
    }

    public static void main(String args[])
    {
        // The single space after the declaration sits outside the root element, where the parser
        // allows whitespace.
        String sample = new String(
                "<?xml version='1.0' encoding='utf-8'?> <UTTERANCE><BUNSETSU FTS=\"a,b\"><W POS=\"c\" LEM=\"d\">e</W></BUNSETSU></UTTERANCE>");

        System.out.println(sample);
        try
        {
            // Get the xml doc and its root element
            Document myDoc = createXMLS(sample);
            Element root = myDoc.getDocumentElement();
            System.out.println("root tag: " + root.getTagName());

            // Get a list of the BUNSETSUs in this utterance
            NodeList bunsetsuList = root.getElementsByTagName("BUNSETSU");

            for (int i = 0; i < bunsetsuList.getLength(); i++)
            {
                // Get the bunsetsu element
                Element bunsetsuElement = (Element) bunsetsuList.item(i);
                String bFeatures = bunsetsuElement.getAttribute("FTS");
                System.out.println("Bunsetsu FTS: " + bFeatures);
                // Get the words in the bunsetsu
                NodeList wordList = bunsetsuElement.getElementsByTagName("W");
                for (int j = 0; j < wordList.getLength(); j++)
                {
                    Element wordElement = (Element) wordList.item(j);
                    String wPOS = wordElement.getAttribute("POS");
                    String wLEM = wordElement.getAttribute("LEM");
                    // Takes the word from the W element's first child, which is the text "e" in
                    // the sample. A W with no child would fail here.
                    String word = wordElement.getFirstChild().getNodeValue();
                    System.out.println("Word: " + word + " POS: " + wPOS + " LEM: " + wLEM);
                }
                // end inner for loop
            }
            // end for loop
        }
        catch (Exception e)
        {
            // Any exception from parsing or from the loops prints only this message.
            System.out.println("error in XML parse");
        }
    }
}
