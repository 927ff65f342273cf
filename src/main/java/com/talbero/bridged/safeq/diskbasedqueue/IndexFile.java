package com.talbero.bridged.safeq.diskbasedqueue;

import com.talbero.bridged.safeq.api.ISafeQueueInspector;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class implements a 2-long value index file that maintains the currently
 * acknowledged value and the next sequence number to be used.
 * <p/>
 * On-disk file format: The file has 2 long values and an explanatory string
 * intended to be read by humans. The layout is:
 * <table border=1 cellpadding=3>
 * <tr><td>Bytes</td>                                <td>Format</td>
 *                                                   <td>Description</td></tr>
 * <tr><td>[0-7]</td>                                <td>long</td>
 *                                               <td>Acknowledged sequence number</td></tr>
 * <tr><td>[8-15]</td>                               <td>long</td>
 *                                               <td>Next sequence number to assign</td></tr>
 * <tr><td>[16-...]</td>                             <td>writeUTF text</td>
 *                                               <td>advisory text to aid in diagnostics</td></tr>
 * </table>
 */
public class IndexFile
{
    // construction
    public IndexFile(@NotNull File inQueueDataBaseDirectory)
            throws IOException
    {
        if (! inQueueDataBaseDirectory.exists()) {
            // A failed mkdirs is only logged. Opening the index file below then fails with
            // FileNotFoundException.
            boolean created = inQueueDataBaseDirectory.mkdirs();
            if (! created) {
                LOGGER.error("Exception creating base data directory.");
            }
        }

        _fileNode = new File(inQueueDataBaseDirectory,
                             INDEX_FILE_NAME);
        _absoluteFilePath = _fileNode.getAbsolutePath();

        _acknowledgedSequenceNumber = INITIAL_ACKNOWLEDGED_SEQUENCE_NUMBER;
        _nextSequenceNumber         = INITIAL_NEXT_SEQUENCE_NUMBER;

        openIndexFile();
    }

    @Override
    public String toString() {
        return "ack=" + _acknowledgedSequenceNumber +
               " next=" + _nextSequenceNumber +
               " path=" + _absoluteFilePath;
    }

    // Interface
    //
    @NotNull
    public File getFileNode() {
        return _fileNode;
    }

    public void close() {
        try {
            _io.close();
        }
        catch (IOException ex) {
            LOGGER.error(formMessage("Error closing index file."), ex);
        }
    }

    public long reserveNextSequenceNumber()
            throws IOException
    {
        long result = _nextSequenceNumber;

        // The incremented value is persisted before it is returned. A write failure throws, and
        // the number stays unreserved in memory.
        setNextSequenceNumber(1 + result);

        return result;
    }

    public long getNextSequenceNumber() {
        return _nextSequenceNumber;
    }

    private void setNextSequenceNumber(long inNextSequenceNumber)
            throws IOException
    {
        // Update disk. If the write fails, the in-memory value shall remain
        // the same.
        writeValueToFile(inNextSequenceNumber,
                         OFFSET_OF_NEXT_SEQUENCE_NUMBER);

        // Update the value ONLY after the write succeeds.
        _nextSequenceNumber = inNextSequenceNumber;
        // Guarded so the trace message string is only built when tracing is on.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(formMessage("Updated _nextSequenceNumber=" + _nextSequenceNumber));
        }

