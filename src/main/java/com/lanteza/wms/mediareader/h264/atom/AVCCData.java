package com.lanteza.wms.mediareader.h264.atom;

/**
 * An avcC record: its bytes, which go to the player as the AVC sequence header, and the profile,
 * profile compatibility and level read from it.
 */
public class AVCCData
{
		/**
		 * Null until set.
		 */
		byte[] avccBytes = null;
		int avcProfile = 0;
		int avcProfileCompat = 0;
		int avcLevel = 0;

		public byte[] getAvccBytes()
		{
			return avccBytes;
		}

		public void setAvccBytes(byte[] avccBytes)
		{
			this.avccBytes = avccBytes;
		}

		public int getAvcProfile()
		{
			return avcProfile;
		}

		public void setAvcProfile(int avcProfile)
		{
			this.avcProfile = avcProfile;
		}

		public void setAvcProfileCompat(int avcProfileCompat)
		{
			this.avcProfileCompat = avcProfileCompat;
		}

		public int getAvcLevel()
		{
			return avcLevel;
		}

		public void setAvcLevel(int avcLevel)
		{
			this.avcLevel = avcLevel;
		}
	}
