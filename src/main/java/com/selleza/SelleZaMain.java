/*
 * Entry point: airline builds the command line from the @Cli annotation, parses the arguments into
 * `start` or `help`, and runs it; with no command given, help runs.
 */
package com.selleza;

import com.selleza.cli.StartCommand;
import com.github.rvesse.airline.annotations.Cli;
import com.github.rvesse.airline.help.Help;

/**
 * The program's entry: the `start` command and airline's `help`.
 */
@Cli(name = "selleza", description = "SelleZa® Manager", defaultCommand = Help.class, commands = {StartCommand.class, Help.class})
public class SelleZaMain {
    public static void main(String[] args) {
        new com.github.rvesse.airline.Cli<Runnable>(SelleZaMain.class).parse(args).run();
    }
}
