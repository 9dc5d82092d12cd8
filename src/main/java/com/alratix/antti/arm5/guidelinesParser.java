package com.alratix.antti.arm5;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class guidelinesParser {
  public static final String FORM = "form";
  public static final String TECHNIQUE = "technique";

  public interface Option<TYPE> {
    /**
     * Validate that the character is a valid hex digit, i.e., in range [0-9a-fA-F]
     **/
    static boolean isHexDigit(int c) {
      return ( ('0' <= c) && (c <= '9')) ||
              ( ('a' <= c) && (c <= 'f')) ||
              ( ('A' <= c) && (c <= 'F'));
    }

    /**
     * Drops each backslash and keeps the next code point as it is. The exception is "\x" followed
     * by 1 to 8 hex digits, which becomes that code point. For example, "a\x41z" gives "aAz" and
     * "\\\"" gives a single quote mark. With no hex digit after x, parsing the empty substring
     * throws NumberFormatException.
     */
    static String unescape(String input) {
      ParsePosition p = new ParsePosition(0);
      StringBuilder s = new StringBuilder();
      // The error index is never set here, so the loop runs until the index reaches the end of the
      // input.
      while (( p.getErrorIndex() == -1) && (p.getIndex() < input.length())) {
       int c = input.codePointAt(p.getIndex());
       if ('\\' == c) {
         p.setIndex(p.getIndex() + 1);
         int start = p.getIndex();
         c = input.codePointAt(p.getIndex());
         // Only substitute escape sequences
         if ('x' == c) {
           // Up to 8 hex digits follow the 'x'
           start += Character.toChars(c).length;
           // Hex digits are single chars, so next - start counts digits and caps them at 8. For
           // example, "\x1F600" reads five digits and appends U+1F600 as a surrogate pair.
           int next = start;
           while ((next < input.length()) && ((next-start) < 8) && isHexDigit(input.codePointAt(next))) {
             next += Character.toChars(input.codePointAt(next)).length;
           }
           s.appendCodePoint(Integer.parseInt(input.substring(start, next), 16));
           start = next;
         } else {
           // On other cases, we only unquote the value
           s.appendCodePoint(c);
           start += Character.toChars(c).length;
         }
         // Resumes after the last consumed digit, so a ninth hex digit is copied literally. For
         // example, "\x000000410" gives "A0".
         p.setIndex(start);
       } else {
         // Default handling of character, simply append
         s.appendCodePoint(c);
         // Stepping by the code point's char count skips both halves of a surrogate pair, so
         // codePointAt never starts on a low surrogate.
         p.setIndex(p.getIndex() + Character.toChars(c).length);
       }
      }
      return s.toString();
    }

    /**
     * Puts a backslash before every backslash and double quote and copies all other code points.
     * For example, a"b\ becomes a\"b\\, which unescape turns back.
     */
    static String escape(String input) {
      ParsePosition p = new ParsePosition(0);
      StringBuilder s = new StringBuilder();
      while (( p.getErrorIndex() == -1) && (p.getIndex() < input.length())) {
        int c = input.codePointAt(p.getIndex());
        if ('\\' == c) {
          // handle backslash escaping
          s.append("\\");
        } else if ('"' == c) {
          // handle quote escaping
          s.append("\\");
        }
        s.appendCodePoint(c);
        p.setIndex(p.getIndex() + Character.toChars(c).length);
      }
      return s.toString();
    }

    /**
     * Strips one pair of surrounding double quotes and unescapes what they held, so it reads back
     * what COMMAND_LINE_FORMAT writes. The length check leaves a lone quote mark unchanged.
     */
    Function<String,String> COMMAND_LINE_PARSER = (text) -> {
      return (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")
                ? unescape(text.substring(1,text.length()-1))
                : text
              );
    };

    /**
     * Null passes through. Text made only of letters, digits and underscores stays bare, and
     * anything else is escaped and quoted, so a b becomes "a b".
     */
    Function<String,String> COMMAND_LINE_FORMAT = (text) -> {
      return (text == null) ? null :
              (Pattern.matches("^\\w+$", text))
                ? text
                : String.format("\"%s\"", escape(text));
    };

    String getName();
    Function<? super String,? extends TYPE> getParser();
    Function<? super TYPE,? extends String> getFormatter();
    boolean isRequired();

    default boolean isOptional() {
      return !this.isRequired();
    }

    boolean hasValue();
    boolean hasValues();

    default boolean hasNoValue() {
      return !this.hasValue() && !this.hasValues();
    }

    default Optional<TYPE> getDefaultValue() { return Optional.empty(); }
    default Optional<List<TYPE>> getDefaultValues() { return Optional.empty(); }
  }

  /**
   * Minimal helper class to create always immutable option (config setting) instances.
   */
  public static class OptionBuilder<TYPE> {
    private String name;
    private Function<? super String,? extends TYPE> parser;
    private Function<? super TYPE,? extends String> formatter;
    private Optional<TYPE> defaultValue = Optional.empty();
    private boolean required = false;
    private TYPE value = null;
    private List<TYPE> values = null;

    public OptionBuilder<TYPE> optional() {
      this.required = false;
      return this;
    }
    public OptionBuilder<TYPE> required() {
      this.required = true;
      return this;
    }
    public OptionBuilder<TYPE> setDefault(TYPE value) {
      this.defaultValue = Optional.ofNullable(value);
      return this;
    }
    public OptionBuilder<TYPE> setName(String v) {
      this.name = v;
      return this;
    }
    public OptionBuilder<TYPE> setParser(Function<? super String,? extends TYPE> v) {
      this.parser = v;
      return this;
    }
    public OptionBuilder<TYPE> setFormatter(Function<? super TYPE, ? extends String> v) {
      this.formatter = v;
      return this;
    }

    /**
     * Copies the builder's current field references into final fields, so later builder calls do
     * not change an option already built.
     */
    public Option<TYPE> build() {
      return new Option<>() {
        private final boolean myRequired = required;
        private final String myName = name;
        private final Optional<TYPE> myDefault = defaultValue;
        private final Function<? super TYPE,? extends String> myFormatter = formatter;
        private final Function<? super String,? extends TYPE> myParser = parser;
        private final List<TYPE> myDefaults = null;
        private final TYPE myValue = value;
        private final List<TYPE> myValues = values;
        @Override
        public String getName() {
          return myName;
        }

        @Override
        public Function<? super TYPE, ? extends String> getFormatter() {
          return myFormatter;
        }

        @Override
        public Function<? super String, ? extends TYPE> getParser() {
          return myParser;
        }

        @Override
        public boolean hasValue() {
          return myValue != null;
        }

        @Override
        public boolean hasValues() {
          return myValues != null;
        }

        @Override
        public Optional<TYPE> getDefaultValue() {
          return myDefault;
        }

        @Override
        public Optional<List<TYPE>> getDefaultValues() {
          return this.hasValues() ? Optional.ofNullable(myDefaults) : Optional.empty();
        }

        @Override
        public boolean isRequired() {
          return myRequired;
        }
      };
    }
  }

  /**
   * Ordering is form, then technique, then level with General (null) before any numbered level,
   * then name. Both tree outputs rely on this order to keep each form, technique and level group
   * together. Form, technique and name must not be null, or compareTo throws NullPointerException.
   * Description is not compared, so two guidelines differing only in description count as equal in
   * a TreeSet and only one is kept.
   */
  public record Guideline(String name, String description, String technique, String form, Integer level) implements Comparable<Guideline> {
    @Override
    public int compareTo(Guideline that) {
      int rv = 0;
      // For checking the tree, very relevant.
      if (0 == rv) {
        rv = this.form().compareTo(that.form());
      }
      // For checking the tree, very relevant.
      if (0 == rv) {
        rv = this.technique().compareTo(that.technique());
      }
      // May not be required, but useful.
      if (0 == rv) {
        rv = Comparator.<Integer>nullsFirst(Comparator.<Integer>naturalOrder()).compare(this.level(), that.level());
      }
      if (0 == rv) {
        rv = this.name.compareTo(that.name());
      }
      return rv;
    }
  }

  static public final Pattern LEVEL_PATTERN = Pattern.compile("^(?:General|\\d+)$");
  static public final Pattern NUMERIC_LEVEL_PATTERN = Pattern.compile("^\\d+$");
  static public final String GENERAL_LEVEL = "General";

  public final record GuidelineKey(String technique, String form, Integer level, String name) implements Comparable<GuidelineKey> {
    public final static GuidelineKey of(String technique, String form, Integer level, String name) {
      if ((level != null) && (level.intValue() < 0)) {
        throw new IllegalArgumentException("Invalid level");
      }
      return new GuidelineKey(technique, form, level, name);
    }

    /**
     * "General" maps to a null level. Any other text must parse as a decimal int, or
     * Integer.valueOf throws NumberFormatException. A negative number is then rejected by the
     * Integer overload.
     */
    public final static GuidelineKey of(String technique, String form, String level, String name) {
      return of(technique, form, (GENERAL_LEVEL.equals(level) ? null : Integer.valueOf(level)), name);
    }

    public final static GuidelineKey of(Guideline obj) {
      return of(obj.technique(), obj.form(), obj.level(), obj.name());
    }

    /**
     * Compares in the same order as Guideline.compareTo, even though the record lists technique
     * before form, so sorting keys or sorting values gives the same sequence.
     */
    @Override
    public final int compareTo(GuidelineKey that) {
      int rv = 0;
      // For checking the tree, very relevant.
      if (0 == rv) {
        rv = this.form().compareTo(that.form());
      }
      // For checking the tree, very relevant.
      if (0 == rv) {
        rv = this.technique().compareTo(that.technique());
      }
      // May not be required, but useful.
      if (0 == rv) {
        rv = Comparator.<Integer>nullsFirst(Comparator.<Integer>naturalOrder()).compare(this.level(), that.level());
      }
      if (0 == rv) {
        rv = this.name.compareTo(that.name());
      }
      return rv;
    }
  }

  /**
   * Parse the contents of the guidelines "book" for all guidelines. The parser is relatively strict.
   */
  public static List<Guideline> readGuidelines(BufferedReader input) throws IOException {
    ArrayList<Guideline> result = new ArrayList<>(); // Implicitly sorted, if the text source is
    String form = null;
    String technique = null;
    // Three states: null means no level has been seen since the last blank line, Optional.empty()
    // means General, and Optional.of(n) means level n. Entries without a prefix inherit the most
    // recent level.
    Optional<Integer> level = null;
    int nr = 0;
    String current = null;
    while ( null != ( current = input.readLine())) {
      final String line = current.trim();
      // Line number for error reporting
      ++nr;
      // Check if the line is only white space.
      final Pattern emptyLine = Pattern.compile("^\\s*$");
      // Lines are already trimmed, so only an empty line matches. A blank line clears the context,
      // so the next entries need a new header and an explicit level.
      if (emptyLine.matcher(line).matches()) {
        // No form session, level or technique on this empty line
        form = null;
        level = null;
        technique = null;
        continue;
      }

      // Check if we find the technique header
      Matcher m;
      // A header is exactly two capitalised words, technique first, so "Creo Ignem" gives
      // technique Creo and form Ignem. Each word needs at least one lowercase letter after the
      // capital. A guideline needs a period, so no line matches both patterns.
      final Pattern techniqueHeaderPattern = Pattern.compile("^\\s*(?<technique>\\p{Lu}\\p{Ll}+)\\s+(?<form>\\p{Lu}\\p{Ll}+)\\s*$", Pattern.UNICODE_CHARACTER_CLASS);
      if ((m = techniqueHeaderPattern.matcher(line)).matches()) {
        form = m.group(FORM);
        technique = m.group(TECHNIQUE);
        // Each new technique resets the level.
        level = null;
        continue;
      }

      // Check that we have a guideline, or guideline header
      final Pattern guidelinePattern = Pattern.compile("^\\s*(?:(?:(?<general>General)|Level\\s+(?<level>\\d+)):)?\\s*(?<name>[^.]+?\\.)(?:\\s+(?<description>.*?))?\\s*$", Pattern.UNICODE_CHARACTER_CLASS);
      if (!(m = guidelinePattern.matcher(line)).matches()) {
        throw new StreamCorruptedException(String.format("Unrecognized guideline entry at line %d.", nr));
      }

      // Update level if needed
      String levelGroup = m.group("level");
      // A General prefix wins over an explicit level. With neither, the previous level is kept,
      // but only if one was set since the last reset.
      if ( m.group("general") != null ) {
        level = Optional.empty();
      } else if (levelGroup != null) {
        // A digit string too long for an int throws NumberFormatException rather than
        // StreamCorruptedException.
        level = Optional.of(Integer.valueOf(levelGroup));
      } else if (level == null) {
        throw new StreamCorruptedException(String.format("Guideline entry without level at line %d.", nr));
      }
      // A blank line clears the header as well, so an entry needs a new one before it.
      if (technique == null) {
        throw new StreamCorruptedException(String.format("Guideline entry without header at line %d.", nr));
      }

      // Generate
      result.add(new Guideline(m.group("name"), m.group("description"), technique, form, level.orElse(null)));
    }
    return result;
  }

  /**
   * Interface for an object with variable numbers of string options, that can be parsed and formatted to and from
   * desired data formats. In short, objects that abstract option values.
   */
  public interface OptionValue<TYPE> {
    /**
     * These defaults throw, so only the ofValue overload taking a formatter and a parser supports
     * format and parse.
     */
    default String format(TYPE value) throws IllegalArgumentException {
      throw new IllegalArgumentException("Could not format the value");
    }
    default TYPE parse(String value) throws IllegalArgumentException {
      throw new IllegalArgumentException("Could not parse value");
    }

    /**
     * A single value exists only when the list has exactly one element. An empty list or several
     * elements give empty.
     */
    default Optional<TYPE> getValue() {
      var values = this.getValues();
      if (values.isPresent() && (values.get().size() == 1) ) {
        return Optional.ofNullable(values.get().get(0));
      } else {
        return Optional.empty();
      }
    }

    default Optional<List<TYPE>> getValues() {
      return Optional.empty();
    }

    default int size() {
      return this.getValues().map((list) -> list.size()).orElse(0);
    }

    default TYPE get(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
      return this.getValues()
              .orElseThrow(() -> new UnsupportedOperationException("Getting value of an index not supported"))
              .get(index);
    }

    default void setValue(TYPE value) throws IllegalArgumentException, UnsupportedOperationException  {
      throw new UnsupportedOperationException("Setting single value not supported");
    }

    /**
     * A missing list and a list that rejects changes are both reported as
     * UnsupportedOperationException, with the original as cause.
     */
    default boolean add(TYPE value) throws UnsupportedOperationException {
      try {
        return this.getValues()
                .orElseThrow(() -> new IllegalStateException("Does not have multiple values"))
                .add(value);
      } catch (UnsupportedOperationException | IllegalStateException ex ) {
        throw new UnsupportedOperationException("Adding new value not supported", ex);
      }
    }
    default boolean remove(TYPE value) throws UnsupportedOperationException {
      try {
        return this.getValues()
                .orElseThrow(() -> new IllegalStateException("Does not have multiple values"))
                .remove(value);
      } catch (UnsupportedOperationException | IllegalStateException ex ) {
        throw new UnsupportedOperationException("Removing value not supported", ex);
      }
    }

    /**
     * The list is copied once, when the value is created, so add and remove change what later
     * calls see, and never the caller's list.
     */
    static <T> OptionValue<T> ofValues(List<? extends T> values) {
      return new OptionValue<>() {
        private final List<T> _values = new ArrayList<>(values);

        @Override
        public Optional<List<T>> getValues() {
          return Optional.of(_values);
        }

        @Override
        public String toString() {
          return String.format("=[%s]", String.join(", ", _values.stream().map((v) -> v.toString()).toList()));
        }
      };
    }

    /**
     * Without getValues, this instance makes get, add and remove throw
     * UnsupportedOperationException, and size returns 0.
     */
    static <T> OptionValue<T> ofValue(T value) {
      return new OptionValue<>() {
        @Override
        public Optional<T> getValue() {
          return Optional.ofNullable(value);
        }

        @Override
        public String toString() {
          return getValue().map((v) -> String.format("=%s",v.toString())).orElse("");
        }
      };
    }

    static <T> OptionValue<T> ofValue(T value,
                                      Function<? super T, ? extends String> formatter,
                                      Function<? super String, ? extends T> parser) {
      return new OptionValue<>() {
        private T _value = value;

        @Override
        public Optional<T> getValue() {
          return Optional.ofNullable(_value);
        }

        @Override
        public void setValue(T value) {
          // Validate new value for internal consistency
          try {
            this.format(value);
          } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid value");
          }
          this._value = value;
        }

        @Override
        public T parse(String value) throws IllegalArgumentException {
          if ( parser == null ) {
            throw new IllegalArgumentException("Option value is immutable");
          } else {
            try {
              return parser.apply(value);
            } catch (RuntimeException e) {
              throw new IllegalArgumentException("Could not parse value", e);
            }
          }
        }

        @Override
        public String format(T value) throws IllegalArgumentException {
          if ( formatter == null ) {
            throw new IllegalArgumentException("Option value is immutable");
          } else {
            try {
              return formatter.apply(value);
            } catch (RuntimeException e) {
              throw new IllegalArgumentException("Could not format value", e);
            }
          }
        }

        @Override
        public String toString() {
          try {
            return getValue().map((v) -> this.format(v)).orElse("");
          } catch (IllegalArgumentException ex) {
            // Falls back to Object's toString when the formatter rejects the value.
            return super.toString();
          }
        }
      };
    }
  }

  /**
   * Returns the arguments that are not options, in their original order, and records each option
   * in opts as a side effect. A repeated option calls add on an ofValue instance, which holds no
   * list, so it throws UnsupportedOperationException.
   */
  public static List<String> parseOptions(String[] args,
                                          Map<String,OptionValue<String>> opts) {
    return new ArrayList<>(
      // Filter the command line removing options from the list.
      Arrays.asList(args).stream().filter(
      // Return true for the arguments that are not options.
      (input) -> {
        // Options are of the form -option or --option=value
        final Pattern optionPattern = Pattern.compile("^--?(?<option>\\w+)(?:=(?<value>\\w+|(?:[^\\\\\\\"]|(?:\\\\\\\\)*\\.)*))?$");

        // After "--" no argument is parsed as an option.
        if (!opts.containsKey("") && "--".equals(input)) {
          // Once the "" key exists, the else branch is skipped, so every later argument, even one
          // starting with a dash, is returned as a file name.
          opts.put("", OptionValue.ofValue(null));
          return false;
        } else if (!opts.containsKey("")) {
          Matcher m;
          if ((m = optionPattern.matcher(input)).matches()) {
            final String option = m.group("option");
            final String value = m.group("value");
            if (opts.containsKey(option)) {
              // Available option values are added to option
              opts.get(option).add(value);
            } else {
              // The flag holds no value, so getValue is empty. Callers test it with containsKey,
              // as with -xml and -json.
              if (value == null) {
                // Creating a flag that simply indicates that the option is defined
                opts.put(option, OptionValue.ofValue(value, (s) -> s, (s) -> s));
              } else {
                // Creating an immutable option value input.
                opts.put(option, OptionValue.ofValue(value));
              }
            }
            // The input is an option, so it is not returned.
            return false;
          }
        }
        // Return any input that is not an option.
        return true;
      }).toList());
  }

  public static PrintWriter getOutput(String outputFileName) {
    // A null name writes to standard output, and a file that cannot be opened becomes an
    // IllegalArgumentException.
    if (outputFileName == null) {
      return new PrintWriter(System.out);
    } else {
      try {
        return new PrintWriter(outputFileName);
      } catch (FileNotFoundException e) {
        throw new IllegalArgumentException("Invalid output file");
      }
    }
  }

  /**
   * Replaces the characters that XML gives a meaning in text and attribute values with their
   * entities, so a & b becomes a &amp; b.
   */
  static String escapeXml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public static void main(String[] args) {
    // Guidelines are keyed by technique, form, level and name, so a later file replaces an earlier
    // guideline with the same key, and the last description read wins. Hash order is unspecified,
    // which is why sorted output goes through a TreeSet.
    final ConcurrentHashMap<GuidelineKey,Guideline> guidelines = new ConcurrentHashMap<>();
    final Map<String,OptionValue<String>> opts = new ConcurrentHashMap<>();

    // Read guidelines from each argument that is not an option
    for (final var name : parseOptions(args, opts)) {
      try (final var input = new FileInputStream(name)) {
        for (var g : readGuidelines(new BufferedReader(new InputStreamReader(input)))) {
          guidelines.put(GuidelineKey.of(g), g);
        }
      } catch (FileNotFoundException e) {
        System.err.printf("File \"%s\" not found.%n", name);
      } catch (IOException e) {
        System.err.printf("File \"%s\" read failed due exception %s.%n", name, e.getMessage());
      }
    }

    // Output goes to the "outf" file, or to standard output.
    var output = getOutput( Optional.ofNullable(opts.get("outf")).map((v) -> v.getValue().orElse(null)).orElse(null));

    // Shared iteration state for any formatting style
    final AtomicReference<String> technique = new AtomicReference<>();
    final AtomicReference<String> form = new AtomicReference<>();
    final AtomicReference<Optional<Integer>> level = new AtomicReference<>();

    // Generate output in expected format(s).
    //
    // INVARIANT: Keysets are always sorted, and only sorted by __compareTo()__ order.
    if (opts.containsKey("xml")) {

      // XML output implementation: flat or tree-structure
      String style = Optional.ofNullable(opts.get("format")).map((v) -> v.getValue().orElse(null)).orElse("list");
      output.println("<?xml version=\"1.0\"?>");
      output.println("<guidelines>");
      switch (style) {
        case "list" -> {
          // The TreeSet sorts by Guideline.compareTo, which matches the key order.
          new TreeSet<>(guidelines.values()).forEach((guideline) -> {
            output.printf("  <guideline form=\"%s\" technique=\"%s\" level=\"%s\" name=\"%s\">%s</guideline>%n",
              guideline.form(),
              guideline.technique(),
              Optional.ofNullable(guideline.level()).map((i) -> i.toString()).orElse(GENERAL_LEVEL),
              escapeXml(guideline.name()),
              escapeXml(Optional.ofNullable(guideline.description()).orElse(""))
              );
              output.flush();
          });
        }

        case "tree" -> {
          // Because keys come in form, technique, level order, each group is contiguous. The three
          // references track which elements are still open, and null means none has been opened
          // yet.
          new TreeSet<>(guidelines.keySet()).forEach((key) -> {
            final var guideline = guidelines.get(key);

            // The level is compared through its Optional contents, because a null reference means
            // no level is open, while Optional.empty() means an open General level.
            if ( (technique.get() == null) || (form.get() == null) || (level.get() == null)
              || ( !Objects.equals(technique.get(), guideline.technique()) )
              || ( !Objects.equals(form.get(), guideline.form()) )
              || ( !Objects.equals(level.get().orElse(null), guideline.level()) )
            ) {
              // A new form starts.
              if ((form.get() == null) || ( !form.get().equals(guideline.form()) ) ) {
                // This branch will be executed for each form, regardless of the technique & level, if a form changes.

                // Ensure the previous level or technique block is also closed properly.
                if (level.get() != null) output.println("      </level>");
                if (technique.get() != null) output.println("    </technique>");
                // Close previous form object.
                if (form.get() != null) output.println("  </form>");

                // Update all context variables.
                form.set(guideline.form());
                technique.set(guideline.technique());
                level.set(Optional.ofNullable(guideline.level()));

                output.printf("  <form name=\"%s\">%n", guideline.form());
                output.printf("    <technique name=\"%s\">%n", guideline.technique());
                output.printf("      <level level=\"%s\">%n", level.get().map((i) -> Integer.toString(i)).orElse(GENERAL_LEVEL));
              } else if ( (technique.get() != null) && ( technique.get().equals(guideline.technique()) ) ) {
                // Same technique inside the same form, so only a new level header is needed.
                if ((level.get() == null) || !Objects.equals(level.get().orElse(null), guideline.level())) {
                  // A new level in a technique. Previous level ends as well
                  if (level.get() != null) output.println("      </level>");

                  // Update level context
                  level.set(Optional.ofNullable(guideline.level()));

                  // New level list
                  output.printf("      <level level=\"%s\">%n", level.get().map((i) -> Integer.toString(i)).orElse(GENERAL_LEVEL));
                }

              } else {
                // A new technique inside a form ends the previous level list.
                if (level.get() != null) output.println("      </level>");

                // Technique inside a form also ends a technique block that is the sibling of the new one
                if (technique.get() != null) output.println("    </technique>");

                // In all the cases, the technique always changes as requirement of the condition
                technique.set(guideline.technique());
                level.set(Optional.ofNullable(guideline.level()));

                // The new technique and the start of the level list
                output.printf("    <technique name=\"%s\">%n", technique.get());
                output.printf("      <level level=\"%s\">%n", level.get().map((i) -> Integer.toString(i)).orElse(GENERAL_LEVEL));
              }
            }

            // The actual guideline line for each step.
            output.printf("        <guideline form=\"%s\" technique=\"%s\" level=\"%s\" name=\"%s\">%s</guideline>%n",
                    guideline.form(),
                    guideline.technique(),
                    Optional.ofNullable(guideline.level()).map((i) -> i.toString()).orElse(GENERAL_LEVEL),
                    escapeXml(guideline.name()),
                    escapeXml(Optional.ofNullable(guideline.description()).orElse(""))
            );
          });
          // Properly close inner objects as well
          if (level.get() != null) output.println("      </level>");
          // With no guidelines all three are still null, so only the guidelines wrapper is
          // written.
          if (technique.get() != null) output.println("    </technique>");
          if (form.get() != null) output.println("  </form>");
        }
      }
      // Ensure that the content is properly closed
      output.println("</guidelines>");
      output.flush();
    } else if (opts.containsKey("json")) {
      var style = Optional.ofNullable(opts.get("format")).map((v) -> v.getValue().orElse(null)).orElse("list");
      // Tells whether the next guideline is the first of its list, and needs no leading comma
      AtomicBoolean firstInList = new AtomicBoolean(true);

      switch (style) {
        case "list" -> {
          output.println("[");
          new TreeSet<>(guidelines.values()).forEach((guideline) -> {
            // Values separated by a comma
            output.printf("%s%n  { \"form\": \"%s\", \"technique\": \"%s\", \"level\": %s, \"name\":\"%s\", \"description\":%s }",
                    (firstInList.get() ? "" : ","),
                    guideline.form(),
                    guideline.technique(),
                    Optional.ofNullable(guideline.level()).map((i) -> Integer.toString(i)).orElse("\"" + GENERAL_LEVEL + "\""),
                    Option.escape(guideline.name()),
                    Optional.ofNullable(guideline.description()).map((d) -> "\"" + Option.escape(d) + "\"").orElse("null")
            );
            firstInList.set(false);
            output.flush();
          });
          output.println("]");
          output.flush();
        }

        case "tree" -> {
          output.println("{");
          new TreeSet<>(guidelines.keySet()).forEach((key) -> {
            final var guideline = guidelines.get(key);
            // Null checks come first, so the short-circuit keeps the equals calls on form and
            // technique from seeing null.
            if ( (technique.get() == null) || (form.get() == null) || (level.get() == null)
                    || ( !form.get().equals(guideline.form()) )
                    || ( !technique.get().equals(guideline.technique()) )
                    || ( !Objects.equals(level.get().orElse(null), guideline.level()) )
            ) {
              // Same form as before.
              if ((form.get() != null) && ( form.get().equals(guideline.form()) ) ) {
                // Same technique as before.
                if ( (technique.get() != null) && ( technique.get().equals(guideline.technique()) ) ) {
                  // A new level inside the technique.
                  if ( (level.get() == null) || !Objects.equals(level.get().orElse(null), guideline.level())) {
                    if (level.get() != null) {
                      // The sorted order includes the level, so the previous level list is complete.
                      output.printf("      ],");
                    }

                    level.set(Optional.ofNullable(guideline.level()));
                    firstInList.set(true);
                    // Print the new level list.
                    output.printf("%n        \"%s\": [%n", level.get().map((i) -> Integer.toString(i)).orElse(GENERAL_LEVEL));
                  }
                } else {
                  // A new technique inside a form, so a full new set of headers is needed.

                  // The sorted order includes the level, so a new technique also starts its first level.
                  if (level.get() != null) {
                    output.println("      ]");
                  }
                  // Ex-sibling technique must also be closed.
                  if (technique.get() != null) {
                    // The comma separates the closed technique from the new sibling technique key
                    // printed next.
                    output.print("    }, ");
                  }

                  firstInList.set(true);
                  // A change in technique ends also the level list.
                  level.set(Optional.ofNullable(guideline.level()));

                  // Print the new technique object.
                  technique.set(guideline.technique());
                  output.printf("    \"%s\": {%n", technique.get());
                  output.printf("        %s: [%n", level.get().map((i) -> "\"" + Integer.toString(i) + "\"").orElse("\"" + GENERAL_LEVEL + "\""));
                }
              } else {
                // The sorted order includes the level, so a new form also starts its first technique and level.

                if (form.get() != null) {
                  if (level.get() != null) {
                    output.println("      ]");
                  }
                  if (technique.get() != null) {
                    output.println("    }");
                  }
                  // The comma separates the closed form from the next form key.
                  output.printf("  },");
                }

                firstInList.set(true);
                // A change in form ends also the technique and level lists. Basic invariants.
                level.set(Optional.ofNullable(guideline.level()));

                // Start form object
                form.set(guideline.form());
                technique.set(guideline.technique());
                output.printf("  \"%s\": {%n", form.get());
                output.printf("     \"%s\": {%n", technique.get());
                output.printf("        \"%s\": [%n", level.get().isEmpty() ? GENERAL_LEVEL : level.get().get().toString());
              }
            }

            // The actual guideline line
            output.printf("%s%n  { \"form\": \"%s\", \"technique\": \"%s\", \"level\": %s, \"name\":\"%s\", \"description\":%s }",
                    (firstInList.get() ? "" : ","),
                    guideline.form(),
                    guideline.technique(),
                    Optional.ofNullable(guideline.level()).map((i) -> Integer.toString(i)).orElse("\"" + GENERAL_LEVEL + "\""),
                    Option.escape(guideline.name()),
                    Optional.ofNullable(guideline.description()).map((d) -> "\"" + Option.escape(d) + "\"").orElse("null")
            );

            // A comma is needed always after the first text, but not at beginning or just after ": ["
            firstInList.set(false);
          });

          // Ensuring last objects are properly closed
          if (level.get() != null) output.println("      ]");
          if (technique.get() != null) output.println("    }");
          if (form.get() != null) output.println("  }");

          output.println("}");
          output.flush();
        }
      }
    }
  }
}
