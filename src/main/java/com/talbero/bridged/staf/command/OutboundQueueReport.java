/*
 * Builds a text report, run as a STAF command, from the journal transactions collected by
 * Ecn4StafQueueListener. execute dispatches on its inputs: a table name of "?" lists the table
 * names, an Object cache dumps the matching objects' attributes, and a Journal cache feeds
 * transactions through a Consumer. That Consumer is also a Comparator: it first sorts the
 * transactions and then appends their lines to a StringBuilder that processJournalCache returns.
 * The dumpers are inner classes and read the outer instance's table name, requested attributes,
 * getTableId and dumpXpsObject.
 */
package com.talbero.bridged.staf.command;

import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.community.bento.BentoAttribute;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.bento.BentoS64;
import com.talbero.community.bento.BentoString;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.EcEventBizMetafield;
import com.talbero.xpscache.IBentoConverter;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.AbstractJournalEntry;
import com.talbero.xpscache.cache.JournalHeartbeat;
import com.talbero.xpscache.cache.JournalObject;
import com.talbero.xpscache.cache.JournalTransaction;
import com.talbero.xpscache.staf.command.IStafCommand;
import com.talbero.xpscache.util.XpsTableIdMapping;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OutboundQueueReport
    implements IStafCommand {

  @NotNull
  private final BridgeRouterSession _router;

  /**
   * The parsed cache type from the CacheReport command.
   */
  @NotNull
  private final CacheType _cacheType;

  /**
   * The table name we are reporting on
   */
  @NotNull
  private final String _tableName;

  /**
   * The entity key we are requesting a dump for. If the primary key is unimportant, specify "All"
   */
  @NotNull
  private final String _entityKey;

  /**
   * A list of entity attributes we will dump. If empty, then we dump all entity attributes.
   */
  @NotNull
  private final List<String> _entityAttributes;

  /**
   * Parsing the cache type here makes an unknown cache name fail with IllegalArgumentException
   * when the command is created, before execute runs.
   */
  private OutboundQueueReport(@NotNull BridgeRouterSession inRouter,
                              @NotNull String inCacheType,
                              @NotNull String inTableName,
                              @NotNull String inEntityKey,
                              @NotNull List<String> inEntityAttributes) {
    _router = inRouter;

    _tableName = inTableName;
    _entityKey = inEntityKey;
    _entityAttributes = inEntityAttributes;
    _cacheType = CacheType.getCacheTypeFromString(inCacheType);
  }

  /**
   * Creates a Cache Report Command from the given parameter list
   *
   * @param inCacheType        One of the following types of caches: Journal, Object
   * @param inTableName        The Table Name of the entity (i.e. "Booking")
   * @param inEntityKey        The Primary Key of the entity (i.e. ".bkg:EXP:DFW:BKG001")
   * @param inEntityAttributes The entity attributes to dump
   * @param inRouter           The bridge router instance
   *
   * @return A Cache Report Command.
   */
  @NotNull
  public static OutboundQueueReport createCommand(@NotNull String inCacheType,
                                                  @NotNull String inTableName,
                                                  @NotNull String inEntityKey,
                                                  @NotNull List<String> inEntityAttributes,
                                                  @NotNull BridgeRouterSession inRouter) {
    return new OutboundQueueReport(inRouter, inCacheType, inTableName, inEntityKey, inEntityAttributes);
  }

  /**
   * Creates a Cache Report Command from the given parameter list
   *
   * @param inParameters The list of parameters of the command
   * @param inRouter     The bridge router instance
   *
   * @return A Cache Report Command.
   */
  @NotNull
  public static OutboundQueueReport createCommand(@NotNull List<String> inParameters,
                                                  @NotNull BridgeRouterSession inRouter) {
    // Cache, table and key are required, and any further parameters become the attribute list. For
    // example, ["Journal","Booking","All","a","b"] yields attributes [a, b], while exactly three
    // parameters yield an empty list, which means all attributes. subList is a view backed by
    // inParameters.
    if (inParameters.size() < 3) {
      throw new IllegalArgumentException("Argument(s) missing. Syntax is: CacheReport(Cache, TableName, EntityKey, { Attribute })");
    }

    return new OutboundQueueReport(inRouter, inParameters.get(0), inParameters.get(1), inParameters.get(2), inParameters.subList(3, inParameters.size()));
  }

  /**
   * Appends two tabs and name=value with no trailing separator, so successive attributes run
   * together on one line; a null value is written as "null".
   */
  private static void dumpAttribute(@NotNull StringBuilder inSb, @NotNull String inName, @Nullable Object inValue) {
    inSb.append("\t\t");
    inSb.append(inName);
    inSb.append("=");
    inSb.append(inValue);
  }

  @Nullable
  @Override
  public String execute() {
    // The "?" check comes before the cache-type dispatch, but the cache type has already been
    // parsed, so it still has to be valid.
    if ("?".equals(_tableName)) {
      return dumpObjectTableNames();
    }
    else {
      switch (_cacheType) {
        case Object:
          return processObjectCache();

        case Journal:
          return processJournalCache();

        default:
          return "";
      }
    }
  }

  @Nullable
  private String processObjectCache() {
    // Unsupported table names throw here, before any events are scanned.
    int tableID = getTableId();
    IBentoConverter bentoConverter = XpsTableIdMapping.getBentoConverter(tableID);
    StringBuilder sb = new StringBuilder();
    sb.append("Object Cache Entries:").append("\n");

    // Walks a snapshot of the events in arrival order, unsorted. Objects with no XpsObject, or
    // from another table, are skipped, and each match produces one output line.
    for (JournalTransaction journal : Ecn4StafQueueListener.getEcEvents()) {
      for (JournalObject journalObject : journal.getJournalObjects()) {
        XpsObject xpsObject = journalObject.getObject();
        if(xpsObject != null && xpsObject.getTableId() == tableID) {
          // we care about this cache object
          dumpXpsObject(bentoConverter, sb, xpsObject);
        }
      }
    }
    return sb.toString();
  }

  private int getTableId() {
    // XpsDbManagerId returns -1 for a name it does not know.
    int tableID = XpsDbManagerId.getTableId(_tableName);
    if(tableID == -1) {
      throw new IllegalArgumentException(String.format("Table %s is not supported by Bridge2.", _tableName));
    }
    return tableID;
  }

  @NotNull
  private String processJournalCache() {
    StringBuilder buffer = new StringBuilder("Journal Cache Entries:\n");

    Consumer consumer;

    // "BENTO" is matched case-sensitively and selects the dumper that prints only bento actions
    // and never calls getTableId. Any other name builds a JournalCacheDumper, whose constructor
    // throws for unsupported tables.
    if ("BENTO".equals(_tableName)) {
      consumer = new JournalBentoCacheDumper(buffer);
    }
    else {
      consumer = new JournalCacheDumper(buffer);
    }


    // LAST scans from newest to oldest and stops at the first transaction that contains any object
    // of the requested table. That whole transaction is handed to the consumer, which filters per
    // object, and the result returns immediately. If nothing matches, only the header line is
    // returned.
    if("LAST".equalsIgnoreCase(_entityKey)){
      List<JournalTransaction> events = new ArrayList<>(Ecn4StafQueueListener.getEcEvents());
      for (int i = events.size() - 1; i >= 0; i--) {
        JournalTransaction journalTransaction = events.get(i);
        Collection<JournalObject> journalObjects = journalTransaction.getJournalObjects();
        for (JournalObject journalObject : journalObjects) {
          int tableID  = journalObject.getXpsTableId();
          String tableName = XpsDbManagerId.getTableName(tableID);
          if(_tableName.equals(tableName)){
            consumer.consume(events.get(i));
            return buffer.toString();
          }
        }
      }
    }
    else if ("All".equalsIgnoreCase(_entityKey) || "LAST".equalsIgnoreCase(_entityKey) || _entityKey.isEmpty()) {
      // All, or an empty key, sorts every event with the consumer's comparator before dumping.
      // Sorting affects only this copy, not the listener's stored list.
      List<JournalTransaction> ecEvents = Ecn4StafQueueListener.getEcEvents();

      Collections.sort(ecEvents, consumer);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("ecEvents.size " + ecEvents.size());
      }
      for (JournalTransaction event : ecEvents) {
        consumer.consume(event);
      }
    }
    else {
      // Any other key is a comma-separated list of terms, each trimmed and used as a
      // case-insensitive regex between word boundaries. For example, "ABC, 12" becomes \bABC\b and
      // \b12\b, and a transaction is selected if either pattern is found. Terms are regex syntax,
      // so characters such as "." or "(" keep their regex meaning.
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("_entityKey" + _entityKey );
      }
      List<JournalTransaction> ecEvents = Ecn4StafQueueListener.getEcEvents();
      List<JournalTransaction> ecSelectedEvents = new ArrayList<>();
      String[] splitString = _entityKey.split(",");
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("selected ecEvents.size " + ecEvents.size());
      }
      for (JournalTransaction event : ecEvents) {
        // Only the first journal object is examined, so each transaction must hold at least one.
        // Transactions whose first object is not table id 56 are never selected.
        JournalObject journalObject = event.getJournalObjects().iterator().next();
        if (journalObject.getXpsTableId() == 56) {
          IBentoConverter bentoConverter = XpsTableIdMapping.getBentoConverter(journalObject.getXpsTableId());
          BentoNode bentoNode = bentoConverter.toBento(journalObject.getObject());
          String ecEventStr = bentoNode.writeToBentoTextString();
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("ecEventStr " + ecEventStr);
          }
          boolean isMatching = false;
          for (String keyValues : splitString) {
            if (keyValues != null) {
              keyValues = keyValues.trim();
            }
            Pattern p = Pattern.compile("\\b" + keyValues + "\\b", Pattern.CASE_INSENSITIVE);
            Matcher match = p.matcher(ecEventStr);
            // The loop continues after a hit, so the result is an OR over all terms.
            if (match.find()) {
              isMatching = true;
            }
          }
          if (isMatching) {
            ecSelectedEvents.add(event);
          }
        }
      }
      // The selected transactions are sorted and dumped in the same way as in the All branch.
      Collections.sort(ecSelectedEvents, consumer);
      for (JournalTransaction event : ecSelectedEvents) {
        consumer.consume(event);
      }
    }

    return buffer.toString();
  }

  @NotNull
  private String dumpObjectTableNames() {
    StringBuilder sb = new StringBuilder();
    sb.append("Valid Table Names:\n");

    // Prints the name for each table id from 0 to 123, then id 1000, each on its own tab-indented
    // line.
    for (int tableId = 0; tableId < 124; tableId++) {
      String tableName = XpsDbManagerId.getTableName(tableId);
      sb.append("\t");
      sb.append(tableName);
      sb.append("\n");
    }
    sb.append("\t");
    sb.append(XpsDbManagerId.getTableName(1000));
    sb.append("\n");

    return sb.toString();
  }

  private void dumpXpsObject(@NotNull IBentoConverter inFactory,
                             @NotNull StringBuilder inSb,
                             @NotNull XpsObject inXpsObject) {

    // Expects the object to have a non-null originator.
    String originatorName = inXpsObject.getOriginator().getName();

    inSb.append("\t");
    inSb.append(_tableName);
    inSb.append(" originator >");
    inSb.append(originatorName);
    inSb.append("<");

    BentoNode bentoNode = inFactory.toBento(inXpsObject);
    Collection<BentoAttribute> values = bentoNode.getAttributes();

    // With no attributes requested, every attribute that maps to a business metafield is printed
    // under its field id, and unmapped attributes are skipped. Otherwise, output follows the order
    // of the requested names, matched case-insensitively to field ids and printed with the
    // caller's spelling. A requested name that matches nothing prints nothing.
    if (_entityAttributes.isEmpty()) {
      for (BentoAttribute entry : values) {
        MetafieldId bizMetaField = inFactory.getBizMetaField(entry.getName());
        if (bizMetaField == null) {
          continue;
        }
        dumpAttribute(inSb, bizMetaField.getFieldId(), entry.getValueAsObject());
      }
    }
    else {
      for (String attribute : _entityAttributes) {
        for (BentoAttribute entry : values) {
          MetafieldId bizMetaField = inFactory.getBizMetaField(entry.getName());
          if (bizMetaField == null) {
            continue;
          }
          if (attribute.equalsIgnoreCase(bizMetaField.getFieldId())) {
            dumpAttribute(inSb, attribute, entry.getValueAsObject());
          }
        }
      }
    }

    // Ends the object's single output line.
    inSb.append("\n");
  }

  /**
   * Cache names are looked up case-insensitively after trimming, so " journal " resolves to
   * Journal. "Foo" throws with the message "Illegal cache type Foo. Supported are [Object,
   * Journal]".
   */
  private enum CacheType {
    Object("Object"),
    Journal("Journal");

    /**
     * The cache name for this cache type.
     */
    @NotNull
    private final String _cacheName;

    CacheType(@NotNull String inCacheName) {
      _cacheName = inCacheName;
    }

    /**
     * Uses the value of the given string compare it to each of the values, and if it matches, then returns the CacheType associated with that value.
     *
     * @param inCacheName The cache name to look up the CacheType for
     *
     * @return The value of the CacheType. If the value of the string is not in the list, then an IllegalArgumentException is thrown.
     */
    @NotNull
    public static CacheType getCacheTypeFromString(@NotNull String inCacheName) {
      for (CacheType cacheType : values()) {
        if (cacheType.getName().equalsIgnoreCase(inCacheName.trim())) {
          return cacheType;
        }
      }
      throw new IllegalArgumentException(String.format("Illegal cache type %s. Supported are %s", inCacheName, getValueNames()));
    }

    private static String getValueNames() {
      StringBuilder result = new StringBuilder();
      result.append("[");
      for (CacheType cacheType : values()) {
        result.append(cacheType.getName()).append(", ");
      }
      // Drops the trailing ", " after the last name; the length guard leaves "[" untouched if
      // there were no values, giving "[]".
      if (result.length() > 1) {
        result.setLength(result.length() - 2);
      }
      result.append("]");
      return result.toString();
    }

    public String getName() {
      return _cacheName;
    }
  }

  /**
   * A single object both orders transactions for Collections.sort and writes each transaction into
   * the report.
   */
  private interface Consumer
      extends Comparator<JournalTransaction> {
    boolean consume(@NotNull AbstractJournalEntry inJournalEntry);
  }

  /**
   * Base for the journal dumpers; all output goes into the caller's buffer, which
   * processJournalCache returns after consumption.
   */
  private abstract class AbstractJournalCacheDumper
      implements Consumer {
    @NotNull
    private final StringBuilder _result;

    AbstractJournalCacheDumper(@NotNull StringBuilder inOutResult) {
      _result = inOutResult;
    }

    /**
     * Heartbeats produce no output, and any other entry is cast to JournalTransaction. Each of its
     * objects goes to the subclass's per-object consume, and false is returned in every case.
     */
    @Override
    public boolean consume(@NotNull AbstractJournalEntry inJournalEntry) {
      if (inJournalEntry instanceof JournalHeartbeat) {
        return false;
      }

      List<JournalObject> list = new ArrayList<>(((JournalTransaction) inJournalEntry).getJournalObjects());
      for (JournalObject journalObject : list) {
        consume(journalObject);
      }

      return false;
    }

    abstract void consume(@NotNull JournalObject inJournalObject);

    /**
     * Writes a fixed "PUT" prefix followed by the object line, which dumpXpsObject ends with a
     * newline. When the object is missing, the error is logged with pkey and gkey and only a
     * newline is written, so the line is still terminated.
     */
    void dumpPut(@NotNull JournalObject inJournalObject,
                 @NotNull IBentoConverter inFactory) {
      _result.append("PUT    ");
      _result.append("    ");

      XpsObject xpsObject = inJournalObject.getObject();
      if (xpsObject != null) {
        dumpXpsObject(inFactory, _result, xpsObject);
      }
      else {
        LOGGER.error(String.format("Journal Cache is corrupted, Journal Cache put detected which has no xps object pKey >%d< gKey >%d< ", inJournalObject.getPkey(),
                                   inJournalObject.getGkey()));
        _result.append("\n");
      }
    }

    void dumpRemove(@NotNull JournalObject inJournalObject) {
      _result.append("REMOVE ");
      // %n ends the line with the platform line separator.
      _result.append(String.format("name >%s<%n", inJournalObject.getEntityName()));
    }

    /**
     * Decodes the stored bytes as a BentoNode and writes its text form. If decoding fails, the
     * error is logged and the line holds only the prefix and a newline. The streams are closed in
     * finally whether or not decoding succeeded.
     */
    void dumpBento(@NotNull JournalObject inJournalObject) {
      _result.append("BENTO  ");

      byte[] bentoData = inJournalObject.getBentoData();
      ByteArrayInputStream bentoInputStream = new ByteArrayInputStream(bentoData);
      DataInputStream dataBentoInput = new DataInputStream(bentoInputStream);

      try {
        BentoNode tempBento = new BentoNode(dataBentoInput);
        _result.append(tempBento.writeToBentoTextString());
      }
      catch (IOException e) {
        LOGGER.error("Error while reading BENTO from Cache", e);
      }
      finally {
        try {
          dataBentoInput.close();
          bentoInputStream.close();
        }
        catch (IOException e) {
          LOGGER.error("Error while closing BENTO read streams", e);
        }
      }

      _result.append("\n");
    }

    /**
     * Orders transactions by their first journal object, so each transaction must hold at least
     * one. When both objects are table id 56, _cheName is compared first, then _pkey, and ties
     * fall through to getNaturalOrder. For example, names "A" and "" give -1, so "A" sorts first;
     * equal names "X" with pkeys 5 and 9 also give -1. Each comparison converts both objects to
     * bento.
     */
    @Override
    public int compare(JournalTransaction inJournalTransaction1, JournalTransaction inJournalTransaction2) {
      JournalObject journalObject1 = inJournalTransaction1.getJournalObjects().iterator().next();
      JournalObject journalObject2 = inJournalTransaction2.getJournalObjects().iterator().next();

      int tableID1 = journalObject1.getXpsTableId();
      int tableID2 = journalObject2.getXpsTableId();

      if (tableID1 == 56 && tableID2 == 56) {
        IBentoConverter bentoConverter = XpsTableIdMapping.getBentoConverter(tableID1);

        BentoNode bentoNode1 = bentoConverter.toBento(journalObject1.getObject());
        BentoNode bentoNode2 = bentoConverter.toBento(journalObject2.getObject());

        String cheName1 = getCheNameFromBento(bentoNode1);
        String cheName2 = getCheNameFromBento(bentoNode2);

        // An empty che name sorts after any non-empty one. Both empty, or equal names, skip to the
        // pkey comparison.
        if (cheName1.isEmpty() && !cheName2.isEmpty()) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Che1 has empty name against %s - therefor A greater than B", cheName2));
          }
          return A_GREATER_THAN_B;
        }
        else if (!cheName1.isEmpty() && cheName2.isEmpty()) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Che2 has empty name against %s - therefor A less than B", cheName1));
          }
          return A_LESS_THAN_B;
        }
        else if (!cheName1.isEmpty() && !cheName2.isEmpty()) {
          int comparison = cheName1.compareTo(cheName2);
          if (comparison < 0) {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace(String.format("Comparing che names %s %s A is less than B", cheName1, cheName2));
            }
            return A_LESS_THAN_B;
          }
          else if (comparison > 0) {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace(String.format("Comparing che names %s %s A is greater than B", cheName1, cheName2));
            }
            return A_GREATER_THAN_B;
          }
        }
        long pKey1 = getPKeyFromBento(bentoNode1);
        long pKey2 = getPKeyFromBento(bentoNode2);

        int comparePKeyResult = getComparepKeyResult(pKey1, pKey2);
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("Compared %s with %s using pKeys result is %d", cheName1, cheName2, comparePKeyResult));
        }
        if (comparePKeyResult != 0) {
          return comparePKeyResult;
        }

      }

      // Subclass-defined string key, compared lexicographically.
      int compareResult = getNaturalOrder(journalObject1).compareTo(getNaturalOrder(journalObject2));
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Had to use natural order to compare %s with %s result is %d", journalObject1, journalObject2, compareResult));
      }
      return compareResult;
    }

    /**
     * Zero counts as an absent key, so 0 versus 7 returns 0 and defers to natural order.
     */
    private int getComparepKeyResult(long inKey1, long inKey2) {
      if (inKey1 == 0 || inKey2 == 0) {
        // can't use pKey for comparison
        return 0;
      }
      else if (inKey1 < inKey2) {
        return A_LESS_THAN_B;
      }
      else if (inKey1 > inKey2) {
        return A_GREATER_THAN_B;
      }

      return 0;
    }

    /**
     * Returns the first _cheName attribute and assumes it is a BentoString, otherwise the cast
     * throws. Returns "" when the attribute is absent, which makes the entry sort last.
     */
    private String getCheNameFromBento(BentoNode inBentoNode) {
      Collection<BentoAttribute> attributes = inBentoNode.getAttributes();
      for (BentoAttribute bentoAttribute : attributes) {
        if ("_cheName".equals(bentoAttribute.getName())) {
          BentoString cheName = (BentoString) bentoAttribute;
          return cheName.getValue();
        }
      }
      return "";
    }

    /**
     * Returns the first _pkey attribute, which must be a BentoS64; 0 when it is absent, which
     * disables the pkey comparison.
     */
    private long getPKeyFromBento(BentoNode inBentoNode) {
      Collection<BentoAttribute> attributes = inBentoNode.getAttributes();
      for (BentoAttribute bentoAttribute : attributes) {
        if ("_pkey".equals(bentoAttribute.getName())) {
          BentoS64 pkey = (BentoS64) bentoAttribute;
          return pkey.getValue();
        }
      }
      return 0;
    }

    abstract String getNaturalOrder(JournalObject inJournalObject);

    private static final int A_LESS_THAN_B = -1;
    private static final int A_GREATER_THAN_B = 1;
  }

  /**
   * Dumps the put, remove and bento actions for the one table named by the command.
   */
  private class JournalCacheDumper
      extends AbstractJournalCacheDumper {
    private final int _tableId;
    @NotNull
    private final IBentoConverter _factory;
    @NotNull
    private final MetafieldId _sequence;

    /**
     * getTableId throws for unsupported names, so building this dumper validates the table.
     */
    JournalCacheDumper(@NotNull StringBuilder inOutResult) {
      super(inOutResult);

      _tableId = getTableId();
      _factory = XpsTableIdMapping.getBentoConverter(_tableId);

      // The sort key is UNIT_ID_NAME for table id 99 and CHE_ID for every other table.
      _sequence = 99 == _tableId ? EcEventBizMetafield.UNIT_ID_NAME : EcEventBizMetafield.CHE_ID;
    }

    @Override
    public void consume(@NotNull JournalObject inJournalObject) {
      // Objects with no XpsObject, or one from another table, are dropped before the action
      // switch, so removes and bento entries are printed only when their object belongs to this
      // table.
      if (inJournalObject.getObject() == null || inJournalObject.getObject().getTableId() != _tableId) {
        return;
      }
      // action codes: 0 = put, 1 = remove, 2 = bento
      switch (inJournalObject.getAction()) {
        case 0: {
          if (inJournalObject.getXpsTableId() == _tableId) {
            dumpPut(inJournalObject, _factory);
          }
          break;
        }
        case 1: {
          if (inJournalObject.getXpsTableId() == _tableId) {
            dumpRemove(inJournalObject);
          }
          break;
        }
        case 2: {
          dumpBento(inJournalObject);
          break;
        }
        default: {
          break;
        }
      }
    }

    /**
     * Returns the string form of the first attribute that maps to the sort-key metafield, or ""
     * when there is none. Because keys compare as strings, "10" sorts before "9".
     */
    @Override
    String getNaturalOrder(JournalObject inJournalObject) {
      XpsObject xpsObject = inJournalObject.getObject();
      if (xpsObject != null && xpsObject.getTableId() == _tableId) {
        BentoNode bentoNode = _factory.toBento(xpsObject);
        Collection<BentoAttribute> values = bentoNode.getAttributes();

        String sequence = "";
        for (BentoAttribute entry : values) {
          if (_sequence.equals(_factory.getBizMetaField(entry.getName()))) {
            return entry.getValueAsObject().toString();
          }
        }
        return sequence;
      }
      return "";
    }
  }

  /**
   * Prints only bento actions (code 2) from any table. Its natural order is always "", so ties
   * keep their prior order, because Collections.sort is stable.
   */
  private class JournalBentoCacheDumper
      extends AbstractJournalCacheDumper {

    JournalBentoCacheDumper(@NotNull StringBuilder inOutResult) {
      super(inOutResult);
    }

    @Override
    void consume(@NotNull JournalObject inJournalObject) {
      if (inJournalObject.getAction() == 2) {
        dumpBento(inJournalObject);
      }
    }

    @Override
    String getNaturalOrder(JournalObject inJournalObject) {
      return "";
    }

    @Override
    public boolean consume(@NotNull AbstractJournalEntry inJournalEntry) {
      return super.consume(inJournalEntry);
    }
  }

  /**
   * Shared by the inner dumper classes for error and trace output.
   */
  private static final Logger LOGGER = Logger.getLogger(OutboundQueueReport.class);
}
