/*
 * Exercises guidelinesParser end to end through main and piece by piece through its static helpers
 * and nested types. Each test writes input files into a per-test temporary directory and calls
 * run, which swaps in capturing streams for standard output and error, restores them afterwards
 * and leaves the error text in the err field. The assertInOrder and count helpers check the
 * captured output. The tests cover XML and JSON output in list and tree formats, option parsing,
 * the reading rules with their error messages, and the option builder and value types.
 */
package com.alratix.antti.arm5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StreamCorruptedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class guidelinesParserTest {
  @TempDir Path dir;
  /**
   * Set only by run, so it is read after a run call and holds that call's standard error.
   */
  String err;

  /**
   * Three header blocks with five guidelines in all, each block ended by a blank line. "Level 5:
   * Light a candle." has nothing after its period, so its description is absent, and "General"
   * marks entries with no numeric level.
   */
  static final String CREO = "Creo Ignem\nLevel 5: Warm a room. Heat.\nGeneral: Create a fire. Any fire.\n"
    + "Level 5: Light a candle.\n\nPerdo Ignem\nLevel 3: Douse a flame. Out.\n\nRego Aquam\nLevel 4: Part the waters. Parted.\n";

  Path file(String name, String text) throws IOException {
    // writeString returns the path it wrote, so the call can be passed straight to run as a file
    // argument.
    return Files.writeString(dir.resolve(name), text);
  }

  /** Runs main with standard output and standard error captured; returns the output. */
  String run(Object... args) {
    final var out = new ByteArrayOutputStream();
    final var errBytes = new ByteArrayOutputStream();
    final var oldOut = System.out;
    final var oldErr = System.err;
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(errBytes, true));
    try {
      // Every argument goes through toString, so tests can pass Path and String values together.
      guidelinesParser.main(List.of(args).stream().map((v) -> v.toString()).toArray(String[]::new));
    } finally {
      // Restoring in finally keeps a throwing main from leaving later tests writing into these
      // buffers.
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    err = errBytes.toString();
    // Line separators are normalised so the "\n" literals in the assertions hold on any platform.
    return out.toString().replace("\r\n", "\n");
  }

  static void assertInOrder(String text, String... parts) {
    // Starting at -1 makes the first search begin at index 0.
    int at = -1;
    for (final var part : parts) {
      // Searching from at + 1 makes a repeated part, such as a second "</level>", match a later
      // occurrence. A missing part gives -1, which fails next > at just as an earlier match would.
      final int next = text.indexOf(part, at + 1);
      assertTrue(next > at, () -> "missing or out of order: " + part + "\n" + text);
      at = next;
    }
  }

  static int count(String text, String part) {
    // The limit of -1 keeps trailing empty pieces, so pieces minus one counts occurrences: "a,b,"
    // split on "," gives three pieces, hence 2. Quoting makes "[" and "{" match literally.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  void xmlListIsSortedAndALaterFileReplaces() throws IOException {
    // b.txt redefines "Light a candle." under Creo Ignem level 5, and its unprefixed second line
    // inherits that level while carrying characters that must be escaped.
    final var out = run("-xml", file("a.txt", CREO), file("b.txt", "Creo Ignem\nLevel 5: Light a candle. Newer.\nFire & \"ice\". a <b> c\n"));
    assertTrue(out.startsWith("<?xml version=\"1.0\"?>\n<guidelines>\n"), out);
    // Expected sort order is form, then technique, then level with General before numbers, then
    // name.
    assertInOrder(out,
      "form=\"Aquam\" technique=\"Rego\" level=\"4\" name=\"Part the waters.\">Parted.",
      "technique=\"Creo\" level=\"General\" name=\"Create a fire.\">Any fire.",
      "level=\"5\" name=\"Fire &amp; &quot;ice&quot;.\">a &lt;b&gt; c</guideline>",
      "level=\"5\" name=\"Light a candle.\">Newer.</guideline>",
      "level=\"5\" name=\"Warm a room.\">Heat.",
      "technique=\"Perdo\" level=\"3\"",
      "</guidelines>");
    // Five guidelines from a.txt plus two from b.txt, minus the one that b.txt replaces, gives 6.
    assertEquals(6, count(out, "<guideline "));
  }

  @Test
  void xmlTreeNestsEachGroupOnce() throws IOException {
    final var out = run("-xml", "--format=tree", file("a.txt", CREO));
    assertInOrder(out, "<form name=\"Aquam\">", "<technique name=\"Rego\">", "<level level=\"4\">", "Part the waters.",
      "</level>", "</technique>", "</form>", "<form name=\"Ignem\">", "<technique name=\"Creo\">",
      "<level level=\"General\">", "Create a fire.", "</level>", "<level level=\"5\">", "Light a candle.", "Warm a room.",
      "</level>", "</technique>", "<technique name=\"Perdo\">", "<level level=\"3\">", "</level>", "</technique>",
      "</form>", "</guidelines>");
    // Forms Aquam and Ignem; three techniques (Rego, Creo, Perdo); four levels (4, General, 5, 3).
    // Each appears once, so every group is opened once.
    assertEquals(2, count(out, "<form "));
    assertEquals(2, count(out, "</form>"));
    assertEquals(3, count(out, "</technique>"));
    assertEquals(4, count(out, "</level>"));
  }

  @Test
  void outfWritesTheFileOnly() throws IOException {
    final var target = dir.resolve("out.xml");
    // With --outf the document goes only to the file, so standard output stays empty.
    assertEquals("", run("-xml", "--outf=" + target, file("a.txt", CREO)));
    assertTrue(Files.readString(target).contains("name=\"Douse a flame.\""));
  }

  @Test
  void doubleDashEndsTheOptions() throws IOException {
    // The file name starts with "-g", so only the "--" below keeps it from being read as an
    // option. It is created in the working directory and deleted in finally.
    final var dashed = Files.createTempFile(Path.of(""), "-g", "");
    try {
      Files.writeString(dashed, CREO);
      final var out = run("-xml", "--", dashed);
      assertTrue(out.startsWith("<?xml"), out);
      assertTrue(out.contains("Douse a flame."), out);
      assertEquals("", err);
    } finally {
      Files.delete(dashed);
    }
    final Map<String,guidelinesParser.OptionValue<String>> opts = new HashMap<>();
    // Only the first "--" is consumed. The second one and "-json" after it come back as plain
    // arguments.
    assertEquals(List.of("a", "--", "-json"), guidelinesParser.parseOptions(new String[] {"-xml", "a", "--", "--", "-json"}, opts));
    assertTrue(opts.containsKey("xml"));
    assertFalse(opts.containsKey("json"));
  }

  @Test
  void badFilesAreReportedAndTheOthersRead() throws IOException {
    // The missing file and the malformed file are each reported on standard error while a.txt is
    // still read, so its five guidelines appear.
    final var out = run("-xml", dir.resolve("missing.txt"), file("bad.txt", "Creo Ignem\nno period here\n"), file("a.txt", CREO));
    assertTrue(err.contains("missing.txt\" not found."), err);
    assertTrue(err.contains("Unrecognized guideline entry at line 2."), err);
    assertEquals(5, count(out, "<guideline "));
  }

  @Test
  void jsonListIsSortedWithNullDescriptions() throws IOException {
    // Level 6 is numeric and appears as an unquoted JSON number, while "General" is a string.
    // Quotes and backslashes in names and descriptions must be escaped.
    final var out = run("-json", file("a.txt", CREO), file("b.txt", "Creo Ignem\nLevel 6: Say \"hi\". back\\slash\n"));
    assertInOrder(out, "[",
      "\"form\": \"Aquam\", \"technique\": \"Rego\", \"level\": 4, \"name\":\"Part the waters.\", \"description\":\"Parted.\" }",
      "\"level\": \"General\", \"name\":\"Create a fire.\"",
      "\"name\":\"Light a candle.\", \"description\":null }",
      "\"name\":\"Warm a room.\"", "\"name\":\"Say \\\"hi\\\".\", \"description\":\"back\\\\slash\" }",
      "\"technique\": \"Perdo\"", "]");
    // An absent description is the JSON literal null, never the string "null".
    assertFalse(out.contains("\"null\""), out);
  }

  @Test
  void jsonTreeNestsEachGroupOnce() throws IOException {
    final var out = run("-json", "--format=tree", file("a.txt", CREO));
    assertInOrder(out, "{", "\"Aquam\": {", "\"Rego\": {", "\"4\": [", "Part the waters.", "]", "}", "},",
      "\"Ignem\": {", "\"Creo\": {", "\"General\": [", "Create a fire.", "],", "\"5\": [",
      "\"name\":\"Light a candle.\", \"description\":null }", "Warm a room.", "]", "},",
      "\"Perdo\": {", "\"3\": [", "Douse a flame.", "]", "}", "}", "}");
    assertEquals(count(out, "["), count(out, "]"));
    assertEquals(count(out, "{"), count(out, "}"));
    // Four level arrays and five object values (two forms plus three techniques).
    assertEquals(4, count(out, ": ["));
    assertEquals(5, count(out, ": {"), out);
  }

  @Test
  void readGuidelinesRules() throws IOException {
    // An unprefixed line keeps the current header and level, so "B." stays General (null level)
    // and "D." stays at level 2.
    final var read = guidelinesParser.readGuidelines(new BufferedReader(new StringReader(
      "Creo Ignem\nGeneral: A. first\nB.\nLevel 2: C. third\nD. fourth\n")));
    assertEquals(List.of(
      new guidelinesParser.Guideline("A.", "first", "Creo", "Ignem", null),
      new guidelinesParser.Guideline("B.", null, "Creo", "Ignem", null),
      new guidelinesParser.Guideline("C.", "third", "Creo", "Ignem", 2),
      new guidelinesParser.Guideline("D.", "fourth", "Creo", "Ignem", 2)), read);
    // Returns the message of the StreamCorruptedException that reading the given text must throw.
    final Function<String,String> error = (text) -> assertThrows(StreamCorruptedException.class,
      () -> guidelinesParser.readGuidelines(new BufferedReader(new StringReader(text)))).getMessage();
    assertEquals("Guideline entry without level at line 4.", error.apply("Creo Ignem\nLevel 1: A.\n\nB. after the blank\n"));
    // After a blank line a new header is needed before any "Level" entry.
    assertEquals("Guideline entry without header at line 4.", error.apply("Creo Ignem\nLevel 1: A.\n\nLevel 2: B.\n"));
    assertEquals("Unrecognized guideline entry at line 2.", error.apply("Creo Ignem\nno period\n"));
  }

  @Test
  void guidelineKeyOf() {
    // "General" maps to a null level, digits to that number, and a negative level is rejected.
    assertNull(guidelinesParser.GuidelineKey.of("Creo", "Ignem", "General", "A.").level());
    assertEquals(5, guidelinesParser.GuidelineKey.of("Creo", "Ignem", "5", "A.").level());
    assertThrows(IllegalArgumentException.class, () -> guidelinesParser.GuidelineKey.of("Creo", "Ignem", "-1", "A."));
  }

  @Test
  void getOutputRejectsAPathThatCannotBeOpened() {
    // The parent directories do not exist, so the output cannot be opened.
    assertThrows(IllegalArgumentException.class, () -> guidelinesParser.getOutput(dir.resolve("no/such/dir/out").toString()));
  }

  @Test
  void commandLineFormatThenParserRoundTrips() {
    // Formatting and then parsing must give back the input unchanged.
    final Function<String,String> roundTrip = guidelinesParser.Option.COMMAND_LINE_FORMAT.andThen(guidelinesParser.Option.COMMAND_LINE_PARSER);
    assertEquals("plain_1", roundTrip.apply("plain_1"));
    // Text with a space or quote is wrapped in quotes, with inner quotes and backslashes escaped.
    assertEquals("\"a \\\"b\\\\\"", guidelinesParser.Option.COMMAND_LINE_FORMAT.apply("a \"b\\"));
    assertEquals("a \"b\\", roundTrip.apply("a \"b\\"));
  }

  @Test
  void unescapeHexDigits() {
    assertEquals("aAz", guidelinesParser.Option.unescape("a\\x41z"));
    // The expected "A0" shows that the final 0 is not taken into the escape, so the run of hex
    // digits is bounded.
    assertEquals("A0", guidelinesParser.Option.unescape("\\x000000410"));
  }

  @Test
  void builtOptionKeepsWhatWasSet() {
    final Function<String,Integer> parser = Integer::valueOf;
    final Function<Integer,String> formatter = (v) -> v.toString();
    final var option = new guidelinesParser.OptionBuilder<Integer>()
      .setName("count").setParser(parser).setFormatter(formatter).setDefault(3).required().build();
    assertEquals("count", option.getName());
    // assertSame checks that the builder keeps the exact function instances.
    assertSame(parser, option.getParser());
    assertSame(formatter, option.getFormatter());
    assertEquals(Optional.of(3), option.getDefaultValue());
    assertTrue(option.isRequired());
  }

  @Test
  void ofValuesKeepsAddedAndRemovedValues() {
    final var values = guidelinesParser.OptionValue.<String>ofValues(List.of("a", "b"));
    assertTrue(values.add("c"));
    assertTrue(values.remove("a"));
    assertEquals(2, values.size());
    assertEquals("c", values.get(1));
    assertTrue(values.remove("b"));
    // After both removals "c" is the only value left, and getValue returns it.
    assertEquals(Optional.of("c"), values.getValue());
    final var single = guidelinesParser.OptionValue.ofValue("x");
    // A value made by ofValue holds a single value and rejects add.
    assertThrows(UnsupportedOperationException.class, () -> single.add("y"));
  }

  @Test
  void ofValueWithFormatterAndParser() {
    final var value = guidelinesParser.OptionValue.<Integer>ofValue(1, (v) -> "#" + v, Integer::valueOf);
    assertEquals(42, value.parse("42"));
    assertEquals("#7", value.format(7));
    value.setValue(9);
    assertEquals(Optional.of(9), value.getValue());
    final var error = assertThrows(IllegalArgumentException.class, () -> value.parse("x"));
    // A parser failure comes back as an IllegalArgumentException with the NumberFormatException as
    // its cause.
    assertInstanceOf(NumberFormatException.class, error.getCause());
  }
}
