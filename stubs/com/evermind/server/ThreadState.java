package com.evermind.server;

import javax.naming.Context;

/**
 * STAND-IN for a class of the host application server, which cannot be had here: it holds only
 * the naming context that the host sets for its threads. RAUtils retries a failed InitialContext
 * lookup through it; the tests and the example set it.
 */
public class ThreadState
{
  public static Context ctx;
}
