/*
 * Stores a run of queued objects in one append-only disk file and tracks the sequence range,
 * record count and byte total of what it holds. New files come from createQueueFile, named by the
 * current time inside a per-day directory. Existing files are reopened through restoreQueueFile,
 * which replays every record to rebuild the counters and hands back the objects inside a requested
 * sequence range. Each file starts with a format-version int, followed by records of sequence
 * number, timestamp, name, data length and the object's own payload. Callers append until isFull,
 * then acknowledge sequence numbers; acknowledging the last number of a full file closes and
 * deletes it.
 */
package com.talbero.bridged.safeq.diskbasedqueue;

import com.talbero.bridged.safeq.api.ISafeQueueInspector;
import com.talbero.bridged.safeq.api.ISafeQueueable;
import com.talbero.bridged.safeq.api.ISafeQueueableFactory;
import com.talbero.community.message.MemoryStream;
import com.talbero.framework.util.time.CodeTimer;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueueFile
{
    public static QueueFile restoreQueueFile(long inStartSequenceNumberRange,
                                             long inEndSequenceNumberRange,
                                             ISafeQueueableFactory inObjectFactory,
                                             @NotNull File inFile, List<ISafeQueueable> inOutAppendTo)
        throws IOException
    {
        // The two-argument constructor starts the range at -1, so readNextObjectFromFile fills it
        // in from the first record it reads.
        QueueFile f = new QueueFile(inObjectFactory, inFile);
        try
        {
            // Opening an existing file reads and discards the version int, which leaves the handle
            // at the first record before restoreQueue starts reading.
            f.openFile(EXISTING_FILE);
            // Restoring always reads the whole file, so the counters cover every record even when
            // none falls in the requested range and nothing is added to the list.
            f.restoreQueue(inStartSequenceNumberRange, inEndSequenceNumberRange, inOutAppendTo);
        }
        catch (IOException e)
        {
            // A file that fails to restore is not tracked, so its handle is released here.
            if (f._io != null)
            {
                f.close();
            }
            throw e;
        }
        // The returned file stays open, with its sequence range and counters rebuilt from the
        // records that were read.
        return f;
    }

    public static QueueFile createQueueFile(@NotNull File inQueueDataBaseDirectory,
                                            ISafeQueueableFactory inObjectFactory)
        throws IOException
    {
        CodeTimer t = new CodeTimer(LOGGER, Level.DEBUG, 250L, true);
        Date now = new Date();
        String subdirectoryName = getTimeSpecificSubdirectoryName(now);
        String fileName = getTimeSpecificFileName(now);
        File subdirectory = new File(inQueueDataBaseDirectory, subdirectoryName);
        File node = new File(subdirectory, fileName);
        // File names have millisecond resolution, so a clash means another file was created in the
        // same millisecond. Sleeping 1 ms and recomputing both names moves to a fresh instant, and
        // the directory is recomputed too in case the day rolled over.
        while (node.exists())
        {
            try
            {
                Thread.sleep(1);
                now = new Date();
                subdirectoryName = getTimeSpecificSubdirectoryName(now);
                fileName = getTimeSpecificFileName(now);
                subdirectory = new File(inQueueDataBaseDirectory, subdirectoryName);
                node = new File(subdirectory, fileName);
            }
            catch (InterruptedException e)
            {
                // Silently ignore this unusual exception.
            }
        }
        // The per-day directory is created on first use; mkdirs also creates a missing base
        // directory.
        if (!subdirectory.exists())
        {
            boolean created = subdirectory.mkdirs();
            if (!created)
            {
                String message = "Error creating queue data directory '" +
                                 subdirectory.getAbsolutePath() + "'.";
                LOGGER.error(message);
                throw new IOException(message);
            }
        }
        QueueFile f = new QueueFile(inObjectFactory, node);
        // NEW_FILE makes openFile refuse an existing path and write the version header, so the
        // returned file is ready for its first append.
        f.openFile(NEW_FILE);
        t.reportInterval("Delay: createQueueFile: Created new file");
        return f;
    }

    @NotNull
    private static String getTimeSpecificSubdirectoryName(@NotNull Date inInstant)
    {
        // Uses the JVM's default time zone, so all files created on one local calendar day share
        // this directory.
        return QUEUEDATA_FOLDERNAME_FORMATTER.format(inInstant) + ".qdir";
    }

    @NotNull
    private static String getTimeSpecificFileName(@NotNull Date inInstant)
    {
        // The name has millisecond resolution and sorts by creation time within a day; its .qdata
        // suffix is what QueueFileFilter matches.
        return QUEUEDATA_FILENAME_FORMATTER.format(inInstant) + ".qdata";
    }

    public static void setFileLimits(int inMaxObjectsInFile,
                                     long inMaxObjectBytesInFile)
    {
        // These limits are static, so a change applies to the isFull check of every QueueFile,
        // including files that are already open.
        MAX_OBJECTS_IN_FILE = inMaxObjectsInFile;
        MAX_OBJECT_BYTES_IN_FILE = inMaxObjectBytesInFile;
    }

    public static boolean isCurrentTimeQueueFileDirectory(@NotNull File inQueueDataBaseDirectory,
                                                          @NotNull File inDirectory)
    {
        // Compares against the directory name for this moment, so the answer changes when the day
        // rolls over.
        Date now = new Date();
        String subdirectoryName = getTimeSpecificSubdirectoryName(now);
        File subdirectory = new File(inQueueDataBaseDirectory, subdirectoryName);
        return inDirectory.equals(subdirectory);
    }

    public static void deleteQueueFileDirectoryIfObsolete(@NotNull File inQueueDataBaseDirectory,
                                                          @NotNull File inDirectory,
                                                          @NotNull List<QueueFile> inActiveQueueFiles)
    {
        // Today's directory is kept even when it is empty, because createQueueFile places new
        // files in it.
        if (isCurrentTimeQueueFileDirectory(inQueueDataBaseDirectory, inDirectory))
        {
            return;
        }
        boolean isDirectoryEmpty = true;
        // A directory that is the parent of any file still tracked as active is kept, whatever its
        // listing shows.
        for (QueueFile f : inActiveQueueFiles)
        {
            File parentDir = f.getFileNode().getParentFile();
            if (inDirectory.equals(parentDir))
            {
                isDirectoryEmpty = false;
                break;
            }
        }
        if (!isDirectoryEmpty)
        {
            return;
        }
        // Only .qdata entries count here; if other files remain, File.delete fails on the
        // non-empty directory and the error below is logged.
        FilenameFilter queueFileFilter = new QueueFileFilter();
        String[] fileNames = inDirectory.list(queueFileFilter);
        isDirectoryEmpty = (fileNames.length == 0);
        if (!isDirectoryEmpty)
        {
            return;
        }
        boolean deleted = inDirectory.delete();
        if (!deleted)
        {
            LOGGER.error("Unable to delete directory that was determined to be " +
                         "obsolete: " + inDirectory.getPath());
        }
    }

    /**
     * Fields start out describing an empty file. A value of -1 in _lastSequenceNumber marks that
     * nothing has been appended or read, and append and readNextObjectFromFile test for it before
     * checking sequence order. The handle stays null until openFile runs.
     */
    private QueueFile(@NotNull ISafeQueueableFactory inObjectFactory, @NotNull File inFile,
                      long inFirstSequenceNumber)
    {
        _objectFactory = inObjectFactory;
        _fileNode = inFile;
        _absoluteFilePath = inFile.getAbsolutePath();
        _firstSequenceNumber = inFirstSequenceNumber;
        _lastSequenceNumber = -1;
        _numObjectsInFile = 0;
        _numObjectBytesInFile = 0;
        _fileContainsError = false;
    }

    private QueueFile(@NotNull ISafeQueueableFactory inObjectFactory, @NotNull File inFile)
    {
        this(inObjectFactory, inFile, -1);
    }

    public String toString()
    {
        return ("range=" + _firstSequenceNumber + ":" + _lastSequenceNumber +
                " path=" + _absoluteFilePath);
    }

    @NotNull
    public File getFileNode()
    {
        return _fileNode;
    }

    /**
     * _io is set to null only when closing succeeds; restoreQueueFile tests _io for null to decide
     * whether a handle needs releasing.
     */
    public void close()
    {
        try
        {
            _io.close();
            _io = null;
        }
        catch (IOException ex)
        {
            LOGGER.error(formMessage("Error closing queue file."), ex);
        }
    }

    public boolean isFull()
    {
        // The byte total counts only the declared data lengths, not the record headers, so the
        // file on disk is larger than the limit. A truncated record found on restore also makes
        // the file full, so nothing is appended after damaged data.
        return (_numObjectsInFile >= MAX_OBJECTS_IN_FILE     ||
                _numObjectBytesInFile >= MAX_OBJECT_BYTES_IN_FILE ||
                _fileContainsError);
    }

    /**
     * @return The sequence number of the appended object.
     */
    public long append(@NotNull ISafeQueueable inObject)
        throws IOException
    {
        CodeTimer t = new CodeTimer(LOGGER, Level.DEBUG, 250L, true);
        // The whole record is serialized into memory first, so it reaches the file in a single
        // write call.
        MemoryStream out = new MemoryStream();
        long sequenceNumber = inObject.getSequenceNumber();
        long timestamp = inObject.getTimestamp();
        String objectName = inObject.getName();
        long objectDataLength = inObject.getDataLength();
        // A name longer than LIMIT_UTF_WRITE_LENGTH chars keeps its first 49999 chars plus a
        // marker, because writeUTF rejects strings whose encoded form exceeds 65535 bytes.
        if (objectName.length() > LIMIT_UTF_WRITE_LENGTH)
        {
            objectName = objectName.substring(0, (LIMIT_UTF_WRITE_LENGTH - 1)) +
                         " (...truncated...)";
        }
        // Record layout, read back in the same order by readNextObjectFromFile and
        // reportFileContents: sequence number, timestamp, name, declared data length, then the
        // object's payload.
        out.writeLong(sequenceNumber);
        out.writeLong(timestamp);
        out.writeUTF(objectName);
        out.writeLong(objectDataLength);
        inObject.writeToStream(out);
        t.reportInterval("Delay: append: Wrote cache operation to memory buffer");
        // Order checks apply only once the file holds a record. For example, with a last number of
        // 41, sequence 41 or 40 is rejected with an IOException, 42 passes silently, and 44 logs a
        // warning but is still written.
        if (_lastSequenceNumber != -1)
        {
            if (sequenceNumber <= _lastSequenceNumber)
            {
                String label = formObjectSummaryString(_numObjectsInFile,
                                                       sequenceNumber, timestamp,
                                                       objectName,
                                                       objectDataLength);
                String message = formMessage("append [" + _numObjectsInFile + "] " + label +
                                             ": Sequence number should be " +
                                             (1 + _lastSequenceNumber));
                LOGGER.fatal(message);
                throw new IOException(message);
            }
            if (sequenceNumber != _lastSequenceNumber + 1)
            {
                String label = formObjectSummaryString(_numObjectsInFile,
                                                       sequenceNumber, timestamp,
                                                       objectName,
                                                       objectDataLength);
                LOGGER.warn(formMessage("append [" + _numObjectsInFile + "] " + label +
                                        ": Sequence number should be " +
                                        (1 + _lastSequenceNumber)));
            }
        }
        // The record is written only after the sequence checks above, so a rejected record never
        // reaches the disk.
        _io.write(out.toByteArray());
        if (LOGGER.isTraceEnabled())
        {
            String label = formObjectSummaryString(_numObjectsInFile,
                                                   sequenceNumber, timestamp, objectName,
                                                   objectDataLength);
            LOGGER.trace(formMessage("Appended object: " + label));
        }
        // The first append to a new file sets the start of its range; later appends move only the
        // end.
        if (_firstSequenceNumber == -1)
        {
            _firstSequenceNumber = sequenceNumber;
        }
        _lastSequenceNumber = sequenceNumber;
        _numObjectsInFile++;
        // Only the declared data length is added, which matches the total that
        // readNextObjectFromFile rebuilds on restore.
        _numObjectBytesInFile += objectDataLength;
        t.reportTotalInterval("Delay: append: Appended cache operation SN=" +
                              sequenceNumber + " to queue file");
        return sequenceNumber;
    }

    /**
     * Returns true if the queue file is completed; it is then closed and deleted.
     */
    public boolean acknowledge(long inSequenceNumber)
    {
        boolean completed = false;
        // Any number inside the range is accepted, but only the last number of a full file
        // completes it. For example, a full file with range 100 to 1099 returns true for 1099 and
        // false for 500, and 1100 logs an out-of-range error. A file that is not full is never
        // completed, since more objects may still be appended.
        if (inSequenceNumber >= _firstSequenceNumber &&
            inSequenceNumber <= _lastSequenceNumber)
        {
            if (isFull() && inSequenceNumber == _lastSequenceNumber)
            {
                completed = true;
                // The handle is closed before the delete, so the file is not held open while it is
                // removed.
                close();
                boolean deleted = _fileNode.delete();
                if (!deleted)
                {
                    LOGGER.error("Failed to delete completed data file '" + _absoluteFilePath +
                                 "'.");
                }
            }
        }
        else
        {
            LOGGER.error("Acknowledged out of range sequence number " +
                         inSequenceNumber + " in file '" + _absoluteFilePath +
                         "' with seq range " + _firstSequenceNumber + " to " +
                         _lastSequenceNumber + ".");
        }
        return completed;
    }

    public long getFirstSequenceNumber()
    {
        return _firstSequenceNumber;
    }

    public long getLastSequenceNumber()
    {
        return _lastSequenceNumber;
    }

    /**
     * Before, contains and after split all numbers around the inclusive range. For an empty file
     * the range is -1 to -1, so every non-negative number counts as after it.
     */
    public boolean isSequenceNumberBefore(long inSequenceNumber)
    {
        return inSequenceNumber < _firstSequenceNumber;
    }

    public boolean containsSequenceNumber(long inSequenceNumber)
    {
        return (inSequenceNumber >= _firstSequenceNumber &&
                inSequenceNumber <= _lastSequenceNumber);
    }

    public boolean isSequenceNumberAfter(long inSequenceNumber)
    {
        return inSequenceNumber > _lastSequenceNumber;
    }

    public int getNumObjectsInFile()
    {
        return _numObjectsInFile;
    }

    public long getNumObjectBytesInFile()
    {
        return _numObjectBytesInFile;
    }

    private void restoreQueue(long inStartSequenceNumberRange,
                              long inEndSequenceNumberRange,
                              List<ISafeQueueable> inOutAppendTo)
        throws IOException
    {
        int indexInFile = 0;
        ISafeQueueable obj;
        // Reads until readNextObjectFromFile returns null at end of file. For example, with a
        // range of 5 to 10, a record numbered 3 is skipped as acknowledged, 7 is added to the list
        // and 12 is skipped with a warning; all three still count toward the file's totals.
        do
        {
            obj = readNextObjectFromFile(indexInFile);
            if (obj != null)
            {
                long sequenceNumber = obj.getSequenceNumber();
                String label = formObjectSummaryString(indexInFile,
                                                       sequenceNumber,
                                                       obj.getTimestamp(),
                                                       obj.getName(),
                                                       obj.getDataLength());
                if (sequenceNumber < inStartSequenceNumberRange)
                {
                    LOGGER.info(formMessage("Will skip restoring object with " +
                                            "acknowledged sequence number " + sequenceNumber + "."));
                }
                else if (sequenceNumber > inEndSequenceNumberRange)
                {
                    LOGGER.warn(formMessage("Will skip restoring object with out of " +
                                            "range sequence number: " + label));
                }
                else
                {
                    LOGGER.info(formMessage("Restoring object: " + label));
                    inOutAppendTo.add(obj);
                }
                // The index also advances for skipped objects, so log labels match record
                // positions in the file.
                indexInFile++;
            }
        }
        while (obj != null);
    }

    /**
     * This method will cause _numObjectsInFile and _numObjectBytesInFile to be
     * correctly computed.
     * @return The deserialized object, or {@code null} at end of file.
     */
    @Nullable
    private ISafeQueueable readNextObjectFromFile(int inIndexInFile)
        throws IOException
    {
        ISafeQueueable obj = null;
        try
        {
            long sequenceNumber = _io.readLong();
            long timestamp = _io.readLong();
            String objectName = _io.readUTF();
            long objectDataLength = _io.readLong();
            AtomicBoolean truncationDetected = new AtomicBoolean();
            // Each record gets a fresh object from the factory, which reads its own payload; the
            // truncation flag lets the object report a short payload without throwing.
            obj = _objectFactory.createObject();
            obj.readFromStream(_io, sequenceNumber, timestamp, objectName,
                               objectDataLength, truncationDetected);
            // The truncated object is still returned and counted; the error flag only stops
            // further appends through isFull.
            if (truncationDetected.get())
            {
                _fileContainsError = true;
            }
            if (_firstSequenceNumber == -1)
            {
                _firstSequenceNumber = sequenceNumber;
            }
            if (_lastSequenceNumber != -1)
            {
                // Gaps or reversals in the stored order are logged, not rejected, so the restore
                // keeps going and the range end follows the last record read.
                if (sequenceNumber != _lastSequenceNumber + 1)
                {
                    String label = formObjectSummaryString(inIndexInFile,
                                                           sequenceNumber, timestamp,
                                                           objectName,
                                                           objectDataLength);
                    LOGGER.error(formMessage("[" + inIndexInFile + "] " + label +
                                             ": Sequence number should be " +
                                             (1 + _lastSequenceNumber)));
                }
            }
            _lastSequenceNumber = sequenceNumber;
            _numObjectsInFile++;
            // The length added comes from the object itself, not from the stored header value.
            _numObjectBytesInFile += obj.getDataLength();
        }
        catch (EOFException e)
        {
            // This is a normal situation when we reach the end of the file, so
            // just silently return null, also for an object cut off inside its data.
            obj = null;
        }
        catch (IOException e)
        {
            String message = formMessage("Error reading object from queue data file.");
            LOGGER.error(message);
            throw e;
        }
        return obj;
    }

    @NotNull
    private String formObjectSummaryString(int inIndexInFile,
                                           long inSequenceNumber,
                                           long inUtcTime,
                                           @NotNull String inObjectName,
                                           long inObjectDataLength)
    {
        // Builds the log label for one record: its index, sequence number, formatted timestamp,
        // quoted name and declared length.
        return ("[" + inIndexInFile + "] safeq.SN=" +
                inSequenceNumber + " @" + TIMESTAMP_FORMATTER.format(new Date(inUtcTime)) +
                " '" + inObjectName + "' length=" + inObjectDataLength);
    }

    private void openFile(boolean inFileShouldExist)
        throws IOException
    {
        // These two checks make the flag a strict precondition: reopening needs an existing file
        // and creating needs an absent one, so a name clash in createQueueFile fails instead of
        // overwriting data.
        if (inFileShouldExist && !_fileNode.exists())
        {
            String message = formMessage("Error opening existing queue file. " +
                                         "Unable to initialize.");
            LOGGER.error(message);
            throw new FileNotFoundException(message);
        }
        if (_fileNode.exists() && !inFileShouldExist)
        {
            String message = formMessage("Queue file already exists. Unable to create.");
            LOGGER.error(message);
            throw new IOException(message);
        }
        try
        {
            // Mode rwd writes file content synchronously to the storage device on every write, so
            // an appended record is on disk when append returns. The mode also creates the file
            // when it is absent.
            _io = new RandomAccessFile(_fileNode, "rwd");
        }
        catch (FileNotFoundException e)
        {
            LOGGER.error(formMessage("Error opening or creating index file. Unable to initialize."), e);
            throw e;
        }
        if (inFileShouldExist)
        {
            // Reading the version moves the handle to the first record; an existing but empty file
            // fails here with an EOFException.
            _io.readInt();    // Version number is ignored
        }
        else
        {
            _io.writeInt(QUEUE_FILE_FORMAT_VERSION_NUMBER);
        }
    }

    @NotNull
    private String formMessage(@NotNull String inMessage)
    {
        return "[" + _absoluteFilePath + "] " + inMessage;
    }

    public void reportFileContents(int inIndentLevel, @NotNull ISafeQueueInspector inInspector,
                                   boolean inShowDetails,
                                   long inFirstUnacknowledgedSequenceNumber,
                                   long inLastUnacknowledgedSequenceNumber)
    {
        inInspector.printLine(inIndentLevel, "On-disk Queue File:");
        inInspector.printLine(inIndentLevel + 1, "Queue File          = '" +
                                                 _absoluteFilePath + "'");
        try
        {
            // A separate read-only handle is used, so the report never moves the position of _io,
            // which append writes at.
            RandomAccessFile io =
                new RandomAccessFile(_fileNode, "r");
            try
            {
                int fileFormatVersion = io.readInt();
                inInspector.printLine(inIndentLevel + 1, "File Format Version = " +
                                                         fileFormatVersion);
                int objectIndexInFile = 0;
                try
                {
                    while (true)
                    {
                        long sequenceNumber = io.readLong();
                        long timestamp = io.readLong();
                        String objectName = io.readUTF();
                        long objectDataLength = io.readLong();
                        // Numbers below the first unacknowledged one count as acknowledged, and
                        // their details are printed only when inShowDetails is set.
                        boolean isAcknowledged = ((sequenceNumber < inFirstUnacknowledgedSequenceNumber));
                        inInspector.printLine(inIndentLevel + 1, "Object[" +
                                                                 objectIndexInFile + "]: safeq.SN=" +
                                                                 sequenceNumber +
                                                                 (isAcknowledged ? " acknowledged"
                                                                                 : " unacknowledged"));
                        if (inShowDetails || !isAcknowledged)
                        {
                            inInspector.printLine(inIndentLevel + 2, "Timestamp       = " +
                                                                     TIMESTAMP_FORMATTER.format(timestamp));
                            inInspector.printLine(inIndentLevel + 2, "Data Length     = " +
                                                                     objectDataLength);
                            inInspector.printLine(inIndentLevel + 2, "Name            = " +
                                                                     objectName);
                        }
                        AtomicBoolean truncationDetected = new AtomicBoolean();
                        // Payloads are parsed through the factory only to step past them to the
                        // next record header; the objects are then discarded.
                        ISafeQueueable obj = _objectFactory.createObject();
                        obj.readFromStream(io, sequenceNumber, timestamp, objectName,
                                           objectDataLength, truncationDetected);
                        if (truncationDetected.get())
                        {
                            inInspector.printLine(inIndentLevel + 2,
                                                  "Encountered truncation while reading Object[" +
                                                  objectIndexInFile + "].");
                            // The report stops at a truncated object, because the position of the
                            // next header can no longer be relied on.
                            break;
                        }
                        objectIndexInFile++;
                    }
                }
                catch (EOFException e)
                {
                    // This is a normal situation when we reach the end of the file, just
                    // silently terminate this loop.
                }
            }
            catch (IOException e)
            {
                inInspector.printLine(inIndentLevel + 1, "Exception reading file '" +
                                                         _absoluteFilePath + "'. " + e.getMessage());
            }
            finally
            {
                // Close failures are ignored because this handle was only read from.
                try
                {
                    io.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        catch (FileNotFoundException e)
        {
            inInspector.printLine(inIndentLevel + 1, "Exception opening file '" +
                                                     _absoluteFilePath + "'. " + e.getMessage());
        }
    }

    /**
     * Matches the suffix that getTimeSpecificFileName gives every queue file.
     */
    private static class QueueFileFilter
        implements FilenameFilter
    {
        public boolean accept(File inDir, String inFileName)
        {
            return (inFileName.endsWith(".qdata"));
        }
    }

    /**
     * Changed through setFileLimits and read by isFull.
     */
    private static int MAX_OBJECTS_IN_FILE = 1000;
    private static long MAX_OBJECT_BYTES_IN_FILE = 10000000;    // Means 10MB
    protected static final int QUEUE_FILE_FORMAT_VERSION_NUMBER = 1;
    private static final int LIMIT_UTF_WRITE_LENGTH = 50000;

    /**
     * Named values for the boolean passed to openFile.
     */
    private static final boolean EXISTING_FILE = true;
    private static final boolean NEW_FILE = false;

    private static final Format TIMESTAMP_FORMATTER =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Format QUEUEDATA_FOLDERNAME_FORMATTER =
        new SimpleDateFormat("yyyyMMdd");
    private static final Format QUEUEDATA_FILENAME_FORMATTER =
        new SimpleDateFormat("yyyyMMdd.HHmmss.SSS");
    private static final Logger LOGGER =
        Logger.getLogger(QueueFile.class);

    /**
     * A value of -1 in either sequence field means no record has been seen yet.
     */
    private long _firstSequenceNumber;
    private long _lastSequenceNumber;
    private int _numObjectsInFile;
    private long _numObjectBytesInFile;
    private boolean _fileContainsError;
    /**
     * Null before openFile and after a successful close.
     */
    private RandomAccessFile _io;
    private final ISafeQueueableFactory _objectFactory;
    private final File _fileNode;
    private final String _absoluteFilePath;
}
