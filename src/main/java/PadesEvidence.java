/*
 * Adds an RFC 3161 signature timestamp to a single-signer CMS signature, then gathers
 * certificates, OCSP responses and CRLs for the signer and TSA chains and appends them to a PDF as
 * a /DSS dictionary in an incremental update. The constructor loads a properties file once, and
 * its keys drive every later step: the TSA URL and pin, status URLs, authorization and the TLS
 * anchor. appendTimestamp stores the validated Stamp in the stamp field, and result and finish
 * read that field, so appendTimestamp must run first. Every network call goes through fetch, which
 * allows one retry. Every rejection surfaces as a Failure whose code tells callers which stage
 * failed.
 */
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

final class PadesEvidence {
    /**
     * Provider name handed to every Bouncy Castle builder and converter; a provider must be
     * registered under this name for those calls to work.
     */
    private static final String BC = "BC";

    /**
     * The code doubles as the exception message. collect and verifyHistoricalStatus branch on it
     * to tell an unavailable or revoked status apart from other errors.
     */
    static final class Failure extends IOException {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * A validated token plus the chain built by validateChain, ordered leaf first and anchor last,
     * so the chain always holds at least two certificates.
     */
    record Stamp(TimeStampToken token, List<X509Certificate> chain) {
        Instant at() {
            return token.getTimeStampInfo().getGenTime().toInstant();
        }

        /**
         * Hex SHA-256 of the first chain entry, the TSA signing certificate, in the form that
         * expectedFingerprint is compared against.
         */
        String fingerprint() throws Exception {
            return HexFormat.of().formatHex(sha256(chain.getFirst().getEncoded()));
        }

        /**
         * The earliest notAfter across the whole chain. orElseThrow cannot fire for chains from
         * validateChain because they are never empty.
         */
        Instant expires() {
            return chain.stream().map(c -> c.getNotAfter().toInstant()).min(Instant::compareTo).orElseThrow();
        }
    }

    /**
     * Raw DER of one status response; the flag tells collect whether it belongs in the OCSP map or
     * the CRL map.
     */
    private record Status(byte[] value, boolean ocsp) {
    }

    /**
     * Five-minute clock tolerance, used for fresh stamp times against now and for OCSP and CRL
     * thisUpdate, nextUpdate and producedAt comparisons.
     */
    private static final Duration DRIFT = Duration.ofMinutes(5);
    /**
     * A status whose thisUpdate or producedAt is more than 24 hours before the signature time is
     * rejected as stale.
     */
    private static final Duration MAX_STATUS_AGE = Duration.ofHours(24);
    private static final ASN1ObjectIdentifier STAMP_ATTRIBUTE = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
    /**
     * Shared source for timestamp nonces and for the throwaway digest used in archiveAuthority.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final COSName DSS = COSName.getPDFName("DSS");
    /**
     * 1,048,576 bytes, the largest response body fetch accepts.
     */
    private static final int MAX_RESPONSE = 1024 * 1024;
    /**
     * Allow-list of signature algorithm OIDs. An OCSP response or CRL signed with any other
     * algorithm fails with STATUS_INVALID.
     */
    private static final Set<String> SIGNATURE_ALGORITHMS = Set.of(
            "1.2.840.113549.1.1.11", "1.2.840.113549.1.1.12", "1.2.840.113549.1.1.13",
            "1.2.840.10045.4.3.2", "1.2.840.10045.4.3.3", "1.2.840.10045.4.3.4");

    /**
     * Filled once by the constructor. requestStamp, collect and fetch read keys from it later,
     * such as tsa, tsa.policy, ocsp.<fingerprint>, <prefix>.crl and fixture.loopback.
     */
    private final Properties settings = new Properties();
    /**
     * Sole anchor for fresh stamps, both when requesting and when verifyPdf re-checks the embedded
     * token.
     */
    private final X509Certificate tsaRoot;
    /**
     * tsaRoot followed by any history certificates; only historicalStamp uses this wider list.
     */
    private final List<X509Certificate> tsaRoots;
    /**
     * Complete Authorization header value, or null when tsa.auth is none.
     */
    private final String authorization;
    /**
     * An empty value turns off pinning of the TSA certificate.
     */
    private final String expectedFingerprint;
    /**
     * Null means connections keep the JVM's default socket factory.
     */
    private final SSLContext tls;
    /**
     * Set only by appendTimestamp. result and finish dereference it without a null check.
     */
    private Stamp stamp;

    /**
     * Uses no caller pin and takes history only from the tsa.history setting.
     */
    PadesEvidence(Path resolver) throws Exception {
        this(resolver, "", null);
    }

