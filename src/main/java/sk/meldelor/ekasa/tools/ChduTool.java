/*
 * Copies a drive's block storage files into one image file, then scans the image for
 * length-prefixed records and writes each record's payload out as a file sorted into folders. main
 * takes the drive from the arguments. chduTool makes a timestamped output folder. createBinFile
 * joins 512-byte blocks into swissbit.bin, and extractChduFiles walks that image record by record,
 * handing each payload to processData. processData keeps the last sent or not-sent name across
 * calls, so records must be handled in image order for a received record to join the one before
 * it.
 */
package sk.meldelor.ekasa.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class ChduTool {

    /**
     * Subfolders of the output folder. Sent and not-sent XML are all written into DIR_NOT_SENT
     * first, and only a received record moves a file into DIR_SENT.
     */
    public static final String DIR_SENT         = "Odoslané";
    public static final String DIR_NOT_SENT     = "Neodoslané";
    public static final String DIR_PRINTED      = "Tlač";
    public static final String DIR_OTHERS       = "Ostatné";
    
    public static final String FILE_GPS_XML     = "GPS.xml";
    /**
     * Every print record is also appended to this single file at the top of the output folder,
     * while DIR_OTHERS holds records whose type has no routing of its own.
     */
    public static final String FILE_OTHERS      = DIR_OTHERS + ".bin";
    
    /**
     * Type codes are compared with byte 12 of a record's first block.
     */
    public static final byte FILETYPE_XML_SENT              = 0x01;
    public static final byte FILETYPE_XML_NOT_SENT          = 0x02;
    public static final byte FILETYPE_XML_RECEIVED          = 0x03;
    public static final byte FILETYPE_XML_AUTH              = 0x04;
    public static final byte FILETYPE_XML_IDENTITY          = 0x05;
    public static final byte FILETYPE_PRN                   = 0x40;

    public static void main(String[] args) {
        
        String wormDrive = null;
        // The drive is taken only when "-drive" is the first argument. Any other layout prints the
        // usage text and exits with status 1.
        if (args.length >= 2) {
            if (args[0].equals("-drive")) {
                wormDrive = args[1];
            }
        }
        if (wormDrive == null) {
            
            System.out.println("*** CHDU tool for Swissbit (version 1.02) ***");
            System.out.println();
            System.out.println("Create Swissbit image and process stored files.");
            System.out.println("Usage  : chdutool -drive <Swissbit drive>");
            System.out.println("Example: chdutool -drive D:");
            System.out.println();
            
            System.exit(1);
            
        }
        
        ChduTool chduTool = new ChduTool();
        chduTool.chduTool(wormDrive);
        
    }
    
    /**
     * Runs the whole tool against drive D:, so it needs that drive mounted, and it creates an
     * output folder in the working directory.
     */
    @Test
    public void test() {
    
        ChduTool chduTool = new ChduTool();
        chduTool.chduTool("D:");
        
    }
    
    /**
     * Any exception prints its stack trace and ends the process with status 1. The count printed
     * first is replaced by createBinFile's count, which rereads the same WORMINFO.DAT.
     */
    public void chduTool(String wormDrive) {
        
        try {

            String binName = "swissbit.bin";

            int blocks = getBlocksCount(wormDrive);
            System.out.println("Blocks: " + blocks);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            // The timestamp only goes down to seconds, so two runs within one second share a
            // folder, and writeToFile then appends to the files already there.
            String outDir = "CHDU_" + simpleDateFormat.format(System.currentTimeMillis());

            // Folders are made relative to the working directory, and mkdir results are not
            // checked.
            new File(outDir).mkdir();
            new File(outDir, DIR_SENT).mkdir();
            new File(outDir, DIR_NOT_SENT).mkdir();
            new File(outDir, DIR_PRINTED).mkdir();
            new File(outDir, DIR_OTHERS).mkdir();
            
            File binFile = new File(outDir, binName);

            blocks = createBinFile(wormDrive, binFile);
            System.out.println("BIN file: " + binFile + " " + (blocks * 512) + " bytes.");

            int n = extractChduFiles(binFile, outDir);
            System.out.println("" + n + " files found.");

        } catch (Exception e) {

            e.printStackTrace();
            System.exit(1);

        }
        
    }
    
    /**
     * Takes the first 512 bytes of WORMINFO.DAT and reads bytes 24 to 27 as a big-endian count;
     * for example, bytes 00 02 00 00 give 131072.
     */
    public int getBlocksCount(String wormDrive) throws Exception {
        
        File file = new File(wormDrive, "WORMINFO.DAT");
        if (!file.exists()) {
            throw new Exception("Swissbit file WORMINFO.DAT not found on drive '" + wormDrive + "'.");
        }
        
        InputStream inputStream = new FileInputStream(file);
        byte[] buffer = new byte[512];
        
        inputStream.read(buffer, 0, 512);
        int blocks = ((buffer[24] & 0xff) << 24) | ((buffer[25] & 0xff) << 16) | ((buffer[26] & 0xff) << 8) |(buffer[27] & 0xff);

        inputStream.close();
        return blocks;
    
    }
    
    /**
     * Copies exactly the given number of blocks in order, so image block k is block k % 131072 of
     * file k / 131072. For example, block 200000 is block 68928 of WORMSTO1.DAT.
     */
    public int createBinFile(String wormDrive, File binFile) throws Exception {
    
        int blocks = getBlocksCount(wormDrive);
        
        // The position in this table is the file index that block / 131072 selects.
        String[] WORMFNAME = {
                "WORMSTOR.DAT",
                "WORMSTO1.DAT",
                "WORMSTO2.DAT",
                "WORMSTO3.DAT",
                "WORMSTO4.DAT",
                "WORMSTO5.DAT",
                "WORMSTO6.DAT",
        };
        
        // One buffer is reused for every block, and a full 512 bytes is written each time.
        byte[] buffer = new byte[512];
        
        OutputStream outputStream = new FileOutputStream(binFile);
        InputStream inputStream = null;
        
        for (int block = 0; block < blocks; block++) {
            
            // Each WORM storage file holds 131072 blocks
            if ((block % 131072) == 0) {
                // Block 131072 opens WORMSTO1.DAT, and so on. Counts above 7 * 131072 run past the
                // name table. The previous storage file is closed before the next one is opened.
                if (inputStream != null) {
                    inputStream.close();
                }
                File wormFile = new File(wormDrive, WORMFNAME[block / 131072]);
                inputStream = new FileInputStream(wormFile);
            }
            
            inputStream.read(buffer, 0, 512);
            outputStream.write(buffer, 0, 512);
            
        }
        
        inputStream.close();
        outputStream.close();
        return blocks;
        
    }
    
    /**
     * Records start on block boundaries, and the return value counts the records handed to
     * processData. Worked numbers: a length of 1000 pads to 1008, and (1008 + 64 + 511) / 512
     * gives 3 blocks.
     */
    public int extractChduFiles(File binFile, String outDir) throws Exception {
        
        int files = 0;
        // Sized for one whole record. The largest length let through below, 0xFFFF, takes 129
        // blocks.
        byte[] data = new byte[129 * 512];
        
        // Any trailing part block of the image is dropped by the integer division.
        long blocks = binFile.length() / 512;
        InputStream inputStream = new FileInputStream(binFile);
        
        int block = 0;
        while (block < blocks) {
            
            // The first block always lands at the start of data. Later blocks of the same record
            // follow at n * 512, so the bytes copied out, offsets 20 up to wormDataLength + 4, lie
            // inside freshly read blocks.
            inputStream.read(data, 0, 512);
            // Bytes 0 to 3 hold the record length, big-endian.
            int wormDataLength = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) |(data[3] & 0xff);
            // A zero length, one too short for the 16 header bytes, or an oversized one means no
            // record starts here, so the scan steps one block forward and retries rather than
            // trusting the length.
            if (wormDataLength < 16 || wormDataLength > 0xFFFF) {
                System.out.println("Position=" + block + " Invalid wormDataLength=" + wormDataLength + ".");
                block++;
                continue;
            }
            
            int wormDataLengthInclPadding = (wormDataLength + 4 + 15) / 16 * 16;            //Adjust length to fill 16B blocks: 4B .. length data
            int transactionBlocks = (wormDataLengthInclPadding + 64 + 512 - 1) / 512;       //64B .. sign + header x2, 512B CHDU blocks (round up)
            // The byte is sign-extended, so codes 0x80 and above become negative and get
            // ".unspecified.bin".
            int CHDU_filetype = data[12];
            
            String ext = getExt(CHDU_filetype);
            
            System.out.println(String.format("Position=%d wormDataLength=%d CHDU_filetype=%d (%s).", block, wormDataLength, CHDU_filetype, ext));
            
            // n starts at 1 because the first block was already read above.
            for (int n=1; n<transactionBlocks; n++) {
                inputStream.read(data, n*512, 512);
            }
            
            // The copy starts at offset 20 and takes wormDataLength - 16 bytes. So the stored
            // length counts 16 bytes before the file data, which itself sits after the 4-byte
            // prefix.
            int chduFileLen = wormDataLength - 16;      //Extract file only
            byte[] chduData = new byte[chduFileLen];
            System.arraycopy(data, 20, chduData, 0, chduFileLen);

            processData(outDir, chduData, block, CHDU_filetype);
            files++;
            
            // The stream has consumed exactly transactionBlocks blocks, so block stays in step
            // with the read position; the invalid-length path likewise reads one block and moves
            // one.
            block += transactionBlocks;
        
        }
        
        inputStream.close();
        return files;
    
    }
    
    /**
     * Gives the suffix used both in the log line and in names built from a block position.
     */
    private String getExt(int CHDU_filetype) {
        String ext;
        switch (CHDU_filetype) {
            
            case FILETYPE_XML_SENT:
                ext = ".sent.xml";
                break;
            case FILETYPE_XML_NOT_SENT:
                ext = ".not_sent.xml";
                break;
            case FILETYPE_XML_RECEIVED:
                ext = ".received.xml";
                break;
            case FILETYPE_XML_AUTH:
                ext = ".auth.xml";
                break;
            case FILETYPE_XML_IDENTITY:
                ext = ".identity.xml";
                break;
                
                
            case FILETYPE_PRN:
                ext = ".printed.bin";
                break;
                
            default:
                ext = ".unspecified.bin";
                
        }
        return ext;
    }

    /**
     * Instance state shared by successive processData calls, so a fresh ChduTool starts with
     * nothing to pair a received record with.
     */
    private int lastSendState = 0;
    private String lastSendFileName = null;
                
    /**
     * The prefixes include the opening quote, so getValue returns the text up to the closing
     * quote.
     */
    private static final String CREATE_DATE_ = "CreateDate=\"";
    private static final String RECEIPT_NUMBER_ = "ReceiptNumber=\"";
    
    private void processData(String outDir, byte[] data, int pos, int fileType) throws Exception {
        
        String name;
        switch (fileType) {
            
            case FILETYPE_XML_SENT:
            case FILETYPE_XML_NOT_SENT:
                // The bytes are decoded with the platform default charset.
                name = getNameByData(new String(data));
                // Names end in _gps.xml when getNameByData found LocationData but no
                // ReceiptNumber. All of these are appended to one GPS.xml at the top of the output
                // folder.
                if (name.endsWith("_gps.xml")) {
                    writeToFile(data, outDir, FILE_GPS_XML);
                } else {
                    writeToFile(data, outDir + "/" + DIR_NOT_SENT, name);
                }
                lastSendState = fileType;
                lastSendFileName = name;
                break;
                
            // A received record is paired with the most recent sent or not-sent record through
            // lastSendFileName. One that appears before any such record is named by its position.
            case FILETYPE_XML_RECEIVED:
                name = (lastSendFileName != null) ? lastSendFileName : "" + pos + getExt(fileType);
                if (name.endsWith("_gps.xml")) {
                    writeToFile(data, outDir, FILE_GPS_XML);
                } else {
                    writeToFile(data, outDir + "/" + DIR_NOT_SENT, name);
                    // The received data has just been appended to the file of the same name, so
                    // the request and the response sit together. That combined file is moved only
                    // when the last preceding record was of the sent type, and the rename result
                    // is not checked.
                    if (lastSendState == FILETYPE_XML_SENT) {
                        (new File(outDir + "/" + DIR_NOT_SENT + "/" + name)).renameTo(new File(outDir + "/" + DIR_SENT + "/" + name));
                    }   
                }
                break;
                
            case FILETYPE_PRN:
                // Named by block position; for example, a print record at block 37 becomes
                // "37.printed.bin".
                name = "" + pos + getExt(fileType);
                writeToFile(data, outDir + "/" + DIR_PRINTED, name);
                writeToFile(data, outDir, FILE_OTHERS);
                break;
                
            default:
                // Includes the auth and identity types, so an auth record at block 12 becomes
                // "12.auth.xml" in DIR_OTHERS.
                name = "" + pos + getExt(fileType);
                writeToFile(data, outDir + "/" + DIR_OTHERS, name);
                
        }
        
        
    }
    
    /**
     * Joins the digits of CreateDate with ReceiptNumber. A 19-character CreateDate in the form
     * yyyy-MM-ddTHH:mm:ss yields 14 digits, and receipt 7 then gives "<14 digits>_7.xml". With
     * neither a receipt number nor LocationData, the name ends "_null.xml". A missing CreateDate
     * passes null on and throws, which ends the run.
     */
    public String getNameByData(String data) {
        
        String createDate = getValue(data, CREATE_DATE_);
        String receiptNumber = getValue(data, RECEIPT_NUMBER_);
        if (receiptNumber == null) {
            if (data.contains("<ekasa:LocationData ")) {
                receiptNumber = "gps";
            }
        }
        return  getModifiedTime(createDate) + "_" + receiptNumber + ".xml";
        
    }
        

    /**
     * Returns null when the prefix or its closing quote is absent; a prefix found at index 0 also
     * counts as absent because of the > 0 test.
     */
    private String getValue(String data, String name) {
        String value = null;
        
        int start = data.indexOf(name);
        if (start > 0) {
            start += name.length();
            int end = data.indexOf('"', start);
            if (end > 0) {
                value = data.substring(start, end);
            }
        }
        return value;
        
    }

    /**
     * Only the first 19 characters are scanned and only their digits are kept; a shorter string
     * throws StringIndexOutOfBoundsException.
     */
    private String getModifiedTime(String datetime) {
        // 01234567890123456789
        // 2019-05-15T10:52:43
        
        StringBuffer dt = new StringBuffer();
        for (int i=0; i<19; i++) {
            char c = datetime.charAt(i);
            if (Character.isDigit(c)) {
                dt.append(c);
            }
        }
        return dt.toString();
    }
    
    /**
     * Always appends. When the file already exists, two newlines go in before the new data, so
     * records that share a name merge into one file. The target directory must already exist.
     */
    public void writeToFile(byte[] data, String outDir, String name) throws Exception {
        
        File chduFile = new File(outDir, name);

        boolean merge = chduFile.exists();
        
        
        OutputStream outputStream = new FileOutputStream(chduFile, true);
        
        if (merge) {
            outputStream.write("\n\n".getBytes());
        }
        
        outputStream.write(data, 0, data.length);
        outputStream.close();
        
    }


}
