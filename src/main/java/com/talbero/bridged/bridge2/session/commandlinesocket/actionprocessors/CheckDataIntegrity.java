/*
 * Runs the checkdata operator command, which compares the objects persisted for the N4 cache
 * session against its in-memory hydrated model and has a VerifierReport write the result to a
 * file. The persisted objects are loaded into a fresh CacheContentsInfo so that both sides can be
 * served by the same table data source, which gathers objects table by table for the verifier. A
 * progress callback that never asks for a stop is passed along, and the registry entry matches any
 * input beginning with the command name.
 */
package com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors;

import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandLineSocketIO;
import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.bridgedaemon.cache.CacheContentsInfo;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.verifier.IVerifierProgressCallback;
import com.talbero.xpscache.cache.verifier.IVerifierTableDataSource;
import com.talbero.xpscache.cache.verifier.VerifierReport;
import com.talbero.xpscache.cache.verifier.VerifierTableBehavior;

import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A simple command to generate a verification report on command.
 */
public class CheckDataIntegrity extends AbstractCommandAction
{
    public CheckDataIntegrity(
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
        // The labels given here are the same names the two data sources below report, persisted
        // side first and in-memory side second.
        VerifierReport report = new VerifierReport(false,
            _bridge.getScopeName(),
            "Persisted Data",
            "In-Memory Model");

        N4CacheSession n4CacheSession = _bridge.getN4CacheSession();
        Collection<XpsObject> objectCollection = n4CacheSession.getPersistedData();
        // The persisted objects arrive as a plain collection, so they are indexed into their own
        // CacheContentsInfo to be read per table like the live model.
        CacheContentsInfo persistedData = new CacheContentsInfo();
        persistedData.initialize(objectCollection);

        // The live side is the contents info the session already holds, not rebuilt from a
        // collection.
        CacheContentsInfo hydratedCache = n4CacheSession.getCacheContentsInfo();

        IVerifierTableDataSource persistedSnapshotDataSource = new HydratedModelVerifierTableDataSource(
            persistedData, "Persisted Data");

        IVerifierTableDataSource hydratedModelDataSource = new HydratedModelVerifierTableDataSource(
            hydratedCache, "In-Memory Model");

        // If we require interaction with the progress-tracking this is the hook. We don't report.
        IVerifierProgressCallback progressCallback = new BridgeVerifyCacheProgressCallback();

        try
        {
            // The persisted source goes first and the in-memory one second, in the same order as
            // the labels given to the report.
            report.execute(persistedSnapshotDataSource, hydratedModelDataSource, progressCallback);
            _out.sendLine("Report written to file '" + report.getOutputItemName() + "'.");
        }
        catch (IOException e)
        {
            // Only an IOException is caught here and shown with its stack trace; any other
            // exception propagates to CommandLineSession, which prints it as an uncaught
            // exception.
            _out.sendLine("Error generating report: " + e);
            _out.sendStackTrace(e);
        }
        // Returns true whether or not the report was written.
        return true;
    }

    private static class BridgeVerifyCacheProgressCallback implements IVerifierProgressCallback
    {
        @Override
        public void emitVerifierProgress(int inProgressPercent)
        {
            // Progress is not reported on the command line.
        }

        @Override
        public boolean shouldVerifierContinue()
        {
            // Never asks the verifier to stop early.
            return true;
        }
    }

    /**
     * Provides the data from a CacheContentsInfo object to the verifier utility wrapped as a
     * IVerifierTableDataSource.
     */
    private static class HydratedModelVerifierTableDataSource implements IVerifierTableDataSource
    {
        private final CacheContentsInfo _info;
        private String _label;

        HydratedModelVerifierTableDataSource(@NotNull CacheContentsInfo inCacheContentsInfo, String inModelLabel)
        {
            _info = inCacheContentsInfo;
            _label = inModelLabel;
        }

        @Override
        public Collection<XpsObject> getObjects(List<VerifierTableBehavior> inTableBehaviors)
        {
            Collection<XpsObject> allObjects = new ArrayList<>();
            for (VerifierTableBehavior behavior : inTableBehaviors)
            {
                // Objects of each requested table are appended in request order; an empty behavior
                // list yields an empty collection, and a table listed twice contributes its
                // objects twice.
                allObjects.addAll(_info.getObjectsForTable(behavior.getTableID()));
            }
            return allObjects;
        }

        @Override
        public String getName()
        {
            return _label;
        }
    }

    /**
     * Registry entry that recognizes the command text and builds a new CheckDataIntegrity action
     * for each matching input.
     */
    public static class CheckDataIntegrityCommand implements ICommand
    {
        private static String commandName = "checkdata";
        @Override
        public String getCommandName()
        {
            return commandName;
        }

        @Override
        public String getBasicSyntax()
        {
            return commandName;
        }

        @Override
        public void printCommandHelp(@NotNull CommandLineSocketIO inOut)
        {
            inOut.sendLine("    compares in-memory hydrated model with contents of the database and writes a report to disk");
        }

        @Override
        public boolean isCommand(@NotNull String inInputText)
        {
            // Any input beginning with checkdata matches, such as checkdata now; the rest of the
            // text is kept in the action but execute never reads it.
            return inInputText.startsWith(commandName);
        }

        @Override
        public AbstractCommandAction create(
            @NotNull CommandLineSocketIO inOut,
            @NotNull String inCommandText,
            @NotNull AbstractSession inSourceSession,
            @NotNull BridgeRouterSession inRouter)
        {
            return new CheckDataIntegrity(inOut, inCommandText, inSourceSession, inRouter);
        }
    }

    private static final Format FILENAME_TIMESTAMP_FORMATTER = new SimpleDateFormat("yyyyMMdd_HHmm");
    private static Logger LOGGER = LogManager.getLogger(CheckDataIntegrity.class);
}
