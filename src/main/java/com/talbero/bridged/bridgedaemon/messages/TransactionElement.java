package com.talbero.bridged.bridgedaemon.messages;

import com.talbero.community.bento.BentoNode;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Object to represent a cache action (put, insert, update, delete) or a Bento node.
 *
 */
public class TransactionElement {
    /**
     * Generates a new PUT action for adding or overwriting an existing XPS object in the cache.
     *
     * @param inXpsObject the object to add
     * @return new action object
     */
    @NotNull
    public static TransactionElement newPutElement(@NotNull XpsObject inXpsObject) {
        return new TransactionElement(inXpsObject, ACTION_PUT);
    }


    /**
     * Generates a new insertion action for adding a new XPS object to the cache.
     *
     * @param inXpsObject the object to be added
     * @return new action object
     */
    @NotNull
    public static TransactionElement newInsertElement(@NotNull XpsObject inXpsObject) {
        return new TransactionElement(inXpsObject, ACTION_INSERT);
    }

    /**
     * Generates a new update action for the provided XpsObject.
     *
     * @param inXpsObject object to be updated
     * @return an update action for the object
     */
    @NotNull
    public static TransactionElement newUpdateElement(@NotNull XpsObject inXpsObject) {
        return new TransactionElement(inXpsObject, ACTION_UPDATE);
    }

    /**
     * Generates a new removal action for a given object id.
     *
     * @param inMetadata metadata for object to remove
     * @return delete action for target object
     */
    @NotNull
    public static TransactionElement newRemoveElement(@NotNull XpsObjectMetadata inMetadata) {
        return new TransactionElement(inMetadata);
    }

    /**
     * Generates a new Bento action for a given Bento Node.
     *
     * @param inNode Bento node that we're importing
     * @return bento action for target node
     */
    @NotNull
    public static TransactionElement newBentoElement(@NotNull BentoNode inNode) {
        return new TransactionElement(inNode);
    }

    /**
     * Reads a transaction element from a safe queue stream. Successive
     * calls to this function will read in elements in order.
     *
     * @param inStream data stream to read from
     * @return new action object
     * @throws java.io.IOException if reading fails or the action kind is invalid
     */
    @NotNull
    public static TransactionElement newFromSafeQueueStream(@NotNull DataInput inStream) throws IOException {
        // The action kind int comes first in the stream, matching the order writeToSafeqStream
        // writes it.
        int actionKind = inStream.readInt();
        switch (actionKind) {
            case ACTION_PUT:
                return newPutElement(XpsObject.newFromReadExternal(inStream));
            case ACTION_INSERT:
                return newInsertElement(XpsObject.newFromReadExternal(inStream));
            case ACTION_UPDATE:
                return newUpdateElement(XpsObject.newFromReadExternal(inStream));
            case ACTION_DELETE:
                return newRemoveElement(XpsObjectMetadata.newFromReadExternal(inStream));
        case ACTION_BENTO:
            return newBentoElement(new BentoNode(inStream));
        default:
            throw new IOException("TransactionElement.newFromSafeQueueStream with invalid action kind "
                    + actionKindToString(actionKind) + ".");
        }
    }

