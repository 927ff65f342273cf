package com.talbero.bridged.bridgedaemon.cache;

import com.talbero.framework.util.LogUtils;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.util.IOUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data structure to keep track of files in the cache.
 * Access to the contents is synchronized on an internal model lock.
 */
public class CacheContentsInfo {

    /**
     * One key set is created per table id, so table ids from 0 to NUM_TABLES - 1 can be indexed
     * without growing the list.
     */
    public CacheContentsInfo() {
        for (int i = 0; i < NUM_TABLES; ++i) {
            _tableArray.add(new HashSet<String>());
        }
    }

    /**
     * Initialize the cache contents from a collection of XPS objects. This function will erase
     * any existing objects.
     *
     * @param inObjects objects to add
     */
    public void initialize(@NotNull Collection<XpsObject>inObjects) {
        synchronized (_modelLock) {
            _xpsObjects.clear();
            // The table list is rebuilt rather than each set being cleared, which leaves exactly
            // NUM_TABLES empty sets before the import.
            _tableArray.clear();
            for (int i = 0; i < NUM_TABLES; ++i) {
                _tableArray.add(new HashSet<String>());
            }
            for (XpsObject obj : inObjects) {
                if (_logger.isTraceEnabled()) {
                    _logger.trace("Importing object table id: " + obj.getTableId()
                            + " gkey: " + obj.getGkey() + "pkey: " + obj.getSparcsKey() + " objects into bridged");
                }
                _xpsObjects.put(obj.getCacheMapKey(), obj);
                // A table id outside 0 to NUM_TABLES - 1 throws IndexOutOfBoundsException partway
                // through, leaving the cache partly filled.
                _tableArray.get(obj.getTableId()).add(obj.getCacheMapKey());
            }
            if (_logger.isInfoEnabled()) {
                _logger.info("Total import  " + _xpsObjects.size() + " objects into bridged");
            }
        }
    }

    /**
     * @return the number of entries in the cache
     */
    public int size() {
        synchronized (_modelLock) {
            return _xpsObjects.size();
        }
    }

    /**
     * Returns the number of entries for a single table in the cache. Returns 0 if table id is invalid.
     *
     * @param inTableId table id to check
     * @return number of entries for the table
     */
    public int getSizeForTable(int inTableId) {
        synchronized (_modelLock) {
            // The bounds check is why an invalid id returns 0 here, while the other per-table
            // methods throw for it.
            if (inTableId < 0 || inTableId >= _tableArray.size()) {
                return 0;
            }
            return _tableArray.get(inTableId).size();
        }
    }

    /**
     * Gets the object corresponding to a given key, or null if not found.
     *
     * @param inKey key to check
     * @return object or null
     */
    @Nullable
    public XpsObject get(@NotNull String inKey) {
        synchronized (_modelLock) {
            return _xpsObjects.get(inKey);
        }
    }

    /**
     * Adds or replace an object in the cache.
     *
     * @param inObj object to put into the cache
     */
    public void put(@NotNull XpsObject inObj) {
        synchronized (_modelLock) {
            _xpsObjects.put(inObj.getCacheMapKey(), inObj);
            // The object map and the per-table key set must be updated together so both views
            // agree; a later put with the same key replaces the object and the set ignores the
            // duplicate key.
            _tableArray.get(inObj.getTableId()).add(inObj.getCacheMapKey());
        }
    }

    /**
     * Removes an object for a particular table id and gkey.
     *
     * @param inMetadata metadata for the object to remove
     */
    public void remove(@NotNull XpsObjectMetadata inMetadata) {
        synchronized (_modelLock) {
            _xpsObjects.remove(inMetadata.getCacheMapKey());
            // Removal also uses the table id from the metadata, so the key leaves both structures.
            _tableArray.get(inMetadata.getTableId()).remove(inMetadata.getCacheMapKey());
        }
    }

    /**
     * Gets a set of all the objects in the cache for a given table.
     *
     * @param inTableId table id to get object for
     * @return objects for the table
     */
    @NotNull
    public Collection<XpsObject> getObjectsForTable(int inTableId) {
        Collection<XpsObject> objects = new ArrayList<XpsObject>();
        synchronized (_modelLock) {
            // The table id is not range-checked here, so an out-of-range id throws.
            for (String key : _tableArray.get(inTableId)) {
                // The nested get takes the same lock again, which Java monitors allow because they
                // are reentrant.
                XpsObject obj = get(key);
                if (obj == null) {
                    _logger.error(IOUtil.fmt(CacheContentsInfo.class.getSimpleName(), "getObjectsForTable: " + XpsDbManagerId.getTableName(inTableId) + " key " + key + " has null value."));
                } else if (obj.isDeleted()) {
                    //deleted objects are not returned, so they are not sent out as new entities
                    _logger.warn(IOUtil.fmt(CacheContentsInfo.class.getSimpleName(), "getObjectsForTable: " + XpsDbManagerId.getTableName(inTableId) + " key " + key + " is marked deleted."));
                } else {
                    objects.add(obj);
                }
            }
        }
        return objects;
    }

