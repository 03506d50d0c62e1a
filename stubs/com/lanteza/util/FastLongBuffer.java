package com.lanteza.util;

/**
 * Stand-in for the media server's API: a long table that stays in the file and is read one block
 * at a time.
 */
public class FastLongBuffer extends FastLongDirect
{
}
