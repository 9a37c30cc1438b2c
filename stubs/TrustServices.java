/*
 * Stand-in for the outside trust services that PadesEvidence talks to, for tries and tests on this
 * machine only: an RFC 3161 time-stamping authority, an OCSP responder and a CRL for each of two
 * test CAs, served on 127.0.0.1 over plain HTTP and over HTTPS, with a test PKI made at start.
 * It is not a real TSA or CA: its keys are made anew each time and sit in memory.
 */
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public final class TrustServices {
  private static final String ALGORITHM = "SHA256withECDSA";
  /** The stand-in's own policy, used when a request names none. */
  private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1");
  private static final SecureRandom RANDOM = new SecureRandom();

  /** A CA with what it really issued and revoked, and the key that signs its OCSP responses. */
  private record Authority(X509Certificate certificate, PrivateKey key, Set<BigInteger> issued,
      Map<BigInteger, Date> revoked, X509Certificate responder, PrivateKey responderKey) {}

  private final Authority document;
  private final Authority timestamp;
  private final X509Certificate tsa;
  private final PrivateKey tsaKey;
  private final String token;
  private final HttpServer http;
  private final HttpsServer https;

  /** args[0] is the folder to write into, args[1] the password of the two keystores. */
  public static void main(String[] args) throws Exception {
    var services = start(Path.of(args[0]), args[1].toCharArray());
    System.out.println("http  " + services.url(services.http));
    System.out.println("https " + services.url(services.https));
    System.out.println("settings " + Path.of(args[0]).toAbsolutePath().resolve("evidence.properties")
        + " and evidence-https.properties");
  }

  static TrustServices start(Path folder, char[] password) throws Exception {
    Security.addProvider(new BouncyCastleProvider());
    return new TrustServices(folder.toAbsolutePath(), password);
  }

  private TrustServices(Path folder, char[] password) throws Exception {
    Files.createDirectories(folder);
    var caKeys = keys();
    var ca = certificate("CN=Test Document CA", caKeys, null, null, true, List.of());
    document = new Authority(ca, caKeys.getPrivate(), ConcurrentHashMap.newKeySet(),
        new ConcurrentHashMap<>(), ca, caKeys.getPrivate());
    keystore(folder.resolve("signer.p12"), password, "CN=Test Signer", document);
    var revoked = keystore(folder.resolve("revoked.p12"), password, "CN=Revoked Signer", document);
    // The revocation date is the start time, so the revoked signer already shows as revoked in
    // OCSP and in the CRL before any signing.
    document.revoked().put(revoked.getSerialNumber(), new Date());
    pem(folder.resolve("ca.pem"), ca);

    var rootKeys = keys();
    var root = certificate("CN=Test TSA Root", rootKeys, null, null, true, List.of());
    var tsaKeys = keys();
    tsa = certificate("CN=Test TSA", tsaKeys, root, rootKeys.getPrivate(), false,
        List.of(new Extension(Extension.extendedKeyUsage, true,
            new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded())));
    tsaKey = tsaKeys.getPrivate();
    var responderKeys = keys();
    var responder = certificate("CN=Test TSA OCSP", responderKeys, root, rootKeys.getPrivate(), false,
        List.of(new Extension(Extension.extendedKeyUsage, false,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning).getEncoded()),
            new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE.getEncoded())));
    timestamp = new Authority(root, rootKeys.getPrivate(), ConcurrentHashMap.newKeySet(),
        new ConcurrentHashMap<>(), responder, responderKeys.getPrivate());
    timestamp.issued().addAll(Set.of(tsa.getSerialNumber(), responder.getSerialNumber()));
    pem(folder.resolve("tsa-root.pem"), root);

    var tlsRootKeys = keys();
    var tlsRoot = certificate("CN=Test TLS Root", tlsRootKeys, null, null, true, List.of());
    var tlsKeys = keys();
    var names = new GeneralNames(new GeneralName[] {
        new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")});
    var tlsCertificate = certificate("CN=localhost", tlsKeys, tlsRoot, tlsRootKeys.getPrivate(), false,
        List.of(new Extension(Extension.subjectAlternativeName, false, names.getEncoded())));
    pem(folder.resolve("tls-root.pem"), tlsRoot);
    token = HexFormat.of().formatHex(RANDOM.generateSeed(16));
    Files.writeString(folder.resolve("tsa-token"), token);

    var tlsStore = KeyStore.getInstance("PKCS12");
    tlsStore.load(null, null);
    tlsStore.setKeyEntry("tls", tlsKeys.getPrivate(), password, new Certificate[] {tlsCertificate, tlsRoot});
    var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(tlsStore, password);
    var tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    for (var server : List.of(http, https)) {
      // Over HTTPS the TSA answers only requests that carry the bearer token.
      server.createContext("/tsa", exchange -> answer(exchange, body -> server == https
          && !exchange.getRequestHeaders().getOrDefault("Authorization", List.of()).contains("Bearer " + token)
          ? null : stamp(body)));
      server.createContext("/ocsp/document", exchange -> answer(exchange, body -> ocsp(body, document)));
      server.createContext("/ocsp/timestamp", exchange -> answer(exchange, body -> ocsp(body, timestamp)));
      server.createContext("/crl/document", exchange -> answer(exchange, body -> crl(document)));
      server.createContext("/crl/timestamp", exchange -> answer(exchange, body -> crl(timestamp)));
      server.start();
    }
    settings(folder.resolve("evidence.properties"), url(http), folder, List.of("fixture.loopback=true"));
    settings(folder.resolve("evidence-https.properties"), url(https), folder, List.of(
        "tls.root=" + folder.resolve("tls-root.pem"), "tsa.auth=bearer",
        "tsa.authFile=" + folder.resolve("tsa-token")));
  }

  void stop() {
    http.stop(0);
    https.stop(0);
  }

  private String url(HttpServer server) {
    return (server == https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
  }

  private interface Answer {
    /** Returns the response's content type and body, or null for 401. */
    Map.Entry<String, byte[]> answer(byte[] body) throws Exception;
  }

  private static void answer(HttpExchange exchange, Answer answer) throws IOException {
    try (exchange) {
      Map.Entry<String, byte[]> response;
      try {
        response = answer.answer(exchange.getRequestBody().readAllBytes());
      } catch (Exception error) {
        // Any exception while building an answer, such as a body that does not parse, gives HTTP
        // 400 with no body rather than an OCSP or time-stamp error response.
        exchange.sendResponseHeaders(400, -1);
        return;
      }
      // Only the HTTPS /tsa handler ever returns null, and that becomes 401 with no body.
      if (response == null) {
        exchange.sendResponseHeaders(401, -1);
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", response.getKey());
      exchange.sendResponseHeaders(200, response.getValue().length);
      exchange.getResponseBody().write(response.getValue());
    }
  }

  /** A token over the requested imprint, at the current time, with the request's nonce. */
  private Map.Entry<String, byte[]> stamp(byte[] body) throws Exception {
    var request = new TimeStampRequest(body);
    var signer = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build(ALGORITHM, tsaKey, tsa);
    var generator = new TimeStampTokenGenerator(signer, digests().get(signer.getDigestAlgorithm()),
        request.getReqPolicy() != null ? request.getReqPolicy() : POLICY);
    generator.addCertificates(new JcaCertStore(List.of(tsa)));
    var response = new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED)
        .generate(request, new BigInteger(64, RANDOM), new Date());
    return Map.entry("application/timestamp-reply", response.getEncoded());
  }

  /** Good, revoked or unknown, from what the authority issued and revoked, for each CertID. */
  private static Map.Entry<String, byte[]> ocsp(byte[] body, Authority authority) throws Exception {
    var request = new OCSPReq(body);
    var responder = new X509CertificateHolder(authority.responder().getEncoded());
    var issuer = new X509CertificateHolder(authority.certificate().getEncoded());
    var builder = new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
    var now = new Date();
    var next = Date.from(now.toInstant().plus(Duration.ofDays(1)));
    for (var single : request.getRequestList()) {
      var id = single.getCertID();
      var serial = id.getSerialNumber();
      var ours = id.matchesIssuer(issuer, digests());
      CertificateStatus status = new UnknownStatus();
      if (ours && authority.revoked().containsKey(serial)) {
        status = new RevokedStatus(authority.revoked().get(serial), CRLReason.keyCompromise);
      } else if (ours && authority.issued().contains(serial)) {
        status = CertificateStatus.GOOD;
      }
      builder.addResponse(id, status, now, next);
    }
    // The document CA signs its own OCSP responses and sends no certificates, while the TSA side
    // uses a delegated responder marked id-pkix-ocsp-nocheck, whose certificate goes into the
    // response.
    var chain = authority.responder() == authority.certificate() ? null : new X509CertificateHolder[] {responder};
    var basic = builder.build(new JcaContentSignerBuilder(ALGORITHM).setProvider("BC").build(authority.responderKey()),
        chain, now);
    return Map.entry("application/ocsp-response", new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded());
  }

  /** A complete CRL of the authority, fresh at every request. */
  private static Map.Entry<String, byte[]> crl(Authority authority) throws Exception {
    var now = new Date();
    var builder = new X509v2CRLBuilder(name(authority.certificate()), now);
    builder.setNextUpdate(Date.from(now.toInstant().plus(Duration.ofDays(1))));
    for (var entry : authority.revoked().entrySet()) {
      builder.addCRLEntry(entry.getKey(), entry.getValue(), CRLReason.keyCompromise);
    }
    var crl = builder.build(new JcaContentSignerBuilder(ALGORITHM).setProvider("BC").build(authority.key()));
    return Map.entry("application/pkix-crl", crl.getEncoded());
  }

  private static X500Name name(X509Certificate certificate) {
    return X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
  }

  private static DigestCalculatorProvider digests() throws Exception {
    return new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
  }

  private static KeyPair keys() throws Exception {
    var generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    return generator.generateKeyPair();
  }

  /** Self-signed when issuer is null; a CA gets keyCertSign and cRLSign, others digitalSignature. */
  private static X509Certificate certificate(String subject, KeyPair keys, X509Certificate issuer,
      PrivateKey issuerKey, boolean ca, List<Extension> extensions) throws Exception {
    var now = Instant.now();
    var builder = new JcaX509v3CertificateBuilder(
        issuer == null ? new X500Name(subject) : name(issuer),
        new BigInteger(64, RANDOM), Date.from(now.minus(Duration.ofHours(1))),
        Date.from(now.plus(Duration.ofDays(3650))), new X500Name(subject), keys.getPublic());
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    builder.addExtension(Extension.keyUsage, true,
        new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
    for (var extension : extensions) {
      builder.addExtension(extension);
    }
    var signer = new JcaContentSignerBuilder(ALGORITHM).setProvider("BC")
        .build(issuerKey == null ? keys.getPrivate() : issuerKey);
    return new JcaX509CertificateConverter().setProvider("BC").getCertificate(builder.build(signer));
  }

  /** A signer issued by the authority, written as PKCS#12 with its key and the chain signer, CA. */
  private static X509Certificate keystore(Path path, char[] password, String subject, Authority authority)
      throws Exception {
    var keys = keys();
    var signer = certificate(subject, keys, authority.certificate(), authority.key(), false, List.of());
    authority.issued().add(signer.getSerialNumber());
    var store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setKeyEntry("signer", keys.getPrivate(), password, new Certificate[] {signer, authority.certificate()});
    try (var output = Files.newOutputStream(path)) {
      store.store(output, password);
    }
    return signer;
  }

  private static void pem(Path path, X509Certificate certificate) throws Exception {
    Files.writeString(path, "-----BEGIN CERTIFICATE-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
        + "\n-----END CERTIFICATE-----\n");
  }

  /** The resolver settings that PadesEvidence's constructor reads. */
  private static void settings(Path path, String base, Path folder, List<String> extra) throws IOException {
    var lines = new ArrayList<>(List.of("tsa=" + base + "/tsa",
        "tsa.root=" + folder.resolve("tsa-root.pem"),
        "document.ocsp=" + base + "/ocsp/document", "document.crl=" + base + "/crl/document",
        "timestamp.ocsp=" + base + "/ocsp/timestamp", "timestamp.crl=" + base + "/crl/timestamp"));
    lines.addAll(extra);
    Files.write(path, lines);
  }
}