    /**
     * The caller's pin and the configured tsa.fingerprint must agree when both are non-empty. For
     * example, "ab…" against "cd…" throws TSA_INVALID, while an empty argument with "cd…"
     * configured pins "cd…".
     */
    PadesEvidence(Path resolver, String expectedFingerprint, Path history) throws Exception {
        try (var reader = Files.newBufferedReader(resolver, StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        tsaRoot = certificate(Path.of(settings.getProperty("tsa.root")));
        var configured = settings.getProperty("tsa.fingerprint", "");
        if (!expectedFingerprint.isEmpty() && !configured.isEmpty() && !expectedFingerprint.equals(configured)) {
            throw new Failure("TSA_INVALID");
        }
        this.expectedFingerprint = expectedFingerprint.isEmpty() ? configured : expectedFingerprint;
        var roots = new ArrayList<X509Certificate>();
        roots.add(tsaRoot);
        // An explicit history path wins over tsa.history, and either may be absent.
        var historyPath = history != null ? history : settings.getProperty("tsa.history") == null ? null : Path.of(settings.getProperty("tsa.history"));
        if (historyPath != null) {
            try (var input = Files.newInputStream(historyPath)) {
                // generateCertificates reads every certificate in the stream, so one file can
                // carry several older TSA roots.
                for (var certificate : CertificateFactory.getInstance("X.509").generateCertificates(input)) {
                    roots.add((X509Certificate) certificate);
                }
            }
        }
        // Immutable copy with tsaRoot at index 0, so validateStamp tries the current root first.
        tsaRoots = List.copyOf(roots);
        // Values other than none, bearer and basic still pass the file checks below before the
        // switch rejects them with ENDPOINT_INVALID.
        var auth = settings.getProperty("tsa.auth", "none");
        if (auth.equals("none")) {
            authorization = null;
        } else {
            // Credentials are only accepted from a small absolute file and only sent over HTTPS.
            var authFile = Path.of(settings.getProperty("tsa.authFile"));
            // The file must be absolute and at most 4096 bytes, and the tsa URL must use https,
            // otherwise ENDPOINT_INVALID.
            if (!authFile.isAbsolute() || Files.size(authFile) > 4096 || !settings.getProperty("tsa").startsWith("https://")) {
                throw new Failure("ENDPOINT_INVALID");
            }
            var value = Files.readString(authFile, StandardCharsets.UTF_8).strip();
            // Characters below 32, or 127, are rejected, which covers CR and LF that would end the
            // header line.
            if (value.isEmpty() || value.chars().anyMatch(c -> c < 32 || c == 127)) {
                throw new Failure("ENDPOINT_INVALID");
            }
            authorization = switch (auth) {
                case "bearer" -> "Bearer " + value;
                // The whole stripped file content is Base64-encoded as the basic credential.
                case "basic" -> "Basic " + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
                default -> throw new Failure("ENDPOINT_INVALID");
            };
        }
        // When tls.root is set, HTTPS endpoints must chain to that single certificate instead of
        // the JVM default store.
        if (settings.containsKey("tls.root")) {
            var store = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initializes an empty keystore; setCertificateEntry fails on an
            // unloaded one.
            store.load(null, null);
            store.setCertificateEntry("archive-endpoints", certificate(Path.of(settings.getProperty("tls.root"))));
            var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            tls = SSLContext.getInstance("TLS");
            tls.init(null, factory.getTrustManagers(), null);
        } else {
            tls = null;
        }
    }

    /**
     * The source must have exactly one signer. The TSA stamps the SHA-256 of that signer's
     * signature value. The unsigned attributes are replaced by a table holding only the token, so
     * any earlier unsigned attributes on the signer are dropped. The return value is the
     * re-encoded CMS in DER, and the validated stamp is kept for finish and result.
     */
    byte[] appendTimestamp(CMSSignedData source) throws Exception {
        var signer = onlySigner(source);
        stamp = requestStamp(sha256(signer.getSignature()));
        var updated = SignerInformation.replaceUnsignedAttributes(signer,
                new AttributeTable(new Attribute(STAMP_ATTRIBUTE, new DERSet(stamp.token().toCMSSignedData().toASN1Structure()))));
        return CMSSignedData.replaceSigners(source, new SignerInformationStore(updated)).toASN1Structure().getEncoded("DER");
    }

    /**
     * Asks the TSA to include its certificate, because validateStamp finds the signing certificate
     * among the token's own certificates. Failures from fetch keep their codes, while anything
     * thrown after the response arrives becomes TSA_INVALID.
     */
    Stamp requestStamp(byte[] digest) throws Exception {
        var generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        var policy = settings.getProperty("tsa.policy");
        if (policy != null) {
            generator.setReqPolicy(new ASN1ObjectIdentifier(policy));
        }
        // 128 random bits with bit 127 forced on, so the nonce is always positive and exactly 128
        // bits long.
        var nonce = new BigInteger(128, RANDOM).setBit(127);
        var request = generator.generate(NISTObjectIdentifiers.id_sha256, digest, nonce);
        var response = fetch(settings.getProperty("tsa"), request.getEncoded(), "application/timestamp-query", "application/timestamp-reply", "TSA_UNAVAILABLE");
        try {
            var parsed = new TimeStampResponse(response);
            // Checks the response against this request, including the nonce and the imprint,
            // before the token is examined.
            parsed.validate(request);
            if (parsed.getStatus() != PKIStatus.GRANTED && parsed.getStatus() != PKIStatus.GRANTED_WITH_MODS) {
                throw new Failure("TSA_INVALID");
            }
            // Validated only against tsaRoot, with the drift check applied to the current time.
            var token = validateStamp(parsed.getTimeStampToken(), digest, List.of(tsaRoot), true);
            // The pin is compared with the TSA leaf fingerprint, not with the root's.
            if (!expectedFingerprint.isEmpty() && !token.fingerprint().equals(expectedFingerprint)) {
                throw new Failure("TSA_INVALID");
            }
            return token;
        } catch (Exception error) {
            throw new Failure("TSA_INVALID");
        }
    }

    /**
     * Formats as the ISO instant, a space, then the hex TSA leaf fingerprint.
     */
    String result() throws Exception {
        return stamp.at() + " " + stamp.fingerprint();
    }

    /**
     * Without a stored stamp, requests a new one over the hash of 32 random bytes only to obtain a
     * validated TSA chain. That new stamp is not stored in the field.
     */
    Stamp archiveAuthority() throws Exception {
        return stamp != null ? stamp : requestStamp(sha256(RANDOM.generateSeed(32)));
    }

    /**
     * Tries every known root and skips the drift check, so stamps made long ago can still
     * validate.
     */
    Stamp historicalStamp(TimeStampToken token, byte[] digest) throws Exception {
        return validateStamp(token, digest, tsaRoots, false);
    }

    /**
     * Hex SHA-256 of the configured root, in the same format as Stamp.fingerprint.
     */
    String rootFingerprint() throws Exception {
        return HexFormat.of().formatHex(sha256(tsaRoot.getEncoded()));
    }

    String rootCertificate() throws Exception {
        return Base64.getEncoder().encodeToString(tsaRoot.getEncoded());
    }

    /**
     * Collects status for the signer chain under prefix document and the TSA chain under prefix
     * timestamp, both judged at the stamp time. The maps are keyed by SHA-256 hex, so a
     * certificate or response shared by both chains is stored once, in first-seen order. Every
     * status is gathered before the destination is opened. Without embed, only the source is
     * verified.
     */
    void finish(Path source, Path destination, List<X509Certificate> signerChain, boolean embed) throws Exception {
        var certs = new LinkedHashMap<String, byte[]>();
        var ocsps = new LinkedHashMap<String, byte[]>();
        var crls = new LinkedHashMap<String, byte[]>();
        var at = stamp.token().getTimeStampInfo().getGenTime().toInstant();
        collect(signerChain, "document", at, certs, ocsps, crls);
        collect(stamp.chain(), "timestamp", at, certs, ocsps, crls);
        if (embed) {
            try (var document = Loader.loadPDF(source.toFile()); var output = Files.newOutputStream(destination)) {
                var catalog = document.getDocumentCatalog().getCOSObject();
                // An existing /DSS is not merged; its presence fails with ARCHIVE_VALIDATION.
                if (catalog.containsKey(DSS)) {
                    throw new Failure("ARCHIVE_VALIDATION");
                }
                var dss = new COSDictionary();
                // Empty categories are left out of /DSS. Each value becomes its own
                // Flate-compressed stream.
                for (var entry : List.of(Map.entry("Certs", certs), Map.entry("OCSPs", ocsps), Map.entry("CRLs", crls))) {
                    if (entry.getValue().isEmpty()) {
                        continue;
                    }
                    var array = new COSArray();
                    for (var value : entry.getValue().values()) {
                        var stream = new PDStream(document);
                        try (var data = stream.createOutputStream(COSName.FLATE_DECODE)) {
                            data.write(value);
                        }
                        array.add(stream.getCOSObject());
                    }
                    dss.setItem(COSName.getPDFName(entry.getKey()), array);
                }
                catalog.setItem(DSS, dss);
                // Incremental saving writes only flagged objects passed in the set, so the catalog
                // needs both the flag and the set entry for /DSS to be written.
                catalog.setNeedToBeUpdated(true);
                document.saveIncremental(output, Set.of(catalog));
            }
            // The incremental update must leave the original bytes untouched as a prefix.
            if (Files.mismatch(source, destination) != Files.size(source)) {
                throw new Failure("ARCHIVE_VALIDATION");
            }
        }
        // Files.size(source) is the original length that the ByteRange must end at, in both modes.
        verifyPdf(embed ? destination : source, Files.size(source), signerChain.getFirst());
    }

    /**
     * Requires exactly one signature. The ByteRange must be [0, a, b, c] with a > 0, b > a and b +
     * c equal to the original length, so the signature covers the original file and not the
     * appended /DSS. For example, a 10000-byte original with [0 500 8500 1500] passes because 8500
     * + 1500 = 10000.
     */
    private void verifyPdf(Path output, long originalLength, X509Certificate signer) throws Exception {
        try (var document = Loader.loadPDF(output.toFile())) {
            var signatures = document.getSignatureDictionaries();
            if (signatures.size() != 1) {
                throw new Failure("ARCHIVE_VALIDATION");
            }
            var signature = signatures.getFirst();
            var ranges = signature.getByteRange();
            // The long cast keeps the sum from overflowing int for large offsets.
            if (ranges.length != 4 || ranges[0] != 0 || ranges[1] <= 0 || ranges[2] <= ranges[1] || (long) ranges[2] + ranges[3] != originalLength) {
                throw new Failure("ARCHIVE_VALIDATION");
            }
            byte[] content;
            // Each getter consumes the stream it is given, so the file is opened separately for
            // the signed content and for the Contents.
            try (var input = Files.newInputStream(output)) {
                content = signature.getSignedContent(input);
            }
            byte[] contents;
            try (var input = Files.newInputStream(output)) {
                contents = signature.getContents(input);
            }
            // Rebuilds the detached CMS over the signed byte ranges and requires exactly one
            // signer.
            var signed = onlySigner(new CMSSignedData(new CMSProcessableByteArray(content), contents));
            // Verified with the first certificate of the caller's signer chain, not with any
            // certificate embedded in the CMS.
            if (!signed.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signer))) {
                throw new Failure("ARCHIVE_VALIDATION");
            }
            var unsigned = signed.getUnsignedAttributes();
            // Exactly one timestamp attribute, holding exactly one value, is accepted.
            if (unsigned == null || unsigned.getAll(STAMP_ATTRIBUTE).size() != 1) {
                throw new Failure("ARCHIVE_VALIDATION");
            }
            var values = unsigned.get(STAMP_ATTRIBUTE).getAttrValues();
            if (values.size() != 1) {
                throw new Failure("ARCHIVE_VALIDATION");
            }
            var token = new TimeStampToken(ContentInfo.getInstance(values.getObjectAt(0)));
            // Uses the drift check against the current time, so this fails when more than five
            // minutes have passed since the stamp's generation time.
            validateStamp(token, sha256(signed.getSignature()), List.of(tsaRoot), true);
            // The embedded token must be byte-for-byte the one appended by appendTimestamp.
            if (!MessageDigest.isEqual(token.getEncoded(), stamp.token().getEncoded())) {
                throw new Failure("ARCHIVE_VALIDATION");
            }
        }
    }

