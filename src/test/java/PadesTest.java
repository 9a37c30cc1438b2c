/*
 * Runs Pades end to end in child JVMs. @BeforeAll starts one set of stub trust services in a temp
 * folder and builds an input PDF. It also takes the SHA-256 hex of the signer certificate as the
 * renew policy, and the static fields carry all of this into every test. The sign and renew
 * helpers build each command line, variant and closed write resolver settings with chosen keys
 * rewritten, and entries reads back the streams of one DSS array. Tests check exit status, stdout
 * lines and stripped stderr codes, then open the output PDFs to inspect signatures and DSS
 * contents.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Pades sign and renew against the stubs/ trust services. */
class PadesTest {
  /**
   * One folder serves the whole class because the field is static, so each test that expects
   * success writes to its own output name, and only refused runs reuse x.pdf or refused.pdf.
   */
  @TempDir
  static Path folder;
  static Path trust;
  /**
   * Started once and stopped in stop(), so all tests share the same keys, TSA root and token; the
   * root-change test starts its own second instance.
   */
  static TrustServices services;
  static Path input;
  static String policy;

  @BeforeAll
  static void start() throws Exception {
    trust = folder.resolve("trust");
    services = TrustServices.start(trust, "secret".toCharArray());
    input = Programs.pdf(folder.resolve("in.pdf"));
    var store = KeyStore.getInstance("PKCS12");
    try (var in = new FileInputStream(trust.resolve("signer.p12").toFile())) {
      store.load(in, "secret".toCharArray());
    }
    // The stub writes a single entry into signer.p12, so this is the lowercase hex SHA-256 of the
    // signer certificate, 64 characters, passed as renew's POLICY argument.
    policy = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
        .digest(store.getCertificate(store.aliases().nextElement()).getEncoded()));
  }

  @AfterAll
  static void stop() {
    services.stop();
  }

  static Programs.Result sign(String output, String resolver, String keystore, boolean embed) throws Exception {
    // Stdin carries the framed password secret and then the embed flag, which are the two reads
    // sign makes; the arguments follow the order input, output, resolver, keystore, and the
    // resolver path is passed as given.
    return Programs.run(Programs.frame("secret", embed), "Pades", "sign", input.toString(),
        folder.resolve(output).toString(), resolver, trust.resolve(keystore).toString());
  }

  /** Renews with the settings of the trust services in servicesFolder, and the first signer's anchor. */
  static Programs.Result renew(String source, String output, Path servicesFolder, String... rest) throws Exception {
    // The anchor is always the first instance's ca.pem, even when servicesFolder belongs to
    // another instance, so only the resolver settings change; rest supplies POLICY and the
    // optional FINGERPRINT and HISTORY.
    var args = new ArrayList<>(List.of("Pades", "renew", folder.resolve(source).toString(),
        folder.resolve(output).toString(), servicesFolder.resolve("evidence.properties").toString(),
        trust.resolve("ca.pem").toString()));
    args.addAll(List.of(rest));
    // No stdin is sent, so the child sees end of input at once.
    return Programs.run(new byte[0], args.toArray(String[]::new));
  }

  static String settings() {
    return trust.resolve("evidence.properties").toString();
  }

  /** A copy of the resolver settings base with the given keys set to value. */
  static String variant(String base, String name, String value, String... keys) throws Exception {
    var lines = new ArrayList<String>();
    for (var line : Files.readAllLines(Path.of(base))) {
      var key = line.split("=", 2)[0];
      lines.add(List.of(keys).contains(key) ? key + "=" + value : line);
    }
    // Files.write returns the path it wrote, so the result is the new file's path string.
    return Files.write(folder.resolve(name), lines).toString();
  }

  /** The resolver settings with the given keys pointed at a port where nothing listens. */
  static String closed(String name, String... keys) throws Exception {
    // Port 0 lets the system pick a free port, and the socket closes when the try ends, before any
    // signing, so a later connection there finds no listener.
    try (var socket = new ServerSocket(0)) {
      return variant(settings(), name, "http://127.0.0.1:" + socket.getLocalPort() + "/", keys);
    }
  }

  static List<byte[]> entries(String file, String key) throws Exception {
    var values = new ArrayList<byte[]>();
    try (var document = Loader.loadPDF(folder.resolve(file).toFile())) {
      // entries expects a DSS dictionary: on a file without one, dss is null and the next call
      // throws, so the B-T test checks for DSS directly instead.
      var dss = document.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.getPDFName("DSS"));
      // A key that is absent or does not hold an array yields an empty list, and the CRLs and
      // OCSPs emptiness checks rely on this.
      if (dss.getDictionaryObject(COSName.getPDFName(key)) instanceof COSArray array) {
        for (var index = 0; index < array.size(); index++) {
          try (var in = ((COSStream) array.getObject(index)).createInputStream()) {
            values.add(in.readAllBytes());
          }
        }
      }
    }
    return values;
  }

  @Test
  void signBaselineTimestamp() throws Exception {
    var result = sign("bt.pdf", settings(), "signer.p12", false);
    assertEquals(0, result.status(), result.err());
    var lines = result.out().strip().split("\n");
    // The first stdout line is a time ending in Z, a space and 64 lowercase hex digits, the length
    // of a SHA-256 digest in hex. The second line is the base64 DER of the TSA root, compared byte
    // for byte with tsa-root.pem.
    assertTrue(Pattern.matches("\\S+Z [0-9a-f]{64}", lines[0]), lines[0]);
    assertArrayEquals(PadesEvidence.certificate(trust.resolve("tsa-root.pem")).getEncoded(),
        Base64.getDecoder().decode(lines[1]));
    var path = folder.resolve("bt.pdf");
    try (var document = Loader.loadPDF(path.toFile()); var in = Files.newInputStream(path)) {
      var signature = document.getSignatureDictionaries().getFirst();
      assertEquals("ETSI.CAdES.detached", signature.getSubFilter());
      // The CMS bytes are those getContents reads from the raw file, and the first signer is the
      // one signer info that sign adds.
      var signer = new CMSSignedData(signature.getContents(in)).getSignerInfos().getSigners().iterator().next();
      var unsigned = signer.getUnsignedAttributes().toASN1EncodableVector();
      // Exactly one unsigned attribute, the signature timestamp token, together with no DSS in the
      // catalog, marks the output as B-T rather than B-LT.
      assertEquals(1, unsigned.size());
      assertEquals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
          Attribute.getInstance(unsigned.get(0)).getAttrType());
      assertNull(document.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.getPDFName("DSS")));
    }
  }

  @Test
  void signBaselineLongTermAddsDss() throws Exception {
    var result = sign("lt.pdf", settings(), "signer.p12", true);
    assertEquals(0, result.status(), result.err());
    var subjects = new ArrayList<String>();
    for (var encoded : entries("lt.pdf", "Certs")) {
      subjects.add(new X509CertificateHolder(encoded).getSubject().toString());
    }
    // Only the first three and the last DSS certificates are fixed: signer, document CA and TSA,
    // then the TSA root; any certificates between them are not checked.
    assertEquals(List.of("CN=Test Signer", "CN=Test Document CA", "CN=Test TSA"), subjects.subList(0, 3));
    assertEquals("CN=Test TSA Root", subjects.getLast());
    // With both OCSP services reachable, revocation data comes as two OCSP responses and no CRLs.
    assertEquals(2, entries("lt.pdf", "OCSPs").size());
    assertTrue(entries("lt.pdf", "CRLs").isEmpty());
    try (var document = Loader.loadPDF(folder.resolve("lt.pdf").toFile())) {
      var range = document.getSignatureDictionaries().getFirst().getByteRange();
      // The signed byte range ends before the file does, so the DSS was appended after the signed
      // revision rather than written into it.
      assertTrue(range[2] + range[3] < Files.size(folder.resolve("lt.pdf")));
    }
    try (var files = Files.list(folder)) {
      // With embed, sign puts a signed- temp file in the output's folder, which is this folder,
      // and no such file may remain afterwards.
      assertFalse(files.anyMatch(file -> file.getFileName().toString().startsWith("signed-")));
    }
  }

  @Test
  void signFallsBackToCrlAndRefusesRevokedOrUnreachable() throws Exception {
    // Both OCSP URLs point at a closed port, so revocation data must come from the CRL endpoints,
    // giving two CRLs and no OCSPs.
    var noOcsp = closed("no-ocsp.properties", "document.ocsp", "timestamp.ocsp");
    assertEquals(0, sign("crl.pdf", noOcsp, "signer.p12", true).status());
    assertTrue(entries("crl.pdf", "OCSPs").isEmpty());
    assertEquals(2, entries("crl.pdf", "CRLs").size());
    // The revoked signer is refused both through OCSP and through the CRL fallback; err is
    // stripped stderr, so it equals the bare failure code.
    assertEquals("CERTIFICATE_REVOKED", sign("x.pdf", settings(), "revoked.p12", true).err());
    assertEquals("CERTIFICATE_REVOKED", sign("x.pdf", noOcsp, "revoked.p12", true).err());
    var noTsa = sign("x.pdf", closed("no-tsa.properties", "tsa"), "signer.p12", true);
    assertEquals(2, noTsa.status());
    assertEquals("TSA_UNAVAILABLE", noTsa.err());
  }

  @Test
  void signOverHttpsNeedsTheBearerToken() throws Exception {
    // These settings point every URL at the HTTPS server and add tls.root, tsa.auth=bearer and
    // tsa.authFile naming the stub's random token file.
    var https = trust.resolve("evidence-https.properties").toString();
    assertEquals(0, sign("https.pdf", https, "signer.p12", true).status());
    var token = Files.writeString(folder.resolve("wrong-token"), "wrong").toString();
    // With tsa.authFile naming a file that holds wrong, the stub's /tsa answers 401, which sign
    // reports as ENDPOINT_INVALID.
    var refused = sign("x.pdf", variant(https, "wrong.properties", token, "tsa.authFile"), "signer.p12", true);
    assertEquals(2, refused.status());
    assertEquals("ENDPOINT_INVALID", refused.err());
  }

  @Test
  void renewAddsOneDocumentTimestampEachTime() throws Exception {
    assertEquals(0, sign("archive.pdf", settings(), "signer.p12", true).status());
    var first = renew("archive.pdf", "archive-1.pdf", trust, policy);
    assertEquals(0, first.status(), first.err());
    // Output is two time and hash pairs followed by a count, which is 1 after the first renewal
    // and 2 after renewing that output.
    assertTrue(Pattern.matches("\\S+Z [0-9a-f]{64} \\S+Z [0-9a-f]{64} 1\\s*", first.out()), first.out());
    var source = Files.readAllBytes(folder.resolve("archive.pdf"));
    var renewed = Files.readAllBytes(folder.resolve("archive-1.pdf"));
    assertTrue(renewed.length > source.length);
    // The renewed file starts with every byte of the source, so renewal only appends an
    // incremental update.
    assertArrayEquals(source, Arrays.copyOf(renewed, source.length));
    // Renewal adds OCSP responses to the DSS, so the renewed file holds more of them than the
    // source.
    assertTrue(entries("archive-1.pdf", "OCSPs").size() > entries("archive.pdf", "OCSPs").size());
    var second = renew("archive-1.pdf", "archive-2.pdf", trust, policy);
    assertEquals(0, second.status(), second.err());
    assertTrue(second.out().strip().endsWith(" 2"));
  }

  @Test
  void renewRefusesWrongPolicyMissingDssAlteredFileOrOtherTsa() throws Exception {
    assertEquals(0, sign("signed.pdf", settings(), "signer.p12", true).status());
    assertEquals(0, sign("no-dss.pdf", settings(), "signer.p12", false).status());
    // The policy with its first two hex digits replaced by 00 is refused as ARCHIVE_VALIDATION,
    // and so is the B-T file, which has no DSS.
    assertEquals("ARCHIVE_VALIDATION", renew("signed.pdf", "refused.pdf", trust, "00" + policy.substring(2)).err());
    assertEquals("ARCHIVE_VALIDATION", renew("no-dss.pdf", "refused.pdf", trust, policy).err());
    var bytes = Files.readString(folder.resolve("signed.pdf"), StandardCharsets.ISO_8859_1);
    // ISO-8859-1 maps each byte to one char and back, so only the first 612.0 changes, to 613.0 of
    // the same length. This alters signed bytes while keeping every offset in place; only the exit
    // status is checked.
    Files.writeString(folder.resolve("altered.pdf"), bytes.replaceFirst("612\\.0", "613.0"), StandardCharsets.ISO_8859_1);
    assertEquals(2, renew("altered.pdf", "refused.pdf", trust, policy).status());
    // A FINGERPRINT argument of 64 hex zeros gives TSA_INVALID.
    assertEquals("TSA_INVALID", renew("signed.pdf", "refused.pdf", trust, policy, "00".repeat(32)).err());
    // None of the refused renewals leaves refused.pdf behind.
    assertFalse(Files.exists(folder.resolve("refused.pdf")));
  }

  @Test
  void renewAfterTsaRootChangeNeedsTheOldRootInHistory() throws Exception {
    var signed = sign("before.pdf", settings(), "signer.p12", true);
    assertEquals(0, signed.status());
    var rotated = folder.resolve("rotated");
    // The second instance in rotated has fresh keys, so its TSA root differs from the one that
    // stamped before.pdf, and renewing with its settings alone gives TSA_INVALID.
    var services = TrustServices.start(rotated, "secret".toCharArray());
    try {
      assertEquals("TSA_INVALID", renew("before.pdf", "after.pdf", rotated, policy).err());
      // The history file wraps sign's second stdout line, the old TSA root in base64, in PEM
      // markers; FINGERPRINT is passed as empty so that history can fill the last slot.
      var history = Files.writeString(folder.resolve("history.pem"), "-----BEGIN CERTIFICATE-----\n"
          + signed.out().strip().split("\n")[1] + "\n-----END CERTIFICATE-----\n");
      var renewed = renew("before.pdf", "after.pdf", rotated, policy, "", history.toString());
      assertEquals(0, renewed.status(), renewed.err());
      assertTrue(renewed.out().strip().endsWith(" 1"));
    } finally {
      // The second instance is stopped even if an assertion fails.
      services.stop();
    }
  }
}