    /**
     * Gets a set of human-readable strings for the entities in a table (Useful for diag/log messages).
     *
     * @param inTableId the table id to return
     * @return a list of the string forms of the entities ("null" for missing ones)
     */
    @NotNull
    public Collection<String> getEntityNamesForTable(int inTableId) {
        Collection<String> entityNames = new ArrayList<String>();
        synchronized (_modelLock) {
            // A key with no object becomes the literal "null" entry, so the list stays the same
            // length as the table's key set.
            for (String key : _tableArray.get(inTableId)) {
                XpsObject obj = get(key);
                if (obj == null) {
                    entityNames.add("null");
                } else {
                    entityNames.add(obj.toString());
                }
            }
        }
        return entityNames;
    }

    /**
     * Check which objects no longer exist in the cache by comparing with the latest version.
     *
     * @param inCurrentActualCache the most current version of the cache
     * @return all objects that were deleted from the cache
     */
    @NotNull
    public List<XpsObject> getDeletedObjects(@NotNull Map<String, XpsObject> inCurrentActualCache) {
        List<XpsObject> deletedObjects = new ArrayList<XpsObject>();
        synchronized (_modelLock) {
            for (XpsObject obj : _xpsObjects.values()) {
                // Only presence by cache map key is compared; deleted-flag and timestamp changes
                // are not treated as deletions.
                if (!inCurrentActualCache.containsKey(obj.getCacheMapKey())) {
                    deletedObjects.add(obj);
                }
            }
        }
        return deletedObjects;
    }

    /**
     * Check which objects were updated in the cache by comparing with the latest version.
     *
     * @param inCurrentActualCache the most current version of the cache
     * @return all objects that were updated (added items count as updates)
     */
    @NotNull
    public List<XpsObject> getUpdatedObjects(@NotNull Map<String, XpsObject> inCurrentActualCache) {
        List<XpsObject> updatedObjects = new ArrayList<XpsObject>();
        synchronized (_modelLock) {
            for (XpsObject cacheObject : inCurrentActualCache.values()) {
                XpsObject oldObject = _xpsObjects.get(cacheObject.getCacheMapKey());
                if (oldObject == null) {
                    updatedObjects.add(cacheObject);
                } else {
                    long oldTimestamp = oldObject.getTimeStamp();
                    // A stored timestamp of 0 counts as unknown, so that object is always reported
                    // as updated; equal nonzero timestamps are skipped.
                    if (oldTimestamp == 0 || oldTimestamp < cacheObject.getTimeStamp()) {
                        updatedObjects.add(cacheObject);
                    }
                }
            }
        }
        // Sorting happens outside the lock on the local list, so updates come out oldest first,
        // for example timestamps 5, 9, 12.
        Collections.sort(updatedObjects, new Comparator<XpsObject>() {
            @Override
            public int compare(XpsObject inObj1, XpsObject inObj2) {
                long t1 = inObj1.getTimeStamp();
                long t2 = inObj2.getTimeStamp();
                return Long.compare(t1, t2);
            }
        });
        return updatedObjects;
    }

    /**
     * Clones all the objects in the file cache.
     *
     * @return cloned objects keyed by cache map key
     */
    public Map<String, XpsObject> getAllObjects() {
        Map<String, XpsObject> modelClone = new HashMap<String, XpsObject>();
        synchronized (_modelLock) {
            if (_logger.isInfoEnabled()) {
                _logger.debug("Acquired model lock: " + new Date().getTime());
            }
            for (Map.Entry<String, XpsObject> entry : _xpsObjects.entrySet()) {
                // Values are cloned so callers can change the returned map without touching the
                // cached objects.
                modelClone.put(entry.getKey(), entry.getValue().cloneXpsObject());
            }
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Released model lock: " + new Date().getTime());
        }
        return modelClone;
    }

    public byte[] getMiscObjectBytes(String inFileId) {
        synchronized (_modelLock) {
            XpsObject obj = _miscObjects.get(inFileId);
            if (obj == null) {
                return null;
            }
            return obj.getReader().readByteArray();
        }
    }

