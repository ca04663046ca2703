package cc.fenlabex.printbai.labelio;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The label file's node tree: a property list (dd-plist) seen through the node names LabelFileIO
 * uses. Files are written as XML property lists; parse reads any property-list form.
 */
public final class TemplateData {

    private TemplateData() {
    }

    /**
     * Any node. toString gives a value's text: "true", "12", "1.5", or the string itself.
     */
    public static class ValueNode {
        final NSObject object;

        ValueNode(NSObject object) {
            this.object = object;
        }

        static ValueNode of(NSObject object) {
            if (object == null) return null;
            if (object instanceof NSDictionary) return new DictNode((NSDictionary) object);
            if (object instanceof NSArray) return new ArrayNode((NSArray) object);
            return new ValueNode(object);
        }

        @Override
        public String toString() {
            return object.toString();
        }
    }

    public static class DictNode extends ValueNode {

        public DictNode() {
            this(new NSDictionary());
        }

        DictNode(NSDictionary dictionary) {
            super(dictionary);
        }

        /** Null when the key is missing. */
        public ValueNode get(String key) {
            return of(((NSDictionary) object).objectForKey(key));
        }

        public ValueNode getNode(String key) {
            return get(key);
        }

        public void put(String key, ValueNode node) {
            ((NSDictionary) object).put(key, node.object);
        }

        /** A String, Integer, Float or Boolean; a null value leaves the key out. */
        public void putValue(String key, Object value) {
            ((NSDictionary) object).put(key, value);
        }
    }

    public static class ArrayNode extends ValueNode {

        public ArrayNode(int size) {
            this(new NSArray(size));
        }

        ArrayNode(NSArray array) {
            super(array);
        }

        public int count() {
            return ((NSArray) object).count();
        }

        public ValueNode objectAt(int index) {
            return of(((NSArray) object).objectAtIndex(index));
        }

        public void set(int index, DictNode node) {
            ((NSArray) object).setValue(index, node.object);
        }
    }

    /** Text given as bytes in a charset; toString gives the decoded text. */
    public static class ByteText extends ValueNode {

        public ByteText(byte[] bytes, String charset) throws UnsupportedEncodingException {
            super(new NSString(bytes, charset));
        }
    }

    public static class ParseError extends Exception {

        ParseError(Throwable cause) {
            super(cause);
        }
    }

    public static final class DictParser {

        private DictParser() {
        }

        public static ValueNode parse(InputStream in) throws ParseError, IOException, ParseException, ParserConfigurationException, SAXException {
            try {
                return ValueNode.of(PropertyListParser.parse(in));
            } catch (PropertyListFormatException e) {
                throw new ParseError(e);
            }
        }

        public static void save(DictNode root, File file) throws IOException {
            PropertyListParser.saveAsXML(root.object, file);
        }
    }
}
