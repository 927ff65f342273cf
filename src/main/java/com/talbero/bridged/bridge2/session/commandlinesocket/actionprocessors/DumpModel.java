/*
 * Dumps the router's in-memory cache of XpsObject entries to a file when asked over the
 * command-line socket, either in binary form or as human readable XML. Two command definitions act
 * as factories: DumpModelCommand builds a plain action, while DumpHRModelCommand builds one whose
 * command text has an HRMode token appended. The constructor parses that text into an output file
 * name and a mode flag. execute then picks a default name if none was given, reads every cached
 * object and hands them to a CachePersister with the matching format. Failures go only to the log
 * and are never reported back over the socket.
 */
package com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors;

import com.talbero.bridged.bridge2.Bridge2;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandLineSocketIO;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.util.BinaryCachePersisterFormat;
import com.talbero.xpscache.util.CachePersister;
import com.talbero.xpscache.util.XmlCachePersisterFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DumpModel extends AbstractCommandAction {
    public static class DumpModelCommand implements ICommand {
        @Override
        public String getCommandName() {
            return commandName;
        }

        @Override
        public String getBasicSyntax() {
            return commandName + " (Optional)<outputfile>";
        }

        @Override
        public void printCommandHelp(@NotNull CommandLineSocketIO inOut) {
            inOut.sendLine("    writes the in-memory hydrated model to file");
        }

        @Override
        public boolean isCommand(@NotNull String inInputText) {
            // Case-sensitive prefix match, so any text starting with dumpmodel matches, such as
            // dumpmodel out.bin. Text starting with dumpmodelHR is excluded so that it reaches
            // DumpHRModelCommand instead.
            return inInputText.startsWith(commandName) && !inInputText.startsWith(commandName + "HR");
        }

        @Override
        public AbstractCommandAction create(@NotNull CommandLineSocketIO inOut, @NotNull String inCommandText, @NotNull AbstractSession inSourceSession, @NotNull BridgeRouterSession inRouter) {
            return new DumpModel(inOut, inCommandText, inSourceSession, inRouter);
        }

        private static String commandName = "dumpmodel";
    }


    public static class DumpHRModelCommand implements ICommand{

        @Override
        public String getCommandName() {
            return commandName;
        }

        @Override
        public String getBasicSyntax() {
            return commandName + " (Optional)<outputfile>";
        }

        @Override
        public void printCommandHelp(@NotNull CommandLineSocketIO inOut) {
            inOut.sendLine("    writes the in-memory hydrated model in a human readable XML form. WARNING: This form can create very large files.");
        }

        @Override
        public boolean isCommand(@NotNull String inInputText) {
            // No exclusion is needed here, because dumpmodelHR is the longer name and cannot be a
            // prefix of a plain dumpmodel command.
            return inInputText.startsWith(commandName);
        }

        @Override
        public AbstractCommandAction create(@NotNull CommandLineSocketIO inOut, @NotNull String inCommandText, @NotNull AbstractSession inSourceSession, @NotNull BridgeRouterSession inRouter) {
            // Pass the Human readable flag as part of the command (user is not supposed to set it anyways)
            return new DumpModel(inOut, inCommandText+" "+HRMODE_FLAG, inSourceSession, inRouter);
        }

        //Command Definition
        private static String commandName = "dumpmodelHR";
    }




    public DumpModel(@NotNull CommandLineSocketIO inOut, @NotNull String inCommandText, @NotNull AbstractSession inSourceSession, @NotNull BridgeRouterSession inRouter) {
        super(inOut, inCommandText, inSourceSession, inRouter);
        // Splits on single spaces, so the second token decides the file name. The text dumpmodelHR
        // out.xml arrives as dumpmodelHR out.xml HRMode, which gives file out.xml in XML mode. The
        // text dumpmodelHR alone arrives as dumpmodelHR HRMode; its second token is the flag, so
        // no name is kept. With two spaces, dumpmodel  x yields an empty second token, which leads
        // to the default name.
        String[] commandElements = inCommandText.split(" ");
        LOGGER.warn("Command received is : [" + inCommandText + "]");
        if (commandElements.length > 1) {
            if (!commandElements[1].trim().equals(HRMODE_FLAG)) // User has supplied the file name as parameter 2
            {
                LOGGER.warn("Assuming second parameter is a file name: [" + commandElements[1] + "]");
                _outputFileName = commandElements[1].trim();
            }
            // HR mode depends only on the trimmed text ending in the flag, so a plain dumpmodel
            // command whose text ends with HRMode also selects XML.
            if (inCommandText.trim().endsWith(HRMODE_FLAG)) {
                LOGGER.warn("User has requested human readable model dump!");
                _outputHRMode = true;

            }
        }
    }



    @Override
    public boolean execute() {
        // With no name given, the result is bridge_modeldump_HRMode_ plus a minute timestamp plus
        // .xml in HR mode, or bridge_modeldump_ plus the timestamp plus .bin otherwise. Two
        // default dumps of the same mode within one minute get the same name. A given name is used
        // as typed, and a relative path resolves against the process working directory.
        String fileName = _outputFileName.isEmpty() ? "bridge_modeldump_"+(_outputHRMode?"HRMode_":"")+FILENAME_TIMESTAMP_FORMATTER.format(new Date())+(_outputHRMode?".xml":".bin") : _outputFileName;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Generating model dump file: [" + fileName + "] - "+new Date().getTime());
        }

        File dumpFile = new File(fileName);
        FileWriter writer = null;

        try {
            // Opening the FileWriter creates or truncates the file before anything is dumped. If
            // that fails, for example because the directory does not exist, the outer catch logs
            // the file name and the persister never runs.
            writer = new FileWriter(dumpFile);

            // Takes every cached object, keyed by string, from the cache session of the router
            // held by the Bridge2 singleton.
            Map<String, XpsObject> hydratedModel = Bridge2.instance().getRouter().getN4CacheSession().getCacheContentsInfo().getAllObjects();
            CachePersister cachePersister = new CachePersister();
            try {
                if (_outputHRMode) {
                    cachePersister.writeObjectCacheToFile(hydratedModel, dumpFile, new XmlCachePersisterFormat());
                } else {
                    cachePersister.writeObjectCacheToFile(hydratedModel, dumpFile, new BinaryCachePersisterFormat());
                }
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Done generating model dump file: [" + fileName + "] - "+new Date().getTime());
                }
            } catch (IOException ioEx) {
                // Persister failures are logged here, apart from failures to open the file, which
                // the outer catch handles.
                LOGGER.error("Export of misc cache data failed with this exception:" + ioEx, ioEx);
            }

        } catch (IOException ioEx_File) {
            LOGGER.error("Exception writing model to file [" + fileName + "].", ioEx_File);
        } finally {
            // writer stays null when the FileWriter constructor threw, so only a writer that was
            // actually opened gets closed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioEx_close) {
                    LOGGER.error("Exception closing writer for file [" + fileName + "].", ioEx_close);
                }
            }
        }

        // Returns false whatever happened; the outcome reaches only the log.
        return false;
    }

    /**
     * Minute resolution: eight date digits, an underscore, then four digits of hour and minute.
     */
    private static final Format FILENAME_TIMESTAMP_FORMATTER = new SimpleDateFormat("yyyyMMdd_HHmm");
    /**
     * Token appended by DumpHRModelCommand. The constructor checks for it in the second token and
     * at the end of the text.
     */
    private static final String HRMODE_FLAG = "HRMode";

    /**
     * Empty means no name was given, so execute builds a timestamped default.
     */
    private String _outputFileName = "";
    private boolean _outputHRMode = false;

    private static Logger LOGGER = LogManager.getLogger(DumpModel.class);
}