    /**
     * Writes the TransactionElement to a safe queue stream.
     *
     * @param inStream stream to write to
     * @throws java.io.IOException if there's an I/O error
     */
    public void writeToSafeqStream(@NotNull DataOutput inStream) throws IOException {
        inStream.writeInt(_actionKind);
        switch (_actionKind) {
            case ACTION_PUT:
                // The object's own payload follows the action int, so the reader must use the same
                // per-kind layout.
                _xpsObject.writeExternal(inStream);
                break;
            case TransactionElement.ACTION_INSERT:
                _xpsObject.writeExternal(inStream);
                break;
            case TransactionElement.ACTION_UPDATE:
                _xpsObject.writeExternal(inStream);
                break;
            case TransactionElement.ACTION_DELETE:
                _metadata.writeExternal(inStream);
                break;
            case TransactionElement.ACTION_BENTO:
                // Bento elements use the node's own stream format instead of XPS externalization.
                _bentoData.writeToStream(inStream);
                break;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("[");
        switch (_actionKind) {
            case ACTION_PUT:
                // Bento elements have null metadata, so only they print their node text instead.
                s.append("PUT: " + _metadata);
                break;
            case TransactionElement.ACTION_INSERT:
                s.append("INSERT: " + _metadata);
                break;
            case TransactionElement.ACTION_UPDATE:
                s.append("UPDATE: " + _metadata);
                break;
            case TransactionElement.ACTION_DELETE:
                s.append("DELETE: " + _metadata);
                break;
            case TransactionElement.ACTION_BENTO:
                s.append("BENTO: " + _bentoData.writeToBentoTextString());
                break;
        }
        s.append("]");
        return s.toString();
    }

    /**
     * Checks if this object represents a bento data change (as opposed to an XPS object).
     *
     * @return if true, this object has bento data and not an XPS object.
     */
    public boolean isBento() {
        return _bentoData != null;
    }

    /** @return an id representing what kind of action this object represents */
    public int getActionKind() {
        return _actionKind;
    }

    /** @return if true, this element represents a "put" action, that is, it contains an XPS object. */
    public boolean isPutElement() {
        // This is true for put, insert and update elements, not only those built by newPutElement.
        return _xpsObject != null;
    }

    /**
     * Returns the metadata associated with this object.
     *
     * @return metadata
     */
    @Nullable
    public XpsObjectMetadata meta() {
        return _metadata;
    }

    /** @return the XpsObject for this entity (null for delete and Bento elements) */
    @Nullable
    public XpsObject getXpsObject() {
        return _xpsObject;
    }

    /**
     * Returns the object represented by a put element. This is the same as getXpsObject(), but
     * is meant only for put elements, where the object is non-null.
     *
     * @return the target XpsObject that this put element represents
     */
    @NotNull
    public XpsObject getPutXpsObject() {
        // For delete and Bento elements this returns null despite the annotation.
        return _xpsObject;
    }

    /**
     * Get the bento object associated with this action.
     *
     * @return bento object
     * @throws IllegalStateException if this is not a Bento action
     */
    @NotNull
    public BentoNode getBentoData() {
        if (_actionKind != ACTION_BENTO) {
            throw new IllegalStateException();
        }
        return _bentoData;
    }

    private static String actionKindToString(int inActionKind) {
        switch (inActionKind) {
            case ACTION_INSERT:
                return "INSERT";
            case ACTION_UPDATE:
                return "UPDATE";
            case ACTION_DELETE:
                return "DELETE";
        case ACTION_BENTO:
            return "BENTO";
            default:
                // Unknown kinds, including ACTION_PUT, are printed as their number.
                return  Integer.toString(inActionKind);
        }
    }
    
    /**
     * Instantiates an action holding an XPS object (put, insert or update).
     */
    private TransactionElement(@NotNull XpsObject inXpsObject, int inActionKind) {
        _actionKind = inActionKind;
        _xpsObject = inXpsObject;
        // Metadata is taken from the object here, so meta() is non-null for every kind except
        // Bento.
        _metadata = inXpsObject.meta();
        _bentoData = null;
    }

    /**
     * Instantiates a delete action.
     */
    private TransactionElement(@NotNull XpsObjectMetadata inMetadata) {
        _actionKind = ACTION_DELETE;
        _xpsObject = null;
        _metadata = inMetadata;
        _bentoData = null;
    }

    /**
     * Instantiates an action with a Bento delta.
     */
    private TransactionElement(@NotNull BentoNode inNode) {
        _actionKind = ACTION_BENTO;
        _xpsObject = null;
        _metadata = null;
        _bentoData = inNode;
    }

    private final int _actionKind;
    private final XpsObject _xpsObject;
    private final XpsObjectMetadata _metadata;
    private final BentoNode _bentoData;

    /**
     * These values are written to the safe queue stream, so changing them breaks reading streams
     * written earlier.
     */
    private static final int ACTION_PUT = 0;
    public static final int ACTION_INSERT = 1;
    public static final int ACTION_UPDATE = 2;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_BENTO = 4;
}
