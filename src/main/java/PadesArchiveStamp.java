/*
 * Renews the archival protection of a PDF that carries one CAdES signature followed by zero or
 * more RFC 3161 document timestamps. The existing history is validated, fresh validation material
 * for the current timestamp authority is merged into the DSS dictionary, and a new document
 * timestamp is appended. Both additions are incremental saves, first into a temporary candidate
 * and then into the target, so the source bytes stay an unchanged prefix. inspect is the shared
 * validator: it runs on the source before anything is written and again on the target afterwards,
 * and its History supplies both the evidence to extend and the time the new stamp must not
 * precede.
 */
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;

final class PadesArchiveStamp {
  private static final COSName DSS = COSName.getPDFName("DSS");
  private static final COSName DOCUMENT_STAMP = COSName.getPDFName("DocTimeStamp");
  private static final COSName RFC3161 = COSName.getPDFName("ETSI.RFC3161");
  /**
   * Names of the DSS arrays, in the same order as Evidence.arrays(), so one index selects the
   * matching entry of both lists.
   */
  private static final List<String> MATERIAL = List.of("Certs", "OCSPs", "CRLs");

  /**
   * Summary returned by renew: the new stamp's time, fingerprint and expiry, the authority's root
   * fingerprint, and the number of document timestamps in the target; result() joins them with
   * single spaces.
   */
  record Proof(Instant at, String fingerprint, Instant expires, String rootFingerprint, int count) {
    String result() {
      return at + " " + fingerprint + " " + expires + " " + rootFingerprint + " " + count;
    }
  }

  /**
   * Encoded validation material, one insertion-ordered map per DSS category; entries are only ever
   * added through PadesEvidence.add or PadesEvidence.collect.
   */
  private record Evidence(
      LinkedHashMap<String, byte[]> certs,
      LinkedHashMap<String, byte[]> ocsps,
      LinkedHashMap<String, byte[]> crls) {
    List<LinkedHashMap<String, byte[]>> arrays() {
      return List.of(certs, ocsps, crls);
    }
  }

  /**
   * Result of inspect: the DSS evidence, the time of the newest valid timestamp, and how many
   * document timestamps follow the base signature.
   */
  private record History(Evidence evidence, Instant last, int count) {}

  static Proof renew(Path source, Path target, PadesEvidence authority, X509Certificate anchor,
      String policy) throws Exception {
    // The source is validated first, so nothing is written for a document whose history fails.
    var history = inspect(source, authority, anchor, policy);
    var latest = authority.archiveAuthority();
    var expanded = history.evidence();
    // Material for the latest authority's chain is collected into the maps read from the source,
    // so the rewritten DSS carries the old entries alongside the new ones.
    authority.collect(latest.chain(), "timestamp", latest.at(), expanded.certs(), expanded.ocsps(),
        expanded.crls());
    // The candidate lives in the target's directory and is deleted in the finally block; it holds
    // the source plus the DSS update and only feeds the second incremental save.
    var candidate = Files.createTempFile(target.toAbsolutePath().getParent(), "archive-evidence-",
        ".pdf");
    try {
      writeEvidence(source, candidate, expanded);
      var stamp = append(candidate, target, authority, latest, history.last());
      // Files.mismatch gives the offset of the first differing byte, which equals the source size
      // only when the target begins with every source byte and then continues; for a 50,000-byte
      // source, an earlier difference, or -1 for identical files, fails.
      if (Files.mismatch(source, target) != Files.size(source)) {
        throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
      }
      History verified;
      try {
        verified = inspect(target, authority, anchor, policy);
        // Re-inspection must find exactly one more document timestamp than the source had, ending
        // on the stamp just obtained.
        if (verified.count() != history.count() + 1 || !verified.last().equals(stamp.at())) {
          throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
        }
      } catch (Exception error) {
        // Past the prefix check the target is a new file, not the source, so an output that fails
        // re-inspection is removed rather than left behind.
        Files.deleteIfExists(target);
        throw error;
      }
      return new Proof(stamp.at(), stamp.fingerprint(), stamp.expires(), authority.rootFingerprint(),
          verified.count());
    } finally {
      Files.deleteIfExists(candidate);
    }
  }

