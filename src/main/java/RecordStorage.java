import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Manages persistent data storage.
 */
public final class RecordStorage
{
    private String              name;
    private int                 index;
    private ByteArrayOutputStream     buffer;
    
    /**
     * Shared by all instances. Record 1 holds the data block and file entry i lives at record id i
     * + 2.
     */
    private static RecordStore  store           = null;
    private static int          recordCount;
    private static int          dataLength;
    private static byte[]       headerBytes;
    
    /** Creates an instance to persist or load a file.
     * @param name record identifier. */
    public RecordStorage(String name) throws Exception 
    {
        this.name   = name;
        this.index  = 0;
        this.buffer = null;

        // Needs headerBytes from loadHeader or install. Each entry is a UTF name, an int and a
        // short, so skip(6) passes the int and short of a non-matching entry. An unknown name
        // leaves index at 0.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(headerBytes));
        for (int i = 0; i < recordCount; i++) {
            String recName = dis.readUTF();
            if (recName.equals(this.name)) {
                dis.readInt();              // not used
                dis.readShort();            // length (not used)
                this.index = i;
                break;
            } else {
                dis.skip(6);
            }
        }
        dis.close();
    }
    
    /** 
     * Loads binary data from RMS persistence.
     */
    public final void loadRecord() throws Exception 
    {
        // Needs loadHeader first, which allocates records. Entry 0 is record id 2.
        records[index] = store.getRecord(index+2);
    }
    
    /** 
     * Writes any buffered output back to the store (truncated to the
     * record length) and releases the loaded record.
     */
    public final void saveRecord() throws Exception
    {
        if (records[index] != null) {
            // uses byte array stream
            if (buffer != null) {
                byte[] saved = buffer.toByteArray();
                // The stored record keeps its length. A 10-byte record given 14 written bytes
                // keeps the first 10; given 6, its last 4 bytes stay unchanged.
                int len = Math.min(saved.length, records[index].length);
                for (int i = len; --i >= 0; )
                    records[index][i] = saved[i];
                store.setRecord(index + 2, records[index], 0, records[index].length);
                buffer = null;
            }
            // Released even if nothing was written, so loadRecord must run again before openInput.
            records[index] = null;
        }
    }
    
    /** Returns the input stream for reading.
     * You can only get one stream at a time. */
    public final DataInputStream openInput() throws Exception 
    {
        return new DataInputStream(new ByteArrayInputStream(records[index]));
    }

    /** Returns the output stream for writing.
     * You can only get one stream at a time. */
    public final DataOutputStream openOutput() throws Exception 
    {
        // Each call replaces the buffer, so saveRecord stores only what was written to the latest
        // stream.
        buffer = new ByteArrayOutputStream();
        return new DataOutputStream(buffer);
    }
    
    public static final boolean hasValidHeader()
    {
        boolean validHeader = false;
        openStore(false);
        try {
            // Needs record 1 plus at least one file record. Any exception gives false, and the
            // store is closed either way.
            if (store.getNumRecords() > 1)
                validHeader = (new String(store.getRecord(1), 0, 5))
                        .equals("MFS00");
        } catch (Exception e) {}
        closeStore();

        return validHeader;
    }
    
    public static final void install(String filename, int gameID) throws Exception
    {
        openStore(true);
        int recordsCount = store.getNumRecords();

        // read header
        DataInputStream input = SystemUtil.openResource(filename);
        
        input.skip(5);                          // magic and version
        recordCount    = input.readShort();     // n. records
        dataLength     = input.readShort();     // n. bytes in data (record #1)
        int headerSize = input.readShort();     // n. bytes in header list
        headerBytes    = new byte[headerSize];
        input.readFully(headerBytes);           // read list

        input.close();
        
        // Reopened because the data block is read from the start of the resource. Record 1
        // therefore includes the header bytes counted in dataLength, and the file records follow
        // it.
        input = SystemUtil.openResource(filename);
        byte[] internalSerialized = new byte[dataLength];
        input.readFully(internalSerialized);
        if (recordsCount == 0) {  // empty RMS
            // A 5-byte placeholder so the first added file record gets id 2.
            store.addRecord(new byte[5],
                            0,
                            5);
        }
        DataInputStream list = new DataInputStream(new ByteArrayInputStream(headerBytes));
        for (int i = 0; i < recordCount; i++) {
            list.readUTF();
            list.readInt();
            byte[] record = new byte[list.readShort()];
            input.readFully(record);
            if (i > 0)
                SystemUtil.sleep(250);
            // recordsCount includes record 1. With 3 existing records, entries 0 and 1 overwrite
            // ids 2 and 3, and entry 2 is added.
            if (i + 1 < recordsCount) {  // first record is the header
                store.setRecord(i + 2, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
        }
        list.close();
        
        // Written last, so a newly created store only gets the magic once every file record is
        // stored.
        store.setRecord(1, internalSerialized, 0,
                             internalSerialized.length);
        input.close();

        closeStore();
        
    }
    
    public static final void loadHeader() throws Exception
    {
        // The store stays open until close().
        openStore(false);

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                store.getRecord(1)));
        dis.skip(5);                    // magic and version
        recordCount    = dis.readShort();
        dataLength     = dis.readShort();
        headerBytes    = new byte[dis.readShort()];
        // One slot per file entry, filled by loadRecord and cleared by saveRecord.
        records        = new byte[recordCount][];
        dis.readFully(headerBytes);

        dis.close();
    }

    private static byte[][]     records;


    /**
     * Closes the store and releases the loaded header and records.
     */
    public static final void close()
    {
        closeStore();
        headerBytes = null;
        records     = null;
    }


    private static void openStore(boolean create)
    {
        try
        {
            // Failures are ignored, and store keeps its previous value.
            store = RecordStore.openRecordStore("store", create);
        }
        catch (Exception e) { /* ignored */ }
    }


    private static void closeStore()
    {
        try
        {
            // store is reset to null only when closing succeeds.
            store.closeRecordStore();
            store = null;
        }
        catch (Exception e) { /* ignored */ }
    }
}
