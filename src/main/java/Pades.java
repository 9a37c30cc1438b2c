import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class Pades {
  /**
   * args[0] names the mode, sign or renew, and the rest are its paths. Any failure prints the
   * Failure code, or PADES_FAILED for any other error, and exits with status 2.
   */
  public static void main(String[] args) {
    Security.addProvider(new BouncyCastleProvider());
    try {
      switch (args[0]) {
        case "sign" -> sign(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), Path.of(args[4]));
        case "renew" -> renew(args);
        default -> throw new IOException();
      }
    } catch (Exception e) {
      System.err.println(e instanceof PadesEvidence.Failure failure ? failure.code : "PADES_FAILED");
      System.exit(2);
    }
  }

  /**
   * Stdin holds the keystore password as one length-prefixed UTF-8 string and then the boolean
   * embed. Without embed the output is the signed file (B-T); with it, the output adds a DSS to
   * the signed file (B-LT).
   */
  private static void sign(Path input, Path output, Path resolver, Path keystore) throws Exception {
    String password;
    boolean embed;
    try (var stdin = new DataInputStream(System.in)) {
      password = PdfExport.read(stdin);
      embed = stdin.readBoolean();
    }
    var store = KeyStore.getInstance("PKCS12");
    try (var in = Files.newInputStream(keystore)) {
      store.load(in, password.toCharArray());
    }
    String alias = null;
    for (var name : Collections.list(store.aliases())) {
      if (alias == null && store.isKeyEntry(name)) {
        alias = name;
      }
    }
    var key = (PrivateKey) store.getKey(alias, password.toCharArray());
    // The chain runs from the signer to the trust anchor.
    var chain = new ArrayList<X509Certificate>();
    for (var certificate : store.getCertificateChain(alias)) {
      chain.add((X509Certificate) certificate);
    }
    var evidence = new PadesEvidence(resolver);
    // With embed, the signed file is a temp file beside the output and is removed on every path.
    var signed = embed ? Files.createTempFile(output.toAbsolutePath().getParent(), "signed-", ".pdf")
        : output;
    try {
      try (var pdf = Loader.loadPDF(input.toFile());
          var options = new SignatureOptions();
          var out = Files.newOutputStream(signed)) {
        var signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
        options.setPreferredSignatureSize(32767);
        pdf.addSignature(signature, options);
        var signing = pdf.saveIncrementalForExternalSigning(out);
        byte[] content;
        try (var in = signing.getContent()) {
          content = in.readAllBytes();
        }
        var generator = new CMSSignedDataGenerator();
        var algorithm = "SHA256with" + (key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm());
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
            .build(algorithm, key, chain.getFirst()));
        generator.addCertificates(new JcaCertStore(chain));
        signing.setSignature(evidence.appendTimestamp(
            generator.generate(new CMSProcessableByteArray(content), false)));
      }
      evidence.finish(signed, output, chain, embed);
    } finally {
      if (embed) {
        Files.deleteIfExists(signed);
      }
    }
    System.out.println(evidence.result());
    System.out.println(evidence.rootCertificate());
  }

  /**
   * renew INPUT OUTPUT RESOLVER ANCHOR POLICY [FINGERPRINT [HISTORY]] adds the DSS evidence and a
   * document timestamp to a B-LT or archived file.
   */
  private static void renew(String[] args) throws Exception {
    var evidence = new PadesEvidence(Path.of(args[3]), args.length > 6 ? args[6] : "",
        args.length > 7 ? Path.of(args[7]) : null);
    var proof = PadesArchiveStamp.renew(Path.of(args[1]), Path.of(args[2]), evidence,
        PadesEvidence.certificate(Path.of(args[4])), args[5]);
    System.out.println(proof.result());
  }
}
