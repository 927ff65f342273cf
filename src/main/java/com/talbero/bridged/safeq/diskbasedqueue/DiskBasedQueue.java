/*
 * Keeps a persistent queue of sequence-numbered objects in a storage directory, using an index
 * file for the acknowledged and next numbers and a list of queue files for the object data. post
 * reserves and persists the next number, stamps the object, and appends it to the current queue
 * file, starting a new file when there is none or it is full. acknowledge persists the new
 * acknowledged number, then walks the queue files oldest first and drops those that become fully
 * acknowledged. initialize reads the counters loaded by the constructor and either restores
 * unacknowledged objects from the sorted .qdir/.qdata tree, handing them to the restorer, or
 * clears old data directories.
 */
package com.talbero.bridged.safeq.diskbasedqueue;

import com.talbero.bridged.safeq.api.ISafeQueue;
import com.talbero.bridged.safeq.api.ISafeQueueInspector;
import com.talbero.bridged.safeq.api.ISafeQueueable;
import com.talbero.bridged.safeq.api.ISafeQueueableFactory;
import com.talbero.bridged.safeq.api.ISafeQueueableRestorer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class implements an ISafeQueue based on a disk storage directory. It
 * maintains an IndexFile object and zero or more QueueFile objects
 * that manage the contents of the on-disk files.
 */

public class DiskBasedQueue implements ISafeQueue
{
    // construction
    public DiskBasedQueue(@NotNull File inStorageDirectory,
                          @NotNull ISafeQueueableFactory inFactory)
            throws IOException {
        // No queue files are loaded here; the list stays empty until initialize restores data
        // files or post creates the first one.
        _storageDirectory   = inStorageDirectory;
        _factory            = inFactory;

        // The IndexFile constructor creates the storage directory if it is missing and opens or
        // creates the index file, so its IOException propagates out of this constructor.
        _indexFile          = new IndexFile(_storageDirectory);
        _queueFiles         = new ArrayList<QueueFile>();
        // A null current file makes the next post create a new queue file.
        _currentQueueFile   = null;
    }

    // deletion
    private static void recursiveDeleteBadNode(@NotNull File    inNode,
                                               boolean          inDeleteThisDirectoryNode
    ) {
        // listFiles normally omits these names; the check stops recursion from reaching the
        // directory itself or its parent if one ever appears.
        if ((".".equals(inNode.getName())) ||
            ("..".equals(inNode.getName())) ) {
            return;
        }
        // Anything that is not a regular file is treated as a directory; deletion failures are
        // only logged, and the walk carries on with the remaining nodes.
        if (inNode.isFile()) {
            boolean deleted = inNode.delete();
            if (deleted) {
                LOGGER.info(
                        "Deleted file '" + inNode.getAbsolutePath() + "'.");
            }
            else {
                LOGGER.error(
                        "Failed to delete file '" + inNode.getAbsolutePath() +
                        "'.");
            }
        }
        else {
            // listFiles returns null for a non-directory or on an I/O error, so such a node simply
            // has no children to delete.
            File[] subNodes = inNode.listFiles();
            if (subNodes != null) {
                for (File f : subNodes) {
                    recursiveDeleteBadNode(f, true);
                }
            }

            // cleanupDisk passes false for the current-time directory, so only its contents are
            // deleted and the directory itself is kept.
            if (inDeleteThisDirectoryNode) {
                boolean deleted = inNode.delete();
                if (deleted) {
                    LOGGER.info(
                            "Deleted directory '" + inNode.getAbsolutePath() +
                            "'.");
                }
                else {
                    LOGGER.error(
                            "Failed to delete directory '" +
                            inNode.getAbsolutePath() + "'.");
                }
            }
        }
    }

    // ISafeQueue Interface Methods
    @Override
    public String toString() {
        return "index: " + _indexFile;
    }

