package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer host's ConsoleUtils (the host itself cannot be had): the console a
 * step prints to and reads its answers from. host.InstallerHost implements it on standard input
 * and output.
 */
public interface ConsoleUtils
{
	/** Prints the prompt and returns the answer; a required value is asked again while empty. */
	String promptAndGetValue(String prompt, boolean required) throws PreviousRequestException;

	void wprintln(String s);

	void wprintlnWithBreaks(String s);
}
