/*
 * Runs the dev operator command, which picks a random object from the hydrated model to exercise
 * the router and the cache. Text containing update. or delete. names a table after the first dot;
 * a random object from that table is posted to the router as a TransactionAction whose source is
 * the N4 cache session, simulating an N4 change or removal. Text containing random.container
 * instead rewrites a random object from a fixed table with a larger weight and puts it straight
 * into the hydrated cache contents. Every branch reports to the operator and returns true, and
 * unmatched text does nothing.
 */
package com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors;

import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandLineSocketIO;
import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.bridgedaemon.cache.CacheContentsInfo;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.objects.XpoContainerArgo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DeveloperDebug provides developer commands for debugging the hydrated model.
 */
public class DeveloperDebug extends AbstractCommandAction
{
    private static final String DEBUG_ID = "BRIDGE.DEV.DEBUG";

    public DeveloperDebug(
        @NotNull CommandLineSocketIO inOut,
        @NotNull String inCommandText,
        @NotNull AbstractSession inSourceSession,
        @NotNull BridgeRouterSession inRouter)
    {
        super(inOut, inCommandText, inSourceSession, inRouter);
    }

    @Override
    public boolean execute()
    {
        // These are substring tests checked in this order, so text holding both update. and
        // delete. takes the update branch.
        if (_commandText.contains("update."))
        {
            // The table name is everything after the first dot; dev update.FOO gives FOO, which
            // XpsDbManagerId turns into a numeric table id.
            String tableIdString = _commandText.substring(_commandText.indexOf(".") + 1);
            sendXpsObjectUpdate(XpsDbManagerId.getTableId(tableIdString));
        }
        else if (_commandText.contains("delete."))
        {
            String tableIdString = _commandText.substring(_commandText.indexOf(".") + 1);
            sendXpsObjectDelete(XpsDbManagerId.getTableId(tableIdString));
        }
        else if (_commandText.contains("random.container"))
        {
            modifyRandomContainerInHydratedCache();
        }
        return true;
    }

    private void sendXpsObjectUpdate(int inTableId)
    {
        XpsObject randomObject = getRandomXpsObjectFromHydratedModel(inTableId);
        if (randomObject == null)
        {
            _out.sendLine("Unable to get a random object from the hydrated model table "
                + XpsDbManagerId.getTableName(inTableId) + ".");
            return;
        }

        // The update element carries the whole object, whereas the delete path sends only the
        // object's meta().
        _bridge.post(new TransactionAction(_bridge.getN4CacheSession(),
            TransactionElement.newUpdateElement(randomObject), new Travelogue()));
        _out.sendLine("Posted simulated N4 object update" + randomObject + " to router.");
    }

    private void sendXpsObjectDelete(int inTableId)
    {
        XpsObject randomObject = getRandomXpsObjectFromHydratedModel(inTableId);
        if (randomObject == null)
        {
            _out.sendLine("Unable to get a random object from the hydrated model table "
                + XpsDbManagerId.getTableName(inTableId) + ".");
            return;
        }

        _bridge.post(new TransactionAction(_bridge.getN4CacheSession(),
            TransactionElement.newRemoveElement(randomObject.meta()), new Travelogue()));
        _out.sendLine("Posted simulated N4 object delete" + randomObject + " to router.");
    }

    private void modifyRandomContainerInHydratedCache()
    {
        XpsObject randomContainer = getRandomContainerFromHydratedCache();
        if (randomContainer == null)
        {
            _out.sendLine("Unable to get a random container from the list.");
            return;
        }

        // Unlike the update and delete paths, nothing is posted to the router; the modified object
        // goes straight to the cache contents through put.
        _n4CacheSession.getCacheContentsInfo().put(createModifiedContainer(randomContainer));
        _out.sendLine("Put modified container " + randomContainer + " to hydrated cache.");
    }

    @Nullable
    private XpsObject getRandomContainerFromHydratedCache()
    {
        return getRandomXpsObjectFromHydratedModel(34);
    }

    @NotNull
    private static XpsObject createModifiedContainer(@NotNull XpsObject inOriginalContainer)
    {
        XpoContainerArgo xpo = new XpoContainerArgo(inOriginalContainer);
        // The weight is raised by 1111, so 2000 becomes 3111; every other field is whatever
        // XpoContainerArgo carries over from the original.
        xpo._weight = xpo._weight + 1111L;
        return xpo.convertToXpsObject();
    }

    @Nullable
    private XpsObject getRandomXpsObjectFromHydratedModel(int inTableId)
    {
        CacheContentsInfo hydratedCache = _n4CacheSession.getCacheContentsInfo();
        // The raw cast requires the table's objects to come back as a List, so that a random index
        // can be used.
        List<XpsObject> tableObjects = (List) hydratedCache.getObjectsForTable(inTableId);
        // An empty table gives null, which each caller reports to the operator instead of posting
        // or putting anything.
        if (tableObjects.size() == 0)
        {
            return null;
        }

        double sizeAsDouble = tableObjects.size();
        // Math.random() lies in [0, 1), so after truncation the index runs from 0 to size - 1;
        // with 5 objects, 0.87 gives 4.35 and index 4.
        double indexAsDouble = Math.random() * sizeAsDouble;
        int indexAsInt = (int) indexAsDouble;
        return tableObjects.get(indexAsInt);
    }

    public static class DeveloperDebugCommand implements ICommand
    {
        @Override
        public String getCommandName()
        {
            return "dev";
        }

        @Override
        public String getBasicSyntax()
        {
            return "dev";
        }

        @Override
        public void printCommandHelp(@NotNull CommandLineSocketIO inOut)
        {
            // No help text for this command.
        }

        @Override
        public boolean isCommand(@NotNull String inInputText)
        {
            // Any input starting with dev matches, and the registry tries commands in registration
            // order, taking the first that accepts the text.
            return inInputText.startsWith("dev");
        }

        @Override
        public AbstractCommandAction create(
            @NotNull CommandLineSocketIO inOut, @NotNull String inCommandText,
            @NotNull AbstractSession inSourceSession,
            @NotNull BridgeRouterSession inRouter)
        {
            return new DeveloperDebug(inOut, inCommandText, inSourceSession, inRouter);
        }
    }

    private static final Originator DEBUG_ORIGINATOR = Originator.valueOf(
        DEBUG_ID);
    /**
     * Field initializers run after the superclass constructor returns, so _bridge is already
     * assigned when this reads the N4 cache session once per action.
     */
    private final N4CacheSession _n4CacheSession = _bridge.getN4CacheSession();
}
