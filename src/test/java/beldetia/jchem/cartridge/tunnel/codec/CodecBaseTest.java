/*
 * Writes an int, a long, a ragged string table and another int through one codec. A second codec
 * then reads them back in the same order from the resulting bytes.
 */
package beldetia.jchem.cartridge.tunnel.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** The fixed-width text encoding of values: what is written reads back the same. */
class CodecBaseTest {

    /**
     * marshall and unmarshall are left empty because only the inherited read and write primitives
     * are tested.
     */
    private static CodecBase codec() {
        return new CodecBase() {
            public void marshall(ValueObject value) {
            }

            public void unmarshall(ValueObject value) {
            }
        };
    }

    @Test
    void valuesOfTheFullFieldWidthAndStringTablesReadBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodecBase writer = codec();
        writer.setOutputStream(out);
        // 1000000000 has ten digits and Long.MIN_VALUE carries its minus sign, so both fill the
        // widest fields.
        writer.write(1000000000);
        writer.write(Long.MIN_VALUE);
        String[][] table = {{"a", "bc"}, {"d"}};
        writer.write(table);
        writer.write(7);

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        CodecBase reader = codec();
        // The reader is given a function that reads n bytes, taken from the stream's readNBytes.
        reader.setReader(in::readNBytes);
        assertEquals(1000000000, reader.readInt());
        assertEquals(Long.MIN_VALUE, reader.readLong());
        // Rows of different lengths must keep their lengths. The int read after the table shows
        // that the table used up exactly its own bytes.
        assertArrayEquals(table, reader.read2dStringArray());
        assertEquals(7, reader.readInt());
    }
}