        // Failures in this step are only logged.
        writeHelpfulText();
    }

    public long getAcknowledgedSequenceNumber() {
        return _acknowledgedSequenceNumber;
    }

    /**
     * Set the current acknowledged sequence number value.
     * This routine updates both the in-memory and on-disk values.
     *
     * @param inAcknowledgedSequenceNumber The new acked sequence number value
     *
     * @throws IOException  if the file could not be updated on-disk.
     */
    public void setAcknowledgedSequenceNumber(long inAcknowledgedSequenceNumber)
            throws IOException
    {
        // Update disk. If the write fails, the in-memory value shall remain
        // the same.
        writeValueToFile(inAcknowledgedSequenceNumber,
                         OFFSET_OF_ACKNOWLEDGED_SEQUENCE_NUMBER);

        // Update the value ONLY after the write succeeds.
        _acknowledgedSequenceNumber = inAcknowledgedSequenceNumber;
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(formMessage("Updated _acknowledgedSequenceNumber=" +
                                     _acknowledgedSequenceNumber));
        }

        // Failures in this step are only logged.
        writeHelpfulText();
    }

    public boolean hasUnacknowledgedObjects() {
        // True only when at least one number lies between acked and next - 1. For example, acked 3
        // and next 4 gives false, and acked 3 and next 5 gives true.
        return (_acknowledgedSequenceNumber < (_nextSequenceNumber - 1));
    }

    public void reportFileContents(int              inIndentLevel,
                                   @NotNull ISafeQueueInspector inInspector,
                                   boolean          inShowDetails)
    {
        try {
            // Reads the values on disk, not the in-memory copies, so the two can be compared
            // through examineStoredData.
            _io.seek(0);
            long acknowledgedSequenceNumber = _io.readLong();
            long nextSequenceNumber         = _io.readLong();
            inInspector.printLine(inIndentLevel, "On-disk Index Information:");
            if (nextSequenceNumber == (acknowledgedSequenceNumber+1)) {
                inInspector.printLine(inIndentLevel+1, "All objects have been acknowledged.");
            }
            inInspector.printLine(inIndentLevel+1, "Acked SN   = " + acknowledgedSequenceNumber);
            inInspector.printLine(inIndentLevel+1, "Next SN    = " + nextSequenceNumber);
            inInspector.printLine(inIndentLevel+1, "Index File = '" + _absoluteFilePath + "'");
        }
        catch (IOException e) {
            inInspector.printLine(inIndentLevel,
                                  "Exception reading index file: '" + e + "'.");
        }
    }

    // implementation
    private void openIndexFile()
            throws IOException
    {
        // Determine whether the file needs to be initialized.
        //
        boolean expectToInitialize = false;
        if (_fileNode.isDirectory()) {
            // This is a directory. This should fail when used properly.
            LOGGER.error(formMessage("Index file is a directory and should " +
                                     "fail to open."));
        }
        else if (_fileNode.isFile()) {
            LOGGER.info(formMessage("Opening index file."));
        }
        else {
            // This file does not exist. It will be created.
            LOGGER.info(formMessage("Creating index file."));
            expectToInitialize = true;
        }

        // Open the file.
        boolean readValuesOK;
        try {
            // "rwd" makes each content write reach the storage device synchronously, so a
            // persisted sequence number survives a crash once the write returns.
            _io = new RandomAccessFile(_fileNode, "rwd");
            readValuesOK = false;
            // The file has been properly opened.
        }
        catch (FileNotFoundException e) {
            // Log the error and fail.
            LOGGER.error(
                    formMessage("Error opening or creating index file. " +
                                "Unable to initialize."), e);
            throw e;
        }

        // Read the stored values to check that the file is of the right format.
        try {
            LOGGER.info(formMessage("Reading index file...."));
            long acknowledgedSequenceNumber = _io.readLong();
            long nextSequenceNumber         = _io.readLong();
            readValuesOK = true;

            // The in-memory values are replaced only when both longs were read. A short or
            // unreadable existing file fails the open below, so its numbers are not restarted.
            _acknowledgedSequenceNumber = acknowledgedSequenceNumber;
            _nextSequenceNumber         = nextSequenceNumber;
        }
        catch (EOFException e) {
            // The file contents are not in the right format.
            if (! expectToInitialize) {
                LOGGER.error(formMessage("Failed to read values from index file."), e);
                throw e;
            }
        }
        catch (IOException e) {
            if (! expectToInitialize) {
                LOGGER.error(formMessage("Failed to read values from index file."), e);
                throw e;
            }
        }

        if (readValuesOK && expectToInitialize) {
            LOGGER.warn(formMessage("Expected to initialize the file, but read the values successfully."));
        }
        else if (expectToInitialize) {
            // Write the starting values and initialize the length of the file.
            LOGGER.info(formMessage("Initializing index file...."));
            // Truncating first discards stale bytes before the two initial longs, acked 0 and next
            // 1, are written.
            _io.seek(0);
            _io.setLength(0);
            _io.writeLong(_acknowledgedSequenceNumber);
            _io.writeLong(_nextSequenceNumber);
        }

        LOGGER.info(formMessage("Index file initialization complete."));
        // Next equal to its initial value of 1 means no number was ever reserved.
        if (INITIAL_NEXT_SEQUENCE_NUMBER == _nextSequenceNumber) {
            // There is no existing data.
            LOGGER.info(formMessage("There is no existing queue data."));
        }
        else if (_nextSequenceNumber == (_acknowledgedSequenceNumber + 1)) {
            // All data acknowledged.
            LOGGER.info(formMessage("All existing data was acknowledged, up to sequence number " + _acknowledgedSequenceNumber + "."));
        }
        else {
            // Some data is unacknowledged.
            LOGGER.info(formMessage("Unacknowledged data is in sequence number range " +
                                    (_acknowledgedSequenceNumber+1) + " to " +
                                    (_nextSequenceNumber - 1) + "."));
        }
        LOGGER.info(formMessage("  _acknowledgedSequenceNumber =" + _acknowledgedSequenceNumber));
        LOGGER.info(formMessage("  _nextSequenceNumber         =" + _nextSequenceNumber));
    }

    private void writeValueToFile(long  inValue,
                                  int   inFileOffset)
            throws IOException
    {
        // Each value is a fixed 8-byte slot, so updating one never moves the other.
        _io.seek(inFileOffset);
        _io.writeLong(inValue);
    }

    private void writeHelpfulText() {
        try {
            _io.seek(OFFSET_OF_HELPFUL_TEXT);
            // writeUTF prefixes each string with a two-byte length, so the text is readable but
            // not plain.
            _io.writeUTF("\n");
            _io.writeUTF("acked=[" + _acknowledgedSequenceNumber + "],"
                        + "next=[" + _nextSequenceNumber + "]\n");
            // Truncating at the end of the text drops leftovers from a longer earlier text.
            _io.setLength(_io.getFilePointer());
        }
        catch (IOException e) {
            LOGGER.error("Exception while appending helpful text to index file.",
                         e);
        }
    }

    // formatting
    @NotNull
    private String formMessage(@NotNull String inMessage) {
        return "[" + _absoluteFilePath + "] " + inMessage;
    }

    // data
    private long                        _acknowledgedSequenceNumber;
    private long                        _nextSequenceNumber;

    private String                      _absoluteFilePath;

    private final File                  _fileNode;
    private RandomAccessFile            _io;

    // constants
    // Magic values
    private static final int OFFSET_OF_ACKNOWLEDGED_SEQUENCE_NUMBER = 0;
    private static final int OFFSET_OF_NEXT_SEQUENCE_NUMBER         = 8;
    private static final int OFFSET_OF_HELPFUL_TEXT                 = 16;

    /**
     * With acked 0 and next 1, the first reserved sequence number is 1, and the queue starts with
     * nothing unacknowledged.
     */
    private static final long INITIAL_ACKNOWLEDGED_SEQUENCE_NUMBER = 0L;
    private static final long INITIAL_NEXT_SEQUENCE_NUMBER         = 1L;

    private static final String INDEX_FILE_NAME = "qindex.data";

    private static final Logger LOGGER =
            Logger.getLogger(IndexFile.class);
}