    @Override
    public void initialize(@NotNull ISafeQueueableRestorer inRestorer) {
        // Collects the restored objects that the restorer did not accept, so they can be handed
        // back together at the end.
        List<ISafeQueueable> unprocessedRestoredObjects =
                new ArrayList<ISafeQueueable>();
        // With the IndexFile defaults of ack 0 and next 1, this gives first 1 and last 0, which is
        // an empty range. With ack 5 and next 9, the range is 6 through 8.
        long firstUnacknowledgedSequenceNumber =
                _indexFile.getAcknowledgedSequenceNumber() + 1;
        long lastUnacknowledgedSequenceNumber =
                _indexFile.getNextSequenceNumber() - 1;
        
        // hasUnacknowledgedObjects is ack < next - 1, which means the range has at least one
        // number (first <= last).
        if (_indexFile.hasUnacknowledgedObjects()) {
            LOGGER.info("restoring safe queue from disk, sequence numbers " +
                    firstUnacknowledgedSequenceNumber + " through " +
                    lastUnacknowledgedSequenceNumber + "." );
            restoreFromDisk(
                    firstUnacknowledgedSequenceNumber,
                    lastUnacknowledgedSequenceNumber,
                    unprocessedRestoredObjects,
                    inRestorer);
        }
        else {
            // With nothing unacknowledged, no on-disk data is restored and _queueFiles stays
            // empty.
            cleanupDisk();
        }
        
        // Report the objects.
        //
        inRestorer.allObjectsRestored(unprocessedRestoredObjects);
    }

    @Override
    public void close() {
        // Queue files are closed before the index. The list is not cleared, so the queue is not
        // reusable after close.
        for (QueueFile f : _queueFiles) {
            f.close();
        }
        
        _indexFile.close();
    }

    @Override
    public long post(@NotNull ISafeQueueable inObj) throws IOException {
        // The counter is written to disk before the append. A failed append therefore still
        // consumes the number.
        long sequenceNumber = _indexFile.reserveNextSequenceNumber();
        inObj.setSequenceNumber(sequenceNumber);
        inObj.setTimestamp(System.currentTimeMillis());

        // addQueueFile makes the new file current, so the append below sees a non-null file unless
        // createNewQueueFile throws, in which case the exception propagates.
        if ((_currentQueueFile == null) ||
            _currentQueueFile.isFull())
        {
            QueueFile f = createNewQueueFile();
            addQueueFile(f);
        }

        _currentQueueFile.append(inObj);

        return sequenceNumber;
    }

