/*
 * Launches a main class in a child JVM that uses the same java binary and class path, writes the
 * whole stdin body, then collects exit status, stdout and stripped stderr. frame builds such stdin
 * bodies, and pdf builds the one-page input PDFs that both test classes use.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/** Runs a program in a child JVM as the parent program does, since main exits on failure. */
final class Programs {
  record Result(int status, String out, String err) {}

  static Result run(byte[] stdin, String... args) throws Exception {
    var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path")));
    command.addAll(List.of(args));
    var process = new ProcessBuilder(command).start();
    // Closing stdin after the write gives the child end of input, so a read past the frame fails
    // instead of waiting.
    try (var input = process.getOutputStream()) {
      input.write(stdin);
    }
    var out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // stdout is read to its end before stderr, and err is stripped so that a printed failure code
    // compares equal to its bare text.
    var err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Result(process.waitFor(), out, err.strip());
  }

  /** Strings as big-endian length-prefixed UTF-8, booleans as one byte: PdfExport's framing. */
  static byte[] frame(Object... values) throws Exception {
    var bytes = new ByteArrayOutputStream();
    var output = new DataOutputStream(bytes);
    for (var value : values) {
      if (value instanceof Boolean flag) {
        output.writeBoolean(flag);
      } else {
        // The prefix counts UTF-8 bytes, not chars, so é is written with length 2; a value that is
        // neither Boolean nor String throws ClassCastException.
        var text = ((String) value).getBytes(StandardCharsets.UTF_8);
        output.writeInt(text.length);
        output.write(text);
      }
    }
    return bytes.toByteArray();
  }

  static Path pdf(Path path) throws Exception {
    try (var document = new PDDocument()) {
      document.addPage(new PDPage());
      // Old Author is the value that PdfExportTest expects to survive an empty author field.
      document.getDocumentInformation().setAuthor("Old Author");
      document.save(path.toFile());
    }
    return path;
  }
}