  /**
   * Validates the whole signature history, raising ARCHIVE_VALIDATION on any broken rule. The
   * earliest-ending signature must be the CAdES signature whose signer certificate matches policy,
   * and each later dictionary must be a document timestamp covering everything before it.
   */
  private static History inspect(Path path, PadesEvidence authority, X509Certificate anchor,
      String policy) throws Exception {
    try (var pdf = Loader.loadPDF(path.toFile())) {
      if (pdf.isEncrypted() || pdf.getNumberOfPages() == 0) {
        throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
      }
      var evidence = readEvidence(pdf);
      // Signatures ordered by the end of their signed byte range.
      var dictionaries = pdf.getSignatureDictionaries().stream()
          .sorted(Comparator.comparingLong(PadesArchiveStamp::end)).toList();
      // A file with no signatures, or whose first-ending one is not ETSI.CAdES.detached, has no
      // base signature to archive.
      if (dictionaries.isEmpty()
          || !PDSignature.SUBFILTER_ETSI_CADES_DETACHED
              .getName().equals(dictionaries.getFirst().getSubFilter())) {
        throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
      }
      var signature = dictionaries.getFirst();
      var size = Files.size(path);
      // A previousEnd of 0 only forces the first range to be well formed and to lie inside the
      // file.
      checkRange(signature, size, 0);
      byte[] signedBytes;
      try (var content = Files.newInputStream(path)) {
        signedBytes = signature.getSignedContent(content);
      }
      // The signed bytes serve as the detached content, so CMS verification checks the signature
      // against the PDF itself.
      var signedData = new CMSSignedData(new CMSProcessableByteArray(signedBytes),
          contents(signature, path));
      var signer = PadesEvidence.onlySigner(signedData);
      var certificates = new ArrayList<X509Certificate>();
      X509Certificate signerCertificate = null;
      // Every embedded certificate joins the chain pool, but only one may match the signer
      // identifier; a second match is rejected instead of either being picked.
      for (var holder : signedData.getCertificates().getMatches(null)) {
        var certificate = PadesEvidence.certificate(holder);
        if (signer.getSID().match(holder)) {
          if (signerCertificate != null) {
            throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
          }
          signerCertificate = certificate;
        }
        certificates.add(certificate);
      }
      // policy must equal the lowercase hex SHA-256 of the signer certificate's DER encoding,
      // which pins one certificate; HexFormat.of() emits lowercase, so an uppercase policy never
      // matches.
      if (signerCertificate == null
          || !HexFormat.of().formatHex(hash(signerCertificate.getEncoded())).equals(policy)
          || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
              .build(signerCertificate))) {
        throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
      }
      var tokenType = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
      var unsigned = signer.getUnsignedAttributes();
      // Exactly one signature-timestamp attribute holding exactly one value is required, so the
      // time used below is unambiguous.
      if (unsigned == null || unsigned.getAll(tokenType).size() != 1
          || unsigned.get(tokenType).getAttrValues().size() != 1) {
        throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
      }
      // The signature timestamp must cover the SHA-256 of the signature value; its time is the
      // moment at which the signer chain and revocation data are judged.
      var proof = authority.historicalStamp(new TimeStampToken(ContentInfo.getInstance(
              unsigned.get(tokenType).getAttrValues().getObjectAt(0))),
          hash(signer.getSignature()));
      // DSS certificates are added to the embedded ones, so chains can be built from material
      // stored by earlier renewals.
      for (var encoded : evidence.certs().values()) {
        certificates.add(PadesEvidence.certificate(new X509CertificateHolder(encoded)));
      }
      checkEvidence(PadesEvidence.validateChain(signerCertificate, certificates, anchor, proof.at()),
          proof.at(), evidence);
      // The timestamp authority's own chain is checked against the same DSS revocation data at its
      // own time.
      checkEvidence(proof.chain(), proof.at(), evidence);
      var previousEnd = end(signature);
      var last = proof.at();
      // Each later entry's token must cover the SHA-256 of its own signed bytes; equal times are
      // allowed, but a time earlier than the previous one is rejected.
      for (var next : dictionaries.subList(1, dictionaries.size())) {
        if (!DOCUMENT_STAMP.equals(next.getCOSObject().getCOSName(COSName.TYPE))
            || !RFC3161.getName().equals(next.getSubFilter())) {
          throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
        }
        checkRange(next, size, previousEnd);
        var token = new TimeStampToken(new CMSSignedData(contents(next, path)));
        byte[] digest;
        try (var content = Files.newInputStream(path)) {
          digest = hash(next.getSignedContent(content));
        }
        proof = authority.historicalStamp(token, digest);
        if (proof.at().isBefore(last)) {
          throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
        }
        checkEvidence(proof.chain(), proof.at(), evidence);
        previousEnd = end(next);
        last = proof.at();
      }
      // With at least one document timestamp, the last must reach end of file, so no unsigned
      // revision follows it; a file with only the base signature may still carry later updates
      // such as its DSS.
      if (dictionaries.size() > 1 && previousEnd != size) {
        throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
      }
      // count excludes the base signature, so a source with two document timestamps yields 2.
      return new History(evidence, last, dictionaries.size() - 1);
    }
  }

  /**
   * A missing or non-dictionary DSS is an error, but any of the three arrays may be absent; each
   * present array may hold at most 4,096 entries, all streams.
   */
  private static Evidence readEvidence(PDDocument pdf) throws Exception {
    var evidence = new Evidence(new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
    if (!(pdf.getDocumentCatalog().getCOSObject().getDictionaryObject(DSS)
        instanceof COSDictionary dss)) {
      throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
    }
    for (var index = 0; index < MATERIAL.size(); index++) {
      var object = dss.getDictionaryObject(COSName.getPDFName(MATERIAL.get(index)));
      if (object == null) {
        continue;
      }
      if (!(object instanceof COSArray values) || values.size() > 4096) {
        throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
      }
      for (var item = 0; item < values.size(); item++) {
        if (!(values.getObject(item) instanceof COSStream stream)) {
          throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
        }
        try (var input = stream.createInputStream()) {
          // Reading at most 1,048,577 bytes detects a stream over the 1,048,576-byte limit without
          // decoding all of it; an empty stream is rejected too.
          var encoded = input.readNBytes(1_048_577);
          if (encoded.length == 0 || encoded.length > 1_048_576) {
            throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
          }
          PadesEvidence.add(evidence.arrays().get(index), encoded);
        }
      }
    }
    return evidence;
  }

  /**
   * The old DSS is copied first, so a category with no entries keeps whatever the source had,
   * while a non-empty one is replaced by a fresh array of Flate streams holding every collected
   * value; the cast relies on inspect having already required DSS to be a dictionary.
   */
  private static void writeEvidence(Path source, Path target, Evidence evidence) throws Exception {
    try (var pdf = Loader.loadPDF(source.toFile());
        var output = Files.newOutputStream(target)) {
      var catalog = pdf.getDocumentCatalog().getCOSObject();
      var dss = new COSDictionary((COSDictionary) catalog.getDictionaryObject(DSS));
      for (var index = 0; index < MATERIAL.size(); index++) {
        var values = evidence.arrays().get(index);
        if (values.isEmpty()) {
          continue;
        }
        var array = new COSArray();
        for (var encoded : values.values()) {
          var stream = new PDStream(pdf);
          try (var data = stream.createOutputStream(COSName.FLATE_DECODE)) {
            data.write(encoded);
          }
          array.add(stream.getCOSObject());
        }
        dss.setItem(COSName.getPDFName(MATERIAL.get(index)), array);
      }
      catalog.setItem(DSS, dss);
      // Marking the catalog and passing it to saveIncremental appends the catalog with its new DSS
      // instead of rewriting the file.
      catalog.setNeedToBeUpdated(true);
      pdf.saveIncremental(output, Set.of(catalog));
    }
  }

  /**
   * Adds an ETSI.RFC3161 document timestamp as an incremental save of source into target, with
   * 32,767 bytes reserved for the token; the bytes outside that gap are streamed through SHA-256
   * and sent to the authority.
   */
  private static PadesEvidence.Stamp append(Path source, Path target, PadesEvidence authority,
      PadesEvidence.Stamp latest, Instant previous) throws Exception {
    try (var pdf = Loader.loadPDF(source.toFile());
        var options = new SignatureOptions();
        var output = Files.newOutputStream(target)) {
      var signature = new PDSignature();
      signature.getCOSObject().setItem(COSName.TYPE, DOCUMENT_STAMP);
      signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
      signature.setSubFilter(RFC3161);
      options.setPreferredSignatureSize(32767);
      pdf.addSignature(signature, options);
      var signing = pdf.saveIncrementalForExternalSigning(output);
      try (var content = signing.getContent()) {
        var digest = MessageDigest.getInstance("SHA-256");
        try (var input = new DigestInputStream(content, digest)) {
          input.transferTo(OutputStream.nullOutputStream());
        }
        var stamp = authority.requestStamp(digest.digest());
        // A stamp from an authority other than latest, judged by fingerprint, or one that predates
        // the previous timestamp, is refused before anything is written into the gap.
        if (!stamp.fingerprint().equals(latest.fingerprint()) || stamp.at().isBefore(previous)) {
          throw new PadesEvidence.Failure("TSA_INVALID");
        }
        signing.setSignature(stamp.token().getEncoded());
        return stamp;
      }
    }
  }

  private static void checkEvidence(List<X509Certificate> path, Instant at, Evidence evidence)
      throws Exception {
    PadesEvidence.verifyHistoricalStatus(path, at, evidence.ocsps().values(),
        evidence.crls().values());
  }

  /**
   * End of the signed region, range[2] + range[3], summed as long so large offsets cannot overflow
   * int; -1 marks a range that is not four numbers. For [0, 1000, 33000, 500] it is 33500.
   */
  private static long end(PDSignature signature) {
    var range = signature.getByteRange();
    return range.length == 4 ? (long) range[2] + range[3] : -1;
  }

  /**
   * A range must start at 0, leave a gap from range[1] to range[2], and end inside the file after
   * previousEnd. With previousEnd 33500, a later stamp [0, 34000, 66800, 120] passes: its gap
   * starts after the earlier signed region and it ends at 66920.
   */
  private static void checkRange(PDSignature signature, long size, long previousEnd)
      throws Exception {
    var range = signature.getByteRange();
    if (range.length != 4 || range[0] != 0 || range[1] <= previousEnd || range[2] <= range[1]
        || range[3] <= 0 || end(signature) > size || end(signature) <= previousEnd) {
      throw new PadesEvidence.Failure("ARCHIVE_VALIDATION");
    }
  }

  /**
   * Each read opens its own stream at the start of the file because the byte-range offsets are
   * absolute.
   */
  private static byte[] contents(PDSignature signature, Path source) throws Exception {
    try (var input = Files.newInputStream(source)) {
      return signature.getContents(input);
    }
  }

  private static byte[] hash(byte[] value) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(value);
  }
}