    @Override
    public void acknowledge(long inSequenceNumber) {
        // Only numbers strictly below the stored acknowledgement are rejected. An equal number
        // proceeds and is written again.
        if (inSequenceNumber < _indexFile.getAcknowledgedSequenceNumber()) {
            // This sequence number is before the current acked sequence number.
            LOGGER.error(
                "Acknowledged sequence number " + inSequenceNumber +
                " that is not greater than the existing acknowledged sequence" +
                " number " +
                _indexFile.getAcknowledgedSequenceNumber() + ".");
            return;
        }

        // Persist the acknowledged sequence number.
        //
        try {
            // The index is updated before any queue file. If the write fails, IndexFile keeps its
            // old value and no queue file is touched.
            _indexFile.setAcknowledgedSequenceNumber(inSequenceNumber);
        }
        catch (IOException e) {
            LOGGER.error(
                "IOException writing acknowledged sequence number " +
                inSequenceNumber + " to the index file. Value remains " +
                _indexFile.getAcknowledgedSequenceNumber() + ".", e);
            return;
        }

        // If the first tracked file reports the number as before its range, the error is logged
        // after the acknowledgement has already been persisted.
        if (!_queueFiles.isEmpty() &&
            _queueFiles.get(0).isSequenceNumberBefore(inSequenceNumber)) {
            // This sequence number is before the first sequence number held
            // in the queue files.
            //
            LOGGER.error(
                "Acknowledged sequence number " + inSequenceNumber +
                " that is less than the first valid unacknowledged sequence" +
                " number " + _queueFiles.get(0).getFirstSequenceNumber() + ".");
            return;
        }

        // Look through the current list of open queue files and collect any
        // whose objects have all been acknowledged.
        //
        List<QueueFile> completedFiles = new ArrayList<QueueFile>();

        // Files that lie wholly before the number are acknowledged through their own last number,
        // and the loop stops at the file that contains it. For example, with files 1-10, 11-20 and
        // 21-30 and an acknowledgement of 15, the first file is acked through 10, the second
        // through 15, and the third is left untouched.
        for (QueueFile f : _queueFiles) {
            boolean completed = false;
            boolean found     = false;
            if (f.containsSequenceNumber(inSequenceNumber)) {
                completed = f.acknowledge(inSequenceNumber);
                found     = true;
            }
            else if (f.isSequenceNumberAfter(inSequenceNumber)) {
                completed = f.acknowledge(f.getLastSequenceNumber());
            }

            // Completed files are gathered in a separate list because removing them from
            // _queueFiles inside the for-each loop would raise ConcurrentModificationException.
            if (completed) {
                completedFiles.add(f);
            }
            if (found) {
                break;
            }
        }

        // Drop the completed files. If a completed file is the current queue
        // file, merely set it to 'null'; otherwise remove its directory if
        // it has become obsolete.
        //
        for (QueueFile f : completedFiles) {
            _queueFiles.remove(f);
            
            // A completed current file is only forgotten, so the next post starts a fresh file;
            // its directory is not checked for deletion here.
            if (_currentQueueFile == f) {
                _currentQueueFile = null;
            }
            else {
                // The directory is removed only if QueueFile judges it obsolete against the files
                // that remain tracked.
                File parentDir = f.getFileNode().getParentFile();
                QueueFile.deleteQueueFileDirectoryIfObsolete(_storageDirectory,
                                                             parentDir,
                                                             _queueFiles);
            }
        }
    }
    
    @Override
    public long getNextSequenceNumber() {
        return _indexFile.getNextSequenceNumber();
    }
    
    @Override
    public void examineInMemoryData(@NotNull ISafeQueueInspector    inInspector,
                                    boolean                         inShowDetails) {
        // These are the cached in-memory counters. examineStoredData, by contrast, re-reads the
        // longs from the index file itself.
        long acknowledgedSequenceNumber =
                _indexFile.getAcknowledgedSequenceNumber();
        long nextSequenceNumber =
                _indexFile.getNextSequenceNumber();

        inInspector.printLine(1, "In-memory Index Information:");
        if (_indexFile.hasUnacknowledgedObjects()) {
            inInspector.printLine(2,
                    "Unacknowledged SN range " +
                    (acknowledgedSequenceNumber + 1) + " to " +
                    (nextSequenceNumber - 1) + ".");
        }
        else {
            inInspector.printLine(2,
                    "All objects have been acknowledged.");
        }
        inInspector.printLine(2, "Acked SN     = " + acknowledgedSequenceNumber);
        inInspector.printLine(2, "Next SN      = " + nextSequenceNumber);
        inInspector.printLine(2, "Index File   = '" + _indexFile.getFileNode().getAbsolutePath() + "'");

        inInspector.printLine(2, "#Queue Files = " + _queueFiles.size());
        for (QueueFile f : _queueFiles) {
            inInspector.printLine(2, "In-memory Queue File:");
            inInspector.printLine(3, "First SN     = " + f.getFirstSequenceNumber());
            inInspector.printLine(3, "Last SN      = " + f.getLastSequenceNumber());
            inInspector.printLine(3, "#Objects     = " + f.getNumObjectsInFile());
            inInspector.printLine(3, "#ObjectBytes = " + f.getNumObjectBytesInFile());
            inInspector.printLine(3, "Queue File   = '" + f.getFileNode().getAbsolutePath() + "'");
        }
    }
    