    public void removeMiscObject(XpsObject inXpsObject) {
        synchronized (_modelLock) {
            // Table ids 10000, 10001 and 10002 map to the three misc file keys; any other id is
            // ignored.
            if (10000 == inXpsObject.getTableId()) {
                _miscObjects.remove("yard.nyd");
            } else {
                if (10001 == inXpsObject.getTableId()) {
                    _miscObjects.remove("sparcs settings.txt");
                } else {
                    if (10002 == inXpsObject.getTableId()) {
                        _miscObjects.remove("berths.txt");
                    }
                }
            }
        }
    }

    public void initializeMiscObjects(Collection<XpsObject> inMiscObjects) {
        // The assert only runs when assertions are enabled; otherwise any number of objects is
        // accepted.
        assert inMiscObjects.size() <= 3;

        Iterator<XpsObject> itr = inMiscObjects.iterator();

        synchronized (_modelLock) {
            while (itr.hasNext()) {
                XpsObject xpsObject = itr.next();
                putMiscObject(xpsObject);
            }
        }
    }

    /**
     * Entries are copied as given, without the key filtering and deleted check that putMiscObject
     * applies.
     */
    public void initializeMiscObjects(Map<String, XpsObject> inMiscObjects) {
        synchronized (_modelLock) {
            for (String key : inMiscObjects.keySet()) {
                _miscObjects.put(key, inMiscObjects.get(key));
            }
        }
    }

    public void putMiscObject(String inKey, XpsObject inXpsObject) {
        // Keys other than the three file names are ignored silently.
        if ("sparcs settings.txt".equals(inKey) ||
                "yard.nyd".equals(inKey) ||
                "berths.txt".equals(inKey)) {
            synchronized (_modelLock) {
                // A deleted object removes the entry rather than being stored, so a later lookup
                // returns null.
                if (inXpsObject.isDeleted()) {
                    _miscObjects.remove(inKey);
                } else {
                    _miscObjects.put(inKey, inXpsObject);
                }
            }
        }
    }
    
    /**
     * This routes by table id to the same three keys that removeMiscObject uses; other ids do
     * nothing.
     */
    public void putMiscObject(XpsObject inXpsObject) {
        synchronized (_modelLock) {
            if (10000 == inXpsObject.getTableId()) {
                //replace with new map file
                if (inXpsObject.isDeleted()) {
                    LogUtils.forceLogAtInfo(_logger, "Delete yard file");
                    _miscObjects.remove("yard.nyd");
                } else {
                    LogUtils.forceLogAtInfo(_logger, "Replace yard file");
                    _miscObjects.put("yard.nyd", inXpsObject);
                }
            } else if (10001 == inXpsObject.getTableId()) {
                if (inXpsObject.isDeleted()) {
                    LogUtils.forceLogAtInfo(_logger, "Delete SPARCS settings file");
                    _miscObjects.remove("sparcs settings.txt");
                } else {
                    LogUtils.forceLogAtInfo(_logger, "Replace SPARCS settings file");
                    _miscObjects.put("sparcs settings.txt", inXpsObject);
                }
            } else if (10002 == inXpsObject.getTableId()) {
                if (inXpsObject.isDeleted()) {
                    LogUtils.forceLogAtInfo(_logger, "Delete berth file");
                    _miscObjects.remove("berths.txt");
                } else {
                    LogUtils.forceLogAtInfo(_logger, "Replace berth file");
                    _miscObjects.put("berths.txt", inXpsObject);
                }
            }
        }
    }
                    
    /**
     * This map is keyed by file name rather than cache map key, and it is guarded by the same
     * model lock.
     */
    private Map<String, XpsObject> _miscObjects = new HashMap<String, XpsObject>();

    //objects have to be represented in two ways:
    //1. each object represented individually
    //2. all objects are associated with a unique table id
    private final Object _modelLock = new Object();
    private final Map<String, XpsObject> _xpsObjects = new HashMap<String, XpsObject>(); //this map is keyed by object key
    /**
     * Index i holds the cache map keys for table id i, so it must stay in step with _xpsObjects.
     */
    private final List<Set<String>> _tableArray = new ArrayList<Set<String>>(); //this array represents all tables and contains keys

    /**
     * The size limits valid table ids to 0 to 123; the misc table ids 10000 and above fall outside
     * it and are kept in _miscObjects.
     */
    private static final int NUM_TABLES = 124;

    private final Logger _logger = Logger.getLogger(CacheContentsInfo.class);
}
