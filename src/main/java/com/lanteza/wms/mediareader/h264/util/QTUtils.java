/*
 * Builds a tree of atom objects from an MPEG-4/QuickTime file by walking its nested atoms through
 * a random-access reader. parseQTMediaContainer reads top-level atom headers and descends into
 * 'moov', which hands 'trak' and 'udta' children to their parsers; 'trak' leads to 'mdia', 'mdia'
 * to 'minf', and 'minf' to 'stbl', where the sample tables are read. Each parser reads a header
 * with readAtomHeader, then parses or skips the payload, and must leave the file pointer at the
 * end of that atom so the caller's running offset matches the pointer. The QTParseContext supplies
 * an optional index reader and a buffer-size threshold: tables up to that size are copied into
 * memory, and larger ones are handed to buffers that read them through the index reader, each such
 * buffer raising the context's reference count.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.io.RandomAccessFile;

public class QTUtils
{
	public static final boolean debug = false;
	
	/**
	 * Moves the pointer by count relative to its current position, using a long so counts past the
	 * int range work. A negative count moves backwards. Any failure is printed to standard output
	 * and swallowed, so the caller continues from wherever the pointer was left.
	 */
	public static void skipBytesLong(IRandomAccessReader inFile, long count) {
		try {
			inFile.seek(inFile.getFilePointer() + count);
		} catch(Exception ex) {
			System.out.println("Error: QTUtils.skipBytesLong: " + ex.toString());
		}
	}
	
	/**
	 * Same relative seek for a RandomAccessFile. Seeking past the end of the file is allowed there
	 * and does not change the file's length.
	 */
	public static void skipBytesLong(RandomAccessFile inFile, long count) {
		try {
			inFile.seek(inFile.getFilePointer() + count);
		} catch(Exception ex) {
			System.out.println("Error: QTUtils.skipBytesLong: " + ex.toString());
		}
	}

	/**
	 * Reads one atom header and leaves the pointer at the first payload byte. The header is a
	 * 4-byte size and a 4-byte type, 8 bytes in all. A size of 1 means an 8-byte size follows,
	 * giving a 16-byte header. For example, size field 1, type 'mdat' and an 8-byte size of
	 * 5000000 yield an atom of 5000000 bytes with header size 16. A size of 0 is returned
	 * unchanged, and callers reject it after processing the atom.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader inFile) throws Exception {
		QTAtom retVal = null;
		try {
			// Taken before any header bytes are read, so the recorded start covers the header.
			long atomStartPos = inFile.getFilePointer();
			int atomHeaderSize = 0;
			byte[] atomArray = new byte[4];
			inFile.read(atomArray, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(atomArray,0,4);
			atomHeaderSize += 4;

			inFile.read(atomArray, 0, 4);
			atomHeaderSize += 4;
			String atomType = new String(atomArray, "UTF-8");

			// The value 1 is the escape for a 64-bit size and is not a real length.
			if (atomSize == 1) {
				byte[] atomSizeBuf = new byte[8];
				inFile.read(atomSizeBuf, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(atomSizeBuf,0,8);
				atomHeaderSize += 8;
			}

			// Callers then treat getDataSize() as the number of payload bytes after this header,
			// and getSize() as the whole atom.
			retVal = new QTAtom(atomType, atomStartPos, atomSize, atomHeaderSize);

		} catch (Exception ex) {
			throw ex;
		}

		return retVal;
	}

	/**
	 * Same header layout as the reader variant. readFully throws EOFException when fewer bytes
	 * remain, instead of returning a short read.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile inFile) throws Exception {
		QTAtom retVal = null;
		try {
			long atomStartPos = inFile.getFilePointer();
			int atomHeaderSize = 0;
			byte[] atomArray = new byte[4];
			inFile.readFully(atomArray, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(atomArray,0,4);
			atomHeaderSize += 4;

			inFile.readFully(atomArray, 0, 4);
			atomHeaderSize += 4;
			String atomType = new String(atomArray, "UTF-8");

			if (atomSize == 1) {
				byte[] atomSizeBuf = new byte[8];
				inFile.readFully(atomSizeBuf, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(atomSizeBuf,0,8);
				atomHeaderSize += 8;
			}

			retVal = new QTAtom(atomType, atomStartPos, atomSize, atomHeaderSize);

		} catch (Exception ex) {
			throw ex;
		}

		return retVal;
	}

	// Read the top-level sections of an MPEG-4/QuickTime file
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader inFile, long length, QTParseContext parseContext) throws Exception {
		QTMediaContainer retVal = null;
		try {
			// Set when any 'moov' has been handled. If several appear, each one replaces the one
			// stored before it.
			boolean moovRead = false;

			// Create new media container
			retVal = new QTMediaContainer("QTTP", inFile.getFilePointer(), length, 0);

			// Get the media container
			long offset = 0;
			while(offset < length) {
				QTAtom qtp = readAtomHeader(inFile);
				// readAtomHeader returns null only if the QTAtom constructor did, so this is a
				// plain stop condition.
				if (qtp == null)
					break;

				if (qtp.isType("moov")) {
					retVal.setMoovAtom(parseAtommoov(inFile, qtp, parseContext));
					moovRead = true;
				} else {
					skipBytesLong(inFile, qtp.getDataSize());
				}
				
				// The whole atom size is added, header included, because the pointer has moved
				// past both header and payload.
				offset += qtp.getSize();
				// A size of zero or less would never move the offset forward, so it is rejected to
				// stop an endless loop.
				if (qtp.getSize() <= 0)
					throw new Exception("QTUtils.parseQTMediaContainer: Atom size is invalid: " + qtp.getSize());
			}

			// Without 'moov' there are no tracks, so the file is refused instead of returning an
			// empty container.
			if (!moovRead)
				throw new Exception("QTUtils.parseQTMediaContainer: File is missing 'moov' atom.");

		} catch (Exception ex) {
			throw ex;
		}

		return retVal;
	}

	// Parse 'udta' section
	public static QTAtomudta parseAtomudta(IRandomAccessReader inFile, QTAtom udtaAtom, QTParseContext parseContext) throws Exception {
		QTAtomudta retVal = null;
		try {
			retVal = new QTAtomudta(udtaAtom);
			byte[] atomArray = new byte[4];

			// Payload start, kept for the rewind at the end.
			long filePtr = inFile.getFilePointer();
			long atomSize = udtaAtom.getDataSize();
			long offset = 0;

			while(offset < atomSize) {
				inFile.read(atomArray, 0, 4);
				offset += 4;
				int structSize = BufferUtils.byteArrayToInt(atomArray);
				// A size of 4 or less cannot cover even its own header, so scanning stops here
				// instead of looping on it.
				if (structSize <= 4)
					break;
				inFile.read(atomArray, 0, 4);
				offset += 4;
				String structType = new String(atomArray, "UTF-8");

				// Hint_Information Language Container Atom
				if (structType.equals("hnti")) {
					// hntiOffset counts bytes inside the 'hnti' payload, which is structSize minus
					// its 8-byte header. Each child must be between 8 bytes and the 'udta' payload
					// size, or parsing fails.
					int hntiOffset = 0;
					while(hntiOffset < (structSize-8)) {
						inFile.read(atomArray, 0, 4);
						hntiOffset+=4;
						int hntAtomSize = BufferUtils.byteArrayToInt(atomArray);
						inFile.read(atomArray, 0, 4);
						hntiOffset+=4;
						@SuppressWarnings("unused")
						String hntAtomType = new String(atomArray, "UTF-8");

						if (hntAtomSize < 8 || hntAtomSize > udtaAtom.getDataSize()) {
							throw new Exception("QTUtils.parseAtomudta: [hnti]: Bad size: " + hntAtomSize + ":" + udtaAtom.getDataSize());
						}
						// Only the header was read, so the child's remaining structSize-8 bytes
						// are skipped to reach the next child.
						hntiOffset += (hntAtomSize-8);
						skipBytesLong(inFile,hntAtomSize-8);
					}
					// The offset moves by the declared payload size, not by what the inner loop
					// read. The rewind after the main loop keeps the file pointer correct even if
					// the two differ.
					offset += (structSize - 8);

				// Hint 'hinf' atom
				} else if (structType.equals("hinf")) {
					// hinfOffset counts bytes inside the 'hinf' payload, and each child is either
					// 'payt' or a raw record stored by type.
					int hinfOffset = 0;
					while(hinfOffset < (structSize-8)) {
						inFile.read(atomArray, 0, 4);
						hinfOffset += 4;
						int hinfAtomSize = BufferUtils.byteArrayToInt(atomArray);
						inFile.read(atomArray, 0, 4);
						hinfOffset += 4;
						String hinfAtomType = new String(atomArray, "UTF-8");

						// A child size above the 'udta' payload size cannot fit and is refused
						// before any array is allocated from it.
						if (hinfAtomSize < 0 || hinfAtomSize > udtaAtom.getDataSize()) {
							throw new Exception("QTUtils.parseAtomudta: ["+hinfAtomType+"]: Bad size: " + hinfAtomSize + ":" + udtaAtom.getDataSize());
						}

						// Payload type atom
						if (hinfAtomType.equals("payt")) {
							inFile.read(atomArray, 0, 4);
							hinfOffset += 4;
							int payloadCode = BufferUtils.byteArrayToInt(atomArray);
							inFile.read(atomArray, 0, 1);
							hinfOffset += 1;
							byte[] payloadNameArray = new byte[hinfAtomSize - 13];
							inFile.read(payloadNameArray, 0, hinfAtomSize - 13);
							String payloadStr = new String(payloadNameArray, "UTF-8");
							hinfOffset += hinfAtomSize - 13;
							retVal.setPaytType(payloadCode);
							retVal.setPaytStr(payloadStr);
						} else {
							if (hinfAtomSize < 0 || hinfAtomSize > udtaAtom.getDataSize()) {
								throw new Exception("QTUtils.parseAtomudta: ["+hinfAtomType+"]: Bad size: " + hinfAtomSize + ":" + udtaAtom.getDataSize());
							}
							// The payload after the 8-byte header is kept whole and stored under
							// its four-character type.
							byte[] hdataArray = new byte[hinfAtomSize - 8];
							inFile.read(hdataArray, 0, hinfAtomSize - 8);
							hinfOffset += hinfAtomSize - 8;
							retVal.addHinfData(hinfAtomType, hdataArray);

							if (hinfAtomType.equals("maxr")) {
								int maxRate = BufferUtils.byteArrayToInt(hdataArray);
								int avgRate = BufferUtils.byteArrayToInt(hdataArray, 4);
							} else if ((hinfAtomSize - 8) == 4) {
								int tmin = BufferUtils.byteArrayToInt(hdataArray);
							} else if ((hinfAtomSize - 8) == 8) {
								long tmin = BufferUtils.byteArrayToLong(hdataArray, 0, 8);
							}
						}
					}
					offset += (structSize - 8);

				// Name atom
				} else if (structType.equals("name")) {
					String name = "";
					if (structSize < 8 || structSize > udtaAtom.getDataSize()) {
						throw new Exception("QTUtils.parseAtomudta: [name]: Bad size: " + structSize + ":" + udtaAtom.getDataSize());
					}
					byte[] nameArray = new byte[structSize - 8];
					inFile.read(nameArray, 0, structSize-8);
					offset += (structSize - 8);
					name = new String(nameArray, "UTF-8");
					retVal.setName(name);

				} else {
					// Unknown children are skipped by their declared payload size.
					skipBytesLong(inFile, structSize - 8);
					offset += (structSize - 8);
				}
			}

			// Jump back and skip the whole 'udta' atom
			inFile.seek(filePtr);
			skipBytesLong(inFile,udtaAtom.getDataSize());

		} catch (Exception ex) {
			throw ex;
		}

		return retVal;
	}

	// Parse 'moov' section
	public static QTAtommoov parseAtommoov(IRandomAccessReader inFile, QTAtom moovAtom, QTParseContext parseContext) throws Exception {
		QTAtommoov retVal = null;
		try {
			retVal = new QTAtommoov(moovAtom);
			long atomSize = moovAtom.getDataSize();
			long offset = 0;

			while(offset < atomSize) {
				QTAtom moovqt = readAtomHeader(inFile);
				if (moovqt == null)
					break;

				// Look for 'trak' section
				if (moovqt.isType("trak")) {
					QTAtomtrak trak = parseAtomtrak(inFile, moovqt, parseContext);
					retVal.addTrak(trak);
				}
				// Look for 'udta' section
				else if (moovqt.isType("udta")) {
					QTAtomudta udta = parseAtomudta(inFile, moovqt, parseContext);
					retVal.setUdtaAtom(udta);
				} else {
					skipBytesLong(inFile,moovqt.getDataSize());
				}

				// The full child size is added because the child parser or the skip has consumed
				// both header and payload.
				offset += moovqt.getSize();
				if (moovqt.getSize() <= 0)
					throw new Exception("QTUtils.parseAtommoov: Atom size is invalid: " + moovqt.getSize());
			}

		} catch (Exception ex) {
			throw ex;
		}

		return retVal;
	}

	// Parse 'trak' section
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader inFile, QTAtom trakAtom, QTParseContext parseContext) throws Exception {
		QTAtomtrak retVal = null;
		try {
			retVal = new QTAtomtrak(trakAtom);
			long offset = 0;
			long trakSize = trakAtom.getDataSize();

			while(offset < trakSize) {
				QTAtom trakqt = readAtomHeader(inFile);
				if (trakqt == null)
					break;

				if (trakqt.isType("mdia")) {
					QTAtommdia mdia = parseAtommdia(inFile, trakqt, parseContext);
					retVal.setMdiaAtom(mdia);
				}
				// Udta section
				else if (trakqt.isType("udta")) {
					QTAtomudta udta = parseAtomudta(inFile, trakqt, parseContext);
					retVal.setUdtaAtom(udta);
				} else {
					skipBytesLong(inFile, trakqt.getDataSize());
				}

				offset += trakqt.getSize();
				if (trakqt.getSize() <= 0)
					throw new Exception("QTUtils.parseAtomtrak: Atom size is invalid: " + trakqt.getSize());
			}
		} catch (Exception ex) {
			throw ex;
		}

		return retVal;
	}

	// Parse 'mdia' section (Media information)
	public static QTAtommdia parseAtommdia(IRandomAccessReader inFile, QTAtom mdiaAtom, QTParseContext parseContext) throws Exception {
		QTAtommdia retVal = null;
		try {
			retVal = new QTAtommdia(mdiaAtom);
			byte[] atomArray = new byte[4];
			long offset = 0;
			long mdiaSize = mdiaAtom.getDataSize();

			while(offset < mdiaSize) {
				QTAtom mdiaqt = readAtomHeader(inFile);
				if (mdiaqt == null)
					break;

				if (mdiaqt.isType("mdhd")) {
					// For a version 0 'mdhd' the payload is 1 byte of version, 3 bytes of flags,
					// two 4-byte times, a 4-byte timescale, a 4-byte duration and a 2-byte
					// language. That puts the timescale at payload offset 12, the duration at 16
					// and the language at 20. Version 1 widens the times and the duration to 8
					// bytes each.
					long pos = inFile.getFilePointer();
					inFile.read(atomArray, 0, 1);
					// Masking keeps the version byte unsigned, so a value such as 0x81 reads as
					// 129 and not as a negative number.
					int version = atomArray[0] & 0xff;
					inFile.seek(inFile.getFilePointer() + 3); // flags

					if (version == 1)
						inFile.seek(inFile.getFilePointer() + 16); // creation and modification time (8 bytes each)
					else
						inFile.seek(inFile.getFilePointer() + 8); // creation and modification time (4 bytes each)

					long timescale = 0;
					long duration = 0;
					if (version == 1) {
						byte[] bytes = new byte[8];
						// Only the first 4 bytes of the 8-byte array are filled and converted
						// here. The same array is then refilled with the 8-byte duration.
						inFile.read(bytes, 0, 4);
						timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);
						inFile.read(bytes, 0, 8);
						duration = BufferUtils.byteArrayToLong(bytes, 0, 8);
					} else {
						inFile.read(atomArray, 0, 4);
						timescale = BufferUtils.byteArrayToInt(atomArray);
						inFile.read(atomArray, 0, 4);
						duration = BufferUtils.byteArrayToLong(atomArray, 0, 4);
					}
					retVal.setTimescale(timescale);
					retVal.setDuration(duration);
					inFile.read(atomArray, 0, 2); // language
					// The 2-byte language field is stored as the raw integer, without decoding it.
					retVal.setLanguage(BufferUtils.byteArrayToInt(atomArray, 0, 2));
					inFile.seek(pos);
					skipBytesLong(inFile,mdiaqt.getDataSize());
				} else if (mdiaqt.isType("hdlr")) {
					// Skips 8 bytes, the version and flags plus the next 4-byte field, and reads
					// the 4-character handler subtype that follows.
					long pos = inFile.getFilePointer();
					inFile.seek(inFile.getFilePointer() + 8);

					inFile.read(atomArray, 0, 4);
					retVal.setSubType(new String(atomArray, "UTF-8"));
					inFile.seek(pos);
					skipBytesLong(inFile, mdiaqt.getDataSize());
				} else if (mdiaqt.isType("minf")) {
					QTAtomminf minf = parseAtomminf(inFile, mdiaqt, parseContext);
					retVal.setMinfAtom(minf);
				} else {
					skipBytesLong(inFile,mdiaqt.getDataSize());
				}

				offset += mdiaqt.getSize();
				if (mdiaqt.getSize() <= 0)
					throw new Exception("QTUtils.parseAtommdia: Atom size is invalid: " + mdiaqt.getSize());
			}

		} catch (Exception ex) {
			throw ex;
		}

		return retVal;
	}

	// Parse 'minf' section (Media information)
	public static QTAtomminf parseAtomminf(IRandomAccessReader inFile, QTAtom minfAtom, QTParseContext parseContext) throws Exception {
		QTAtomminf retVal = null;
		try {
			retVal = new QTAtomminf(minfAtom);

			// Payload start, where the second pass starts again.
			long pos = inFile.getFilePointer();
			long atomSize = minfAtom.getDataSize();
			// Get the media type before we get the 'stbl' info
			long offset = 0;

			while(offset < atomSize) {
				QTAtom minfqt = readAtomHeader(inFile);

				// Media header section
				if (minfqt.isType("vmhd")) { // video
					retVal.setMinfType("vmhd");
				} else if (minfqt.isType("smhd")) { // audio
					retVal.setMinfType("smhd");
				} else if (minfqt.isType("gmhd")) { // generic
					retVal.setMinfType("gmhd");
				} else if (minfqt.isType("hmhd")) { // hint
					retVal.setMinfType("hmhd");
				}

				// The first pass never reads child payloads, so each one is skipped whole.
				QTUtils.skipBytesLong(inFile,minfqt.getDataSize());
				offset += minfqt.getSize();
				if (minfqt.getSize() <= 0)
					throw new Exception("QTUtils.parseAtomminf: Atom size is invalid: " + minfqt.getSize());
			}

			// Jump back to the start
			inFile.seek(pos);
			offset = 0;

			while(offset < atomSize) {
				QTAtom minfqt = readAtomHeader(inFile);
				if (minfqt == null)
					break;

				// Sample Table Atom
				if (minfqt.isType("stbl")) {
					QTAtomstbl stbl = parseAtomstbl(inFile, minfqt, retVal.getMinfType(), parseContext);
					retVal.setStblAtom(stbl);
				}
				else {
					skipBytesLong(inFile,minfqt.getDataSize());
				}

				offset += minfqt.getSize();
				if (minfqt.getSize() <= 0)
					throw new Exception("QTUtils.parseAtomminf: Atom size is invalid: " + minfqt.getSize());

			}

		} catch (Exception ex) {
			throw ex;
		}

		return retVal;
	}

	// Parse 'stbl' section
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader inFile, QTAtom stblAtom, String minfType, QTParseContext parseContext) throws Exception {
		QTAtomstbl retVal = null;
		try {
			retVal = new QTAtomstbl(stblAtom);
			byte[] atomArray = new byte[4];
			byte[] atomDoubleArray = new byte[8];
			
			long offset = 0;
			long stblSize = stblAtom.getDataSize();

			while(offset < stblSize) {
				QTAtom stblqt = readAtomHeader(inFile);
				if (stblqt == null)
					break;

				// Time to sample
				if (stblqt.isType("stts")) {
					// 'stts' entries are 8 bytes, a sample count and a sample delta. That is why
					// the value size is half the entry length. For example, 3 entries take 24
					// bytes.
					long pos = inFile.getFilePointer();
					inFile.seek(inFile.getFilePointer() + 4); // version & flags
					inFile.read(atomArray, 0, 4);
					int entries = BufferUtils.byteArrayToInt(atomArray);
					
					if (entries > 0)
					{
						int entryLength = 8;
						int valuesBufferSize = (entries * entryLength);
						
						// The table cannot be larger than the 'stbl' payload that contains it, and
						// a negative product is refused as well.
						if (valuesBufferSize<0 || valuesBufferSize > stblAtom.getDataSize()) {
							throw new Exception("QTUtils.parseAtomstbl: ["+stblqt+"]: Bad size: " + valuesBufferSize + ":" + stblAtom.getDataSize());
						}

						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						IFastIntBuffer timeToSample = null;
						
						// The choice between copying and buffering depends only on table size. For
						// example, with a buffer size of 4096, 100 entries (800 bytes) are copied
						// into memory, while 1000 entries (8000 bytes) go to a buffer reading
						// through the index reader.
						if (indexFilePtr == null || valuesBufferSize <= indexBufferSize) {
							timeToSample = new FastIntDirect();
							timeToSample.setEntrySize(entryLength);
							timeToSample.setDataSize(entryLength/2);
							byte[] valuesBuffer = new byte[valuesBufferSize];
							inFile.read(valuesBuffer, 0, valuesBuffer.length);
							timeToSample.setData(valuesBuffer);
						}
						else {
							timeToSample = new FastIntBuffer();
							
							timeToSample.setEntrySize(entryLength);
							timeToSample.setDataSize(entryLength/2);
							
							timeToSample.setBufferSize(indexBufferSize);
							timeToSample.setRandomAccessReader(indexFilePtr);
							// The version, flags and count have been read, so the current pointer
							// is exactly the first entry. The buffer is anchored there.
							timeToSample.setRandomAccessReaderStartPos(inFile.getFilePointer());
							timeToSample.allocateBuffer();
							
							// Counts each buffer that holds the shared index reader.
							parseContext.incIndexRefCount();
						}
						
						retVal.setTimeToSample(timeToSample);
					}
					// Rewinds to the payload start and skips the declared payload, which puts the
					// pointer at the end of the child whichever path was taken.
					inFile.seek(pos);
					skipBytesLong(inFile,stblqt.getDataSize());
				} else if (stblqt.isType("stss")) {
					long pos = inFile.getFilePointer();
					inFile.seek(inFile.getFilePointer() + 4); // version & flags

					inFile.read(atomArray, 0, 4);
					int entries = BufferUtils.byteArrayToInt(atomArray);
					// A count of zero is replaced by one derived from the payload: minus 8 bytes
					// for version, flags and count, divided by 4 bytes per entry. For example, a
					// 48-byte payload gives 10 entries.
					if (entries == 0) {
						entries = (int) ((stblqt.getDataSize() - 8) / 4);
					}					
				
					if (entries > 0) {
						// Each 'stss' entry is one 4-byte sample number, held in a long buffer.
						int entryLength = 4;
						int valuesBufferSize = (entries * entryLength);
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						IFastLongBuffer syncSamples = null;
						
						if (valuesBufferSize<0 || valuesBufferSize > stblAtom.getDataSize()) {
							throw new Exception("QTUtils.parseAtomstbl: ["+stblqt+"]: Bad size: " + valuesBufferSize + ":" + stblAtom.getDataSize());
						}
						
						if (indexFilePtr == null || valuesBufferSize <= indexBufferSize) {
							syncSamples = new FastLongDirect();
							syncSamples.setEntrySize(entryLength);
							syncSamples.setDataSize(entryLength);
							byte[] valuesBuffer = new byte[valuesBufferSize];
							inFile.read(valuesBuffer, 0, valuesBuffer.length);
							syncSamples.setData(valuesBuffer);
						}
						else {
							syncSamples = new FastLongBuffer();
							
							syncSamples.setEntrySize(entryLength);
							syncSamples.setDataSize(entryLength);
							
							syncSamples.setBufferSize(indexBufferSize);
							syncSamples.setRandomAccessReader(indexFilePtr);
							syncSamples.setRandomAccessReaderStartPos(inFile.getFilePointer());
							syncSamples.allocateBuffer();
							// Only the sync-sample buffer calls generateIndex after
							// allocateBuffer.
							syncSamples.generateIndex();							
							
							parseContext.incIndexRefCount();
						}
						
						retVal.setSyncSamples(syncSamples);
					}
					inFile.seek(pos);
					skipBytesLong(inFile,stblqt.getDataSize());
				} else if (stblqt.isType("stsc")) {
					long pos = inFile.getFilePointer();
					inFile.seek(inFile.getFilePointer() + 4); // version & flags

					inFile.read(atomArray, 0, 4);
					int entries = BufferUtils.byteArrayToInt(atomArray);
					if (entries > 0)
					{
						// 'stsc' entries are 12 bytes, holding three 4-byte values each. That is
						// why the value size is a third of the entry length.
						int entryLength = 12;
						int valuesBufferSize = (entries * entryLength);
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						IFastIntBuffer sampleToChunk = null;
						
						if (valuesBufferSize<0 || valuesBufferSize > stblAtom.getDataSize()) {
							throw new Exception("QTUtils.parseAtomstbl: ["+stblqt+"]: Bad size: " + valuesBufferSize + ":" + stblAtom.getDataSize());
						}

						if (indexFilePtr == null || valuesBufferSize <= indexBufferSize) {
							sampleToChunk = new FastIntDirect();
							
							sampleToChunk.setEntrySize(entryLength);
							sampleToChunk.setDataSize(entryLength/3);
							
							byte[] valuesBuffer = new byte[valuesBufferSize];
	
							inFile.read(valuesBuffer, 0, valuesBuffer.length);
							sampleToChunk.setData(valuesBuffer);
						}
						else {
							sampleToChunk = new FastIntBuffer();
							
							sampleToChunk.setEntrySize(entryLength);
							sampleToChunk.setDataSize(entryLength/3);
							
							sampleToChunk.setBufferSize(indexBufferSize);
							sampleToChunk.setRandomAccessReader(indexFilePtr);
							sampleToChunk.setRandomAccessReaderStartPos(inFile.getFilePointer());
							sampleToChunk.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						retVal.setSampleToChunk(sampleToChunk);
					}
					inFile.seek(pos);
					skipBytesLong(inFile,stblqt.getDataSize());

					// Sample sizes
				} else if (stblqt.isType("stsz")) {
					long pos = inFile.getFilePointer();
					inFile.seek(inFile.getFilePointer() + 4); // version & flags

					inFile.read(atomArray, 0, 4); // read the Sample Size
					int sampleSize = BufferUtils.byteArrayToInt(atomArray);

					// A non-zero sample size applies to all samples and there is no size table
					if (sampleSize != 0) {
						retVal.setSampleSize(sampleSize);
					} else {
						inFile.read(atomArray, 0, 4); // read the number of entries in the size table
						int entries = BufferUtils.byteArrayToInt(atomArray);
						
						int entryLength = 4;
						int valuesBufferSize = (entries * entryLength);
						
						// The size is checked before the count is tested. A count of zero passes
						// the check, and no sample-size table is set.
						if (valuesBufferSize<0 || valuesBufferSize > stblAtom.getDataSize()) {
							throw new Exception("QTUtils.parseAtomstbl: ["+stblqt+"]: Bad size: " + valuesBufferSize + ":" + stblAtom.getDataSize());
						}
						
						if (entries > 0)
						{
							IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
							int indexBufferSize = parseContext.getIndexBufferSize();
							IFastIntBuffer sampleSizes = null;
							
							if (indexFilePtr == null || valuesBufferSize <= indexBufferSize) {
								sampleSizes = new FastIntDirect();
								
								sampleSizes.setEntrySize(entryLength);
								sampleSizes.setDataSize(entryLength);
								
								byte[] valuesBuffer = new byte[valuesBufferSize];
								inFile.read(valuesBuffer, 0, valuesBuffer.length);
								sampleSizes.setData(valuesBuffer);
							}
							else {
								sampleSizes = new FastIntBuffer();
								
								sampleSizes.setEntrySize(entryLength);
								sampleSizes.setDataSize(entryLength);

								sampleSizes.setBufferSize(indexBufferSize);
								sampleSizes.setRandomAccessReader(indexFilePtr);
								sampleSizes.setRandomAccessReaderStartPos(inFile.getFilePointer());
								sampleSizes.allocateBuffer();
								
								parseContext.incIndexRefCount();
							}
							
							retVal.setSampleSizes(sampleSizes);
						}
					}
					inFile.seek(pos);
					skipBytesLong(inFile,stblqt.getDataSize());
				}
				// chunk offset atom
				else if (stblqt.isType("stco") || stblqt.isType("co64")) {
					long pos = inFile.getFilePointer();
					inFile.seek(inFile.getFilePointer() + 4); // version & flags

					inFile.read(atomArray, 0, 4);

					// 'stco' offsets are 4 bytes and 'co64' offsets are 8. For example, 50 'co64'
					// entries take 400 bytes, all held in a long buffer.
					int factor = 4;
					if (stblqt.isType("co64"))
						factor = 8;

					int entries = BufferUtils.byteArrayToInt(atomArray);
					if (entries > 0)
					{
						int entryLength = factor;
						int valuesBufferSize = (entries * entryLength);
						
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int indexBufferSize = parseContext.getIndexBufferSize();
						IFastLongBuffer chunkOffsets = null;
						
						if (valuesBufferSize<0 || valuesBufferSize > stblAtom.getDataSize()) {
							throw new Exception("QTUtils.parseAtomstbl: ["+stblqt+"]: Bad size: " + valuesBufferSize + ":" + stblAtom.getDataSize());
						}

						if (indexFilePtr == null || valuesBufferSize <= indexBufferSize) {
							chunkOffsets = new FastLongDirect();
							
							chunkOffsets.setEntrySize(entryLength);
							chunkOffsets.setDataSize(entryLength);

							byte[] valuesBuffer = new byte[valuesBufferSize];
							
							inFile.read(valuesBuffer, 0, valuesBuffer.length);
							chunkOffsets.setData(valuesBuffer);
						}
						else {
							chunkOffsets = new FastLongBuffer();
							
							chunkOffsets.setEntrySize(entryLength);
							chunkOffsets.setDataSize(entryLength);
							
							chunkOffsets.setBufferSize(indexBufferSize);
							chunkOffsets.setRandomAccessReader(indexFilePtr);
							chunkOffsets.setRandomAccessReaderStartPos(inFile.getFilePointer());
							chunkOffsets.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}

						retVal.setChunkOffsets(chunkOffsets);
					}
					inFile.seek(pos);
					skipBytesLong(inFile,stblqt.getDataSize());
				}
				// Sample descriptions
				else if (stblqt.isType("stsd")) {
					// Each sample description entry starts with a box size and a four-character
					// type, which is recorded for every entry. The counter bytes tracks how much
					// of the entry has been read, including its 8-byte header. It decides whether
					// at least 8 bytes remain for another nested record.
					long sectionPtr = inFile.getFilePointer();
					inFile.seek(inFile.getFilePointer() + 4); // version & flags

					inFile.read(atomArray, 0, 4); // read number of entries
					int entries = BufferUtils.byteArrayToInt(atomArray);
					for (int i = 0; i < entries; i++) {
						int bytes = 0;
						// The boxlength + the 4cc
						inFile.read(atomArray, 0, 4);
						bytes += 4;
						int boxSize = BufferUtils.byteArrayToInt(atomArray);

						inFile.read(atomArray, 0, 4);
						bytes += 4;
						String dataType = new String(atomArray, "UTF-8");

						retVal.addDataType(dataType);

						// Entry payload start. The end-of-entry seek is measured from here, so a
						// partly parsed entry still ends at its declared size.
						long stsdPtr = inFile.getFilePointer();
						AVCCData avccData = null;
						ESDSData esdsData = null;
						
						// The fixed video fields after the entry header add up to 78 bytes: 24, 2,
						// 2, 12, 2, 32 and 4. So bytes reaches 86 before nested records. For
						// example, a 150-byte entry leaves 64 bytes for records such as 'avcC'.
						if (minfType.equals("vmhd")) // video section
						{
							/**
							 * skip 24 bytes:
							 * 		6 bytes - Reserved
							 * 		2 bytes - Data Reference Index
							 * 		2 bytes - Version
							 * 		2 bytes - Revision Level
							 * 		4 bytes - Vendor
							 * 		4 bytes - Temporal Quality
							 * 		4 bytes - Spatial Quality
							 */
							inFile.seek(inFile.getFilePointer() + 24);
							bytes += 24;

							// read 2 bytes of data = width
							int width = 0;
							inFile.read(atomArray, 0, 2);
							bytes += 2;
							width = BufferUtils.byteArrayToInt(atomArray, 0, 2);

							// read 2 bytes of data = height
							int height = 0;
							inFile.read(atomArray, 0, 2);
							bytes += 2;
							height = BufferUtils.byteArrayToInt(atomArray, 0, 2);

							// skip horizontal resolution, vertical resolution and data size (4 bytes each)
							inFile.seek(inFile.getFilePointer() + 12);
							bytes += 12;

							// read 2 bytes of data = frames per sample
							int frames = 0;
							inFile.read(atomArray, 0, 2);
							bytes += 2;
							frames = BufferUtils.byteArrayToInt(atomArray, 0, 2);

							retVal.setFrameHeight(height);
							retVal.setFrameWidth(width);
							retVal.setFramesPerSample(frames);

							// skip 36 bytes of data (32 bytes + 4 bytes)
							inFile.seek(inFile.getFilePointer() + 32);
							bytes += 32;

							inFile.seek(inFile.getFilePointer() + 4);
							bytes += 4;

							int structCount = 0;
							// Loops while a full 8-byte record header still fits in the entry.
							while((boxSize-bytes) >= 8) {

								// The boxlength + the 4cc
								inFile.read(atomArray, 0, 4);
								bytes += 4;
								int recordSize = BufferUtils.byteArrayToInt(atomArray);

								// 4 bytes of data that identifies what type of data this es is
								inFile.read(atomArray, 0, 4);
								bytes += 4;
								String recordType = new String(atomArray, "UTF-8");

								long recordPtr = inFile.getFilePointer();

								// Logs only when the count reaches exactly 100, and parsing
								// continues after the warning.
								if (++structCount == 100) {
									WMSLoggerFactory.getLogger(QTUtils.class).warn(
										"QTUtils.parseAtomstbl["+inFile.getPath()+"]: structCount too high["+ recordType +":"+structCount+"]: "+minfType );
								}

								byte[] recordArray = null;

								// h264 video
								if (recordType.equals("avcC")) {
									long avccsPos = inFile.getFilePointer();

									if (recordSize < 0 || recordSize > stblAtom.getDataSize()) {
										throw new Exception("QTUtils.parseAtomstbl: ["+recordType+"]: Bad size: " + recordSize + ":" + stblAtom.getDataSize());
									}
									// The whole record payload is kept. Its size must be no larger
									// than the 'stbl' payload.
									recordArray = new byte[recordSize - 8];
									inFile.read(recordArray, 0, recordSize - 8);

									// reset the pointer
									inFile.seek(avccsPos + 1);
									int profile = 0;
									int profileCompat = 0;
									int level = 0;

									// get the profile/level
									inFile.read(atomArray, 0, 1);
									profile =   BufferUtils.byteArrayToInt(atomArray,0,1);
									inFile.read(atomArray, 0, 1);
									profileCompat = BufferUtils.byteArrayToInt(atomArray,0,1);
									inFile.read(atomArray, 0, 1);
									level = BufferUtils.byteArrayToInt(atomArray,0,1);

									avccData = new AVCCData();
									avccData.setAvccBytes(recordArray);
									avccData.setAvcLevel(level);
									avccData.setAvcProfile(profile);
									avccData.setAvcProfileCompat(profileCompat);
								}

								// Move the file marker (make sure we don't get into a loop)
								inFile.seek(recordPtr + (recordSize - 8));
								bytes += (recordSize - 8);

								if ((recordSize - 8) <= 0) {
									WMSLoggerFactory.getLogger(QTUtils.class).warn(
										"QTUtils.parseAtomstbl["+inFile.getPath()+"]: Error reading 'stsd' section. Structure is zero size: "+minfType);
									break;
								}
							}

						} else if (minfType.equals("smhd")) { // audio

							// Skips 8 bytes, then reads a 2-byte version, skips 6 bytes, and reads
							// four 2-byte fields and one 4-byte field. That is 28 bytes after the
							// header, so bytes reaches 36. Of these fields, only channels is
							// stored.
							inFile.seek(inFile.getFilePointer() + 8);
							bytes += 8;

							int version = 0;
							int channels = 0;
							int bits = 0;
							int packetSize = 0;
							int sampleRate = 0;
							
							// This is the QT part
							inFile.read(atomArray, 0, 2);
							bytes += 2;
							version = BufferUtils.byteArrayToInt(atomArray, 0, 2);

							// Skip the revision level & vendor
							inFile.seek(inFile.getFilePointer() + 6);
							bytes += 6;

							// read the number of channels
							inFile.read(atomArray, 0, 2);
							bytes += 2;
							channels = BufferUtils.byteArrayToInt(atomArray, 0, 2);

							// read number of bits
							inFile.read(atomArray, 0, 2);
							bytes += 2;
							bits = BufferUtils.byteArrayToInt(atomArray, 0, 2);

							// skip the 2 bytes
							inFile.read(atomArray, 0, 2);
							bytes += 2;
							packetSize = BufferUtils.byteArrayToInt(atomArray, 0, 2);

							// read sample rate
							inFile.read(atomArray, 0, 2);
							bytes += 2;
							sampleRate = BufferUtils.byteArrayToInt(atomArray, 0, 2);

							// skip some more
							inFile.read(atomArray, 0, 4);
							bytes += 4;
							@SuppressWarnings("unused")
							int unknown = BufferUtils.byteArrayToInt(atomArray, 0, 4);

							// Version 1 adds 16 bytes.
							if (version == 1) { // samples per packet
								// bytesPerSample  / bytesPerFrame  / bytes per packet
								// 4-bytes 			4-bytes 		4 bytes
								inFile.seek(inFile.getFilePointer() + 16);
								bytes += 16;
							} else if (version == 2) {
								int fBytes = 0;
								int fExpectedBytes = 36;

								inFile.seek(inFile.getFilePointer() + 4);
								fBytes += 4;
								bytes += 4;

								inFile.read(atomDoubleArray, 0, 8);
								fBytes += 8;
								bytes += 8;
								double sampleRate_b = Double.longBitsToDouble(BufferUtils.byteArrayToLong(atomDoubleArray, 0, 8));
								
								inFile.read(atomArray, 0, 4);
								fBytes += 4;
								bytes += 4;
								channels = BufferUtils.byteArrayToInt(atomArray, 0, 4);
								
								int skipCount = fExpectedBytes - fBytes; 

								inFile.seek(inFile.getFilePointer() + skipCount);
								bytes += skipCount;
							}
							
							retVal.setAudioChannels(channels);

							int structCount = 0;
							// this is the mpegES stuff
							while((boxSize-bytes) >= 8) {

								// The boxlength + the 4cc
								inFile.read(atomArray, 0, 4);
								bytes += 4;
								int recordSize = BufferUtils.byteArrayToInt(atomArray);

								// 4 bytes of data that identifies what type of data this es is
								inFile.read(atomArray, 0, 4);
								bytes += 4;
								String recordType = new String(atomArray, "UTF-8");


								long recordPtr = inFile.getFilePointer();

								if (++structCount == 100) {
									WMSLoggerFactory.getLogger(QTUtils.class).warn(
										"QTUtils.parseAtomstbl["+inFile.getPath()+"]: structCount too high["+recordType+":"+structCount+"]: "+minfType);
								}

								// The ESDS decoder reads from the current pointer, which is the
								// start of the record payload. The seek after the record restores
								// the position however much it read.
								if (recordType.equals("esds")) { // AAC audio header
									esdsData = MP4Utils.decodeESDS(inFile);
								} else if (recordType.equals("wave")) { // MP4A wave header

									int fBytes = 0;
									// A 'wave' record holds nested boxes, and each one is checked
									// for an 'esds' to decode. Each box is stepped over by its own
									// length, and one whose payload is zero or less ends the scan.
									while((recordSize-8-fBytes) >= 8) {
										// The boxlength + the 4cc
										inFile.read(atomArray, 0, 4);
										fBytes += 4;
										int boxLength = BufferUtils.byteArrayToInt(atomArray);

										// The frmafmt
										inFile.read(atomArray, 0, 4);
										fBytes += 4;
										String frmaFormat = new String(atomArray, "UTF-8");
										
										long fPos = inFile.getFilePointer();

										if (frmaFormat.equals("esds"))
										{
											esdsData = MP4Utils.decodeESDS(inFile);
										}
										
										// Move the file marker (make sure we don't get into a loop)
										inFile.seek(fPos + (boxLength-8));
										fBytes += (boxLength-8);
										if ((boxLength-8) <= 0) {
											WMSLoggerFactory.getLogger(QTUtils.class).warn(
												"QTUtils.parseAtomstbl["+inFile.getPath()+"]: Error reading 'stsd' section. Structure is zero size: "+minfType);
											break;
										}
									}
								}

								// Move the file marker (make sure we don't get into a loop)
								inFile.seek(recordPtr + (recordSize - 8));
								bytes += (recordSize - 8);

								if ((recordSize - 8) <= 0) {
									WMSLoggerFactory.getLogger(QTUtils.class).warn(
										"QTUtils.parseAtomstbl["+inFile.getPath()+"]: Error reading 'stsd' section. Structure is zero size: "+minfType);
									break;
								}
							}
						}

						// One value is added per entry for video and for audio tracks. It is null
						// when no 'avcC' or 'esds' record was found.
						if (minfType.equals("vmhd")) {
							retVal.addAVCCData(avccData);
						}
						if (minfType.equals("smhd")) {
							retVal.addESDSData(esdsData);
						}
						
						// Move the file marker (make sure we don't get into a loop)
						inFile.seek(stsdPtr + (boxSize - 8));

						// An entry whose payload is zero or less would not advance, so any
						// remaining entries are abandoned.
						if ((boxSize - 8) <= 0) {
							WMSLoggerFactory.getLogger(QTUtils.class).warn(
								"QTUtils.parseAtomstbl["+inFile.getPath()+"]: Error reading 'stsd' section. Entry is zero size.");
							break;
						}

					}

					// Rewinds to the 'stsd' payload start and skips the whole payload, leaving the
					// pointer at the end of the child.
					inFile.seek(sectionPtr);
					QTUtils.skipBytesLong(inFile,stblqt.getDataSize());
				} else if (stblqt.isType("ctts")) {
					long cttsPtr = inFile.getFilePointer();
					// The entry count is skipped along with version and flags. The table length is
					// taken from the payload size instead.
					inFile.seek(cttsPtr + 8); // version & flags, number of entries
					int entryByteSize = 8; // sample count, composition offset
					// The table is the payload minus the 8 bytes skipped. For example, an 808-byte
					// payload gives 800 bytes, which is 100 entries of 8 bytes, each a 4-byte
					// sample count and a 4-byte composition offset.
					int dataSize = (int) stblqt.getDataSize() - 8;

					if (dataSize < 0 || dataSize > stblAtom.getDataSize()) {
						throw new Exception("QTUtils.parseAtomstbl: ["+stblqt+"]: Bad size: " + dataSize + ":" + stblAtom.getDataSize());
					}
	
					byte[] cttsArray = new byte[dataSize];
					inFile.read(cttsArray, 0, cttsArray.length);

					// This table is always copied into memory, never handed to the index reader,
					// so it does not change the context's reference count.
					IFastIntBuffer cttsRead = new FastIntDirect();
					cttsRead.setData(cttsArray);
					cttsRead.setEntrySize(entryByteSize);
					cttsRead.setDataSize(4);
					retVal.setCttsValues(cttsRead);

					// Move the file marker back
					inFile.seek(cttsPtr);
					skipBytesLong(inFile,stblqt.getDataSize());
				}
				else {
					skipBytesLong(inFile,stblqt.getDataSize());
				}

				// Each branch has returned the pointer to this child's end, so adding the full
				// size keeps the offset in step. A size of zero or less would not advance, and is
				// rejected.
				offset += stblqt.getSize();
				if (stblqt.getSize() <= 0)
					throw new Exception("QTUtils.parseAtomstbl: Atom size is invalid: " + stblqt.getSize());
			}
		} catch (Exception ex) {
			throw ex;
		}

		return retVal;
	}
}
