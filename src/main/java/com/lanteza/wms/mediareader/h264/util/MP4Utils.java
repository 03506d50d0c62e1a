package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	private static final int ES_DESCRIPTOR = 0x03;
	private static final int DECODER_CONFIG_DESCRIPTOR = 0x04;
	private static final int DECODER_SPECIFIC_INFO = 0x05;

	// Read the body of an 'esds' box at the reader's position. The ES_Descriptor holds the
	// DecoderConfigDescriptor, which holds the DecoderSpecificInfo (for AAC the
	// AudioSpecificConfig); reading stops there or at any other descriptor.
	public static ESDSData decodeESDS(IRandomAccessReader inFile) throws Exception {
		ESDSData retVal = new ESDSData();
		// Three bytes hold ES_ID and flags; the other reads use only the first byte.
		byte[] atomArray = new byte[3];
		inFile.seek(inFile.getFilePointer() + 4); // version & flags

		// At the end of the input the loop stops and specData stays null.
		while (inFile.read(atomArray, 0, 1) == 1) {
			int tag = atomArray[0] & 0xff;
			// The length is used only for DecoderSpecificInfo; the two outer descriptors are
			// stepped into, not skipped, so the next tag read is the nested one.
			int length = readDescriptorLength(inFile);

			if (tag == ES_DESCRIPTOR) {
				inFile.read(atomArray, 0, 3); // ES_ID and flags
				int flags = atomArray[2] & 0xff;
				if ((flags & 0x80) != 0) // streamDependenceFlag: dependsOn_ES_ID
					inFile.seek(inFile.getFilePointer() + 2);
				if ((flags & 0x40) != 0) { // URL_Flag: URLlength and URLstring
					inFile.read(atomArray, 0, 1);
					inFile.seek(inFile.getFilePointer() + (atomArray[0] & 0xff));
				}
				if ((flags & 0x20) != 0) // OCRstreamFlag: OCR_ES_Id
					inFile.seek(inFile.getFilePointer() + 2);
			} else if (tag == DECODER_CONFIG_DESCRIPTOR) {
				// objectTypeIndication, streamType, bufferSizeDB, maxBitrate and avgBitrate
				inFile.seek(inFile.getFilePointer() + 13);
			} else if (tag == DECODER_SPECIFIC_INFO) {
				retVal.specData = new byte[length];
				inFile.read(retVal.specData, 0, length);
				break;
			} else {
				// Any other tag ends the search, with specData still null.
				break;
			}
		}

		return retVal;
	}

	// A descriptor length is 1 to 4 bytes of 7 bits each, the high bit set on all but the last.
	private static int readDescriptorLength(IRandomAccessReader inFile) throws Exception {
		byte[] lengthByte = new byte[1];
		int length = 0;
		// At most 4 bytes, so at most 28 bits. 0x81 0x00 gives 128, and 0x22 alone gives 34.
		for (int i = 0; i < 4; i++) {
			inFile.read(lengthByte, 0, 1);
			length = (length << 7) | (lengthByte[0] & 0x7f);
			if ((lengthByte[0] & 0x80) == 0)
				break;
		}
		return length;
	}
}
