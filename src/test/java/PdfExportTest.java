/*
 * Runs PdfExport in a child JVM on a one-page PDF whose author is Old Author, sending nine framed
 * stdin fields: five strings for Title, Author, Subject, Keywords and Creator, two password
 * strings, then two booleans. The strings land in both the Info dictionary and the XMP metadata.
 * Tests check that an empty field keeps the old value and that passwords give 128-bit encryption
 * with the chosen permissions. They also check that encrypted or signed inputs and malformed stdin
 * all exit 2 with PDF_EXPORT_FAILED and no output file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.xmpbox.xml.DomXmpParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfExportTest {
  @TempDir
  Path folder;

  private Programs.Result export(Path input, Path output, Object... stdin) throws Exception {
    return Programs.run(Programs.frame(stdin), "PdfExport", input.toString(), output.toString());
  }

  @Test
  void exportWritesInfoAndXmp() throws Exception {
    var output = folder.resolve("out.pdf");
    var result = export(Programs.pdf(folder.resolve("in.pdf")), output,
        "Report", "", "Q3", "tax, 2026", "Writer", "", "", true, true);
    assertEquals(0, result.status(), result.err());
    try (var document = Loader.loadPDF(output.toFile())) {
      assertFalse(document.isEncrypted());
      var info = document.getDocumentInformation();
      assertEquals(List.of("Report", "Old Author", "Q3", "tax, 2026", "Writer"),
          List.of(info.getTitle(), info.getAuthor(), info.getSubject(), info.getKeywords(), info.getCreator()));
      var xmp = new DomXmpParser().parse(document.getDocumentCatalog().getMetadata().toByteArray());
      assertEquals("Report", xmp.getDublinCoreSchema().getTitle());
      assertEquals(List.of("Old Author"), xmp.getDublinCoreSchema().getCreators());
      assertEquals("Q3", xmp.getDublinCoreSchema().getDescription());
      assertEquals("tax, 2026", xmp.getAdobePDFSchema().getKeywords());
      assertEquals("Writer", xmp.getXMPBasicSchema().getCreatorTool());
    }
  }

  @Test
  void protectedExportOpensOnlyWithPasswords() throws Exception {
    var output = folder.resolve("out.pdf");
    var result = export(Programs.pdf(folder.resolve("in.pdf")), output,
        "Secret", "", "", "", "", "owner", "user", true, false);
    assertEquals(0, result.status(), result.err());
    assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(output.toFile()).close());
    try (var document = Loader.loadPDF(output.toFile(), "user")) {
      assertTrue(document.getVersion() >= 1.6f);
      assertEquals(128, document.getEncryption().getLength());
      var permissions = document.getCurrentAccessPermission();
      assertFalse(permissions.isOwnerPermission());
      assertEquals(List.of(true, false, false, false, false, false), List.of(permissions.canPrint(),
          permissions.canExtractContent(), permissions.canModify(), permissions.canAssembleDocument(),
          permissions.canModifyAnnotations(), permissions.canFillInForm()));
      assertEquals("Secret", document.getDocumentInformation().getTitle());
    }
    try (var document = Loader.loadPDF(output.toFile(), "owner")) {
      assertTrue(document.getCurrentAccessPermission().isOwnerPermission());
    }
  }

  @Test
  void refusesProtectedOrSignedInputAndBadStdin() throws Exception {
    var input = Programs.pdf(folder.resolve("in.pdf"));
    var encrypted = folder.resolve("encrypted.pdf");
    // An owner password with an empty user password still encrypts, which gives an input that
    // export then refuses.
    assertEquals(0, export(input, encrypted, "", "", "", "", "", "owner", "", true, true).status());
    var signed = folder.resolve("signed.pdf");
    try (var document = Loader.loadPDF(input.toFile()); var output = Files.newOutputStream(signed)) {
      document.addSignature(new PDSignature());
      // A one-byte signature is enough to give the input a signature dictionary.
      document.saveIncrementalForExternalSigning(output).setSignature(new byte[] {1});
    }
    var fields = new Object[] {"", "", "", "", "", "", "", true, true};
    var output = folder.resolve("out.pdf");
    for (var run : List.of(export(encrypted, output, fields), export(signed, output, fields),
        Programs.run(new byte[] {0, 0, 16, 1}, "PdfExport", input.toString(), output.toString()),
        Programs.run(new byte[] {-1, -1, -1, -1}, "PdfExport", input.toString(), output.toString()),
        Programs.run(Programs.frame("Title", "", ""), "PdfExport", input.toString(), output.toString()))) {
      assertEquals(2, run.status());
      assertEquals("PDF_EXPORT_FAILED", run.err());
    }
    // The output path stays absent after every refused run.
    assertFalse(Files.exists(output));
  }
}
