package com.lanteza.util;

/**
 * Stand-in for the media server's API: an int table that stays in the file and is read one block
 * at a time.
 */
public class FastIntBuffer extends FastIntDirect
{
}