    @Override
    public void examineStoredData(@NotNull ISafeQueueInspector  inInspector,
                                  boolean                       inShowDetails) {
        _indexFile.reportFileContents(1, inInspector, inShowDetails);

        inInspector.printLine(1, "Queue Files:");
        inInspector.printLine(2, "#Queue Files                  = " +
                                 _queueFiles.size());
        inInspector.printLine(2, "File Format Version for Build = 1");
        for (QueueFile f : _queueFiles) {
            // Each file receives the unacknowledged range ack + 1 through next - 1 from the index.
            f.reportFileContents(
                    2, 
                    inInspector, 
                    inShowDetails, 
                    _indexFile.getAcknowledgedSequenceNumber() + 1,
                    _indexFile.getNextSequenceNumber() - 1);
        }
    }
    
    // State accessors
    //
    protected int getCurrentNumFiles() {
        return _queueFiles.size();
    }

    protected int getCurrentFileNumObjects() {
        // Returns 0 when there is no current file, which happens before the first post or after
        // that file completes.
        if (_currentQueueFile == null) {
            return 0;
        }
        return _currentQueueFile.getNumObjectsInFile();
    }

    protected long getFirstSequenceNumber() {
        if (_queueFiles.isEmpty()) {
            // Returns -1 when no queue files are tracked.
            return -1;
        }
        return _queueFiles.get(0).getFirstSequenceNumber();
    }

    protected long getLastSequenceNumber() {
        // The last number ever assigned comes from the index rather than the files, so it is 0 on
        // a fresh index and still counts numbers whose files were dropped.
        return _indexFile.getNextSequenceNumber() - 1;
    }

    protected long getCurrentFileFirstSequenceNumber() {
        // The current file can be null while the list is non-empty, after it completed and older
        // files remain.
        if (_currentQueueFile == null) {
            return -1;
        }
        return _currentQueueFile.getFirstSequenceNumber();
    }
    
    protected long getCurrentFileLastSequenceNumber() {
        if (_currentQueueFile == null) {
            return -1;
        }
        return _currentQueueFile.getLastSequenceNumber();
    }

    protected IndexFile getIndexFile() {
        return _indexFile;
    }

    // Restoration
    private void restoreFromDisk(
            long                            inSequenceFirst,
            long                            inSequenceLast,
            List<ISafeQueueable>            inUnprocessedRestoredObjects,
            @NotNull ISafeQueueableRestorer inRestorer) {
        // An empty range makes first equal last + 1; for example, ack 7 and next 8 give first 8
        // and last 7. initialize calls this method only when first <= last, so that caller never
        // takes this branch.
        if (inSequenceFirst == (inSequenceLast + 1)) {
            LOGGER.info(
                "Sequence range is fully acknowledged. There should be no " +
                "unacknowledged data to restore.");
        }
        else {
            LOGGER.info(
                "Attempting to restore sequence number range " +
                inSequenceFirst + " to " + inSequenceLast + "....");
        }

        // Stays -1 if no data files are found, which then triggers the mismatch error below.
        long lastSequenceNumberRestored  = -1;
        long nextSequenceNumberToRestore = inSequenceFirst;

        // Locate the data directories in the storage directory, in name order.
        //
        List<File> dataDirectories = findAllDataDirectories();
        for (File dataDir : dataDirectories) {
            LOGGER.info(
                "Restoring data from data directory '" +
                dataDir.getAbsolutePath() + "' ....");

            // Find the data files within the directory, in name order.
            //
            List<File> dataFiles = findDataFilesInDirectory(dataDir);
            for (File dataFile : dataFiles) {
                LOGGER.info(
                    " Restoring data from data file '" +
                    dataFile.getAbsolutePath() + "' ....");

                // restoreDataFile returns next - 1 when a file yields nothing, so the expected
                // number carries over unchanged to the following file.
                lastSequenceNumberRestored =
                        restoreDataFile(
                            dataFile,
                            nextSequenceNumberToRestore,
                            inSequenceLast,
                            inUnprocessedRestoredObjects,
                            inRestorer);
                nextSequenceNumberToRestore = lastSequenceNumberRestored + 1;
            }
        }

        // Logs an error when restoration stops short of the last number; the restored objects are
        // still handed to the restorer and queued.
        if (lastSequenceNumberRestored != inSequenceLast) {
            LOGGER.error(
                    "restoreFromDisk: Expected to restore through sequence number " +
                    inSequenceLast + ". Only restored through " +
                    lastSequenceNumberRestored + ".");
        }
    }

