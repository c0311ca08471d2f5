/*
 * Tests ChduTool in two ways. Some tests start it as a separate JVM, as a user would, and check
 * its exit status and printed text. Others call createBinFile and extractChduFiles directly on
 * drive images and block files built byte by byte. The output field is shared: run sets it and the
 * assertions that follow read it. The TemporaryFolder rule gives each test an empty working and
 * output folder.
 */
package sk.meldelor.ekasa.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChduToolTest {

    /**
     * The start of the usage line; the tests only check that the output contains it.
     */
    private static final String USAGE = "Usage  : chdutool -drive <Swissbit drive>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the merged stdout and stderr of the latest run call, overwritten on each call.
     */
    private String output;

    /**
     * Starts the tool in its own JVM, in the working directory dir, as a user does. Returns the
     * exit status; what it printed is left in output.
     */
    private int run(File dir, String... args) throws Exception {

        // Uses the same java binary as the test JVM, with the location ChduTool's class was loaded
        // from as the classpath.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                new File(ChduTool.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                ChduTool.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets the assertions find any message in one string, whichever
        // stream it went to.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe while the
        // test waits for it.
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();

    }

    private static byte[] bytes(File dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    private static String read(File dir, String name) throws Exception {
        return new String(bytes(dir, name));
    }

    @Test
    public void usageWithoutDrive() throws Exception {

        // Both no arguments and a bare -drive with no value must fail with status 1 and print the
        // usage line.
        assertEquals(1, run(tmp.getRoot()));
        assertTrue(output, output.contains(USAGE));

        assertEquals(1, run(tmp.getRoot(), "-drive"));
        assertTrue(output, output.contains(USAGE));

    }

    @Test
    public void extractsStandInCard() throws Exception {

        // The path is relative to the test JVM's working directory and names a folder holding
        // WORMSTOR.DAT.
        File card = new File("stubs/swissbit").getAbsoluteFile();
        assertEquals(0, run(tmp.getRoot(), "-drive", card.getPath()));
        assertTrue(output, output.contains("Position=5 Invalid wormDataLength=0.\n"));
        assertTrue(output, output.endsWith("7 files found.\n"));

        // Assumes the run left exactly one entry, its CHDU_ output folder, in the empty temporary
        // root.
        File outDir = tmp.getRoot().listFiles()[0];
        assertTrue(outDir.getName().startsWith("CHDU_"));
        // With only WORMSTOR.DAT on this drive, the image must equal that file byte for byte.
        assertArrayEquals(bytes(card, "WORMSTOR.DAT"), bytes(outDir, "swissbit.bin"));

        String sent = read(outDir, ChduTool.DIR_SENT + "/20190515105243_123.xml");
        assertTrue(sent, sent.startsWith("<?xml") && sent.contains("ReceiptNumber=\"123\""));
        // The request and its response go into one file, separated by two empty lines.
        assertTrue(sent, sent.contains("</ekasa:RegisterReceiptRequest>\n\n\n<?xml") && sent.endsWith("</ekasa:RegisterReceiptResponse>\n"));
        assertFalse(new File(outDir, ChduTool.DIR_NOT_SENT + "/20190515105243_123.xml").exists());

        // A reply to a receipt that was not sent leaves it in the not-sent folder.
        String notSent = read(outDir, ChduTool.DIR_NOT_SENT + "/20190515110310_124.xml");
        assertTrue(notSent, notSent.contains("ReceiptNumber=\"124\"") && notSent.contains("Message=\"Offline\""));

        assertTrue(read(outDir, ChduTool.FILE_GPS_XML).contains("<ekasa:LocationData "));
        assertTrue(read(outDir, ChduTool.DIR_PRINTED + "/7.printed.bin").startsWith("PREDAJ"));
        assertEquals(read(outDir, ChduTool.DIR_PRINTED + "/7.printed.bin"), read(outDir, ChduTool.FILE_OTHERS));
        assertEquals(32, new File(outDir, ChduTool.DIR_OTHERS + "/8.unspecified.bin").length());

    }

    @Test
    public void imageGoesOnInNextStorageFile() throws Exception {

        // WORMSTOR.DAT holds blocks 0..131071, so block 131072 is the first one of WORMSTO1.DAT.
        File drive = tmp.newFolder("drive");
        byte[] info = new byte[512];
        // ByteBuffer writes big-endian, so offset 24 holds the block count 131073 that
        // createBinFile is expected to return.
        ByteBuffer.wrap(info).putInt(24, 131073);
        Files.write(new File(drive, "WORMINFO.DAT").toPath(), info);
        try (RandomAccessFile storage = new RandomAccessFile(new File(drive, "WORMSTOR.DAT"), "rw")) {
            // 131072 × 512 bytes fills the first storage file with zero blocks.
            storage.setLength(131072L * 512);
        }
        byte[] block = new byte[512];
        Arrays.fill(block, (byte) 0x5A);
        Files.write(new File(drive, "WORMSTO1.DAT").toPath(), block);

        File binFile = tmp.newFile("swissbit.bin");
        assertEquals(131073, new ChduTool().createBinFile(drive.getPath(), binFile));
        byte[] image = bytes(tmp.getRoot(), "swissbit.bin");
        assertEquals(131073 * 512, image.length);
        // The last 512 bytes of the image must be the 0x5A block, so block 131072 came from the
        // start of WORMSTO1.DAT.
        assertArrayEquals(block, Arrays.copyOfRange(image, 131072 * 512, image.length));

    }

    @Test
    public void extractsRecordOfLargestLengthAndSkipsTooShort() throws Exception {

        // 0xFFFF is the largest length taken, and its record fills 129 blocks. A length of 15 is
        // too short for the header, so that block is skipped.
        byte[] chduData = new byte[0xFFFF - 16];
        Arrays.fill(chduData, (byte) 'A');
        // Data starts at offset 20 and is length − 16 bytes long: 20 + 65519 = 65539 bytes, past
        // 128 × 512 = 65536, so the record ends in block 128.
        ByteBuffer image = ByteBuffer.allocate(131 * 512).putInt(0xFFFF).put(12, ChduTool.FILETYPE_PRN).put(20, chduData);
        image.putInt(129 * 512, 15).put(129 * 512 + 12, ChduTool.FILETYPE_PRN);
        // A length of 17 leaves exactly one data byte, 'B'.
        image.putInt(130 * 512, 17).put(130 * 512 + 12, ChduTool.FILETYPE_PRN).put(130 * 512 + 20, (byte) 'B');
        File binFile = tmp.newFile("swissbit.bin");
        Files.write(binFile.toPath(), image.array());
        // The printed folder is made before extraction writes into it.
        new File(tmp.getRoot(), ChduTool.DIR_PRINTED).mkdir();

        // Output files are named by the record's starting block, 0 and 130 here.
        assertEquals(2, new ChduTool().extractChduFiles(binFile, tmp.getRoot().getPath()));
        assertArrayEquals(chduData, bytes(tmp.getRoot(), ChduTool.DIR_PRINTED + "/0.printed.bin"));
        assertEquals("B", read(tmp.getRoot(), ChduTool.DIR_PRINTED + "/130.printed.bin"));

    }

    @Test
    public void reportsDriveWithoutWormInfo() throws Exception {

        File drive = tmp.newFolder("drive");
        // The exit status is not checked; only the message naming the drive is.
        run(tmp.getRoot(), "-drive", drive.getPath());
        assertTrue(output, output.contains("Swissbit file WORMINFO.DAT not found on drive '" + drive.getPath() + "'."));

    }

}
