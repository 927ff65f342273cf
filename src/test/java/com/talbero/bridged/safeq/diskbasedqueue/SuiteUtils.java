/*
 * Test helpers that reset a test directory to an empty state by deleting its tree and then
 * recreating it, logging each deletion or failure through one class logger.
 */
package com.talbero.bridged.safeq.diskbasedqueue;

import java.io.File;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SuiteUtils
{
    public static void removeAllTestData(@NotNull File inTestDir)
    {
        if (inTestDir.exists())
        {
            recursiveDelete(inTestDir);
        }
        else
        {
            loggerInfo("No existing test directory '" +
                       inTestDir.getAbsolutePath() + "' to delete.");
        }
        // mkdirs returns false when the directory still exists, for example after a failed
        // deletion, so this error also flags a leftover directory.
        boolean successfullyCreated = inTestDir.mkdirs();
        if (successfullyCreated)
        {
            loggerInfo("Created test directory '" + inTestDir.getAbsolutePath() + "'.");
        }
        else
        {
            loggerError("Failed to create test directory '" + inTestDir.getAbsolutePath() + "'.");
        }
    }

    public static void recursiveDelete(@NotNull File inNode)
    {
        // Entries named . or .. are skipped, so the recursion never reaches a parent directory.
        if (".".equals(inNode.getName()) || "..".equals(inNode.getName()))
        {
            return;
        }
        if (inNode.isFile())
        {
            boolean deleted = inNode.delete();
            if (deleted)
            {
                loggerInfo("Deleted test data file '" + inNode.getAbsolutePath() + "'.");
            }
            else
            {
                loggerError("Failed to delete test data file '" + inNode.getAbsolutePath() + "'.");
            }
            return;
        }
        // Children are deleted first because File.delete fails on a non-empty directory. listFiles
        // returns null when the node cannot be listed, and the delete below is still attempted.
        File[] subNodes = inNode.listFiles();
        if (subNodes != null)
        {
            for (File f : subNodes)
            {
                recursiveDelete(f);
            }
        }
        boolean deleted = inNode.delete();
        if (deleted)
        {
            loggerInfo("Deleted test data directory '" + inNode.getAbsolutePath() + "'.");
        }
        else
        {
            loggerError("Failed to delete test data directory '" + inNode.getAbsolutePath() + "'.");
        }
    }

    public static void loggerInfo(@NotNull String inMessage)
    {
        LOGGER.info(inMessage);
    }

    public static void loggerWarn(@NotNull String inMessage)
    {
        LOGGER.warn(inMessage);
    }

    public static void loggerError(@NotNull String inMessage)
    {
        LOGGER.error(inMessage);
    }

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private SuiteUtils()
    {
    }

    private static final Logger LOGGER =
        Logger.getLogger(SuiteUtils.class);
}