    private long restoreDataFile(
            @NotNull File                   inDataFile,
            long                            inNextSequenceNumberToRestore,
            long                            inHighestSequenceNumberToRestore,
            List<ISafeQueueable>            inUnprocessedRestoredObjects,
            @NotNull ISafeQueueableRestorer inRestorer) {
        // Starting at next - 1 means the first object accepted must have a number of at least
        // inNextSequenceNumberToRestore.
        long lastSequenceNumberRestored = inNextSequenceNumberToRestore - 1;

        List<ISafeQueueable> objects = new ArrayList<ISafeQueueable>();
        try {
            // Each file that restores without an exception is tracked and made current, so the
            // last data file in name order becomes the file that post appends to until it is full.
            QueueFile f = QueueFile.restoreQueueFile(inNextSequenceNumberToRestore,
                                                     inHighestSequenceNumberToRestore,
                                                     _factory,
                                                     inDataFile,
                                                     objects);

            // Track this queue file as possibly containing unacknowledged objects.
            addQueueFile(f);

            // Restore these objects in the passed-in restorer.
            for (ISafeQueueable obj : objects) {
                long sn =obj.getSequenceNumber();
                // Numbers must rise strictly and stay within the upper bound; gaps are accepted.
                // For example, with a next value of 6 and objects 4, 6, 7, 7: 4 is skipped, 6 and
                // 7 are restored, and the second 7 is skipped.
                if ((sn > lastSequenceNumberRestored) &&
                    (sn <= inHighestSequenceNumberToRestore)) {
                    restoreObject(obj, inUnprocessedRestoredObjects, inRestorer);
                    lastSequenceNumberRestored = sn;
                }
                else {
                    // Log the sequence out-of-range error.
                    LOGGER.error(
                        "Skipping out-of-sequence sequence number " + sn +
                        " for object: "+ obj.getName());
                }
            }
        }
        catch (IOException e) {
            // If the restore throws, the file is not tracked and the returned value is unchanged
            // from the input, so the next file is asked for the same numbers.
            LOGGER.error("Exception while restoring data file '" + inDataFile.getAbsolutePath() +
                         "'.", e);
        }
        
        return lastSequenceNumberRestored;
    }

    private QueueFile createNewQueueFile() throws IOException {
        return QueueFile.createQueueFile(_storageDirectory, _factory);
    }

    private void addQueueFile(@NotNull QueueFile inQueueFile) {
        // Track this queue file as containing unacknowledged objects and
        // make it the current queue file.
        _queueFiles.add(inQueueFile);
        // The current file is always the most recently added one, whether it came from restoration
        // or from post.
        _currentQueueFile =  inQueueFile;
    }
    
    private void restoreObject(@NotNull ISafeQueueable              inObj,
                               List<ISafeQueueable>                 inUnprocessedRestoredObjects,
                               @NotNull ISafeQueueableRestorer      inRestorer) {
        // A false result from objectRestored keeps the object for the final allObjectsRestored
        // call.
        boolean processed = inRestorer.objectRestored(inObj);
        if (! processed) {
            inUnprocessedRestoredObjects.add(inObj);
        }
    }

