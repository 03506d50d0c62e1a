package com.lanteza.wms.mediareader.h264.atom;

/**
 * An esds box: specData is the DecoderSpecificInfo, for AAC the AudioSpecificConfig that goes to
 * the player as the AAC sequence header.
 */
public class ESDSData
{
		/**
		 * Null when decodeESDS finds no DecoderSpecificInfo.
		 */
		public byte[] specData = null;
	}
