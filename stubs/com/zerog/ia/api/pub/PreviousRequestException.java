package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer host's PreviousRequestException (the host itself cannot be had): a
 * prompt throws it when the user asks to go back a step. The stand-in host has no way back, so it
 * never throws it.
 */
public class PreviousRequestException extends Exception
{
}