    /**
     * Checks the imprint and the time, picks the single signer certificate from the token,
     * verifies the token signature, and then builds a chain to the first root that works. Fresh
     * stamps also need a generation time within five minutes of now.
     */
    private static Stamp validateStamp(TimeStampToken token, byte[] digest, List<X509Certificate> roots, boolean initial) throws Exception {
        if (token == null) {
            throw new Failure("TSA_INVALID");
        }
        var information = token.getTimeStampInfo();
        var at = information.getGenTime().toInstant();
        // Fresh stamps must be close to the current time; historical ones are not.
        if (!information.getMessageImprintAlgOID().equals(NISTObjectIdentifiers.id_sha256)
                || !MessageDigest.isEqual(information.getMessageImprintDigest(), digest)
                || initial && Duration.between(at, Instant.now()).abs().compareTo(DRIFT) > 0) {
            throw new Failure("TSA_INVALID");
        }
        // getMatches(null) returns all token certificates; exactly one may match the signer
        // identifier.
        var signers = token.getCertificates().getMatches(null).stream().filter(token.getSID()::match).toList();
        if (signers.size() != 1) {
            throw new Failure("TSA_INVALID");
        }
        var signerHolder = signers.getFirst();
        var tsa = certificate(signerHolder);
        // A non-negative basic-constraints value marks a CA certificate, and the TSA signer must
        // be an end entity.
        if (tsa.getBasicConstraints() >= 0) {
            throw new Failure("TSA_INVALID");
        }
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signerHolder));
        // The pool holds every token certificate, the leaf included, and supplies the
        // intermediates for path building.
        var pool = new ArrayList<X509Certificate>();
        for (X509CertificateHolder inbound : token.getCertificates().getMatches(null)) {
            pool.add(certificate(inbound));
        }
        // Roots are tried in list order. Build errors and Failures are swallowed so the next root
        // gets a chance.
        for (var root : roots) {
            try {
                return new Stamp(token, validateChain(tsa, pool, root, at));
            } catch (GeneralSecurityException | Failure ignored) {
            }
        }
        throw new Failure("TSA_INVALID");
    }

    /**
     * The chain must be ordered leaf first and hold at least two certificates, else
     * STATUS_INVALID. Every certificate goes into certs, and each certificate except the last
     * needs a status from the next one, its issuer. The URL key ocsp.<issuer SHA-256 hex>
     * overrides <prefix>.ocsp, and crl keys work the same way. For example, with prefix timestamp
     * the lookup tries ocsp.ab12… first and then timestamp.ocsp.
     */
    void collect(List<X509Certificate> chain, String prefix, Instant at, LinkedHashMap<String, byte[]> certs,
                 LinkedHashMap<String, byte[]> ocsps, LinkedHashMap<String, byte[]> crls) throws Exception {
        if (chain.size() < 2) {
            throw new Failure("STATUS_INVALID");
        }
        for (int index = 0; index < chain.size(); index++) {
            var certificate = chain.get(index);
            add(certs, certificate.getEncoded());
            if (index + 1 < chain.size()) {
                var issuer = chain.get(index + 1);
                var fingerprint = HexFormat.of().formatHex(sha256(issuer.getEncoded()));
                var ocsp = settings.getProperty("ocsp." + fingerprint, settings.getProperty(prefix + ".ocsp"));
                var crl = settings.getProperty("crl." + fingerprint, settings.getProperty(prefix + ".crl"));
                Status status = null;
                if (ocsp != null) {
                    // Only STATUS_UNAVAILABLE is swallowed. Revocation, invalid responses and
                    // endpoint errors abort the whole collection.
                    try {
                        status = ocsp(ocsp, certificate, issuer, at, certs);
                    } catch (Failure error) {
                        if (!error.code.equals("STATUS_UNAVAILABLE")) {
                            throw error;
                        }
                    }
                }
                // Fall back to the CRL when OCSP is unavailable or gave no definite answer.
                if (status == null && crl != null) {
                    status = crl(crl, certificate, issuer, at);
                }
                // Neither OCSP nor CRL gave a definite answer, or neither URL was configured.
                if (status == null) {
                    throw new Failure("STATUS_UNAVAILABLE");
                }
                add(status.ocsp() ? ocsps : crls, status.value());
            }
        }
    }

    /**
     * The CertificateID hashes the issuer name and key with SHA-1 and carries the subject serial.
     * The request has no nonce, and freshness is judged against the current time.
     */
    private Status ocsp(String url, X509Certificate subject, X509Certificate issuer, Instant at, LinkedHashMap<String, byte[]> certs) throws Exception {
        var calculator = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        var issuerHolder = new X509CertificateHolder(issuer.getEncoded());
        var id = new CertificateID(calculator.get(CertificateID.HASH_SHA1), issuerHolder, subject.getSerialNumber());
        return verifyOcsp(fetch(url, new OCSPReqBuilder().addRequest(id).build().getEncoded(), "application/ocsp-request", "application/ocsp-response", "STATUS_UNAVAILABLE"), id, issuer, at, Instant.now(), certs);
    }

    /**
     * signatureAt and now are separate so that verifyHistoricalStatus can pass the same instant
     * for both. The verified responder certificate is added to certs. The method returns null for
     * an unknown status and throws CERTIFICATE_REVOKED for a revoked one.
     */
    private static Status verifyOcsp(byte[] response, CertificateID id, X509Certificate issuer, Instant signatureAt, Instant now, LinkedHashMap<String, byte[]> certs) throws Exception {
        var calculator = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        var issuerHolder = new X509CertificateHolder(issuer.getEncoded());
        try {
            var parsed = new OCSPResp(response);
            // These two codes count as temporary, which lets collect fall back to the CRL.
            if (parsed.getStatus() == OCSPResp.TRY_LATER || parsed.getStatus() == OCSPResp.INTERNAL_ERROR) {
                throw new Failure("STATUS_UNAVAILABLE");
            }
            // Requires a successful basic response with exactly one single response and an allowed
            // signature algorithm.
            if (parsed.getStatus() != OCSPResp.SUCCESSFUL || !(parsed.getResponseObject() instanceof BasicOCSPResp basic) || basic.getResponses().length != 1
                    || !SIGNATURE_ALGORITHMS.contains(basic.getSignatureAlgOID().getId())) {
                throw new Failure("STATUS_INVALID");
            }
            var single = basic.getResponses()[0];
            // The returned CertID must equal the request's, meaning the same hash algorithm,
            // issuer hashes and serial.
            if (!single.getCertID().equals(id)) {
                throw new Failure("STATUS_INVALID");
            }
            var producedAt = basic.getProducedAt().toInstant();
            requireFresh(single.getThisUpdate(), single.getNextUpdate(), signatureAt, now);
            // producedAt may be at most five minutes after now, at most 24 hours before the
            // signature, at most five minutes before thisUpdate, and at most five minutes after
            // nextUpdate. For example, with the signature at 12:00 on day 2, a producedAt of 11:00
            // on day 1 is 25 hours early and fails.
            if (producedAt.isAfter(now.plus(DRIFT)) || producedAt.isBefore(signatureAt.minus(MAX_STATUS_AGE))
                    || producedAt.isBefore(single.getThisUpdate().toInstant().minus(DRIFT))
                    || single.getNextUpdate() != null && producedAt.isAfter(single.getNextUpdate().toInstant().plus(DRIFT))) {
                throw new Failure("STATUS_INVALID");
            }
            // Candidates are the certificates in the response, plus the issuer if it is not
            // already among them.
            var candidates = new ArrayList<>(List.of(basic.getCerts()));
            if (!candidates.contains(issuerHolder)) {
                candidates.add(issuerHolder);
            }
            // The responder is either the issuer itself or a delegated OCSP signer issued by it.
            X509CertificateHolder verified = null;
            for (var candidate : candidates) {
                // The responder ID must match the candidate by subject name or by SHA-1 key hash,
                // and the response signature must verify with that candidate's key.
                if ((basic.getResponderId().equals(new RespID(candidate.getSubject()))
                        || basic.getResponderId().equals(new RespID(candidate.getSubjectPublicKeyInfo(), calculator.get(RespID.HASH_SHA1))))
                        && basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(candidate))) {
                    if (candidate.equals(issuerHolder)) {
                        verified = candidate;
                        break;
                    }
                    var certificate = certificate(candidate);
                    var extendedKeyUsage = certificate.getExtendedKeyUsage();
                    // A delegated signer is skipped unless it names the issuer as its issuer, is
                    // not a CA, has the OCSP-signing EKU and carries the no-check extension.
                    if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())
                            || certificate.getBasicConstraints() >= 0
                            || extendedKeyUsage == null
                            || !extendedKeyUsage.contains(KeyPurposeId.id_kp_OCSPSigning.getId())
                            || candidate.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck) == null) {
                        continue;
                    }
                    // These throw rather than skip, so a delegated candidate that passes the
                    // filters but fails here turns the whole response into STATUS_INVALID.
                    certificate.verify(issuer.getPublicKey());
                    certificate.checkValidity(Date.from(producedAt));
                    var usage = certificate.getKeyUsage();
                    // An absent key usage, or one with digitalSignature (bit 0) set, accepts the
                    // signer; otherwise the loop moves on to the next candidate.
                    if (usage == null || usage[0]) {
                        verified = candidate;
                        break;
                    }
                }
            }
            if (verified == null) {
                throw new Failure("STATUS_INVALID");
            }
            if (single.getCertStatus() instanceof RevokedStatus) {
                throw new Failure("CERTIFICATE_REVOKED");
            }
            // A non-null status other than revoked means "unknown".
            if (single.getCertStatus() != null) {
                return null;
            }
            add(certs, verified.getEncoded());
            return new Status(parsed.getEncoded(), true);
        } catch (Failure error) {
            throw error;
        } catch (Exception error) {
            throw new Failure("STATUS_INVALID");
        }
    }

    /**
     * Fetched with GET, since the body is null, and expects an application/pkix-crl reply.
     */
    private Status crl(String url, X509Certificate subject, X509Certificate issuer, Instant signatureAt) throws Exception {
        return verifyCrl(fetch(url, null, null, "application/pkix-crl", "STATUS_UNAVAILABLE"), subject, issuer, signatureAt, Instant.now());
    }

    /**
     * The CRL must name the issuer as its issuer, and the issuer's key usage, if present, must
     * allow CRL signing (bit 6). Delta CRLs and CRLs with an issuing distribution point are
     * rejected. The signature must use an allowed algorithm and verify with the issuer key. The
     * method never returns null; a listed serial throws CERTIFICATE_REVOKED.
     */
    private static Status verifyCrl(byte[] response, X509Certificate subject, X509Certificate issuer, Instant signatureAt, Instant now) throws Exception {
        try {
            var crl = new X509CRLHolder(response);
            var issuerHolder = new X509CertificateHolder(issuer.getEncoded());
            var usage = issuer.getKeyUsage();
            if (!crl.getIssuer().equals(issuerHolder.getSubject()) || usage != null && !usage[6]
                    || crl.getExtension(Extension.deltaCRLIndicator) != null
                    || crl.getExtension(Extension.issuingDistributionPoint) != null
                    || !SIGNATURE_ALGORITHMS.contains(crl.toASN1Structure().getSignatureAlgorithm().getAlgorithm().getId())
                    || !crl.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(issuerHolder))) {
                throw new Failure("STATUS_INVALID");
            }
            requireFresh(crl.getThisUpdate(), crl.getNextUpdate(), signatureAt, now);
            if (crl.getRevokedCertificate(subject.getSerialNumber()) != null) {
                throw new Failure("CERTIFICATE_REVOKED");
            }
            return new Status(crl.getEncoded(), false);
        } catch (Failure error) {
            throw error;
        } catch (Exception error) {
            throw new Failure("STATUS_INVALID");
        }
    }

    /**
     * thisUpdate is required, may be at most five minutes after now, and may be at most 24 hours
     * before the signature. A nextUpdate may not precede thisUpdate or lie more than five minutes
     * in the past. For example, at 10:00 a nextUpdate of 09:56 passes and 09:54 fails; a missing
     * nextUpdate skips both checks.
     */
    private static void requireFresh(Date thisUpdate, Date nextUpdate, Instant signatureAt, Instant now) throws Failure {
        if (thisUpdate == null || thisUpdate.toInstant().isAfter(now.plus(DRIFT)) || thisUpdate.toInstant().isBefore(signatureAt.minus(MAX_STATUS_AGE))
                || nextUpdate != null && (nextUpdate.before(thisUpdate) || nextUpdate.toInstant().isBefore(now.minus(DRIFT)))) {
            throw new Failure("STATUS_INVALID");
        }
    }

    /**
     * Each adjacent pair of subject and issuer needs at least one OCSP response or CRL that
     * verifies with both signatureAt and now set to at, so freshness is judged at that time. OCSP
     * responses are matched by serial and issuer hash before verifying, while every CRL is tried.
     * Revocation aborts at once, other failures are ignored, and an unknown OCSP status does not
     * count. A single-certificate chain needs no status.
     */
    static void verifyHistoricalStatus(List<X509Certificate> chain, Instant at, Collection<byte[]> ocsps, Collection<byte[]> crls) throws Exception {
        var calculator = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        for (int index = 1; index < chain.size(); index++) {
            var subject = chain.get(index - 1);
            var issuer = chain.get(index);
            var verified = false;
            for (var response : ocsps) {
                if (new OCSPResp(response).getResponseObject() instanceof BasicOCSPResp basic && basic.getResponses().length == 1) {
                    var id = basic.getResponses()[0].getCertID();
                    if (id.getSerialNumber().equals(subject.getSerialNumber()) && id.matchesIssuer(new X509CertificateHolder(issuer.getEncoded()), calculator)) {
                        try {
                            verified |= verifyOcsp(response, id, issuer, at, at, new LinkedHashMap<>()) != null;
                        } catch (Failure error) {
                            if (error.code.equals("CERTIFICATE_REVOKED")) {
                                throw error;
                            }
                        }
                    }
                }
            }
            for (var crl : crls) {
                try {
                    verified |= verifyCrl(crl, subject, issuer, at, at) != null;
                } catch (Failure error) {
                    if (error.code.equals("CERTIFICATE_REVOKED")) {
                        throw error;
                    }
                }
            }
            if (!verified) {
                throw new Failure("ARCHIVE_VALIDATION");
            }
        }
    }

    /**
     * requestType is the request content type and is null for a GET. Only timestamp requests carry
     * the Authorization header.
     */
    private byte[] fetch(String url, byte[] body, String requestType, String type, String unavailable) throws Exception {
        // A missing URL is reported with the caller's unavailable code.
        if (url == null) {
            throw new Failure(unavailable);
        }
        var endpoint = URI.create(url);
        var host = endpoint.getHost();
        // Plain HTTP is only allowed against loopback when the test fixture flag is set.
        var fixture = Boolean.parseBoolean(settings.getProperty("fixture.loopback"))
                && "http".equals(endpoint.getScheme()) && ("127.0.0.1".equals(host) || "[::1]".equals(host));
        // Rejects a URL with no host, user info or a fragment, and any scheme other than https
        // unless the loopback fixture applies.
        if (host == null || endpoint.getUserInfo() != null || endpoint.getFragment() != null || !fixture && !"https".equals(endpoint.getScheme())) {
            throw new Failure("ENDPOINT_INVALID");
        }
        // One retry on transient status codes or I/O errors.
        for (int attempt = 0; attempt <= 1; attempt++) {
            // Two attempts at most, with a 150 ms pause before the second.
            if (attempt == 1) {
                Thread.sleep(150);
            }
            // NO_PROXY makes the request bypass any proxy configured for the JVM.
            var connection = (HttpURLConnection) endpoint.toURL().openConnection(Proxy.NO_PROXY);
            if (tls != null && connection instanceof HttpsURLConnection secure) {
                secure.setSSLSocketFactory(tls.getSocketFactory());
            }
            // Redirects are refused and are not followed; with status checks below, a 3xx answer
            // ends as ENDPOINT_INVALID.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Accept", type);
            if (authorization != null && requestType != null && requestType.equals("application/timestamp-query")) {
                connection.setRequestProperty("Authorization", authorization);
            }
            byte[] value;
            try {
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", requestType);
                    connection.setFixedLengthStreamingMode(body.length);
                    try (var output = connection.getOutputStream()) {
                        output.write(body);
                    }
                }
                var status = connection.getResponseCode();
                // On the second attempt these codes also reach continue, which leaves the loop and
                // throws the unavailable code.
                if (status == 408 || status == 429 || status == 502 || status == 503 || status == 504) {
                    continue;
                }
                if (status != 200) {
                    throw new Failure("ENDPOINT_INVALID");
                }
                var contentType = connection.getContentType();
                // Only the media type before any parameters is compared, ignoring case. For
                // example, "application/ocsp-response; charset=x" matches
                // application/ocsp-response.
                if (contentType == null || !contentType.split(";", 2)[0].strip().equalsIgnoreCase(type)) {
                    throw new Failure("ENDPOINT_INVALID");
                }
                // Read one byte past the limit to detect oversized responses.
                try (var input = connection.getInputStream()) {
                    value = input.readNBytes(MAX_RESPONSE + 1);
                }
                // A body of 0 bytes, or of 1,048,577 bytes or more, is rejected.
                if (value.length == 0 || value.length > MAX_RESPONSE) {
                    throw new Failure("ENDPOINT_INVALID");
                }
            } catch (SSLException error) {
                throw new Failure("ENDPOINT_INVALID");
            } catch (Failure error) {
                throw error;
            } catch (IOException error) {
                if (attempt == 1) {
                    throw new Failure(unavailable);
                }
                continue;
            } finally {
                connection.disconnect();
            }
            return value;
        }
        throw new Failure(unavailable);
    }

    /**
     * The leaf may not be the anchor, and the anchor must be a CA valid at the given time. PKIX
     * builds the path at that time with revocation off, drawing intermediates from the pool. The
     * built path excludes the anchor, so the anchor is appended, giving a list ordered leaf first
     * and anchor last.
     */
    static List<X509Certificate> validateChain(X509Certificate leaf, Collection<X509Certificate> pool, X509Certificate anchor, Instant at) throws Exception {
        if (leaf.equals(anchor) || anchor.getBasicConstraints() < 0) {
            throw new Failure("TSA_INVALID");
        }
        anchor.checkValidity(Date.from(at));
        var target = new X509CertSelector();
        target.setCertificate(leaf);
        var parameters = new PKIXBuilderParameters(Set.of(new TrustAnchor(anchor, null)), target);
        parameters.setDate(Date.from(at));
        parameters.setRevocationEnabled(false);
        parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool)));
        var result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters);
        var chain = new ArrayList<X509Certificate>();
        for (var certificate : result.getCertPath().getCertificates()) {
            chain.add((X509Certificate) certificate);
        }
        chain.add(anchor);
        return List.copyOf(chain);
    }

    /**
     * Reads only the first certificate in the file.
     */
    static X509Certificate certificate(Path path) throws Exception {
        try (var input = Files.newInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(input);
        }
    }

    static X509Certificate certificate(X509CertificateHolder holder) throws Exception {
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder);
    }

    /**
     * Any count of signers other than one fails with ARCHIVE_VALIDATION.
     */
    static SignerInformation onlySigner(CMSSignedData data) throws Failure {
        var signers = data.getSignerInfos().getSigners();
        if (signers.size() != 1) {
            throw new Failure("ARCHIVE_VALIDATION");
        }
        return signers.iterator().next();
    }

    /**
     * Keys by SHA-256 hex; putIfAbsent keeps the first copy and its position for duplicates.
     */
    static void add(LinkedHashMap<String, byte[]> map, byte[] encoded) throws Exception {
        map.putIfAbsent(HexFormat.of().formatHex(sha256(encoded)), encoded);
    }

    private static byte[] sha256(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }
}
