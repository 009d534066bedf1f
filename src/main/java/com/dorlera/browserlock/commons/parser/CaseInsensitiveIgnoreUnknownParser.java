package com.dorlera.browserlock.commons.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;

/**
 * This class extends {@link DefaultParser} to support case insensitive option names, besides
 * it ignores the arguments unknown to Options and allows this client to parse the unknown arguments
 * separately.
 */
public class CaseInsensitiveIgnoreUnknownParser extends DefaultParser {

  @Override
  public CommandLine parse(Options options, String[] arguments) throws ParseException {
    List<String> knownArgs = new ArrayList<String>();
    String lowercasearg;

    for (int i = 0; i < arguments.length; i++) {
      if (arguments[i] == null) {
        continue;
      }

      // Locale.ENGLISH keeps case folding stable across default locales, so "-F" becomes "-f"
      // everywhere.
      lowercasearg = arguments[i].toLowerCase(Locale.ENGLISH);

      // Tokens not matching an option are dropped, so DefaultParser never sees them and does not
      // throw.
      if (options.hasOption(lowercasearg)) {
        knownArgs.add(lowercasearg);

        // Only the next token is kept as a value, and only if it does not start with "-"; extra
        // values for multi-value options such as wu or dt are dropped.
        if ((i + 1) < arguments.length
            && options.getOption(lowercasearg).hasArg()
            && arguments[i + 1] != null
            && !StringUtils.startsWith(arguments[i + 1], "-")) {
          // Values keep their original case; only option names are lowercased.
          knownArgs.add(arguments[++i]);
        }
      }
    }

    // Option names here are all lowercase, so the lowercased arguments match them.
    return super.parse(options, knownArgs.toArray(new String[0]));
  }
}
