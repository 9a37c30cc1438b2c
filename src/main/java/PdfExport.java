/*
 * Command-line tool that rewrites a PDF's metadata and optionally encrypts it. The two arguments
 * name the input and output files; standard input supplies seven length-prefixed UTF-8 strings
 * (title, author, subject, keywords, creator, owner password, user password) and then print and
 * copy flags, in that order. The document is loaded, rejected if already encrypted or signed,
 * described, protected when an owner password is given, and saved in full. Any failure prints
 * PDF_EXPORT_FAILED to standard error and exits with status 2.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.xml.XmpSerializer;

public final class PdfExport {
  public static void main(String[] args) {
    try (var input = new DataInputStream(System.in)) {
      var title = read(input);
      var author = read(input);
      var subject = read(input);
      var keywords = read(input);
      var creator = read(input);
      var owner = read(input);
      var user = read(input);
      var print = input.readBoolean();
      var copy = input.readBoolean();
      try (var document = Loader.loadPDF(Path.of(args[0]).toFile())) {
        // Signed input is refused because the full save below rewrites the file and would break
        // its signed byte ranges; encrypted input is refused as well.
        if (document.isEncrypted() || !document.getSignatureDictionaries().isEmpty()) {
          throw new IOException();
        }
        describe(document, title, author, subject, keywords, creator);
        if (!owner.isEmpty()) {
          protect(document, owner, user, print, copy);
        }
        document.save(Path.of(args[1]).toFile());
      }
    } catch (Exception e) {
      System.err.println("PDF_EXPORT_FAILED");
      System.exit(2);
    }
  }

  /**
   * Reads a four-byte big-endian length from 0 to 4,096, then that many bytes decoded as UTF-8;
   * the byte buffer is zeroed afterwards, though the returned String still holds the text.
   */
  static String read(DataInputStream input) throws IOException {
    var size = input.readInt();
    if (size < 0 || size > 4_096) {
      throw new IOException();
    }
    var value = new byte[size];
    try {
      input.readFully(value);
      return new String(value, StandardCharsets.UTF_8);
    } finally {
      Arrays.fill(value, (byte) 0);
    }
  }

  private static void describe(PDDocument document, String title, String author, String subject,
      String keywords, String creator) throws Exception {
    // The title is always set, even to an empty string, while the other fields change only when
    // given.
    var info = document.getDocumentInformation();
    info.setTitle(title);
    if (!author.isEmpty()) {
      info.setAuthor(author);
    }
    if (!subject.isEmpty()) {
      info.setSubject(subject);
    }
    if (!keywords.isEmpty()) {
      info.setKeywords(keywords);
    }
    if (!creator.isEmpty()) {
      info.setCreator(creator);
    }
    document.setDocumentInformation(info);
    // The XMP packet is built from the Info dictionary rather than the arguments, so it also
    // mirrors values the file already had, such as producer and dates.
    var metadata = XMPMetadata.createXMPMetadata();
    var dublinCore = metadata.createAndAddDublinCoreSchema();
    dublinCore.setTitle(title);
    if (info.getAuthor() != null) {
      dublinCore.addCreator(info.getAuthor());
    }
    if (info.getSubject() != null) {
      dublinCore.setDescription(info.getSubject());
    }
    var adobe = metadata.createAndAddAdobePDFSchema();
    if (info.getKeywords() != null) {
      adobe.setKeywords(info.getKeywords());
    }
    if (info.getProducer() != null) {
      adobe.setProducer(info.getProducer());
    }
    var basic = metadata.createAndAddXMPBasicSchema();
    if (info.getCreator() != null) {
      basic.setCreatorTool(info.getCreator());
    }
    if (info.getCreationDate() != null) {
      basic.setCreateDate(info.getCreationDate());
    }
    if (info.getModificationDate() != null) {
      basic.setModifyDate(info.getModificationDate());
    }
    var stream = new PDMetadata(document);
    try (var output = stream.createOutputStream()) {
      new XmpSerializer().serialize(metadata, output, true);
    }
    document.getDocumentCatalog().setMetadata(stream);
  }

  /**
   * Print governs both ordinary and faithful printing, copy governs extraction, and every editing
   * right is withheld. 128-bit AES requires at least PDF 1.6, so the version is raised when lower
   * and never lowered.
   */
  private static void protect(PDDocument document, String owner, String user,
      boolean print, boolean copy) throws IOException {
    var permissions = new AccessPermission();
    permissions.setCanPrint(print);
    permissions.setCanPrintFaithful(print);
    permissions.setCanExtractContent(copy);
    permissions.setCanModify(false);
    permissions.setCanAssembleDocument(false);
    permissions.setCanModifyAnnotations(false);
    permissions.setCanFillInForm(false);
    var policy = new StandardProtectionPolicy(owner, user, permissions);
    policy.setEncryptionKeyLength(128);
    policy.setPreferAES(true);
    document.setVersion(Math.max(1.6f, document.getVersion()));
    document.protect(policy);
  }
}
