package com.talbero.xpscache.cache.verifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class VerifierReportTest {

  @Test
  public void reportShowsEachDifferenceAndCallbackSeesProgress() throws IOException {
    List<Integer> progress = new ArrayList<>();
    IVerifierProgressCallback callback = new IVerifierProgressCallback() {
      @Override
      public void emitVerifierProgress(int inProgressPercent) {
        progress.add(inProgressPercent);
      }

      @Override
      public boolean shouldVerifierContinue() {
        return true;
      }
    };
    VerifierReport report = new VerifierReport(false, "/OPR/CPX", "Left", "Right");
    report.execute(source(object(34, "A", 1), object(34, "B", 1), object(5, "C", 1)),
                   source(object(34, "A", 1), object(34, "B", 2), object(7, "D", 1)), callback);

    String text = new String(Files.readAllBytes(Paths.get(report.getOutputItemName())), StandardCharsets.UTF_8);
    assertTrue(text, text.contains("DIFFERENT 34:B"));
    assertTrue(text, text.contains("ONLY IN Left 5:C"));
    assertTrue(text, text.contains("ONLY IN Right 7:D"));
    assertTrue(text, text.contains("Total differences: 3"));
    assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    Files.delete(Paths.get(report.getOutputItemName()));
  }

  private static XpsObject object(int inTableId, String inKey, int inPayload) {
    XpsObject object = new XpsObject(new XpsObjectMetadata(Originator.valueOf("XPS"), "XPS", "", 0L, inTableId, 0L,
        inKey, 0), 1);
    object.writeByteArray(new byte[] {(byte) inPayload});
    return object;
  }

  private static IVerifierTableDataSource source(XpsObject... inObjects) {
    return new IVerifierTableDataSource() {
      @Override
      public Collection<XpsObject> getObjects(List<VerifierTableBehavior> inTableBehaviors) {
        List<XpsObject> objects = new ArrayList<>();
        for (XpsObject object : inObjects) {
          if (object.getTableId() == inTableBehaviors.get(0).getTableID()) {
            objects.add(object);
          }
        }
        return objects;
      }

      @Override
      public String getName() {
        return "source";
      }
    };
  }
}
