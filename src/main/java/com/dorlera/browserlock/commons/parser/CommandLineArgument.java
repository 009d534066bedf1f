package com.dorlera.browserlock.commons.parser;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Each constant wraps one command line Option; getOptions gathers all of them for the parser.
 */
public enum CommandLineArgument {
  L(Option.builder("l").hasArg(false).build()),

  F(Option.builder("f").hasArg(true).build()),

  I(Option.builder("i").hasArg(false).build()),

  P(Option.builder("p").hasArg(false).build()),

  T(Option.builder("t").hasArg(false).build()),

  U(Option.builder("u").hasArg(true).optionalArg(true).build()),

  LS(Option.builder("ls").hasArg(true).optionalArg(true).build()),

  /**
   * Comma separated list of values.
   */
  WU(Option.builder("wu").hasArgs().valueSeparator(',').optionalArg(true).build()),

  TT(
      Option.builder("tt")
          .longOpt("test-type")
          .hasArg(false)
          .build()),

  R(Option.builder("r").hasArg(true).optionalArg(true).build()),

  C(
      Option.builder("c").hasArg(true).optionalArg(true).build()),

  DM(Option.builder("dm").hasArg(true).optionalArg(true).build()),

  V(Option.builder("v").hasArg(false).build()),

  M(Option.builder("m").hasArg(false).build()),

  /**
   * Option to enable browser related config
   */
  BR(
      Option.builder("br")
          .hasArg(false)
          .build()),

  BT(Option.builder("bt").hasArg(false).build()),

  /**
   * Option to load any additional jvm parameters
   */
  PARAM(Option.builder("param").hasArg(true).optionalArg(true).build()),

  AUTO(Option.builder("auto").hasArg(false).build()),

  /**
   * Option to enable date and time integrity features
   */
  DT(Option.builder("dt").hasArg(true).optionalArg(true).numberOfArgs(2).valueSeparator(',').build()),

  UM(Option.builder("um").hasArg(false).build()),

  /**
   * Option to enable VPN detection checks
   */
  VPN(Option.builder("vpn").hasArg(false).build()),

  /**
   * Option to enable RDP detection checks
   */
  RDP(Option.builder("rdp").hasArg(false).build()),

  /**
   * Option to pass the bootstrap logging level
   */
  LN(Option.builder("ln").hasArg(true).optionalArg(false).build()),

  ST(Option.builder("st").hasArg(false).build()),

  /**
   * Option to disable checking with current device for PAL info
   */
  SKIP_LOCAL_PAL(Option.builder("skiplocalpal").hasArg(false).build());

  /**
   * Holds the actual implementation of an {@link Option} object.
   */
  private final Option option;

  /**
   * Constructor for {@link CommandLineArgument}.
   *
   * @param option- Actual Option object.
   */
  private CommandLineArgument(Option option) {
    this.option = option;
  }

  /**
   * Returns the option object represented by this particular {@link CommandLineArgument}.
   *
   * @return - {@link Option} representing the argument.
   */
  public Option getOption() {
    return option;
  }

  /**
   * Returns all of the possible options as an {@link Options} object.
   *
   * @return - All of the enum options in the form of {@link Options}.
   */
  public static Options getOptions() {
    // A new Options is built on each call, so callers may change it without affecting others.
    Options options = new Options();
    for (CommandLineArgument arg : CommandLineArgument.values()) {
      options.addOption(arg.getOption());
    }
    return options;
  }
}