    // Cleanup
    //
    private void cleanupDisk() {
        // Only directories ending in .qdir are touched; the index file and any other names in the
        // storage directory are left alone.
        LOGGER.info("Removing any obsolete queue directories and fully" +
                    " acknowledged queue files on disk.");

        List<File> dataDirectories = findAllDataDirectories();
        for (File dir : dataDirectories) {
            // QueueFile decides which directory counts as the current time period.
            if (QueueFile.isCurrentTimeQueueFileDirectory(_storageDirectory,
                                                          dir)) {
                // This is the current time directory.
                // Keep it, but delete its contents.
                //
                recursiveDeleteBadNode(dir, false);
                LOGGER.info("Keeping current time queue directory '" +
                            dir.getAbsolutePath() + "'.");
            }
            else {
                // This is a directory from a previous time period.
                // Delete it.
                //
                recursiveDeleteBadNode(dir, true);
            }
        }
    }

    // Node Selection
    private List<File> findAllDataDirectories() {
        // Arrays.asList returns a fixed-size list backed by the array, which still supports the
        // in-place sort done later.
        List<String> childNodeNames = Arrays.asList(_storageDirectory.list());
        return filterAndSortQueueDirectories(_storageDirectory, childNodeNames);
    }

    private List<File> findDataFilesInDirectory(@NotNull File inDataDirectory) {
        List<String> childNodeNames = Arrays.asList(inDataDirectory.list());
        return filterAndSortQueueFiles(inDataDirectory, childNodeNames);
    }

    private List<File> filterAndSortQueueFiles(
            @NotNull File           inParentDirectory,
            @NotNull List<String>   inChildNodeNames) {
        return filterAndSortQueueItems(
                inParentDirectory,
                inChildNodeNames,
                true);
    }

    private List<File> filterAndSortQueueDirectories(
            @NotNull File           inParentDirectory,
            @NotNull List<String>   inChildNodeNames) {
        return filterAndSortQueueItems(
                inParentDirectory,
                inChildNodeNames,
                false);
    }

    private List<File> filterAndSortQueueItems
            (@NotNull File          inParentDirectory,
             @NotNull List<String>  inChildNodeNames,
             boolean                inGetFilesNotDirectories) {
        List<File> items = new ArrayList<File>();

        // Names are sorted lexicographically, which sets the restore order. The strictly
        // increasing check in restoreDataFile accepts data only if this order matches sequence
        // order.
        Collections.sort(inChildNodeNames);
        for (String nodeName : inChildNodeNames) {
            File node = new File(inParentDirectory, nodeName);
            if (inGetFilesNotDirectories){
                // A node must be both the right type (file or directory) and carry the matching
                // suffix to be included.
                if (node.isFile() &&
                    nodeName.endsWith(DATA_FILE_SUFFIX)) {
                    items.add(node);
                }
            }
            else {
                if (node.isDirectory() &&
                    nodeName.endsWith(DATA_DIRECTORY_SUFFIX)) {
                    items.add(node);
                }
            }
        }

        return items;
    }

    // data
    protected static final String DATA_DIRECTORY_SUFFIX = ".qdir";
    /**
     * Data files are looked for only inside .qdir directories; other names are ignored by restore
     * and by cleanup.
     */
    protected static final String DATA_FILE_SUFFIX = ".qdata";

    private final File                  _storageDirectory;
    private final ISafeQueueableFactory _factory;

    private final IndexFile             _indexFile;
    /**
     * Kept oldest first, because acknowledge walks this list front to back and stops at the file
     * containing the number.
     */
    private final List<QueueFile>       _queueFiles;

    /**
     * Null until the first post or restore, and set back to null when it becomes fully
     * acknowledged.
     */
    private QueueFile                   _currentQueueFile;
    
    // constants
    private static final Logger LOGGER = Logger.getLogger(DiskBasedQueue.class);
}
